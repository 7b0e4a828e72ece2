/*
 * Launches the app through AppStart and checks MainActivity's screen against the saved preferences
 * and the device services. The on/off toggle saves "eqEnabled", posts a notification, vibrates,
 * starts EqService and enables the preset button and sliders. Presets and slider drags save
 * "eqPreset" and "eqLevel0" to "eqLevel4". The spectrum view draws FFT data only while the EQ is
 * on. Work passed to AsyncTasks or the main looper, such as applying a preset, shows on screen
 * only after settle(). That is why settle() follows preset presses.
 */
package audio.tools.pro.musicequalizerpro;

import static audio.tools.pro.musicequalizerpro.AppStart.launch;
import static audio.tools.pro.musicequalizerpro.AppStart.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Visualizer;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Seek bars in band order: index i is saved under the preferences key "eqLevel" + i.
	 */
	private static final int[] SLIDERS = { R.id.seekBar1, R.id.seekBar2, R.id.seekBar3, R.id.seekBar4, R.id.seekBar5 };
	// The stand-in's "Normal" preset, as offsets from its -1500 mB band minimum.
	private static final int[] NORMAL = { 1800, 1500, 1500, 1500, 1800 };

	/**
	 * The preferences file the activity writes to, read directly to check what was saved.
	 */
	private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("MusicEqualizerPro", 0);

	@Test
	public void launcherOpensMainScreenWithBandLabels() throws Exception {
		MainActivity main = launch();
		assertTrue(AppStart.screen(main).startsWith("EQ image: off\nPreset: OFF"));
		int[] labels = { R.id.textView1, R.id.textView2, R.id.textView3, R.id.textView4, R.id.textView5 };
		String[] frequencies = { "60 Hz", "230 Hz", "910 Hz", "3 KHz", "14 KHz" };
		for (int i = 0; i < labels.length; i++) {
			assertEquals(frequencies[i], ((TextView) main.findViewById(labels[i])).getText().toString());
			// The slider range is the band level range: 1500 - (-1500) = 3000.
			assertEquals(3000, ((SeekBar) main.findViewById(SLIDERS[i])).getMax());
			// Never-saved bands start flat: 0 mB, the offset 1500 from the minimum.
			assertEquals(1500, ((SeekBar) main.findViewById(SLIDERS[i])).getProgress());
			// Launch saves the flat level for every band, even for bands the user never touched.
			assertEquals(1500, prefs.getInt("eqLevel" + i, -1));
		}
		// The preset button stays disabled until the EQ is turned on.
		assertFalse(main.findViewById(R.id.presetsImageView).isEnabled());
	}

	@Test
	public void onOffSavesChoiceNotifiesAndStartsService() throws Exception {
		MainActivity main = launch();
		NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		main.findViewById(R.id.onOffImageView).performClick();
		assertTrue(prefs.getBoolean("eqEnabled", false));
		assertEquals("EQ Enabled", ShadowToast.getTextOfLatestToast());
		// Each toggle vibrates for 30 ms.
		assertEquals(30, shadowOf((Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		assertTrue(AppStart.screen(main).startsWith("EQ image: on\nPreset: Custom"));
		assertTrue(main.findViewById(R.id.presetsImageView).isEnabled() && main.findViewById(R.id.seekBar3).isEnabled());
		// 710927 is the id the activity posts its notification under.
		Notification notification = shadowOf(notifications).getNotification(710927);
		assertEquals("Music Equalizer", shadowOf(notification).getContentTitle());
		// FLAG_NO_CLEAR keeps the user from clearing the notification while the EQ is on.
		assertTrue(0 != (notification.flags & Notification.FLAG_NO_CLEAR));
		assertEquals(EqService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());

		main.findViewById(R.id.onOffImageView).performClick();
		assertFalse(prefs.getBoolean("eqEnabled", true));
		assertEquals("EQ Disabled", ShadowToast.getTextOfLatestToast());
		assertTrue(AppStart.screen(main).startsWith("EQ image: off\nPreset: OFF"));
		assertFalse(main.findViewById(R.id.presetsImageView).isEnabled() || main.findViewById(R.id.seekBar3).isEnabled());
		// Turning the EQ off cancels the notification.
		assertEquals(0, shadowOf(notifications).size());
	}

	@Test
	public void notificationOpensTheAppAgain() throws Exception {
		MainActivity main = launch();
		main.findViewById(R.id.onOffImageView).performClick();
		NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		// Opens the activity the notification's content intent names; that activity starts
		// MainActivity in turn.
		Intent tapped = shadowOf(shadowOf(notifications).getNotification(710927).contentIntent).getSavedIntent();
		Activity start = AppStart.open(tapped);
		assertEquals(MainActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void presetButtonCyclesPresetsAndMovesSliders() throws Exception {
		MainActivity main = launch();
		main.findViewById(R.id.onOffImageView).performClick();
		main.findViewById(R.id.presetsImageView).performClick();
		settle();
		assertEquals("Normal", label(main));
		assertEquals(1, prefs.getInt("eqPreset", -1));
		for (int i = 0; i < SLIDERS.length; i++) {
			// Normal's levels {300, 0, 0, 0, 300} mB plus the 1500 offset give {1800, 1500, 1500,
			// 1500, 1800}.
			assertEquals(NORMAL[i], ((SeekBar) main.findViewById(SLIDERS[i])).getProgress());
		}
		// Past the stand-in's fifth and last preset, the sixth press wraps to "Custom".
		for (int press = 2; press <= 6; press++) {
			// Presses 2 to 6 step through Classical, Dance, Flat and Pop, then wrap to preset 0.
			main.findViewById(R.id.presetsImageView).performClick();
		}
		settle();
		assertEquals("Custom", label(main));
		assertEquals(0, prefs.getInt("eqPreset", -1));
	}

	@Test
	public void sliderDragSavesLevelAndLeavesPreset() throws Exception {
		MainActivity main = launch();
		main.findViewById(R.id.onOffImageView).performClick();
		drag(main, R.id.seekBar2, 2400);
		// While the preset is Custom, a drag saves that band's offset directly.
		assertEquals(2400, prefs.getInt("eqLevel1", -1));

		main.findViewById(R.id.presetsImageView).performClick();
		settle();
		drag(main, R.id.seekBar5, 100);
		// Dragging a slider while a preset is applied switches the label back to Custom and saves
		// preset 0.
		assertEquals("Custom", label(main));
		assertEquals(0, prefs.getInt("eqPreset", -1));
		// Applying Normal replaced the earlier 2400 on band 1 with Normal's 1500; the drag then
		// changed only band 4, to 100.
		int[] expected = { 1800, 1500, 1500, 1500, 100 };
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i], prefs.getInt("eqLevel" + i, -1));
		}
	}

	@Test
	public void spectrumViewDrawsFftOnlyWhileEqOn() throws Exception {
		MainActivity main = launch();
		MyVisualizer view = main.findViewById(R.id.visualizer);
		// Every bin at re=10, im=0: 20 dB, which leaves 11 tiles in each of the 24 columns.
		byte[] fft = new byte[1024];
		for (int i = 0; i < fft.length; i += 2) {
			fft[i] = 10;
		}
		// Tile count of the view before any FFT data arrives, used as the baseline.
		int silent = tiles(view);
		giveFft(main, fft);
		// While the EQ is off, FFT captures leave the drawing unchanged.
		assertEquals(silent, tiles(view));

		main.findViewById(R.id.onOffImageView).performClick();
		giveFft(main, fft);
		assertEquals(24 * 11, tiles(view));

		main.findViewById(R.id.onOffImageView).performClick();
		giveFft(main, new byte[1024]);
		// After the EQ is turned off again, an all-zero FFT does not redraw, so the last spectrum
		// stays on screen.
		assertEquals(24 * 11, tiles(view));
	}

	@Test
	public void newLaunchShowsSavedState() throws Exception {
		MainActivity first = launch();
		first.findViewById(R.id.onOffImageView).performClick();
		drag(first, R.id.seekBar3, 2200);

		MainActivity second = launch();
		assertTrue(AppStart.screen(second).startsWith("EQ image: on\nPreset: Custom"));
		// The second launch reads the saved enabled state, preset and band offset from
		// preferences.
		assertEquals(2200, ((SeekBar) second.findViewById(R.id.seekBar3)).getProgress());
		second.findViewById(R.id.presetsImageView).performClick();
		settle();
		// The preset chosen on the second launch is saved, so a third launch shows Normal.
		assertEquals("Normal", label(launch()));
	}

	@Implements(Equalizer.class)
	public static class ShadowNoEqualizer {
		@Implementation
		protected void __constructor__(int priority, int audioSession) {
			throw new UnsupportedOperationException("no equalizer on this device");
		}
	}

	@Test
	@Config(shadows = ShadowNoEqualizer.class)
	public void withoutEqualizerTheEqCountsAsOff() throws Exception {
		prefs.edit().putBoolean("eqEnabled", true).commit();
		MainActivity main = launch();
		Visualizer visualizer = ReflectionHelpers.getField(main, "visualizer");
		// Although "eqEnabled" is saved as true, the equalizer cannot be built, so the activity
		// leaves its visualizer disabled.
		assertFalse(visualizer.getEnabled());
	}

	private static String label(MainActivity main) {
		return ((TextView) main.findViewById(R.id.presetTextView)).getText().toString();
	}

	private static void drag(MainActivity main, int slider, int progress) {
		SeekBar bar = main.findViewById(slider);
		bar.setProgress(progress);
		// setProgress alone does not report a user drag, so the listener is called directly with
		// fromUser true.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
	}

	/** Gives the visualizer's source these FFT bytes and lets a capture period pass. */
	private static void giveFft(MainActivity main, final byte[] fft) {
		Visualizer visualizer = ReflectionHelpers.getField(main, "visualizer");
		((ShadowVisualizer) Shadow.extract(visualizer)).setSource(new ShadowVisualizer.VisualizerSource() {
			@Override
			public int getFft(byte[] out) {
				// Copies out.length bytes, so the given array must be at least as long as the
				// capture size the activity asked for.
				System.arraycopy(fft, 0, out, 0, out.length);
				return Visualizer.SUCCESS;
			}
		});
		// A capture lands only if the period from the activity's capture rate is at most 200 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	/** Counts the tiles the view draws, by their top-left pixels in the tile colour. */
	private static int tiles(MyVisualizer view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		int count = 0;
		for (int x = 0; x < bitmap.getWidth(); x++) {
			for (int y = 0; y < bitmap.getHeight(); y++) {
				boolean tile = bitmap.getPixel(x, y) == Color.parseColor("#cb5959");
				boolean leftEdge = x == 0 || bitmap.getPixel(x - 1, y) != bitmap.getPixel(x, y);
				boolean topEdge = y == 0 || bitmap.getPixel(x, y - 1) != bitmap.getPixel(x, y);
				// A tile pixel is counted only when its left and top neighbours differ or lie off
				// the bitmap, so each solid rectangle counts once, at its top-left; for example, a
				// 3×3 tile adds 1, not 9.
				if (tile && leftEdge && topEdge) {
					count++;
				}
			}
		}
		return count;
	}
}
