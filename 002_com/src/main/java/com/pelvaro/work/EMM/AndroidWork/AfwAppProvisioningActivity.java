/*
 * Shows a spinner screen while Android for Work provisioning runs, and on each resume either hands
 * this activity to the shared AfwAppProvider to initialize or, when the work core app is missing,
 * asks the user to install it. Continuing opens that app's store page. Cancelling restarts
 * enrollment. A static reference to the live instance lets doFinish close the screen from outside.
 * onDestroy clears that reference and releases the provider.
 */
package com.pelvaro.work.EMM.AndroidWork;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;

import com.pelvaro.work.EMM.EMMUtil;
import com.pelvaro.work.UICallbackActivity;
import com.pelvaro.work.Utils;
import com.pelvaro.work.customviews.CustomDialog;
import com.pelvaro.work.customviews.TopInfoCustom;
import com.pelvaro.work.log.Logger;
import com.tellelin.R;
import com.tellelin.enroll.EnrollClient;

import java.util.List;

public class AfwAppProvisioningActivity extends UICallbackActivity
{
	Logger logger = Logger.getLogger(AfwAppProvisioningActivity.class);
	TopInfoCustom m_logotext;
	AnimationDrawable frameAnimation;
	AfwAppProvider afwAppProvider;
	/**
	 * Holds the newest instance: set in onCreate, read by doFinish, and cleared in onDestroy only
	 * by the instance it still points to.
	 */
	public static UICallbackActivity activity;
	/**
	 * Compared against each resolved activity's package to pick the Play Store out of all market
	 * handlers.
	 */
	private final String PLAY_STORE_PACKAGE_NAME = "com.android.vending";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		logger.d("OnCreate");

		setContentView(R.layout.add_account_activity);

		m_logotext = (TopInfoCustom)findViewById(R.id.logoText);
		m_logotext.setText(null);

		frameAnimation = (AnimationDrawable)findViewById(R.id.spinner).getBackground();
		activity = this;

		frameAnimation = (AnimationDrawable)findViewById(R.id.spinner).getBackground();
	}

	public static void doFinish(){
		if(activity != null) {
			activity.finish();
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		Utils.setupGreyStripIfTablet(this, R.id.widthView);

		overridePendingTransition(R.animator.activity_fade_in_animation,R.animator.activity_fade_out_animation);

		frameAnimation.start();

		// The check runs on every resume, so coming back from the store after installing leads
		// straight into provider initialization.
		if(EMMUtil.isAfwAppCoreInstalled(this))	{
			logger.d("AFW Core app is installed. We can proceed with initialization");
			afwAppProvider = AfwAppProvider.getInstance();
			afwAppProvider.initialize(this);
		} else {
			logger.d("We do not have AFW core app installed. Requesting install");
			showDialogToInstallAfwAppCore();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		overridePendingTransition(R.animator.activity_fade_in_animation,R.animator.activity_fade_out_animation);
		frameAnimation.stop();
	}

	@Override
	protected void onStop() {
		super.onStop();
		frameAnimation.stop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Comparing with this keeps an older instance being destroyed from clearing the reference
		// a newer instance already set in onCreate.
		if(activity == this) {
			activity = null;
		}
		// The provider is only set on the installed path of onResume, so cleanUp runs only if
		// initialize was called.
		if(afwAppProvider != null) {
			afwAppProvider.cleanUp(this);
			afwAppProvider = null;
		}
	}

	private void showDialogToInstallAfwAppCore()
	{
		// The listener sends the negative button back to re-enrollment and the positive button to
		// the store page; any other button only dismisses the dialog.
		CustomDialog dialog = new CustomDialog(this, null, getString(R.string.installAfwAppFromPlay), getString(R.string.strContinue), null, getString(R.string.strCancel), -1, CustomDialog.CUSTOM_DIALOG_LAYOUT_OPTION.DEFAULT_LAYOUT, new CustomDialog.CustomDialogListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE: {
						// user cancelled the install, go back to enrollment
						logger.d("User cancelled install of AFW Core app. Going back to FTU");
						dialog.dismiss();
						EnrollClient.startReEnrollment(AfwAppProvisioningActivity.this);
						break;
					}
					case DialogInterface.BUTTON_POSITIVE: {
						// user wants to continue and install afw app

						openAfwAppInGooglePlay();
						logger.d("Opening AFW App in Play Store");
						break;
					}
					default: {
						logger.d("What to do here?");
						dialog.dismiss();
					}
				}
			}

			@Override
			public void onDialogCanceled() {
			}
		}, false);

		// With cancelling disabled, back presses cannot close the dialog, so the user must pick
		// one of its buttons.
		dialog.setCancelable(false);
		dialog.show();
	}

	private void openAfwAppInGooglePlay() {
		boolean marketFound = false;

		//find all applications able to handle our intent
		final Intent afwAppIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=com.google.android.apps.work.core"));
		// Flags of 0 ask for every activity that can handle the market URI, not just the default.
		final List<ResolveInfo> otherApps = getPackageManager().queryIntentActivities(afwAppIntent, 0);

		// The first handler owned by the Play Store package wins; any other market apps in the
		// list are skipped.
		for (ResolveInfo otherApp: otherApps) {
			//look for Google Play application
			if (otherApp.activityInfo.applicationInfo.packageName.equals(PLAY_STORE_PACKAGE_NAME)){
				final ActivityInfo otherAppActivity = otherApp.activityInfo;
				final ComponentName componentName = new ComponentName(
						otherAppActivity.applicationInfo.packageName,otherAppActivity.name
				);
				//make sure it does NOT open in the stack of your activity;
				//if Google Play was already open in a search result
				//this makes sure it still goes to the app page requested
				afwAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				// An explicit component sends the intent straight to the Play Store activity, so
				// no app chooser appears even when several apps handle market links.
				afwAppIntent.setComponent(componentName);
				startActivity(afwAppIntent);
				marketFound = true;
				break;
			}
		}

		//if Google Play was not found open the app page on the web
		if (!marketFound) {
			// Used when no Play Store activity resolved, including an empty result list; the https
			// page opens in whatever app handles web links.
			Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.work.core"));
			startActivity(webIntent);
		}
	}
}
