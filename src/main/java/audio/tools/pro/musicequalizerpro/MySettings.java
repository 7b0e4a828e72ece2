/*
 * Holds the equalizer and popup settings read from the "MusicEqualizerPro" preferences file and
 * writes them back. Each instance keeps its own copy of the fields, but eqCurrentLevels and
 * levelsReady are static and shared by MainActivity, EqService and SlidersTask. Constructing an
 * instance replaces eqCurrentLevels with a fresh copy of the stored levels and sets levelsReady.
 */
package audio.tools.pro.musicequalizerpro;

import android.content.Context;
import android.content.SharedPreferences;

public class MySettings {
	private final String APP_NAME = "MusicEqualizerPro";
	private SharedPreferences prefs  = null;
	private SharedPreferences.Editor editor = null;
	public boolean showPopupDialog = true;
	/**
	 * volatile so a background thread spinning on the flag sees writes made on other threads.
	 */
	public static volatile boolean levelsReady = false;
	public final int EQ_BANDS = 5;
	public boolean eqEnabled = false;
	/**
	 * Stays -1 until a preset has been saved, since readSettings uses the current value as its
	 * default.
	 */
	public int eqPreset = -1;
	public int[] eqLevels = null;
	public static int[] eqCurrentLevels = null;
	
	
	

	public MySettings(Context context) {
		prefs = context.getSharedPreferences(APP_NAME, 0);
		editor = prefs.edit();
		readSettings();
		// A new array is built here, so any earlier reference to the shared levels stops seeing
		// updates.
		eqCurrentLevels = new int[EQ_BANDS];
		for(int i=0; i< EQ_BANDS; i++){
			eqCurrentLevels[i] = eqLevels[i];
		}
		levelsReady = true;
	}

	public void readSettings() {
		showPopupDialog = prefs.getBoolean("showPopupDialog", showPopupDialog);
		eqEnabled = prefs.getBoolean("eqEnabled", eqEnabled);
		eqPreset = prefs.getInt("eqPreset", eqPreset);
		eqLevels = new int[EQ_BANDS];
		for(int i=0; i< EQ_BANDS; i++){
			// -1 marks a band with no saved level; MainActivity replaces it with a default.
			eqLevels[i] = prefs.getInt("eqLevel" + i, -1);
		}
	}

	public void saveEqSettings() {
		editor.putBoolean("eqEnabled", eqEnabled);
		editor.putInt("eqPreset", eqPreset);		
		for(int i=0; i< EQ_BANDS; i++){
			editor.putInt("eqLevel" + i, eqLevels[i]);
		}
		editor.commit();
	}

	public void savePopupDialogSettings() {
		editor.putBoolean("showPopupDialog", showPopupDialog);
		editor.commit();
	}

	public void saveSettings() {
		saveEqSettings();
		savePopupDialogSettings();
	}

}
