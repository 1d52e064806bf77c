/*
 * Fetches a client certificate by id on a background thread through the profile's client cache
 * manager, and reports the outcome to a completion callback. onPreExecute registers the task with
 * an optional UI sink and gives it a cancel hook. doInBackground takes the id from its first
 * parameter and fills a result object with either the certificate or the processed exception.
 * onPostExecute then routes on the result's status to the success or failure callback. The profile
 * given at construction is passed back in every callback.
 */
package com.pelvaro.work.deliveryservices.clientcert.asynctask;

import android.content.Context;

import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.asynctask.BaseAsyncTask;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.work.authmanager.storefront.AuthCustomArgs;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.clientcert.asynctask.result.DSClientCertGetTaskResult;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.ProfileData;

public class DSClientCertGetTask extends BaseAsyncTask<String, Void, DSClientCertGetTaskResult>
{
	private static final Logger m_logger = Logger.getLogger(DSClientCertGetTask.class);

	/**
	 * Completion contract. Exactly one of success or failure is called from onPostExecute, while
	 * cancellation is reported separately through the UI sink's cancel hook.
	 */
	public interface DSClientCertGetTaskCallback
	{
		public void onClientCertGetTaskSuccess(DSClientCertGetTaskResult result, ProfileData profile);
		public void onClientCertGetTaskFailed(DSClientCertGetTaskResult result, ProfileData profile);
		public void onClientCertGetTaskCancelled(ProfileData profile);
	}

	private ProfileData m_profileData;
	private DSClientCertGetTaskCallback m_completionCallback;
	private AsyncTaskEventSinks.UIEventSink m_uiCallback;

	public DSClientCertGetTask (IUIActivityCallback callbackActivity, Context applicationContext, AuthCustomArgs authArgs,
			ProfileData profile,
			AsyncTaskEventSinks.UIEventSink uiCallback,
			DSClientCertGetTaskCallback completionCallback)
	{
		super(callbackActivity, applicationContext, authArgs);

		m_uiCallback = uiCallback;
		m_completionCallback = completionCallback;
		m_profileData = profile;
	}

	@Override
	protected void onPreExecute()
	{
		m_logger.d("onPreExecute");

		// With no UI sink, no cancel hook is registered, so onClientCertGetTaskCancelled can never
		// be reached from this task.
		if (m_uiCallback != null)
		{
			// User can cancel this async task with no issues
			m_uiCallback.onAysncTaskPreExecute(this,
					new AsyncTaskEventSinks.AsyncTaskCancelCallback()
					{
						@Override
						public void onCancelled()
						{
							// The task is marked cancelled before the completion callback hears
							// about it, so the callback sees an already-cancelled task.
							notifyOnCancel(true);
							m_completionCallback.onClientCertGetTaskCancelled(m_profileData);
						}
					}, true /* ProgressBar to be shown */);
		}
	}

	@Override
	protected DSClientCertGetTaskResult doInBackground (String... pParams)
	{
		m_logger.d("doInBackground entry");
		long startTimeMillis = System.currentTimeMillis();

		// Callers must pass at least one parameter; an empty varargs array throws
		// ArrayIndexOutOfBoundsException here, outside the try block.
		String clientCertId = pParams[0];

		DSClientCertGetTaskResult clientCertGetTaskResult = new DSClientCertGetTaskResult();
		try {
			DSClientExecutionContext executionContext = this.getExecutionContext();
			// The cache manager receives both the execution context and a certificate service
			// client built from that same context, so a cache miss can be served remotely.
			clientCertGetTaskResult.mResult = m_profileData.getClientCacheMgr().getCert(executionContext,
					m_profileData.getClientCertificateServiceClient (executionContext), clientCertId);

		} catch (DeliveryServicesException dsEx) {
			// A DeliveryServicesException never escapes the background thread; it is folded into
			// the result, which the status check in onPostExecute then routes to the failure
			// callback.
			clientCertGetTaskResult.processException(dsEx);
		}

		m_logger.d("doInBackground time = " + (System.currentTimeMillis() - startTimeMillis)
				+ " ms");
		return clientCertGetTaskResult;
	}

	@Override
	protected void onPostExecute (DSClientCertGetTaskResult result)
	{
		m_logger.d("onPostExecute status: " + result.asyncTaskResult.name());
		// Only StatusSuccess counts as success; every other status, including those set by
		// processException, goes to onClientCertGetTaskFailed.
		if (result.asyncTaskResult == AsyncTaskStatus.StatusSuccess) {
			m_completionCallback.onClientCertGetTaskSuccess(result, m_profileData);
		} else {
			m_completionCallback.onClientCertGetTaskFailed(result, m_profileData);
		}
	}
}
