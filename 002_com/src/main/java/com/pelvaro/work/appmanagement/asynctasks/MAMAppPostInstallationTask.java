/*
 * Records the outcome of an installer activity for a managed app on a background thread, then
 * reports to a completion callback. doInBackground branches first on whether the app is a
 * public-store app, and otherwise on the installer's activity result code. Success paths mark the
 * app installed in the local database through ApplicationHelper and notify MDXAgent. Cancel and
 * failure paths ask MDXAgent to clean up its installer entries. onPostExecute routes the result to
 * success or failure by its status.
 */
package com.pelvaro.work.appmanagement.asynctasks;

import android.app.Activity;
import android.content.Context;

import com.pelvaro.mdx.agent.subsystem.MDXAgent;
import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.MAM.MDXApplicationHelper;
import com.pelvaro.work.appmanagement.asynctasks.params.MAMAppPostInstallationTaskParams;
import com.pelvaro.work.appmanagement.asynctasks.results.MAMPostInstallationTaskResult;
import com.pelvaro.work.asynctask.BaseAsyncTask;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.work.authmanager.storefront.AuthCustomArgs;
import com.pelvaro.work.database.helpers.ApplicationHelper;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;

public class MAMAppPostInstallationTask
		extends
		BaseAsyncTask<MAMAppPostInstallationTaskParams, Void, MAMPostInstallationTaskResult> {
	private final static Logger m_logger = Logger.getLogger(MAMAppPostInstallationTask.class);

	// constructors
	public MAMAppPostInstallationTask(IUIActivityCallback pActivity, Context context,
			AsyncTaskEventSinks.UIEventSink uiCallback,
			MAMAppPostInstallationTaskCallback completionCallback) {
		super(pActivity, context, new AuthCustomArgs(true));
		m_completionCallback = completionCallback;
		m_uiCallback = uiCallback;
	}

	/** ASYNCTASK CALLBACKS SUPPORT BEGIN */
	private AsyncTaskEventSinks.UIEventSink m_uiCallback;

	// completion callback when the asynctask finishes to let the creator know
	// that the task is complete
	public interface MAMAppPostInstallationTaskCallback {
		void onMAMPostInstallationSuccess(MAMPostInstallationTaskResult result);

		void onMAMPostInstallationFailed(MAMPostInstallationTaskResult result);

		void onMAMPostInstallationCancelled();
	}

	private MAMAppPostInstallationTaskCallback m_completionCallback = null;

	@Override
	protected void onPreExecute() {
		m_logger.d("onPreExecute");
		// The sink must be non-null here, since it is called without a null check and a null sink
		// makes onPreExecute throw NullPointerException.
		m_uiCallback.onAysncTaskPreExecute(this, new AsyncTaskEventSinks.AsyncTaskCancelCallback() {
			public void onCancelled() {
				notifyOnCancel(true);
				m_completionCallback.onMAMPostInstallationCancelled();
			}
		},/* cancellable */true);
	}

	@Override
	protected MAMPostInstallationTaskResult doInBackground(MAMAppPostInstallationTaskParams... args) {
		// Only the first params element is read; it carries the application, the installer's
		// result code and the application context.
		final MAMAppPostInstallationTaskParams params = args[0];

		// No branch below sets a status on the result, so the status onPostExecute reads is the
		// one MAMPostInstallationTaskResult's constructor gives it.
		MAMPostInstallationTaskResult result = new MAMPostInstallationTaskResult(params);

		// params.m_application is read here on every call, so it must be non-null. Public-store
		// apps are treated as installed whatever m_resultCode holds.
		if (params.m_application.isPublicStoreApp()) {
			// Marks the app installed for its profile, keyed by the MAM package name and the
			// delivery-services resource ID, before MDXAgent is told of the install.
			ApplicationHelper.onAppInstalled(params.m_applicationContext, params.m_application.m_profileId,
					params.m_application.getMAMPkgName(), params.m_application.m_dsResourceId);
			MDXAgent.onAppInstallSuccess(params.m_applicationContext,
					MDXApplicationHelper.create(params.m_application));
		} else if (params.m_resultCode == Activity.RESULT_OK) {
			m_logger.d("Install successfull");
			if (params.m_application != null) {
				ApplicationHelper.onAppInstalled(params.m_applicationContext, params.m_application.m_profileId,
						params.m_application.getMAMPkgName(), params.m_application.m_dsResourceId);
				MDXAgent.onAppInstallSuccess(params.m_applicationContext,
						MDXApplicationHelper.create(params.m_application));
			}
		} else if (params.m_resultCode == Activity.RESULT_CANCELED) {
			m_logger.d("Install cancelled");
			// Cleanup is keyed by the m_mamPackage field, while the success paths use
			// getMAMPkgName().
			MDXAgent.cleanupMAMInstallerEntries(params.m_applicationContext, params.m_application.m_mamPackage);
		} else if (params.m_resultCode == Activity.RESULT_FIRST_USER) {
			m_logger.d("Install failed -user defined");
			MDXAgent.cleanupMAMInstallerEntries(params.m_applicationContext, params.m_application.m_mamPackage);
		} else {
			m_logger.d("Install failed");
			MDXAgent.cleanupMAMInstallerEntries(params.m_applicationContext, params.m_application.m_mamPackage);
		}

		return result;
	}

	@Override
	protected void onPostExecute(MAMPostInstallationTaskResult result) {
		m_logger.d("onPostExecute status: " + result.asyncTaskResult.name());
		// Any status other than StatusSuccess goes to onMAMPostInstallationFailed.
		if (result.asyncTaskResult == AsyncTaskStatus.StatusSuccess) {
			m_completionCallback.onMAMPostInstallationSuccess(result);
		} else {
			m_completionCallback.onMAMPostInstallationFailed(result);
		}
	}
}
