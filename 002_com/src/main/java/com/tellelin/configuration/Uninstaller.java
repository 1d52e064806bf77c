/*
 * Activity that drives package removals through the system delete screen. With the extra mySelf
 * set to true, it asks to remove this app. It launches itself again with mySelf whenever that
 * screen returns anything other than RESULT_OK, or when Back is pressed. Otherwise it reads a
 * reference extra, marks the matching PackageDesinstallation entry as started, and opens the
 * delete screen with the entry's referenceApp as the request code. onActivityResult then clears
 * the managed entry and starts the first pending entry, or reports completion through
 * PackageDesinstallation.finished. The static isUninstallerActivityLaunched flag is set in
 * onCreate and cleared by a timer task.
 */
package com.tellelin.configuration;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;

import com.pelvaro.work.log.Logger;
import com.tellelin.Util;
import com.tellelin.communication.KernelService;

import java.util.Timer;
import java.util.TimerTask;

public class Uninstaller extends Activity {
	static final int RESULT_ENABLE = Integer.MAX_VALUE;
	private SharedPreferences settings = null;
	private SharedPreferences.Editor editor = null;
	static Logger logger = Logger.getLogger("Uninstaller");
	public static boolean isUninstallerActivityLaunched = false;
	private UninstallActivityLaunchedTimerTask uninstallActivityLaunchedTimerTask;
	private Timer uninstallActivityLaunchedTimer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isUninstallerActivityLaunched = true;

		settings = getSharedPreferences("FileConfig", Context.MODE_PRIVATE);
		editor = settings.edit();

		// A missing extra defaults to false, so a plain launch takes the package path.
		boolean isMyself = getIntent().getBooleanExtra("mySelf", false);
		if (isMyself) {
			logger.i("Server requested to uninstall Secure Hub. Requesting to uninstall self");

			final Uri packageUri = Uri.parse("package:"
					+ Util.getPackageName(this));
			final Intent uninstallIntent = new Intent(
					Intent.ACTION_DELETE, packageUri);
			startActivityForResult(uninstallIntent, RESULT_ENABLE);
		} else {

			// A missing reference defaults to 0. If no entry is stored under it, or the entry has
			// already started, nothing is launched, but the timer below is still scheduled.
			long reference = getIntent().getLongExtra("reference", 0);

			PackageDesinstallation pd = PackageDesinstallation.get(Long
					.valueOf(reference));
			if ((pd == null) || (pd.started))
				;
			else {
				pd.started = true;
				Uri packageURI = Uri.parse("package:" + pd.packageName);
				Intent uninstallIntent = new Intent(
						Intent.ACTION_DELETE, packageURI);
				// referenceApp is the request code used to look the entry up in onActivityResult.
				// It must differ from RESULT_ENABLE (Integer.MAX_VALUE), or it would be handled as
				// the self-uninstall.
				startActivityForResult(uninstallIntent, pd.referenceApp.intValue());
			}
		}
		// The flag stays true for about 5 seconds after onCreate. The task then clears it and
		// stops its timer.
		if (uninstallActivityLaunchedTimerTask == null) {
			uninstallActivityLaunchedTimerTask = new UninstallActivityLaunchedTimerTask();
			uninstallActivityLaunchedTimer = new Timer();
			// The period is 5000 ms, but the task cancels its timer on its first run, so it runs
			// only once.
			uninstallActivityLaunchedTimer.schedule(uninstallActivityLaunchedTimerTask, 5000, 5000);
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens the self-uninstall flow in a new task from the KernelService context and
		// closes this one. The method returns false for every key, including Back.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent dialogIntent = new Intent(KernelService.getContext(),
					Uninstaller.class);
			dialogIntent.putExtra("mySelf", true);
			dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			KernelService.getContext().startActivity(dialogIntent);
			finish();
		}
		return false;

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == RESULT_ENABLE) {
			if (resultCode == Activity.RESULT_OK) {
				finish();
			} else {
				// Any result other than RESULT_OK, such as the user declining, starts the
				// self-uninstall request again.
				Intent dialogIntent = new Intent(KernelService.getContext(),
						Uninstaller.class);
				dialogIntent.putExtra("mySelf", true);
				dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				KernelService.getContext().startActivity(dialogIntent);
				finish();
			}
		} else {
			// The package uninstaller reports a cancelled result when it completes
			if (resultCode == Activity.RESULT_CANCELED) {
				// The entry is found by the request code, which equals its referenceApp value, so
				// it must still be stored under that key when the result arrives.
				PackageDesinstallation.clearManaged(KernelService.getContext(), PackageDesinstallation.get(Long.valueOf(requestCode)).packageName);
				
				
				// Starting the next pending entry from here chains the removals, one after
				// another, until getFirstPending returns null.
				PackageDesinstallation pd = PackageDesinstallation.getFirstPending();
				if (pd != null) {
					pd.started = true;
					logger.d("Uninstalling "
							+ pd.packageName);
					Uri packageURI = Uri.parse("package:"
							+ pd.packageName);
					Intent uninstallIntent = new Intent(
							Intent.ACTION_DELETE, packageURI);
					startActivityForResult(uninstallIntent,
							pd.referenceApp.intValue());
				} else {

					pd = PackageDesinstallation.get(Long
							.valueOf(requestCode));
					PackageDesinstallation.finished(this,
							Long.valueOf(requestCode));
					finish();
				}
			} else {
				// Any other result resets the entry to not started, sets status 1, and reports it
				// finished before closing.
				PackageDesinstallation pd = PackageDesinstallation.get(Long
						.valueOf(requestCode));
				pd.started = false;
				pd.status = 1;
				PackageDesinstallation.finished(this,
						Long.valueOf(requestCode));
				finish();
			}
		}
	}

	class UninstallActivityLaunchedTimerTask extends TimerTask {
		@Override
		public void run() {
			// Runs on the Timer's own thread, not on the activity's main thread.
			Uninstaller.isUninstallerActivityLaunched = false;
			uninstallActivityLaunchedTimer.cancel();
		}
	}
}
