/*
 * Installs one app for a store account on a background thread and reports the outcome to
 * completion callbacks. Before it starts, the task registers with the AppInstallerUIHandler
 * together with a cancel callback that marks the task cancelled and tells the completion callback.
 * In the background it looks up the account from the user and store ids, then asks that account's
 * AppManagementController to install the app. The install gets a progress callback that posts
 * download events to the UI handler on the visible activity's UI thread. A
 * DeliveryServicesException is stored on the result, and onPostExecute picks the success or
 * failure callback from the result's status.
 */
package com.pelvaro.work.appmanagement.asynctasks;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.appmanagement.AppInstallationResult;
import com.pelvaro.work.appmanagement.AppInstallerUIHandler;
import com.pelvaro.work.appmanagement.AppManagementController;
import com.pelvaro.work.appmanagement.IAppInstallProgressCallback;
import com.pelvaro.work.appmanagement.asynctasks.params.AppInstallationTaskParams;
import com.pelvaro.work.asynctask.BaseAsyncTask;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.work.authmanager.storefront.AuthCustomArgs;
import com.pelvaro.work.database.Dao.Application;
import com.pelvaro.work.database.Dao.Site;
import com.pelvaro.work.database.helpers.SiteHelper;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;

public class AppInstallationTask extends BaseAsyncTask<AppInstallationTaskParams, Void, AppInstallationResult> {
    private static final Logger m_logger = Logger.getLogger(AppInstallationTask.class);
    private AppInstallationTaskCallbacks m_completionCallback;
    private AppInstallerUIHandler m_uiCallback;
    private Context m_context;

    /**
     * Outcome callbacks: success or failure comes from onPostExecute, and cancellation comes from
     * the cancel callback registered in onPreExecute.
     */
    public interface AppInstallationTaskCallbacks {
        void onAppInstallationTaskSuccess(AppInstallationResult result);

        void onAppInstallationTaskFailure(AppInstallationResult result);

        public void onAppInstallationCancelled();
    }

    public AppInstallationTask(IUIActivityCallback activity, Context mContext, AppInstallationTaskCallbacks callback, AppInstallerUIHandler uiCallback) {
        super(activity, mContext, new AuthCustomArgs(true));
        m_completionCallback = callback;
        m_uiCallback = uiCallback;
        m_context = mContext;
    }

    @Override
    protected void onPreExecute() {
        m_logger.i("onPreExecute");
        // With no UI handler, no task UI is shown and the task cannot be cancelled from a dialog.
        if (m_uiCallback != null) {
            m_uiCallback.onAysncTaskPreExecute(this, new AsyncTaskEventSinks.AsyncTaskCancelCallback() {
                @Override
                public void onCancelled() {
                    // The task is marked cancelled before the completion callback hears of it.
                    notifyOnCancel(true);
                    m_completionCallback.onAppInstallationCancelled();
                }
            }, true);
        }
    }

    @Override
    protected AppInstallationResult doInBackground(AppInstallationTaskParams... params) {
        m_logger.i("doInBackground entry");

        // Only the first params entry is read.
        AppInstallationTaskParams taskParams = params[0];
        AppInstallationResult result = new AppInstallationResult();
        try {
            final DSClientExecutionContext executionContext = getExecutionContext();
            // A missing store id fails at once with the same profile-not-found status as a missing
            // account.
            if (TextUtils.isEmpty(taskParams.m_storeId)) {
                throw new DeliveryServicesException(AsyncTaskStatus.StatusProfileNotFound);
            }

            Site account = SiteHelper.getAccount(taskParams.m_helper, taskParams.m_userId, taskParams.m_storeId);

            if (account == null) {
                m_logger.e("Failed to get Account before installation!");
                throw new DeliveryServicesException(AsyncTaskStatus.StatusProfileNotFound);
            }

            // These methods are called from the background install, so each one posts to the
            // visible activity's UI thread. An event is dropped when there is no UI handler or UI
            // callback, or when the activity is missing or finishing.
            IAppInstallProgressCallback progressCallback = new IAppInstallProgressCallback() {

                @Override
                public void onUpdateDataProgessValue(final Integer intValue) {
                    if (m_uiCallback != null && executionContext.getUICallback() != null) {
                        Activity activity = executionContext.getUICallback().getVisibleActivity();
                        if (activity != null && !activity.isFinishing()) {
                            activity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    m_uiCallback.onUpdateDataProgessValue(intValue);
                                }
                            });
                        }
                    }
                }

                @Override
                public void onDownloadStarting(final Application application) {
                    if (m_uiCallback != null && executionContext.getUICallback() != null) {
                        // The Application is flagged as installed before the UI hears of it, and
                        // only when the UI checks pass.
                        application.m_isInstalled = true;
                        Activity activity = executionContext.getUICallback().getVisibleActivity();
                        if (activity != null && !activity.isFinishing()) {
                            activity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    m_uiCallback.onDownloadStarting(application);
                                }
                            });
                        }
                    }
                }

                @Override
                public void onDownloadCompleted(final boolean status) {
                    if (m_uiCallback != null && executionContext.getUICallback() != null) {
                        Activity activity = executionContext.getUICallback().getVisibleActivity();
                        if (activity != null && !activity.isFinishing()) {
                            activity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    m_uiCallback.onDownloadCompleted(status);
                                }
                            });
                        }
                    }
                }

                // Install completion is not passed on to the UI.
                @Override
                public void onInstallCompleted(boolean result) {
                }

                @Override
                public void onMdmAppInstall(final Application application) {
                    if (m_uiCallback != null && executionContext.getUICallback() != null) {
                        Activity activity = executionContext.getUICallback().getVisibleActivity();
                        if (activity != null && !activity.isFinishing()) {
                            activity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    m_uiCallback.onMdmAppInstall(application);
                                }
                            });
                        }
                    }
                }
            };

            // The controller is looked up per profile by the account's site id, and the same id is
            // stored on the result.
            AppManagementController amController = AppManagementController.getInstance(m_context, account.m_siteId);

            result.m_profileId = account.m_siteId;
            result.m_application = amController.installApplication(
                    executionContext,
                    m_context,
                    taskParams.m_appId,
                    taskParams.m_appUrl,
                    progressCallback);

            // Reached only when installApplication returns without throwing.
            result.setStatus(AsyncTaskStatus.StatusSuccess);

        } catch (DeliveryServicesException dse) {
            m_logger.e("Error during app install =" + dse.getErrorCode());
            // The exception is handed to the result, which sets the status that onPostExecute
            // reads.
            result.processException(dse);
        }

        return result;
    }

    @Override
    protected void onPostExecute(AppInstallationResult result) {
        m_logger.d("onPostExecute status: " + result.asyncTaskResult.name());
        // Any status other than StatusSuccess, including profile-not-found, goes to the failure
        // callback.
        if (result.asyncTaskResult == AsyncTaskStatus.StatusSuccess) {
            m_completionCallback.onAppInstallationTaskSuccess(result);
        } else {
            m_completionCallback.onAppInstallationTaskFailure(result);
        }
    }
}
