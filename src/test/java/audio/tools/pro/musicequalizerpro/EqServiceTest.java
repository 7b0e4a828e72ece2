/*
 * Starts EqService through app.startService and AppStart.settle after saving settings with
 * MySettings, then checks the service's equalizer and the alarm it schedules. The service is
 * started a second time after the settings are saved as disabled, and that start turns the
 * equalizer off.
 */
package audio.tools.pro.musicequalizerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.audiofx.Equalizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class EqServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void appliesCustomLevelsAndRearmsEvery10SecondsWhileOn() throws Exception {
		MySettings settings = new MySettings(app);
		settings.eqEnabled = true;
		settings.eqPreset = 0;
		// Levels are offsets from the band minimum of -1500 mB, so 0 maps to -1500, 750 to -750
		// and 3000 to 1500, as the expected array below shows.
		settings.eqLevels = new int[] { 0, 750, 1500, 2250, 3000 };
		settings.saveEqSettings();
		long before = System.currentTimeMillis();
		startService();

		// The service keeps its Equalizer in a private field, so it is read by reflection.
		Equalizer equalizer = ReflectionHelpers.getField(AppStart.eqService.get(), "equalizer");
		assertTrue(equalizer.getEnabled());
		short[] expected = { -1500, -750, 0, 750, 1500 };
		for (short band = 0; band < expected.length; band++) {
			assertEquals(expected[band], equalizer.getBandLevel(band));
		}
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		long delay = alarm.getTriggerAtMs() - before;
		// The service set the alarm between the two clock readings, so its trigger time must fall
		// between before + 10000 and now + 10000.
		assertTrue(delay >= 10000 && delay <= System.currentTimeMillis() - before + 10000);
		// The alarm's PendingIntent targets EqService, so when it fires it starts the service
		// again.
		assertEquals(EqService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

		settings.eqEnabled = false;
		settings.saveEqSettings();
		startService();
		assertFalse(equalizer.getEnabled());
	}

	private void startService() throws Exception {
		app.startService(new Intent(app, EqService.class));
		// settle delivers the start command, creating the service once for the application, and
		// runs the work that is due.
		AppStart.settle();
	}
}
