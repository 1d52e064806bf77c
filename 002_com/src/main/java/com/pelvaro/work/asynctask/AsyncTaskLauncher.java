/*
 * Static entry points that build delivery services tasks and start them at once through
 * AsyncTask.execute. Each method passes its UI callback, context, auth arguments, profile data and
 * event sink to the task's constructor. The caller gets no handle to the running task.
 */
package com.pelvaro.work.asynctask;

import android.content.Context;

import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.work.authmanager.storefront.AuthCustomArgs;
import com.pelvaro.work.deliveryservices.asynctasks.DSResourcesTask;
import com.pelvaro.work.deliveryservices.devicemanagement.asynctasks.DSDeviceStateCheckTask;
import com.pelvaro.work.deliveryservices.devicemanagement.asynctasks.params.DSDevicStateCheckTaskParams;
import com.pelvaro.work.deliveryservices.devicemanagement.asynctasks.params.DSDeviceStateCheckTaskWithDeviceAndAppIdParams;
import com.pelvaro.work.profile.ProfileData;

import java.net.URL;

/**
 * All async task should be launched from this class
 * 
 */
public class AsyncTaskLauncher {
	public static void launchGetResourcesDeliveryServicesTask(final ProfileData profileData, final IUIActivityCallback callback, final Context context, final AuthCustomArgs args,
		final AsyncTaskEventSinks.UIEventSink taskEventHandler, final DSResourcesTask.DSResourcesDownloadCallback resourceLaunchCallback) {

		// The task is created and executed on the calling thread, and AsyncTask requires execute
		// to be called on the main thread.
		final DSResourcesTask task = new DSResourcesTask(callback, context, args, taskEventHandler, resourceLaunchCallback, profileData);
		task.execute();
	}

	public static void launchDSDeviceStateCheckWithDeviceAndAppIdAsyncTask(final IUIActivityCallback callback, final Context context, final AuthCustomArgs args, final ProfileData profileData,
		final URL url, final String uniqueDeviceIdentifier, final String appId, final boolean isPrimaryDsCall, final AsyncTaskEventSinks.UIEventSink taskEventHandler,
		final DSDeviceStateCheckTask.DSDeviceStateCheckTaskCallback dsDeviceStateCheckTaskCallback) {
		final DSDeviceStateCheckTask task = new DSDeviceStateCheckTask(callback, context, args, profileData, taskEventHandler, dsDeviceStateCheckTaskCallback);
		// The URL, device identifier, app id and primary-call flag are packed into a single params
		// object, which is passed as a one-element array.
		task.execute(new DSDevicStateCheckTaskParams[] { new DSDeviceStateCheckTaskWithDeviceAndAppIdParams(url, uniqueDeviceIdentifier, appId, isPrimaryDsCall) });
	}
}
