package hundred.five.tools.ads;

import android.app.Activity;

import audio.tools.pro.musicequalizerpro.AppRater;

/**
 * Stand-in for the HfAds ad SDK, which no registry serves. Ads do nothing here; a back press is
 * handed to the rating prompt.
 */
public class HfAds {

	public interface OnSplashClose {
		void onSplashClose();
	}

	public HfAds(Activity activity, OnSplashClose onSplashClose) {
	}

	public void onCreate() {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void showAirpush() {
	}

	public void loadAppNext() {
	}

	/** Returns true when the default back action should run. */
	public boolean onBackPressed(AppRater appRater) {
		return appRater.doRate();
	}
}
