/*
 * Main equalizer screen: an on/off toggle, a preset-cycling button, five band sliders with
 * frequency labels, a spectrum visualizer of the global output, and a first-run popup. Each user
 * change is written through MySettings to preferences, and then EqService is started, which
 * rereads and applies them. The activity only opens a short-lived equalizer to read the level
 * range, presets and center frequencies. SlidersTask restores slider positions from
 * MySettings.eqCurrentLevels once MySettings.levelsReady is true, and setEqInterface keeps the
 * controls, the visualizer, the notification and the service in step with the enabled state.
 */
package audio.tools.pro.musicequalizerpro;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Visualizer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import hundred.five.tools.ads.HfAds;

public class MainActivity extends Activity {

	private Vibrator vib = null;
	private Dialog popupDialog;
	private MySettings mySettings = null;
	private Visualizer visualizer = null;
	private MyVisualizer visView = null;
	/**
	 * Parallel arrays indexed by band; their length must match MySettings.EQ_BANDS (5).
	 */
	private int[] eqSliders = { R.id.seekBar1, R.id.seekBar2, R.id.seekBar3, R.id.seekBar4, R.id.seekBar5 };
	private int[] eqLabels = { R.id.textView1, R.id.textView2, R.id.textView3, R.id.textView4, R.id.textView5 };
	/**
	 * Entry 0 is "Custom" and entry i + 1 is device preset i, the same numbering as
	 * MySettings.eqPreset.
	 */
	private String[] presetList;
	private ImageView presetButton = null;
	private TextView presetLabel = null;
	private HfAds hfAds = null;
	private AppRater appRater = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// to make it full screen
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// requestWindowFeature must come before setContentView, which is called further down.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		hfAds = new HfAds(this, new HfAds.OnSplashClose() {

