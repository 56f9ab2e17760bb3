/*
 * Replacement for the AppRate library (com.tjeannin.apprate), which no registry serves: it counts
 * the launches and the days since the first one, and shows the rate dialog once both minimums are
 * reached, unless the user said no, or the app crashed and setShowIfAppHasCrashed(false) was set.
 */
package com.tjeannin.apprate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Toast;

import com.ixbebex.R;

public class AppRate implements DialogInterface.OnClickListener {

	private static final String PREFS_NAME = "apprate_prefs";
	private static final String LAUNCH_COUNT = "launch_count";
	private static final String FIRST_LAUNCH = "date_firstlaunch";
	private static final String DONT_SHOW = "dont_show_again";
	private static final String APP_CRASHED = "app_has_crashed";
	private static final long DAY = 24L * 60 * 60 * 1000;

	private final Activity activity;
	private final SharedPreferences prefs;
	private long minLaunches = 0;
	private long minDays = 0;
	private boolean showIfCrashed = true;

	public AppRate(Activity activity) {
		this.activity = activity;
		this.prefs = activity.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
	}

	public AppRate setMinLaunchesUntilPrompt(long minLaunches) {
		this.minLaunches = minLaunches;
		return this;
	}

	public AppRate setMinDaysUntilPrompt(long minDays) {
		this.minDays = minDays;
		return this;
	}

	public AppRate setShowIfAppHasCrashed(boolean showIfCrashed) {
		this.showIfCrashed = showIfCrashed;
		return this;
	}

	/** Counts this launch and shows the dialog when it is due. */
	public void init() {
		watchCrashes();
		if (prefs.getBoolean(DONT_SHOW, false) || (!showIfCrashed && prefs.getBoolean(APP_CRASHED, false)))
			return;
		long launches = prefs.getLong(LAUNCH_COUNT, 0) + 1;
		long firstLaunch = prefs.getLong(FIRST_LAUNCH, 0);
		if (firstLaunch == 0)
			firstLaunch = System.currentTimeMillis();
		prefs.edit().putLong(LAUNCH_COUNT, launches).putLong(FIRST_LAUNCH, firstLaunch).commit();
		if (launches >= minLaunches && System.currentTimeMillis() >= firstLaunch + minDays * DAY)
			new AlertDialog.Builder(activity).setTitle(R.string.title).setMessage(R.string.text)
					.setPositiveButton(R.string.ok_button, this).setNegativeButton(R.string.ko_button, this)
					.setNeutralButton(R.string.later_button, this).show();
	}

	private void watchCrashes() {
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		if (previous instanceof CrashWatcher)
			return;
		Thread.setDefaultUncaughtExceptionHandler(new CrashWatcher() {
			public void uncaughtException(Thread thread, Throwable ex) {
				prefs.edit().putBoolean(APP_CRASHED, true).commit();
				if (previous != null)
					previous.uncaughtException(thread, ex);
			}
		});
	}

	private interface CrashWatcher extends Thread.UncaughtExceptionHandler {
	}

	public void onClick(DialogInterface dialog, int which) {
		SharedPreferences.Editor editor = prefs.edit();
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			try {
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
			} catch (ActivityNotFoundException e) {
				Toast.makeText(activity, R.string.no_market_found, Toast.LENGTH_SHORT).show();
			}
			editor.putBoolean(DONT_SHOW, true);
			break;
		case DialogInterface.BUTTON_NEGATIVE:
			editor.putBoolean(DONT_SHOW, true);
			break;
		default:
			editor.putLong(LAUNCH_COUNT, 0).putLong(FIRST_LAUNCH, System.currentTimeMillis());
			break;
		}
		editor.commit();
		dialog.dismiss();
	}
}
