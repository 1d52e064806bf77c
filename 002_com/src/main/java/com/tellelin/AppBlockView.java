package com.tellelin;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.pelvaro.work.common.LaunchIntentClient;
import com.pelvaro.work.log.Logger;
import com.tellelin.configuration.AdminUtil;
import com.tellelin.monitor.Monitor;
import com.tellelin.monitor.MonitorConfParse;

/***
 * 
 * This activity class would be called when user is tries to open apps which are
 * specified by admin as blocked.
 * This class authenticates user against the password specified by the
 * administrator and if the password is correct, this enables user to use
 * blocked app.
 */
public class AppBlockView extends Activity {

	static final String TAG = "AppBlockView";
	static final String appBackGroundImage = "appControlPolicyLogo.png";
	private static Logger logger = new Logger(TAG);

	// Name of the blocked package shown in the block message. When it is
	// null, onCreate launches the web-store activity.
	public static String packageName = null;

	ActivityManager am = null;
	private String appprocess = new String();
	EditText password;
	boolean success = false;
	boolean configurationChanged = false;
	String passcode = null, blockMsg = null;

	// View Flipper to animate the blocking view
	private ViewFlipper flipview = null;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Marks an in-place configuration change while it is applied so onStop does not kill the
		// app and finish this screen; cleared once the change is handled.
		configurationChanged = true;
		super.onConfigurationChanged(newConfig);
		configurationChanged = false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// finish() inside launchWebStoreActivity only schedules closing; the rest of onCreate
		// still runs.
		if(packageName == null){
			this.launchWebStoreActivity();
		}
		// Reset on every creation so a change seen earlier does not suppress a later onStop.
		configurationChanged = false;
		passcode = Monitor.getHandle().getPasswd();

		am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		setContentView(R.layout.blockingview);

		flipview = (ViewFlipper) findViewById(R.id.flipview);
		Button buttonGoToUnlock = (Button) findViewById(R.id.buttonGoToUnlock);
		password = (EditText) findViewById(R.id.editTextPassword);

