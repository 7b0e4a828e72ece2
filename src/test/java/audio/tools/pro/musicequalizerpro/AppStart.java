package audio.tools.pro.musicequalizerpro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The start: runs the app under Robolectric, with the device stand-ins of stubs/, as Android runs
 * it, and prints what the main screen shows. Run with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	static ServiceController<EqService> eqService;
	private static int startId;

	@Test
	public void start() throws Exception {
		MainActivity main = launch();
		System.out.println(screen(main));
	}

	/** Starts the manifest's launcher activity and follows the activity it starts. */
	public static MainActivity launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Activity start = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		MainActivity main = (MainActivity) open(shadowOf(start).getNextStartedActivity());
		settle();
		return main;
	}

	public static Activity open(Intent intent) throws Exception {
		Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(activity, intent).setup().get();
	}

	/**
	 * Does Android's part for started services (one EqService, created once, a start command for
	 * each start), lets the AsyncTasks queued so far finish and runs what is due on the main thread.
	 */
	public static void settle() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent started;
		while (null != (started = shadowOf(app).getNextStartedService())) {
			if (null == eqService || eqService.get().getApplication() != app) {
				eqService = Robolectric.buildService(EqService.class).create();
			}
			eqService.get().onStartCommand(started, 0, ++startId);
		}
		FutureTask<Void> queued = new FutureTask<Void>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(queued);
		queued.get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String screen(MainActivity main) {
		ImageView onOff = main.findViewById(R.id.onOffImageView);
		StringBuilder text = new StringBuilder("EQ image: ");
		text.append(main.getResources().getResourceEntryName(shadowOf(onOff.getDrawable()).getCreatedFromResId()));
		text.append("\nPreset: ").append(((TextView) main.findViewById(R.id.presetTextView)).getText());
		int[] labels = { R.id.textView1, R.id.textView2, R.id.textView3, R.id.textView4, R.id.textView5 };
		int[] sliders = { R.id.seekBar1, R.id.seekBar2, R.id.seekBar3, R.id.seekBar4, R.id.seekBar5 };
		for (int i = 0; i < labels.length; i++) {
			SeekBar bar = main.findViewById(sliders[i]);
			text.append(String.format("\n%-7s %4d of %d", ((TextView) main.findViewById(labels[i])).getText(), bar.getProgress(), bar.getMax()));
		}
		return text.toString();
	}
}
