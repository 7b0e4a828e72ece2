/*
 * Background service that applies the stored equalizer settings to a global equalizer on audio
 * session 0. Each start request runs checkBoost, which rereads MySettings from preferences and
 * then either applies the preset or custom band levels and enables the effect, or disables it.
 * While the EQ is on, it sets an alarm that starts the service again 10 seconds later, so the
 * settings are reread and reapplied in a loop. After each check it sets MySettings.levelsReady,
 * which MainActivity's slider task waits on.
 */
package audio.tools.pro.musicequalizerpro;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.audiofx.Equalizer;
import android.os.IBinder;

import java.util.Calendar;

public class EqService extends Service {
	private Equalizer equalizer = null;
	private Calendar calendar = null;
	private AlarmManager alarmManager = null;
	private MySettings mySettings = null;

	public EqService() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		equalizer = getEqualizer();
		mySettings = new MySettings(this);
		calendar = Calendar.getInstance();

	}

	@SuppressWarnings("deprecation")
	@Override
	public void onStart(Intent intent, int startId) {
		checkBoost();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		checkBoost();
		return Service.START_STICKY;
	}

	@Override
	public void onDestroy() {
		if (null != equalizer) {
			equalizer.release();
		}
	}


	/**
	 * levelsReady is set even when applying throws, so a slider task waiting on the flag is always
	 * released.
	 */
	private void checkBoost() {
		mySettings.readSettings();

		try {
			if (mySettings.eqEnabled) {
				setEqualizer();
				setNextUpdate();
			} else {
				if (null == equalizer) {
					equalizer = getEqualizer();
				}
				if (null != equalizer) {
					equalizer.setEnabled(false);
				}
			}
		} catch (Exception e) {

		}

		MySettings.levelsReady = true;
	}

	private void setNextUpdate() {
		Intent intent = new Intent(getApplicationContext(), EqService.class);
		// Each call builds the same service PendingIntent, so AlarmManager.set replaces the
		// earlier alarm rather than stacking another one.
		PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 0, intent, 0);

		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.add(Calendar.SECOND, 10);
		alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
	}

	/**
	 * Priority 130 is below the 132 that MainActivity uses for its temporary equalizer, which it
	 * releases after reading ranges. This returns null if construction throws.
	 */
	public Equalizer getEqualizer() {
		Equalizer eq = null;
		try {
			int EQ_PRIORITY = 130;
			final int EQ_SESSION_ID = 0; // Session ID 0 to control the EQ
											// globally across all media sessions
			eq = new Equalizer(EQ_PRIORITY, EQ_SESSION_ID);
		} catch (Exception e) {

		}
		return eq;
	}

	public void setEqualizer() {
		if (null == equalizer) {
			equalizer = getEqualizer();
		}
		if (null != equalizer) {
			// eqPreset 0 means custom levels, and device preset n is stored as n + 1, matching the
			// "Custom" first entry in MainActivity's preset list.
			if (mySettings.eqPreset > 0) {
				equalizer.usePreset((short) (mySettings.eqPreset - 1));
				for (short i = 0; i < mySettings.EQ_BANDS; i++) {
					// Levels are stored as offsets from the range minimum so they match slider
					// progress. For example, with a range of -1500..1500 mB, a band at 300 mB is
					// stored as 1800.
					MySettings.eqCurrentLevels[i] = equalizer.getBandLevel(i) - equalizer.getBandLevelRange()[0];
				}
			} else {
				for (short i = 0; i < mySettings.EQ_BANDS; i++) {
					// This reverses the offset: stored 1800 with a minimum of -1500 sets the band
					// to 300 mB.
					equalizer.setBandLevel(i, (short) (mySettings.eqLevels[i] + equalizer.getBandLevelRange()[0]));
					MySettings.eqCurrentLevels[i] = mySettings.eqLevels[i];
				}
			}
			equalizer.setEnabled(true);
		}
	}

}
