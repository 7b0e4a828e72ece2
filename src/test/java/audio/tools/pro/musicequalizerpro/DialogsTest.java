/*
 * Checks the two dialogs MainActivity shows, driven through AppStart.launch(): the headphones tip
 * that opens on launch and the rate prompt that opens on the first back press. Each test also
 * checks how the buttons change later launches and back presses. Repeated launch() calls in one
 * test share the app's saved preferences, so a choice made in one launch is seen by the next.
 */
package audio.tools.pro.musicequalizerpro;

import static audio.tools.pro.musicequalizerpro.AppStart.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

	@Test
	public void headphonesTipShowsUntilTurnedOff() throws Exception {
		launch();
		Dialog tip = ShadowDialog.getLatestDialog();
		assertTrue(tip.isShowing());
		assertTrue(((TextView) tip.findViewById(R.id.textView1)).getText().toString().contains("headphones"));
		tip.findViewById(R.id.gotItButton).performClick();
		assertFalse(tip.isShowing());

		// After "got it" the tip still returns on the next launch; the next check shows that only
		// "stop it" ends it.
		launch();
		tip = ShadowDialog.getLatestDialog();
		assertTrue(tip.isShowing());
		tip.findViewById(R.id.stopItButton).performClick();
		assertFalse(tip.isShowing());

		launch();
		// This launch opened no dialog, so the latest dialog is still the tip dismissed before.
		assertSame(tip, ShadowDialog.getLatestDialog());
	}

	@Test
	public void noTipWithHeadset() throws Exception {
		AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		audio.setWiredHeadsetOn(true);
		launch();
		// With a wired headset reported on, launch opens no dialog at all, so the latest dialog
		// stays null.
		assertEquals(null, ShadowDialog.getLatestDialog());
	}

	@Test
	public void firstBackShowsRatePromptAndMaybeLaterLetsTheNextBackLeave() throws Exception {
		MainActivity main = launch();
		Dialog tip = ShadowDialog.getLatestDialog();
		main.onBackPressed();
		Dialog rate = ShadowDialog.getLatestDialog();
		assertNotSame(tip, rate);
		assertTrue(rate.isShowing());
		// The first back press opens the prompt and leaves the activity running;
		// HfAds.onBackPressed returns AppRater.doRate's answer as the choice of whether the
		// default back action runs.
		assertFalse(main.isFinishing());
		rate.findViewById(R.id.maybe_later).performClick();
		assertFalse(rate.isShowing());

		main.onBackPressed();
		// After "maybe later", the next back press finishes the activity.
		assertTrue(main.isFinishing());
	}

	@Test
	public void iLoveItOpensStorePageAndNeverAsksAgain() throws Exception {
		MainActivity main = launch();
		main.onBackPressed();
		Dialog rate = ShadowDialog.getLatestDialog();
		rate.findViewById(R.id.i_love_it).performClick();
		Intent store = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=audio.tools.pro.musicequalizerpro", store.getDataString());
		assertFalse(rate.isShowing());

		MainActivity again = launch();
		int shown = ShadowDialog.getShownDialogs().size();
		again.onBackPressed();
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
		assertTrue(again.isFinishing());
	}
}