			@Override
			public void onSplashClose() {
			}
		});

		setContentView(R.layout.activity_main);
		vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		mySettings = new MySettings(this);

		try {
			initEqDialog();
		} catch (Exception e) {
			// If reading the equalizer throws, EQ is marked off in memory only; nothing is saved
			// here.
			mySettings.eqEnabled = false;
		}

		appRater = new AppRater(this);

		hfAds.onCreate();

		checkExternealDevice();
	}

	/**
	 * Slider positions are set only after the background wait in SlidersTask ends.
	 */
	private void setSliders() {
		SlidersTask sTask = new SlidersTask();
		sTask.execute();
	}

	private void setEqInterface() {
		// When the EQ is off, the label shows "OFF" and the preset button and sliders are
		// disabled.
		presetLabel.setText(mySettings.eqEnabled ? presetList[mySettings.eqPreset] : "OFF");
		presetButton.setEnabled(mySettings.eqEnabled);

		presetButton.setImageResource(mySettings.eqEnabled ? R.drawable.button_enabled : R.drawable.button_disabled);

		for (int i = 0; i < mySettings.EQ_BANDS; i++) {
			SeekBar bar = (SeekBar) findViewById(eqSliders[i]);
			bar.setEnabled(mySettings.eqEnabled);
		}

		if (null != visualizer) {
			visualizer.setEnabled(mySettings.eqEnabled);
		}

		// The notification and the service run after every interface refresh, so both follow the
		// current enabled state.
		checkNotification();
		checkService();
	}

	private void initEqDialog() {

		presetButton = (ImageView) findViewById(R.id.presetsImageView);
		presetLabel = (TextView) findViewById(R.id.presetTextView);

		// Used only to read the band range, presets and center frequencies for the UI, then released
		// so that it no longer outranks the service's equalizer.
		Equalizer eq = new Equalizer(132, 0);
		int minEQLevel = eq.getBandLevelRange()[0];
		int maxEQLevel = eq.getBandLevelRange()[1];// Maximum band level.

		final ImageView eqOnOff = (ImageView) findViewById(R.id.onOffImageView);
		eqOnOff.setImageResource(mySettings.eqEnabled ? R.drawable.on : R.drawable.off);
		eqOnOff.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mySettings.eqEnabled = !mySettings.eqEnabled;
				mySettings.saveEqSettings();
				eqOnOff.setImageResource(mySettings.eqEnabled ? R.drawable.on : R.drawable.off);
				vib.vibrate(30);
				setEqInterface();
				Toast.makeText(MainActivity.this, mySettings.eqEnabled ? "EQ Enabled" : "EQ Disabled", Toast.LENGTH_SHORT).show();
				hfAds.showAirpush();
			}
		});

		short presetCount = eq.getNumberOfPresets();
		presetList = new String[presetCount + 1];
		presetList[0] = "Custom";
		for (short i = 0; i < presetCount; i++) {
			presetList[i + 1] = eq.getPresetName(i);
		}

		setEqInterface();
		// Turning the EQ off resets the preset to custom in memory; it is saved only if a later
		// step calls saveEqSettings.
		if (!mySettings.eqEnabled) {
			mySettings.eqPreset = 0;
		}

		for (int i = 0; i < mySettings.EQ_BANDS; i++) {
			// A level of -1 is readSettings' default for a band never saved. It is replaced by the
			// slider position for 0 mB; with a range of -1500..1500 that is 1500, the middle of a
			// 0..3000 slider.
			if (-1 == mySettings.eqLevels[i]) {
				mySettings.eqLevels[i] = 0 - minEQLevel;
				// MySettings copied the unsaved -1 into the levels the sliders show; show the default.
				MySettings.eqCurrentLevels[i] = mySettings.eqLevels[i];
				mySettings.saveEqSettings();
			}
			SeekBar bar = (SeekBar) findViewById(eqSliders[i]);
			// Slider progress runs from 0 to max - min and is read as an offset from the range
			// minimum.
			bar.setMax(maxEQLevel - minEQLevel);
			bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
					if (fromUser) {
						// Moving a slider while a preset is active copies every slider's current
						// position (the preset's shape) into the custom levels and switches to
						// custom.
						if (0 != mySettings.eqPreset) {
							for (int i = 0; i < mySettings.EQ_BANDS; i++) {
								SeekBar sb = (SeekBar) findViewById(eqSliders[i]);
								mySettings.eqLevels[i] = sb.getProgress();
							}
							mySettings.eqPreset = 0;
							presetLabel.setText(presetList[0]);
						} else {
							// The tag holds the band index; it is set just below, before any user
							// touch can arrive.
							mySettings.eqLevels[(Integer) bar.getTag()] = progress;
						}
						mySettings.saveEqSettings();
						// Starting the service makes it apply the new level right away instead of
						// waiting for its next alarm.
						checkService();
					}

				}

				public void onStartTrackingTouch(SeekBar bar) {
				}

				public void onStopTrackingTouch(SeekBar bar) {
					vib.vibrate(20);
				}
			});
			bar.setTag(i);
		}
		TextView tv;
		int fr;
		for (short band = 0; band < mySettings.EQ_BANDS; band++) {
			tv = (TextView) findViewById(eqLabels[band]);
			// getCenterFreq returns milliHertz. For example, 14000000 becomes 14000 Hz and is
			// shown as "14 KHz"; integer division turns 3600 Hz into "3 KHz".
			fr = eq.getCenterFreq(band) / 1000;
			if (1000 > fr) {
				tv.setText(fr + " Hz");
			} else {
				tv.setText((fr / 1000) + " KHz");
			}
		}
		eq.release();

		presetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cycles through the preset list and wraps to custom. With 5 device presets the
				// list has 6 entries, so after index 5 comes 0.
				mySettings.eqPreset++;
				if (presetList.length <= mySettings.eqPreset) {
					mySettings.eqPreset = 0;
				}

				mySettings.saveEqSettings();
				// Clearing the flag before starting the service makes SlidersTask wait until the
				// service has applied the preset and refreshed eqCurrentLevels.
				MySettings.levelsReady = false;
				checkService();
				setSliders();
				setEqInterface();
			}
		});

	}


	@Override
	protected void onResume() {
		super.onResume();
		hfAds.onResume();
		setSliders();

		try {
			if (null == visualizer) {
				// The visualizer is created lazily here and released in onPause; a failure leaves
				// it null, so the next resume tries again.
				setupVisualizerFxAndUI();
			} else {
				visualizer.setEnabled(mySettings.eqEnabled);
			}
		} catch (Exception e) {

		}
	}
	
	 @Override
	 public void onBackPressed() {		 
		 // The screen closes only when hfAds.onBackPressed returns true.
		 if(hfAds.onBackPressed(appRater)){
			 super.onBackPressed();
		 }    
	 }


	 @Override
	 public void onPause() {
	 super.onPause();
	 hfAds.onPause();
	 if (null != visualizer) {
	 visualizer.setEnabled(false);
	 visualizer.release();
	 // Nulling the field makes onResume build a new visualizer.
	 visualizer = null;
	 }

	 }



	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void checkNotification() {
		// A fixed ID makes each notify replace the previous notification, not add another.
		final int EQ_NOTIFICATION = 710927;
		NotificationManager notifier = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (mySettings.eqEnabled) {
			Notification notification = new Notification();
			notification.icon = R.drawable.ic_launcher;
			notification.when = System.currentTimeMillis();
			// FLAG_NO_CLEAR keeps the notification from being cleared by the user while the EQ is
			// on.
			notification.flags |= Notification.FLAG_NO_CLEAR;

			Intent toLaunch = new Intent(getBaseContext(), StartActivity.class);
			PendingIntent intentBack = PendingIntent.getActivity(this, 0, toLaunch, 0);
			notification.setLatestEventInfo(this, "Music Equalizer", "EQ enabled", intentBack);
			notifier.notify(EQ_NOTIFICATION, notification);
		} else {
			// cancelAll removes every notification this app posted, not just the EQ one.
			notifier.cancelAll();
		}
	}

	private void checkService() {
		Intent service = new Intent(this, EqService.class);
		// Each call delivers a new start request, and the service rereads preferences in
		// onStartCommand.
		startService(service);

	}

	private void initPopupDialog() {

		popupDialog = new Dialog(this, R.style.CustomAlertDialog);
		popupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		popupDialog.setContentView(R.layout.popup_dialog);

		TextView dtv = (TextView) popupDialog.findViewById(R.id.textView1);
		dtv.setText(Html.fromHtml(getString(R.string.for_maximum_results_2_colors)));

		// Whichever button closes the popup, dismissing it loads the ad.
		popupDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				hfAds.loadAppNext();
			}
		});

		Button gotIt = (Button) popupDialog.findViewById(R.id.gotItButton);
		gotIt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupDialog.dismiss();
			}
		});

		Button stopIt = (Button) popupDialog.findViewById(R.id.stopItButton);
		stopIt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Persisting the choice keeps checkExternealDevice from showing the popup on later
				// launches.
				mySettings.showPopupDialog = false;
				mySettings.savePopupDialogSettings();
				popupDialog.dismiss();
			}
		});

	}

	protected void checkExternealDevice() {
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// The popup is skipped when a wired headset is connected or the user turned it off; the ad
		// then loads after a one-second delay.
		if (audioManager.isWiredHeadsetOn() || !mySettings.showPopupDialog) {
 
			Handler handler = new Handler();
			Runnable runnable = new Runnable() {
				public void run() {
					hfAds.loadAppNext();
				}
			};
			handler.postDelayed(runnable, 1000);

		} else {
			initPopupDialog();
			popupDialog.show();
		}
	}

	private class SlidersTask extends AsyncTask<Void, Integer, Integer> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// Spins on the background thread until the volatile flag becomes true. It is set by
			// EqService's checkBoost or by a MySettings constructor.
			while (!MySettings.levelsReady) {
			}
			return 1;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onPostExecute(Integer result) {
			for (int i = 0; i < mySettings.EQ_BANDS; i++) {
				SeekBar bar = (SeekBar) findViewById(eqSliders[i]);
				// eqCurrentLevels holds offsets from the range minimum, the same scale as slider
				// progress.
				bar.setProgress(MySettings.eqCurrentLevels[i]);
			}
		}

	}

	private void setupVisualizerFxAndUI() {
		visView = (MyVisualizer) findViewById(R.id.visualizer);
		visualizer = new Visualizer(0);

		// Index 1 of the range is the largest capture size, so the view gets the most FFT bins.
		visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);

		visualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
			public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
			}

			public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
				visView.updateVisualizerWithFft(bytes);
			}
		}, Visualizer.getMaxCaptureRate() / 2, false, true);
		visualizer.setEnabled(mySettings.eqEnabled);
	}

}
