/*
 * Resolves which stored profile record to open and builds an Intent for AllInOneActivity that
 * carries that record id and a server type, then reports the outcome to a completion callback. The
 * background step takes the record id from an explicit profile row id if given. Otherwise it uses
 * the first profile in the database when no store id is given, or looks the account up by store
 * id, plus user id when present. m_launchURLIntent is set in the background step and read in
 * onPostExecute, which passes it on only when the result status is success.
 */
package com.pelvaro.work.appmanagement.asynctasks;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.ServerType;
import com.pelvaro.work.activities.AllInOneActivity;
import com.pelvaro.work.appmanagement.AppManagementController;
import com.pelvaro.work.appmanagement.WebStoreLaunchResult;
import com.pelvaro.work.appmanagement.asynctasks.params.WebStoreLaunchTaskParams;
import com.pelvaro.work.asynctask.BaseAsyncTask;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.work.authmanager.storefront.AuthCustomArgs;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.database.Dao.Site;
import com.pelvaro.work.database.helpers.SiteHelper;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;
import com.tellelin.monitor.Monitor;

public class WebStoreLaunchTask extends
		BaseAsyncTask<WebStoreLaunchTaskParams, Void, WebStoreLaunchResult> {
	private final static Logger m_logger = Logger
			.getLogger(WebStoreLaunchTask.class);
	private Context m_context = null;
	private Intent m_launchURLIntent = null;

	// constructors
	public WebStoreLaunchTask(IUIActivityCallback pActivity, Context context,
			WebStoreLaunchTaskCallbacks completionCallback,
			AsyncTaskEventSinks.UIEventSink uiEventSink) {
		super(pActivity, context, new AuthCustomArgs(true));
		m_completionCallback = completionCallback;
		this.m_uiCallback = uiEventSink;
		this.m_context = context;
	}

	/** ASYNCTASK CALLBACKS SUPPORT BEGIN */
	private AsyncTaskEventSinks.UIEventSink m_uiCallback;

	// completion callback when the asynctask finishes to let the creator know
	// that the task is complete
	public interface WebStoreLaunchTaskCallbacks {
		void onWebStoreLaunchTaskSuccess(Intent launchIntent,
				WebStoreLaunchResult result);

		void onWebStoreLaunchTaskFailure(WebStoreLaunchResult result);

		void onAppUnInstallationCancelled();
	}

	private WebStoreLaunchTaskCallbacks m_completionCallback = null;

	@Override
	protected void onPreExecute() {
		m_logger.d("onPreExecute");
		if (m_uiCallback != null)
			m_uiCallback.onAysncTaskPreExecute(this,
					new AsyncTaskEventSinks.AsyncTaskCancelCallback() {
						// Cancelling from the UI sink first tells the base task it was cancelled,
						// then tells the completion callback.
						@Override
						public void onCancelled() {
							notifyOnCancel(true);
							m_completionCallback.onAppUnInstallationCancelled();
						}
					},/* cancellable */true);

	}

	@Override
	protected WebStoreLaunchResult doInBackground(
			WebStoreLaunchTaskParams... nothingSpecial) {
		m_logger.d("doInBackground entry");
		// Only the first parameter object is read, so the caller must pass at least one.
		WebStoreLaunchTaskParams params = nothingSpecial[0];
		WebStoreLaunchResult result = new WebStoreLaunchResult();
		try {
			this.getExecutionContext();
			Site workAccount = null;
			// -1 stands for no record found; a failed store lookup below leaves it at -1 and sets
			// the status to ProfileNotFound instead of throwing.
			int recordId = -1;
			if (!TextUtils.isEmpty(params.m_profileRowId)) {
				recordId = params.getProfileRowId();
			} else {
				if (TextUtils.isEmpty(params.m_storeId)) {

					// With neither a row id nor a store id, this falls back to the _ID of the
					// first profile returned.
					Cursor c = SiteHelper.getAllProfilesWithColumns(
							params.m_helper, new String[] { BaseColumns._ID });

					if (!c.moveToFirst()) {
						m_logger.e("No Store ID has been passed");
						// The cursor is closed here because the throw skips the close after the
						// if/else.
						c.close();
						throw new DeliveryServicesException(
								AsyncTaskStatus.StatusProfileNotFound);
					} else {
						m_logger.w("No Store ID has been passed. Will try launching the first profile available in DB");
						recordId = c.getInt(c
								.getColumnIndex(BaseColumns._ID));
					}
					c.close();
				} else if (TextUtils.isEmpty(params.m_userId)) {
					workAccount = SiteHelper.getAccount(params.m_helper,
							params.m_storeId);
					if (workAccount != null)
						recordId = workAccount.m_siteId;
					else {
						m_logger.e("Store with this ID has not been found");
						result.setStatus(AsyncTaskStatus.StatusProfileNotFound);
					}
				} else {
					workAccount = SiteHelper.getAccount(params.m_helper,
							params.m_userId, params.m_storeId);
					if (workAccount != null)
						recordId = workAccount.m_siteId;
					else {
						m_logger.e("Store with this ID has not been found");
						result.setStatus(AsyncTaskStatus.StatusProfileNotFound);
					}
				}
			}

			// This check runs before the -1 test, so a record id of -1 is also checked against the
			// controller.
			if (AppManagementController.getInstance(m_context, recordId) == null)
				throw new DeliveryServicesException(
						AsyncTaskStatus.StatusErrorAppBadState);
			// The profile id is stored even when it is -1, so failure callbacks can still read it.
			result.m_profileId = recordId;
			if (recordId != -1) {

				m_launchURLIntent = new Intent(m_context,
						AllInOneActivity.class);
				m_launchURLIntent.putExtra("accountDBRowIdIntentKey",
						recordId);
				// The server type extra is sent as the enum name, MDM type when the device is
				// enrolled, otherwise plain MAM.
				ServerType mType = WorkUtils.isMDMEnrolled(Monitor.getAppContext())
						? ServerType.MAM_MDM_TYPE
						: ServerType.MAM_TYPE;
				m_launchURLIntent.putExtra(
						"typeOfServerIntentKey",
						mType.name());
				m_launchURLIntent.putExtra(
						"tiffanyStore", true);
				// Used together with CLEAR_TOP, this reuses an existing AllInOneActivity instance
				// in the task and removes the activities above it, rather than starting another
				// instance.
				m_launchURLIntent
						.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				m_launchURLIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				result.setStatus(AsyncTaskStatus.StatusSuccess);
			}
		} catch (DeliveryServicesException ex) {
			// Lookup and state errors become a status on the result instead of leaving the task,
			// so onPostExecute always receives a result.
			result.processException(ex);
		}
		return result;
	}

	@Override
	protected void onPostExecute(WebStoreLaunchResult result) {
		m_logger.d("onPostExecute status: " + result.asyncTaskResult.name());
		// Only the success path gets the intent; on any other status the intent may still be null.
		if (result.asyncTaskResult == AsyncTaskStatus.StatusSuccess) {
			m_completionCallback
					.onWebStoreLaunchTaskSuccess(m_launchURLIntent, result);
		} else {
			m_completionCallback.onWebStoreLaunchTaskFailure(result);
		}
	}
}
