/*
 * Shows a dialog asking the user to accept updated security settings for the camera policy, then
 * hands off to AdminFunction.Controller. The block-camera value arrives as the cameraPolicyValue
 * extra in onCreate and is passed on unchanged when the user taps OK.
 */
package com.tellelin.configuration;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.pelvaro.work.UICallbackActivity;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.customviews.CustomDialog;
import com.pelvaro.work.customviews.TopInfoCustom;
import com.pelvaro.work.log.Logger;
import com.tellelin.R;
import com.tellelin.monitor.Monitor;

import java.util.HashMap;
import java.util.Map;

public class CameraPermissionActivity extends UICallbackActivity{

	private static Logger logger = new Logger(CameraPermissionActivity.class.getSimpleName());

	private TopInfoCustom logotext;
	boolean blockCameraValue;
	DevicePolicyManager mDPM;
	ComponentName componentName;
	CustomDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		logger.i("Activity launched to accept device admin privileges post enrollment");
		setContentView(R.layout.add_account_activity);
		 logotext = (TopInfoCustom) findViewById(R.id.logoText);
		 logotext.setText(null);
		 mDPM = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
		 componentName = new ComponentName(CameraPermissionActivity.this, AdminFunction.class);
		 blockCameraValue = getIntent().getBooleanExtra("cameraPolicyValue", false);
	}

	@Override
	public void onResume() {
		super.onResume();

		// A fresh dialog is built on each resume; any dialog still showing is canceled first so
		// two never stack.
		if(dialog != null && dialog.isShowing())
			dialog.cancel();

		dialog = new CustomDialog(CameraPermissionActivity.this,
				getString(R.string.str_security_settings_update_title),
				getString(R.string.str_security_settings_update_description),
				R.string.ok, -1, -1, -1, customDialogListener, false);

		dialog.show();

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Canceled when paused so no dialog is left showing; onResume builds and shows a new one.
		if(dialog != null && dialog.isShowing())
			dialog.cancel();
	}

	private CustomDialog.CustomDialogListener customDialogListener = new CustomDialog.CustomDialogListener() {

		@Override
		public void onDialogCanceled() {

		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			//Continue
			WorkUtils.setRefreshPolicy(CameraPermissionActivity.this, true);
			logger.i("User clicked OK to accept device admin privileges for camera");

			{
				// After the policy refresh flag is set, the controller is started with Command 2,
				// a silentEnrollmentMap whose cameraPolicy entry is "accepted", and the original
				// camera value.
				Map<String, String> map = new HashMap<String, String>();
				map.put("cameraPolicy", "accepted");
				// Started from Monitor's application context; NEW_TASK is required to start an
				// activity from a non-activity context, and CLEAR_TASK clears the task the
				// controller starts in.
				Intent activityIntent = new Intent(Monitor.getAppContext(), AdminFunction.Controller.class);
				activityIntent.putExtra("Command", 2);
				activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				// The cast to HashMap makes putExtra store the map as a Serializable extra.
				activityIntent.putExtra("silentEnrollmentMap", (HashMap) map);
				activityIntent.putExtra("cameraPolicyValue", blockCameraValue);

				startActivity(activityIntent);
			}
		}
	};

}
