/*
 * Handles the switch-user action on an XME shared device. switchSharedUser first checks network
 * access, then runs SwitchSharedDeviceUser on the thread-pool executor. That task checks the
 * current user out through SharedDeviceClient. When the stored sharedStatus is then 4, it
 * refreshes MDM policies and, on MAM+MDM servers, logs the old profile off through this helper's
 * getProfileData and logOffCheckedInUser. Errors that need credentials become a sign-in intent
 * during the background step. onPostExecute then adjusts the checked-in user and enroller flag
 * from the stored status and picks the next screen.
 */
package com.pelvaro.work.shareddevice;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;

import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.ServerType;
import com.pelvaro.work.activities.SignInActivity;
import com.pelvaro.work.activities.params.SignInActivityParams;
import com.pelvaro.work.analytics.AnalyticsHelper;
import com.pelvaro.work.asynctask.BaseAsyncTask;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventHandler;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.work.authmanager.storefront.AuthCustomArgs;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.common.TellelinHelper;
import com.pelvaro.work.customviews.CustomDialog;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.DeliveryServicesResult;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesAuthenticationException;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.ProfileData;
import com.pelvaro.work.profile.ProfileHelper;
import com.pelvaro.work.profile.ProfileManager;
import com.pelvaro.work.security.GenericSecretVault;
import com.tellelin.R;
import com.tellelin.android.util.Utils;
import com.tellelin.monitor.Monitor;

import org.apache.http.HttpStatus;

/**
 * Logs off and switches the checked-in user on a shared device. The switch runs as a background
 * task and ends by reopening the check-in screen, or sign-in when credentials are needed.
 */
public class SharedDeviceLogoffHelper {

    private static final Logger m_logger = Logger.getLogger(SharedDeviceLogoffHelper.class);

    /**
     * Returns null for profile id -1 or when the lookup throws DeliveryServicesException, so
     * callers must check for null, as SwitchSharedDeviceUser does.
     */
    public ProfileData getProfileData(int profileId, AndroidDatabaseHelper dbHelper) {

        m_logger.d("getProfileData - Get profile data");

        ProfileData profileData = null;
        if (profileId != -1) {
            try {

                m_logger.i("getProfileData - Getting profile data for profile id = " + profileId);
                profileData = ProfileManager.getProfile(dbHelper, profileId);
            } catch (DeliveryServicesException e) {
                m_logger.w("getProfileData - DeliveryServicesException getting profile data - " + e);
            }
        }

        return profileData;
    }

    /**
     * Does nothing for null profile data. The VPN is stopped before LogOff, and both share one try
     * block, so a failure while stopping the VPN skips LogOff and is only logged.
     */
    public void logOffCheckedInUser(ProfileData profileData, Context context) {

        if (profileData != null) {

            m_logger.d("logOffCheckedInUser - User is logged in, log them off");

            DSClientExecutionContext executionContext = new DSClientExecutionContext(null, context);

            try {

                // Stop the VPN service.
                m_logger.d("logOffCheckedInUser - Stopping the VPN service");
                ProfileHelper.stopVPNService(executionContext, profileData);

                m_logger.d("logOffCheckedInUser - Invoking Profile Data Logoff");
                profileData.LogOff(executionContext);

            } catch (DeliveryServicesException e) {
                m_logger.e("logOffCheckedInUser - Exception: " + e);
            }
        }
    }

