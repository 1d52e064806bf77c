/*
 * Runs a device state check off the UI thread and hands the outcome to a completion callback,
 * always passing back the profile data the task was built with. onPreExecute registers a cancel
 * hook with the optional UI sink. doInBackground gets the device check client from the profile and
 * picks which client call to make from the runtime type of the first params object. onPostExecute
 * sends StatusSuccess to the success method and every other status to the failed-or-cancelled
 * method.
 */
package com.pelvaro.work.deliveryservices.devicemanagement.asynctasks;

import android.content.Context;

import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.asynctask.BaseAsyncTask;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.work.authmanager.storefront.AuthCustomArgs;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.devicemanagement.IDeviceCheckClient;
import com.pelvaro.work.deliveryservices.devicemanagement.asynctasks.params.DSDevicStateCheckTaskParams;
import com.pelvaro.work.deliveryservices.devicemanagement.asynctasks.params.DSDeviceStateCheckTaskWithDeviceAndAppIdParams;
import com.pelvaro.work.deliveryservices.devicemanagement.asynctasks.params.DSDeviceStateCheckTaskWithDeviceIdParams;
import com.pelvaro.work.deliveryservices.devicemanagement.asynctasks.params.DSDeviceStateCheckTaskWithTokenParams;
import com.pelvaro.work.deliveryservices.devicemanagement.results.DSDeviceStateCheckTaskResult;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.ProfileData;

public class DSDeviceStateCheckTask extends BaseAsyncTask<DSDevicStateCheckTaskParams, Void, DSDeviceStateCheckTaskResult>
{
	private static final Logger m_logger = Logger.getLogger(DSDeviceStateCheckTask.class);
	private ProfileData m_profileData;
	private AsyncTaskEventSinks.UIEventSink m_uiCallback;
	private DSDeviceStateCheckTaskCallback m_completionCallback;

	/**
	 * Receives the task outcome on the caller's side; both methods get the same profile data plus
	 * a result whose asyncTaskResult tells why it ended.
	 */
	public interface DSDeviceStateCheckTaskCallback
	{
		public void onDeviceStateCheckSucceeded(ProfileData profileData, DSDeviceStateCheckTaskResult result);
		public void onDeviceStateCheckFailedOrCancelled(ProfileData profileData, DSDeviceStateCheckTaskResult result);
	}

	public DSDeviceStateCheckTask(IUIActivityCallback uiActivityCallback, Context oContext, AuthCustomArgs oCustomArgs, ProfileData profileData, AsyncTaskEventSinks.UIEventSink uiCallback,
			DSDeviceStateCheckTaskCallback completionCallback)
	{
		super(uiActivityCallback, oContext, oCustomArgs);
		m_uiCallback = uiCallback;
		m_completionCallback = completionCallback;
		m_profileData = profileData;
	}

	@Override
	protected void onPreExecute() {
		m_logger.d("onPreExecute");
        if (m_uiCallback != null) {
            // Without a UI sink no cancel hook is registered, so the user-cancel path below cannot
            // be reached.
            m_uiCallback.onAysncTaskPreExecute(this, new AsyncTaskEventSinks.AsyncTaskCancelCallback() {

                @Override
                public void onCancelled() {
                    // On user cancel the task is flagged cancelled and a fresh result with
                    // StatusUserCancelled and no device check result goes straight to the
                    // completion callback.
                    DSDeviceStateCheckTask.this.notifyOnCancel(true);
                    
                    DSDeviceStateCheckTaskResult result = new DSDeviceStateCheckTaskResult();
                    result.asyncTaskResult = AsyncTaskStatus.StatusUserCancelled;
                    m_completionCallback.onDeviceStateCheckFailedOrCancelled(m_profileData, result);
                }
            }, true);
        }

	}

	@Override
	protected DSDeviceStateCheckTaskResult doInBackground(DSDevicStateCheckTaskParams... taskParams)
	{
		m_logger.d("doInBackground entry");
		long startingTime = System.currentTimeMillis();
		DSDeviceStateCheckTaskResult result = new DSDeviceStateCheckTaskResult();

		try
		{
			// Only the first params element is used; the subclass it belongs to decides which
			// client call runs.
			DSDevicStateCheckTaskParams params = taskParams[0];
			DSClientExecutionContext executionContext = getExecutionContext();
			// A null client skips every call, leaving no device check result, so the null check
			// after the try sets the failed status.
			IDeviceCheckClient deviceCheckClient = m_profileData.getDeviceCheckClient(executionContext);
			if (deviceCheckClient != null)
			{
				// The device-and-app params class extends the device-ID params class, so it must
				// be tested first or it would take the device-only branch and drop the app ID and
				// first-launch flag.
				if (params instanceof DSDeviceStateCheckTaskWithDeviceAndAppIdParams)
				{
					DSDeviceStateCheckTaskWithDeviceAndAppIdParams p = (DSDeviceStateCheckTaskWithDeviceAndAppIdParams) params;
					result.m_deviceCheckResult = deviceCheckClient.getDeviceAndAppStatusUsingDeviceId(executionContext, p.appId, p.bFirtTimeLaunch);
				}
				else if (params instanceof DSDeviceStateCheckTaskWithDeviceIdParams)
				{
					result.m_deviceCheckResult = deviceCheckClient.getDeviceStatusUsingDeviceId(executionContext);
				}
				else if (params instanceof DSDeviceStateCheckTaskWithTokenParams)
				{
					DSDeviceStateCheckTaskWithTokenParams p = (DSDeviceStateCheckTaskWithTokenParams) params;
					result.m_deviceCheckResult = deviceCheckClient.getDeviceStatusUsingDeviceToken(executionContext, p.deviceToken);
				}
				else
				{
					m_logger.e("Invalid input param type");
					result.setStatus(AsyncTaskStatus.StatusErrorDeviceStateCheckFailed);
				}
			}
		}
		catch (DeliveryServicesException dse)
		{
			// A new result replaces any partly filled one before the exception's details are
			// recorded on it.
			result = new DSDeviceStateCheckTaskResult();
			result.processException(dse);
		}

		// Any path that produced no device check result (null client, unknown params type, or a
		// client call returning null) ends with the failed status, so onPostExecute takes the
		// failure branch.
		if (result.m_deviceCheckResult == null) {
			result.setStatus(AsyncTaskStatus.StatusErrorDeviceStateCheckFailed);
		}

		long endingTime = System.currentTimeMillis();
		m_logger.d("doInBackground time = " + (endingTime - startingTime) + " ms");
		return result;
	}

	@Override
	protected void onPostExecute(DSDeviceStateCheckTaskResult result)
	{
		m_logger.d("onPostExecute status: " + result.asyncTaskResult.name());
		// Only StatusSuccess counts as success; cancellation and every error status go to the
		// failed-or-cancelled method.
		if (result.asyncTaskResult == AsyncTaskStatus.StatusSuccess) {
			m_completionCallback.onDeviceStateCheckSucceeded(m_profileData, result);
		}
		else {
			m_completionCallback.onDeviceStateCheckFailedOrCancelled(m_profileData, result);
		}
	}
}