		// Without an admin password there is no unlock path; only goHome remains.
		if (passcode == null) {
			buttonGoToUnlock.setVisibility(View.GONE);
		} else {

			buttonGoToUnlock.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					flipview.setInAnimation(getApplicationContext(),
							android.R.anim.slide_in_left);
					flipview.setOutAnimation(getApplicationContext(),
							android.R.anim.slide_out_right);
					flipview.showNext();
					password.requestFocus();
				}
			});
			password.setOnEditorActionListener(new OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId,
						KeyEvent event) {
					// The keyboard's Done action submits the password without a separate button.
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						validate(buttonGoToUnlock);
						return true;
					}
					return false;
				}
			});
		}

		blockMsg = Monitor.getHandle().getBlockMsg();
		if (blockMsg != null) {
			TextView textViewBlockMessage = (TextView) AppBlockView.this
					.findViewById(R.id.textViewBlockMessage);
			String msg = blockMsg.trim() + "\n" + String.format(
					getString(R.string.blockedApplicationName, packageName));
			textViewBlockMessage.setText(msg);
		}

		// The logo is shown only when the flag reads "true" in any case and the file exists in the
		// files directory; both image views get the same drawable.
		if ((Monitor.getHandle().getHasAppControlPolicyLogo().toLowerCase().equals("true") == true)
				&& (MonitorConfParse.fileExists(getBaseContext(),
						appBackGroundImage) == true)) {
			// Now set this image in receiver apps Image view
			ImageView imageLogo = (ImageView) findViewById(R.id.imageLogo);
			Drawable image = Drawable.createFromPath(getBaseContext()
					.getFilesDir() + "/" + appBackGroundImage);
			imageLogo.setImageDrawable(image);
			imageLogo = (ImageView) findViewById(R.id.imageLogo1);
			imageLogo.setImageDrawable(image);
		}

		success = false;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			logger.d("Value got.1.." + extras.getString("Name"));
			logger.d("Value got.2.." + extras.getString("Line"));
			// Stays empty when there are no extras, and becomes null when the "Line" extra is
			// absent.
			appprocess = extras.getString("Line");
		}
		
		String s = appprocess;
		if (s != null) {
			// Background processes of the blocked app are killed as soon as this screen appears.
			closeProcess(s);
			logger.d("Killed process in OnCreate2");
		}

	}

	/***
	 * 
	 * @param buttonGoToUnlock
	 *            Compare the password entered by the user with the password set
	 *            by admin. If they match then finish this activity.
	 */
	public void validate(View buttonGoToUnlock) {
		logger.d("Unlock clicked");
		if (passcode != null) {
			String userpasswd = password.getText().toString();
			if (userpasswd.equals(passcode)) {
				Monitor.getHandle().setUserPasswd(userpasswd);
				MonitorConfParse.storeUserPassword(getApplicationContext(), userpasswd);
				// Set before finish() so the onStop that follows neither kills the app nor clears
				// state.
				success = true;
				finish();
				moveTaskToBack(true);
				// The app is relaunched from the package in the "Line" extra, not from
				// packageName.
				invokeApplicationByPackagename(appprocess);
				packageName = null;
			} else {
				Toast.makeText(
						getApplicationContext(),
						getString(R.string.invalidPasswordForUnlock),
						Toast.LENGTH_SHORT).show();
				password.setFocusable(true);
			}
		}
	}
	
	/***
	 * Launches the given package through its launch intent, bringing an
	 * existing activity to the front.
	 */
	private void invokeApplicationByPackagename(String packageName) {

		// Do not parse if empty
		if ((packageName == null) || (packageName.trim().equals("")) == true) {
			return;
		}

		Intent launchIntent = getPackageManager().getLaunchIntentForPackage(
				packageName);
		if (launchIntent != null) {
			launchIntent
					.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(launchIntent);
		}
	}
	


	/***
	 * If user clicks on goHome button then launch Home activity which would take not only this activity to background 
	 * but also any other activity which might have been launched by user.
	 * @param v
	 * 			View on which user clicked, in this case goHome button
	 */
	public void goHome(View v) {
		packageName = null;
		logger.d("goHome clicked");
		// Kept false so onStop kills the blocked app after the home screen opens.
		success = false;
		Intent startMain = new Intent();
		startMain.setAction(Intent.ACTION_MAIN);
		startMain.addCategory(Intent.CATEGORY_HOME);
		startActivity(startMain);
		finish();
	}

	@Override
	public void onPause() {
		logger.d("onpause");
		super.onPause();
	}

	@Override
	public void onResume() {
		logger.d("Resumed");
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		// Back does not call super; it kills the app again and restarts this screen, so Back
		// cannot dismiss it.
		closeProcess(appprocess);
		logger.d("Recreate this time!");
		startActivity(getIntent());
	}

	@Override
	public void onStop() {
		logger.d("Stopped");
		super.onStop();
		// Leaving the screen without unlocking, other than through a configuration change, kills
		// the app and closes the screen.
		if ((!success) && (!configurationChanged)) {
			closeProcess(appprocess);
			logger.d("Stopped - 2");
			finish();
			packageName = null;
		}
	}

	/**
	 * Kills a running application.
	 * 
	 * @param processPackageName
	 *            process name
	 */
	public void closeProcess(String processPackageName) {
		logger.d("closeProcess");
		try {
			if (am == null) {
				// Fetched again if onCreate has not set it yet.
				am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			}
			AdminUtil.killBackgroundProcesses(am, processPackageName);
			logger.d("closing app " + processPackageName);
		} catch (Exception e) {
			e.printStackTrace();
			logger.d("Error" + e);
		}

	}
	
	/***
	 * Launches the web-store activity in a new task and finishes this activity.
	 */
	private void launchWebStoreActivity() {
		Intent webStoreLaunchIntent = LaunchIntentClient
				.getWebStoreLaunchIntent(this);
		// NEW_TASK is needed to reach the web store in its own task; CLEAR_TOP drops activities
		// stacked above an existing instance.
		webStoreLaunchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		webStoreLaunchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		startActivity(webStoreLaunchIntent);
		finish();
	}

}