    /**
     * Does nothing unless the device is an XME shared device. Without network, only an OK dialog
     * is shown and no check-out is attempted.
     */
    public void switchSharedUser(IUIActivityCallback uiActivityCallback, Context context, AsyncTaskEventHandler AsyncTaskEventHandler, int profileId, boolean isResetPin) {
        if (SharedDevice.isXMESharedDevice(context)) {
            if (!Utils.isNetworkAvailable(context)) {
                // No Network is available
                m_logger.d("switchSharedUser - No network connectivity. Cannot proceed with Switch user");

                // Create the dismiss listener for the network error dialog
                CustomDialog.CustomDialogListener customDialogListener = new CustomDialog.CustomDialogListener() {

                    @Override
                    public void onDialogCanceled() {
                        // not needed
                    }

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                };

                // Show the network error dialog
                Activity visibleActivity = uiActivityCallback.getVisibleActivity();
                // The dialog is built on the activity returned by uiActivityCallback, which is
                // used without a null check, so a visible activity is required here.
                Utils.showCustomDialog(visibleActivity, Utils.getCustomAlert(visibleActivity, null, visibleActivity.getString(R.string.switch_user_no_network_message),
                        visibleActivity.getString(R.string.strOk), null, null, -1, customDialogListener, false));
            } else {
                m_logger.d("switchSharedUser - Execute the switch shared device user AsyncTask");
                SwitchSharedDeviceUser switchSharedDeviceUser = new SwitchSharedDeviceUser(uiActivityCallback, context, AsyncTaskEventHandler, profileId, this, isResetPin);
                // THREAD_POOL_EXECUTOR lets the task run in parallel with other AsyncTasks, rather
                // than queueing on the default serial executor.
                switchSharedDeviceUser.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Checks out the current user and, on status 4 with a MAM+MDM server, logs that user off.
     * onPostExecute then updates local state and opens the check-in screen, or sign-in when
     * credentials are needed.
     */
    private class SwitchSharedDeviceUser extends BaseAsyncTask<Void, Void, DeliveryServicesResult> {

        private IUIActivityCallback m_uiActivityCallback;
        private Context m_applicationContext;
        private String m_userName;
        private AsyncTaskEventHandler m_AsyncTaskEventHandler;
        /**
         * Resolved in the constructor. It stays 0 if getModifiedProfileId throws, and that 0 then
         * goes into the sign-in params and the check-in intent.
         */
        private int m_profileId;
        private SharedDeviceLogoffHelper m_sdLogoffHelper;
        private AndroidDatabaseHelper m_dbHelper;
        /**
         * Set only in doInBackground when sign-in is needed; when it is non-null, onPostExecute
         * launches it instead of the check-in screen.
         */
        private Intent m_resultIntent;
        private boolean m_initiatedFromResetPinFlow;

        public SwitchSharedDeviceUser(IUIActivityCallback uiActivityCallback,
                                      Context applicationContext, AsyncTaskEventHandler asyncTaskEventHandler,
                                      int profileId, SharedDeviceLogoffHelper sdLogoffHelper, boolean isResetPin) {
            super(uiActivityCallback, applicationContext, new AuthCustomArgs(true));

            m_logger.d("SwitchSharedDeviceUser - Constructor - Profile ID = " + profileId);

            m_uiActivityCallback = uiActivityCallback;
            m_applicationContext = applicationContext;
            m_AsyncTaskEventHandler = asyncTaskEventHandler;
            m_sdLogoffHelper = sdLogoffHelper;
            m_dbHelper = AndroidDatabaseHelper.getHelper(applicationContext);
            m_initiatedFromResetPinFlow = isResetPin;

            try {
                // Resolves the id through getModifiedProfileId, as doMAMLogIn does for -1, so
                // later profile lookups use a resolved id.
                m_profileId = WorkUtils.getModifiedProfileId(profileId);
            } catch (DeliveryServicesException e) {
                m_logger.w("Exception thrown when getting a valid profile ID. Exception = " + e);
            }

        }

        @Override
        protected void onPreExecute() {

            m_logger.d("SwitchSharedDeviceUser : onPreExecute");
            if (m_AsyncTaskEventHandler != null) {
                // Registers the task with the event handler, whose cancel callback cancels this
                // task with interruption allowed; onPostExecute dismisses the handler again.
                m_AsyncTaskEventHandler.onAysncTaskPreExecute(this, new AsyncTaskEventSinks.AsyncTaskCancelCallback() {
                    @Override
                    public void onCancelled() {
                        SwitchSharedDeviceUser.this.cancel(true);
                    }
                }, true);
            }
        }

        @Override
        protected DeliveryServicesResult doInBackground(Void... params) {

            DeliveryServicesResult dsRslt = new DeliveryServicesResult();

            // The check-out runs with this task's execution context, which SharedDeviceClient
            // stores in its static m_context.
            DSClientExecutionContext asyncTasksExecutionContext = getExecutionContext();

            int checkOutStatus;

            try {

                String oldUsername = SharedDevice.getCheckedInUsername(m_applicationContext);

                m_userName = GenericSecretVault.getStringValue(Monitor.getAppContext(), "username");

                // With no checked-in user, nothing is sent and a default result is returned.
                // onPostExecute still acts on whatever sharedStatus was stored earlier.
                if (oldUsername != null && !oldUsername.isEmpty()) {
                    m_logger.d("SwitchSharedDeviceUser - Shared user is checked in to the shared device");

                    checkOutStatus = SharedDeviceClient.checkOutUser(asyncTasksExecutionContext, oldUsername);
                    // Only 409 counts as a completed check-out here, since doCheckAction stores
                    // sharedStatus only from a 409 body. A 200 or any other code leaves local
                    // state alone and is only logged.
                    if (checkOutStatus == HttpStatus.SC_CONFLICT) {
                        m_logger.d("SwitchSharedDeviceUser - Checked Out user: " + oldUsername);
                        // Status 4 is the only stored value that leads to the MAM logoff. Example:
                        // a check-out answered with 409 and sharedStatus 4 refreshes policies here
                        // and, on MAM+MDM servers, logs off the profile for m_profileId.
                        if (SharedDevice.getStatus(m_applicationContext) == 4) {

                            TellelinHelper.refreshMDMPolicies(m_applicationContext);

                            // Log off the checked out user on MAM+MDM servers.
                            if (WorkUtils.getServerType(m_applicationContext) == ServerType.MAM_MDM_TYPE) {
                                m_logger.d("Perform MAM Logoff for Shared Device user " + oldUsername);

                                // The profile is looked up by m_profileId, not by the old
                                // username.
                                ProfileData profileData = m_sdLogoffHelper.getProfileData(m_profileId, m_dbHelper);
                                if (profileData != null) {
                                    m_logger.d("Successfully retrieved the profile data for logged in Shared Device user " + oldUsername);
                                    m_sdLogoffHelper.logOffCheckedInUser(profileData, m_applicationContext);
                                } else {
                                    m_logger.w("ProfileData is null - cannot perform MAM Logoff for Switch User case");
                                }
                            }

                        } else {
                            m_logger.w("SwitchSharedDeviceUser - Unable to proceed with the check out because SharedDevice Status is:  " + SharedDevice.getStatus(m_applicationContext));
                        }
                    } else {
                        m_logger.w("SwitchSharedDeviceUser - Unable to proceed with the check out because checkOutUser returned " + checkOutStatus);
                    }
                }

            } catch (DeliveryServicesAuthenticationException exception) {
                m_logger.w("SwitchSharedDeviceUser - DeliveryServicesAuthenticationException = " + exception);
                // Authentication failures always lead to online-only sign-in, and the params carry
                // the exception's last login result.
                dsRslt.setStatus(exception.getErrorCode());
                SignInActivityParams signInActivityParams = new SignInActivityParams(m_profileId, true,
                        SignInActivity.SignInMode.ONLINE_ONLY, exception.getLastLoginResult());
                m_resultIntent = SignInActivity.getLaunchIntent(
                        asyncTasksExecutionContext.getApplicationContext(),
                        signInActivityParams);

            } catch (DeliveryServicesException exception) {
                m_logger.w("SwitchSharedDeviceUser - DeliveryServicesException = " + exception + "ErrorCode = " + exception.getErrorCode());
                dsRslt.setStatus(exception.getErrorCode());
                // These four codes lead to a sign-in intent without a last login result. Other
                // codes only set the result status, and the flow ends on the check-in screen.
                if (exception.getErrorCode() == AsyncTaskStatus.StatusAGAuthenticationFailed ||
                        exception.getErrorCode() == AsyncTaskStatus.StatusAGAuthenticationCredentialsRequired ||
                        exception.getErrorCode() == AsyncTaskStatus.StatusSFUpdateCredentials ||
                        exception.getErrorCode() == AsyncTaskStatus.StatusSFFormsReceived) {
                    SignInActivityParams signInActivityParams = new SignInActivityParams(m_profileId, true,
                            SignInActivity.SignInMode.ONLINE_ONLY);
                    m_resultIntent = SignInActivity.getLaunchIntent(
                            asyncTasksExecutionContext.getApplicationContext(),
                            signInActivityParams);
                } else if (exception.getErrorCode() == AsyncTaskStatus.StatusUnknownHostException) {
                    m_logger.w("SwitchSharedDeviceUser - DeliveryServicesException ErrorCode = AsyncTaskStatus.StatusUnknownHostException");
                    // For an unknown host, no sign-in is prepared and m_userName is set to the
                    // checked-in name read again.
                    String oldUsername = SharedDevice.getCheckedInUsername(m_applicationContext);
                    m_userName = oldUsername;
                }
            }


            return dsRslt;
        }

        @Override
        protected void onPostExecute(DeliveryServicesResult result) {

            m_logger.d("SwitchSharedDeviceUser : onPostExecute");
            if (m_AsyncTaskEventHandler != null) {
                m_AsyncTaskEventHandler.dismiss();
            }
            // Reads the sharedStatus last stored by SharedDeviceClient, which may come from an
            // earlier call if this check-out got no 409. Example: 4 both refreshes policies and
            // clears the user below; 2 only refreshes; 1 only clears; 3 does neither.
            int status = SharedDevice.getStatus(m_applicationContext);
            if (status == 2 ||
                    status == 4){
                TellelinHelper.refreshMDMPolicies(m_applicationContext);
            }
            // Clears the stored checked-in username, records the check-out event and sets the
            // enroller flag back to true.
            if (status == 1 ||
                    status == 4 ) {
                SharedDevice.setCheckedInUsername(m_applicationContext, null);
                AnalyticsHelper.sendCustomEvent("Authentication", "SDCheckedOut");
                SharedDevice.setEnrollerCheckedIn(true);
            }

            // Unless sign-in is needed, the check-in screen opens and the visible activity is finished.
            if (m_uiActivityCallback != null) {
                // Returning here leaves the visible activity open beneath the sign-in screen and
                // skips the check-in screen.
                if (m_resultIntent != null) {
                    m_logger.d("SwitchSharedDeviceUser - Launching sign in activity");
                    m_uiActivityCallback.getVisibleActivity().startActivity(m_resultIntent);
                    return;
                }
                m_logger.d("SwitchSharedDeviceUser - Launching activity for shared device check in");
                Intent intent = new Intent(m_uiActivityCallback.getVisibleActivity(), SharedDeviceCheckInActivity.class);
                // The check-in activity receives the server type as its enum name, and the
                // resolved profile id, under these keys.
                intent.putExtra("typeOfServerIntentKey", WorkUtils.getServerType(m_applicationContext).name());
                intent.putExtra("accountDBRowIdIntentKey", m_profileId);
                m_uiActivityCallback.getVisibleActivity().startActivity(intent);
                m_uiActivityCallback.getVisibleActivity().finish();
            }
        }
    }
}
