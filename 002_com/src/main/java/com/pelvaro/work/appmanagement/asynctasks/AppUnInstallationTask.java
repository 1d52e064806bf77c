/*
 * Uninstalls one application for a profile on a background thread and reports the outcome to a
 * completion callback on the UI thread. onPreExecute hands the task and a cancel hook to an
 * optional UI sink. doInBackground looks up the profile's AppManagementController, asks it to
 * uninstall the app row, and folds any DeliveryServicesException into the result. onPostExecute
 * then picks the success or failure callback from the result status.
 */
package com.pelvaro.work.appmanagement.asynctasks;

import android.content.Context;

import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.appmanagement.AppManagementController;
import com.pelvaro.work.appmanagement.asynctasks.params.AppUnInstallationTaskParams;
import com.pelvaro.work.asynctask.BaseAsyncTask;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.work.authmanager.storefront.AuthCustomArgs;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.DeliveryServicesResult;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;

public class AppUnInstallationTask extends
		BaseAsyncTask<AppUnInstallationTaskParams, Void, DeliveryServicesResult> {
	private final static Logger m_logger = Logger
			.getLogger(AppUnInstallationTask.class);
	/**
	 * Kept for the controller lookup and the uninstall call, both of which run off the UI thread.
	 */
	private Context m_context = null;

	// constructors
	public AppUnInstallationTask(IUIActivityCallback pActivity,
			Context context, AppUnInstallationTaskCallbacks completionCallback,
			AsyncTaskEventSinks.UIEventSink uiCallback) {
		super(pActivity, context, new AuthCustomArgs(true));
		m_completionCallback = completionCallback;
		this.m_uiCallback = uiCallback;
		this.m_context = context;
	}

	/** ASYNCTASK CALLBACKS SUPPORT BEGIN */
	private AsyncTaskEventSinks.UIEventSink m_uiCallback;

	// completion callback when the asynctask finishes to let the creator know
	// that the task is complete
	public interface AppUnInstallationTaskCallbacks {
		void onAppUnInstallationTaskSuccess(DeliveryServicesResult result);

		void onAppUnInstallationTaskFailure(DeliveryServicesResult result);

		void onAppUnInstallationCancelled();
	}

	private AppUnInstallationTaskCallbacks m_completionCallback = null;

	@Override
	protected void onPreExecute() {
		m_logger.d("onPreExecute");
		// The UI sink is optional; without one no cancel hook is registered, so this class never
		// calls onAppUnInstallationCancelled.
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
			AppUnInstallationTaskParams... nothingSpecial) {
		m_logger.d("doInBackground entry");
		// Only the first params element is read; calling execute with no arguments throws
		// ArrayIndexOutOfBoundsException, which the catch below does not handle.
		AppUnInstallationTaskParams params = nothingSpecial[0];
		DeliveryServicesResult result = new DeliveryServicesResult();
		try {
			DSClientExecutionContext context = this.getExecutionContext();
			AppManagementController appController = AppManagementController
					.getInstance(m_context, params.getProfileRowId());
			// A null controller means none exists for that profile row, and it is reported as
			// StatusErrorAppBadState through the same catch path as uninstall errors.
			if (appController == null)
				throw new DeliveryServicesException(
						AsyncTaskStatus.StatusErrorAppBadState);
			appController.unInstallApplication(context, m_context,
					params.getAppRowId());
			// Success is set only if unInstallApplication returned without throwing.
			result.setStatus(AsyncTaskStatus.StatusSuccess);
		} catch (DeliveryServicesException ex) {
			// The exception is folded into the result rather than rethrown, so onPostExecute
			// always receives a result object.
			result.processException(ex);
		}
		return result;
	}

	@Override
	protected void onPostExecute(DeliveryServicesResult result) {
		m_logger.d("onPostExecute status: " + result.asyncTaskResult.name());
		// Any status other than StatusSuccess, including every error state, goes to the failure
		// callback.
		if (result.asyncTaskResult == AsyncTaskStatus.StatusSuccess) {
			// The completion callback is not null-checked, so callers must always supply one.
			m_completionCallback.onAppUnInstallationTaskSuccess(result);
		} else {
			m_completionCallback.onAppUnInstallationTaskFailure(result);
		}
	}
}
