/*
 * Sends a subscribe or unsubscribe request for one app in the background and reports the outcome
 * to a completion callback, together with the profile data given at construction. Before the work
 * starts, the task registers with the UI event sink and passes a cancel handler; that handler
 * signals cancellation and then calls onSubscriptionCancelled. The background step reads the first
 * parameter object and asks the AppManagementController instance for this profile to subscribe. A
 * DeliveryServicesException is stored in the result rather than thrown. After the work, the
 * success or failure callback is chosen by whether the result's m_result was set.
 */
package com.pelvaro.work.deliveryservices.storeservice.asynctask;

import android.content.Context;

import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.appmanagement.AppManagementController;
import com.pelvaro.work.asynctask.BaseAsyncTask;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.work.authmanager.storefront.AuthCustomArgs;
import com.pelvaro.work.deliveryservices.asynctasks.result.DSSubscriptionParams;
import com.pelvaro.work.deliveryservices.storeservice.asynctask.result.DSSubscribeTaskResult;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.ProfileData;

/**
 * Asynctask to handle subscription to resources.
 */
public class DSSubscriptionTask extends BaseAsyncTask<DSSubscriptionParams, Void, DSSubscribeTaskResult> {

	/**
	 * Public string values for the update type and update mode, for callers that build the
	 * subscription parameters.
	 */
	public static final String UpdateTypeSubscribe = "subscribe";
	public static final String UpdateTypeUnsubscribe = "unsubscribe";

	public static final String UpdateModeMerge = "merge";

	private static final Logger m_logger = Logger.getLogger(DSSubscriptionTask.class);

	/**
	 * Callbacks for subscription event.
	 */
	public interface DSSubscriptionCallback {
		/**
		 * Called when the background work produced a non-null m_result.
		 */
		void onSubscriptionSucceeded(DSSubscribeTaskResult taskResult, ProfileData profileData);

		void onSubscriptionCancelled(ProfileData profileData);

		/**
		 * Called when m_result is null after the background work, for example after a
		 * DeliveryServicesException was recorded.
		 */
		void onSubscriptionFailed(DSSubscribeTaskResult taskResult, ProfileData profileData);
	}

	/**
	 * Each of these may be null: a null UI sink skips registration and a null completion callback
	 * skips all reporting.
	 */
	private DSSubscriptionCallback m_completionCallback;
	private ProfileData m_profileData;
	private AsyncTaskEventSinks.UIEventSink m_uiCallback;


	/**
	 * Creates an instance, giving context and callbacks.
	 *
	 * @param uiCallback
	 * 		UIEventSink instance used to report the task start to the UI
	 * @param completionCallback
	 * 		callback to signal the subscription outcome
	 * @param profileData
	 * 		profile data to hand back to the callbacks
	 */
	public DSSubscriptionTask(IUIActivityCallback uiActivityCallback, Context context, AuthCustomArgs authCustomArgs,
	                          AsyncTaskEventSinks.UIEventSink uiCallback, DSSubscriptionCallback completionCallback, ProfileData profileData) {
		super(uiActivityCallback, context, authCustomArgs);
		m_completionCallback = completionCallback;
		m_uiCallback = uiCallback;
		m_profileData = profileData;
	}


	@Override
	protected void onPreExecute() {
		m_logger.d("onPreExecute");
		if (m_uiCallback != null) {
			// The cancel handler first notifies through the base class and then the completion
			// callback, so a cancelled task reports onSubscriptionCancelled with the stored
			// profile data.
			m_uiCallback.onAysncTaskPreExecute(this, new AsyncTaskEventSinks.AsyncTaskCancelCallback() {
				@Override
				public void onCancelled() {
					//notify through the controller
					notifyOnCancel(true);
					//notify the callback
					if (m_completionCallback != null) {
						m_completionCallback.onSubscriptionCancelled(m_profileData);
					}
				}
			}, false);
		}
	}

	@Override
	protected DSSubscribeTaskResult doInBackground(DSSubscriptionParams... taskParams) {
		long startTime = System.currentTimeMillis();
		DSSubscribeTaskResult taskResult = new DSSubscribeTaskResult();

		// Only the first parameter object is read; calling execute with no parameters would fail
		// here with an index error.
		DSSubscriptionParams params = taskParams[0];

		try {
			// The controller instance is looked up by context and profile row id, so m_profileData
			// must be non-null by this point.
			taskResult.m_result =  AppManagementController.getInstance(params.context,
																	m_profileData.getProfileRowId()).
																		subcribe(getExecutionContext(),
																		params.context,
																		params.appRowId,
																		params.updateType,
																		params.updateMode);
			m_logger.d("Returning status = " + taskResult.m_result.subscriptionResponse);

		} catch (DeliveryServicesException e) {
			// The exception is kept inside the result, so onPostExecute still runs and picks the
			// failure path.
			taskResult.processException(e);
		}

		// The elapsed time covers both the success and the exception path.
		long stopTime = System.currentTimeMillis();
		// Time taken by the subscription request, for performance measurement.
		Long authenticationTime = stopTime - startTime;
		m_logger.d("Time taken = " + authenticationTime + " ms");

		return taskResult;
	}

	@Override
	protected void onPostExecute(DSSubscribeTaskResult taskResult) {
		//Handle the result
		if(m_completionCallback != null) {
			// A non-null m_result is the only sign of success; anything else counts as failure.
			if (taskResult.m_result != null) {
				m_completionCallback.onSubscriptionSucceeded(taskResult, m_profileData);
			} else {
				m_completionCallback.onSubscriptionFailed(taskResult, m_profileData);
			}
		}
	}
}
