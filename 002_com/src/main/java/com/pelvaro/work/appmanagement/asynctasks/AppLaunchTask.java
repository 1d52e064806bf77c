/*
 * Launches an app, or a user-registration flow, for a resolved profile on a background thread.
 * onPreExecute registers the task and a cancel callback with the UI event sink. doInBackground
 * works out a profile id, either from the row id or from the store id with an optional user id. It
 * then gets that profile's AppManagementController and picks a launch call from the params. Policy
 * and delivery-services exceptions are stored on the result, and onPostExecute sends the result to
 * the success or failure callback based on its status.
 */
package com.pelvaro.work.appmanagement.asynctasks;

import android.content.Context;
import android.text.TextUtils;

import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.appmanagement.AppManagementController;
import com.pelvaro.work.appmanagement.asynctasks.params.AppLaunchTaskParams;
import com.pelvaro.work.appmanagement.asynctasks.results.AppLaunchTaskResult;
import com.pelvaro.work.asynctask.BaseAsyncTask;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.work.authmanager.storefront.AuthCustomArgs;
import com.pelvaro.work.database.Dao.Site;
import com.pelvaro.work.database.helpers.SiteHelper;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.exception.PolicyComplianceException;
import com.pelvaro.work.featureflag.FeatureFlagController;
import com.pelvaro.work.log.Logger;

public class AppLaunchTask extends BaseAsyncTask<AppLaunchTaskParams, Void, AppLaunchTaskResult> {
    private static final Logger m_logger = Logger.getLogger(AppLaunchTask.class);
    private AppLaunchTaskCallbacks m_completionCallback;
    private AsyncTaskEventSinks.UIEventSink m_uiCallback;
    private Context m_context;

    public interface AppLaunchTaskCallbacks {
        void onAppLaunchTaskSuccess(AppLaunchTaskResult result);

        void onAppLaunchTaskFailure(AppLaunchTaskResult result);

        public void onAppInstallationCancelled();
    }

    public AppLaunchTask(IUIActivityCallback activity, Context context, AppLaunchTaskCallbacks callback, AsyncTaskEventSinks.UIEventSink uiCallback) {
        super(activity, context, new AuthCustomArgs(true));
        m_completionCallback = callback;
        m_uiCallback = uiCallback;
        m_context = context;
    }

    @Override
    protected void onPreExecute() {
        m_logger.d("onPreExecute");
        if (m_uiCallback != null) {
            m_uiCallback.onAysncTaskPreExecute(this, new AsyncTaskEventSinks.AsyncTaskCancelCallback() {
                @Override
                public void onCancelled() {
                    // Cancelling marks the task cancelled and reports it through
                    // onAppInstallationCancelled.
                    notifyOnCancel(true);
                    m_completionCallback.onAppInstallationCancelled();
                }
            }, true);
        }
    }

    @Override
    protected AppLaunchTaskResult doInBackground(AppLaunchTaskParams... appLaunchTaskParams) {
        m_logger.d("doInBackground entry");

        AppLaunchTaskParams taskParams = appLaunchTaskParams[0];
        AppLaunchTaskResult result = new AppLaunchTaskResult();

        try {
            final DSClientExecutionContext executionContext = getExecutionContext();
            // Stays -1 when no account is found below.
            int profileId = -1;
            // A profile row id takes priority; the store and user ids are used only when it is
            // empty.
            if (!TextUtils.isEmpty(taskParams.m_profileRowId)) {
                profileId = taskParams.getProfileRowId();
            } else {
                if (TextUtils.isEmpty(taskParams.m_storeId)) {
                    m_logger.e("No Store ID has been passed");
                    throw new DeliveryServicesException(AsyncTaskStatus.StatusProfileNotFound);
                }

                if (TextUtils.isEmpty(taskParams.m_userId)) {
                    // Without a user id, the account is matched on the store id alone.
                    Site account = SiteHelper.getAccount(taskParams.m_helper, taskParams.m_storeId);
                    if (account != null) {
                        profileId = account.m_siteId;
                    } else {
                        m_logger.e("Store with this ID has not been found");
                        // A missing account records profile-not-found but does not throw, so the
                        // code below still runs with profile id -1.
                        result.setStatus(AsyncTaskStatus.StatusProfileNotFound);
                    }
                } else {
                    Site account = SiteHelper.getAccount(taskParams.m_helper, taskParams.m_userId, taskParams.m_storeId);
                    if (account != null) {
                        profileId = account.m_siteId;
                    } else {
                        {
                            m_logger.e("Store with this ID has not been found");
                            result.setStatus(AsyncTaskStatus.StatusProfileNotFound);
                        }
                    }
                }
            }
            AppManagementController amController = AppManagementController.getInstance(m_context, profileId);
            // A null controller for the profile ends the task with the bad-state status.
            if (amController == null) {
                throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorAppBadState);
            }
            result.setProfilerowId(profileId);
            // The first match wins. The registration flow runs when the named feature flag reports
            // 2 and the params ask for it. Otherwise the app is launched by its row id, or else by
            // its app id. With neither id, the app is treated as removed.
            if (FeatureFlagController.getFlagStatus("aad.user.registration") == 2 && taskParams.m_IsAADReg) {
                amController.launchAADUserReg(executionContext, m_context);
            } else if (!TextUtils.isEmpty(taskParams.m_AppRowId)) {
                amController.launchApplication(executionContext, m_context, taskParams.getAppRowId(), taskParams.m_appId);
            } else if (!TextUtils.isEmpty(taskParams.m_appId)) {
                amController.launchApplication(executionContext, m_context, taskParams.m_appId, false);
            } else {
                throw new DeliveryServicesException(AsyncTaskStatus.StatusApplicationRemoved);
            }

            result.setStatus(AsyncTaskStatus.StatusSuccess);

        } catch (PolicyComplianceException pce) {
            // A policy failure is stored twice on the result: as the general error and as a policy
            // check failure.
            result.processException(pce);
            result.setPolicyCheckFailureError(pce);
        } catch (DeliveryServicesException dse) {
            result.processException(dse);
        }

        return result;
    }

    @Override
    protected void onPostExecute(AppLaunchTaskResult result) {
        m_logger.d("onPostExecute status: " + result.asyncTaskResult.name());
        // Only StatusSuccess reaches the success callback; every other status goes to the failure
        // callback.
        if (result.asyncTaskResult == AsyncTaskStatus.StatusSuccess) {
            m_completionCallback.onAppLaunchTaskSuccess(result);

        } else {
            m_completionCallback.onAppLaunchTaskFailure(result);
        }
    }
}
