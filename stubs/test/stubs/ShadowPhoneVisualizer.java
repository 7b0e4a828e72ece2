package stubs;

import android.media.audiofx.Visualizer;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVisualizer;

/**
 * Device stand-in: answers the capture size range and rate as a phone's visualizer does
 * (Robolectric's own gives none), and while enabled hands the source's data to the capture
 * listener at the rate asked for, on the main looper.
 */
@Implements(Visualizer.class)
public class ShadowPhoneVisualizer extends ShadowVisualizer {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private long periodMillis = 1000;
	private final Runnable capture = new Runnable() {
		@Override
		public void run() {
			triggerDataCapture();
			handler.postDelayed(this, periodMillis);
		}
	};

	@Implementation
	protected static int[] getCaptureSizeRange() {
		return new int[] { 128, 1024 };
	}

	@Implementation
	protected static int getMaxCaptureRate() {
		return 20000;
	}

	@Override
	@Implementation
	protected int setDataCaptureListener(Visualizer.OnDataCaptureListener listener, int rate, boolean waveform, boolean fft) {
		// The rate is in milliHertz.
		periodMillis = 1000000L / rate;
		return super.setDataCaptureListener(listener, rate, waveform, fft);
	}

	@Override
	@Implementation
	protected int native_setEnabled(boolean enabled) {
		handler.removeCallbacks(capture);
		if (enabled) {
			handler.postDelayed(capture, periodMillis);
		}
		return super.native_setEnabled(enabled);
	}

	@Override
	@Implementation
	protected void native_release() {
		handler.removeCallbacks(capture);
		super.native_release();
	}
}
