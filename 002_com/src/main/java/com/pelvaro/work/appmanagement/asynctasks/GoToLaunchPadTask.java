/*
 * Builds a launch Intent for a user and store pair on a background thread and hands it to a
 * completion callback. doInBackground produces the intent and keeps it in m_launchIntent, which
 * onPostExecute reads on success. That field is the state shared between the two phases.
 * Cancellation is wired through the optional UI sink in onPreExecute.
 */
package com.pelvaro.work.appmanagement.asynctasks;

import android.content.Context;
import android.content.Intent;

import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.appmanagement.asynctasks.params.GoToLaunchPadTaskParams;
import com.pelvaro.work.asynctask.BaseAsyncTask;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.work.authmanager.storefront.AuthCustomArgs;
import com.pelvaro.work.common.LaunchIntentClient;
import com.pelvaro.work.deliveryservices.DeliveryServicesResult;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;

public class GoToLaunchPadTask extends
		BaseAsyncTask<GoToLaunchPadTaskParams, Void, DeliveryServicesResult> {
	private final static Logger m_logger = Logger
			.getLogger(GoToLaunchPadTask.class);
	private Context m_context = null;
	/**
	 * Written in doInBackground and read in onPostExecute; it stays null when the task fails, and
	 * only the success callback receives it.
	 */
	private Intent m_launchIntent = null;

	// constructors
	public GoToLaunchPadTask(IUIActivityCallback pActivity, Context context,
			GoToLaunchPadTaskCallbacks completionCallback,
			AsyncTaskEventSinks.UIEventSink uiEventSink) {
		super(pActivity, context, new AuthCustomArgs(true));
		m_completionCallback = completionCallback;
		this.m_uiCallback = uiEventSink;
		this.m_context = context;
		m_launchIntent = null;
	}

	/** ASYNCTASK CALLBACKS SUPPORT BEGIN */
	private AsyncTaskEventSinks.UIEventSink m_uiCallback;

	// completion callback when the asynctask finishes to let the creator know
	// that the task is complete
	public interface GoToLaunchPadTaskCallbacks {
		void onGoToLaunchPadTaskSuccess(Intent launchIntent,
				DeliveryServicesResult result);

		void onGoToLaunchPadTaskFailure(DeliveryServicesResult result);

		/**
		 * Invoked from the cancel hook registered in onPreExecute, after the base class has been
		 * told of the cancel.
		 */
		void onAppUnInstallationCancelled();
	}

	private GoToLaunchPadTaskCallbacks m_completionCallback = null;

	@Override
	protected void onPreExecute() {
		m_logger.d("onPreExecute");
		// Without a UI sink no cancel hook exists, so the cancel callback is not reached from this
		// class.
		if (m_uiCallback != null)
			m_uiCallback.onAysncTaskPreExecute(this,
					new AsyncTaskEventSinks.AsyncTaskCancelCallback() {
						@Override
						public void onCancelled() {
							notifyOnCancel(true);
							m_completionCallback.onAppUnInstallationCancelled();
						}
					},/* cancellable */true);

	}

	@Override
	protected DeliveryServicesResult doInBackground(
			GoToLaunchPadTaskParams... nothingSpecial) {
		m_logger.d("doInBackground entry");
		GoToLaunchPadTaskParams params = nothingSpecial[0];
		DeliveryServicesResult result = new DeliveryServicesResult();
		try {
			// Checking cancellation first keeps a task cancelled before it started from doing the
			// intent lookup.
			this.getExecutionContext().throwIfCancelled();
			// A missing store ID fails fast with StatusProfileNotFound; the user ID is not checked
			// here and is passed on as it is.
			if (params.m_storeId == null)
				throw new DeliveryServicesException(
						AsyncTaskStatus.StatusProfileNotFound);

			m_launchIntent = LaunchIntentClient.getLaunchIntent(params.m_helper,
					m_context, params.m_userId, params.m_storeId);
			// Success is recorded only once getLaunchIntent has returned, so m_launchIntent is set
			// whenever the status is StatusSuccess.
			result.setStatus(AsyncTaskStatus.StatusSuccess);
		} catch (DeliveryServicesException ex) {
			result.processException(ex);
		}
		return result;
	}

	@Override
	protected void onPostExecute(DeliveryServicesResult result) {
		m_logger.d("onPostExecute status: " + result.asyncTaskResult.name());
		// On success the stored intent and the result go to the creator together; every other
		// status goes to the failure callback without an intent.
		if (result.asyncTaskResult == AsyncTaskStatus.StatusSuccess) {
			m_completionCallback
					.onGoToLaunchPadTaskSuccess(m_launchIntent, result);
		} else {
			m_completionCallback.onGoToLaunchPadTaskFailure(result);
		}
	}
}
