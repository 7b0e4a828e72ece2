/*
 * Decides on each call whether to open a rate-the-app dialog, keeping a launch count and a
 * first-launch timestamp in the private "apprater" preferences file. doRate returns true at once
 * once prompting has ended. Otherwise it bumps the stored count and compares the count and the
 * elapsed time with the two prompt thresholds. It then either returns true or opens the dialog,
 * restarts the timestamp and returns false. Only the dialog's accept button sets the
 * "dontshowagain" flag, and showDialog limits each instance to one dialog.
 */
package audio.tools.pro.musicequalizerpro;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.Button;

public class AppRater {
	private final static int DAYS_UNTIL_PROMPT = 0;
	private final static int LAUNCHES_UNTIL_PROMPT = 0;
	private Boolean showDialog = true;
	private SharedPreferences prefs;
	private Context context = null;

	public AppRater(Context context) {
		this.context = context;
		prefs = context.getSharedPreferences("apprater", 0);
	}

	public Boolean doRate() {
		Boolean show_airpush = true;
		// Returns true without touching the counters when this instance has already shown the
		// dialog or the user accepted earlier.
		if (!showDialog || prefs.getBoolean("dontshowagain", false)) { return show_airpush; }

		SharedPreferences.Editor editor = prefs.edit();

		// Increment launch counter
		long launch_count = prefs.getLong("launch_count", 0) + 1;
		editor.putLong("launch_count", launch_count);
		// The count is committed before anything else, so a launch is counted even if no dialog
		// follows.
		editor.commit();

		// Get date of first launch
		Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);

		if (LAUNCHES_UNTIL_PROMPT > launch_count) {
			show_airpush = false;
		} else if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
			// With both thresholds 0 and no stored date, the first call compares the current time
			// with 0 + 0, which is not below it, so the dialog opens.
			if (System.currentTimeMillis() < (date_firstLaunch + (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000))) {
				show_airpush = true;
			} else {
				showRateDialog(editor);
				// Storing the current time restarts the waiting period for the next prompt.
				editor.putLong("date_firstlaunch", System.currentTimeMillis());
				editor.commit();
				showDialog = false;
				show_airpush = false;
			}
		}

		return show_airpush;
	}

	public void showRateDialog(final SharedPreferences.Editor editor) {
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.rate_dialog);

		Button iloveitButton = (Button) dialog.findViewById(R.id.i_love_it);
		iloveitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the store listing through a market: URI built from this package's name,
				// then stops all future prompts.
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("dontshowagain", true);
				editor.commit();
				dialog.dismiss();
			}
		});

		Button laterButton = (Button) dialog.findViewById(R.id.maybe_later);
		laterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		Button another_cool_app_btn = (Button) dialog.findViewById(R.id.another_cool_app_btn);
		// The layout's third button is hidden, so the dialog offers only accept or later.
		another_cool_app_btn.setVisibility(View.GONE);

		dialog.show();
	}
}
