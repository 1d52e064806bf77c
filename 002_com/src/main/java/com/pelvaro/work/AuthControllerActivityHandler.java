package com.pelvaro.work;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.pelvaro.MAM.Android.ManagedAppHelper.Interface.MAMAppInfo;
import com.pelvaro.work.activities.ConnectionState;
import com.pelvaro.work.activities.MAMService;
import com.pelvaro.work.activities.SignInActivity;
import com.pelvaro.work.activities.params.SignInActivityParams;
import com.pelvaro.work.activities.results.SignInActivityResult;
import com.pelvaro.work.asynctask.BaseAsyncTask;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventHandler;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.work.authmanager.storefront.AuthCustomArgs;
import com.pelvaro.work.common.MAMHelper;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.common.activities.FTUActivity;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesAuthenticationException;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.ProfileController;
import com.pelvaro.work.profile.ProfileControllerConstants;
import com.pelvaro.work.profile.ProfileData;
import com.pelvaro.work.profile.ProfileHelper;
import com.pelvaro.work.profile.ProfileManager;
import com.tellelin.android.util.Utils;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This is the Controller class for the auto authentication screen. The launches signinactivity when needed.
 * All background work is done as an asynctask - so as to lock out user from continuation until auth completes.
 */

public class AuthControllerActivityHandler {

  
    private static final Logger m_logger = Logger.getLogger(AuthControllerActivityHandler.class);

    /**
     * Created once, from the first activity visible in onResume, and stays null if none was
     * visible then. It is passed to AuthenticateOnResumeTask as both the UI sink and the handler.
     */
    private AsyncTaskEventHandler m_asyncTaskEventHandler = null;
    /**
     * -1 means no profile row, and ProfileLoadAsyncTask skips the lookup for it.
     */
    private int m_profileRowId = -1;
    private Context m_appContext = null;
    private IUIActivityCallback m_uiCallbackActivity = null;
    private ProfileData m_profileData = null;
    // To ensure that we know when we really are waiting for SignInActivity to come back
    private boolean m_WaitingForResult = false;

    // Keeps track of whether we've hooked up an inactivity timer
    private AtomicBoolean hookedupForInactivity = new AtomicBoolean(false);

    /**
     * Looks the profile up at construction; if that returns null, onResume loads it in the
     * background before any auth check runs.
     */
    public AuthControllerActivityHandler(Context appContext, final int profileRowId) {
        m_appContext = appContext;
        m_profileRowId = profileRowId;
        m_profileData = ProfileManager.getInstance().getProfile(profileRowId);
    }

    /**
     * Must run on every resume of the hosting activity, because onPause clears the UI callback
     * that authCheck and showAuthScreen rely on.
     */
    public void onResume(IUIActivityCallback uiCallbackActivity) {
        m_logger.d("onResume()");
        m_uiCallbackActivity = uiCallbackActivity;

        if (m_asyncTaskEventHandler == null) {
            if (m_uiCallbackActivity != null && m_uiCallbackActivity.getVisibleActivity() != null) {

                m_asyncTaskEventHandler = new AsyncTaskEventHandler(m_uiCallbackActivity.getVisibleActivity());
            }
        }

        // authCheck runs either here or from ProfileLoadAsyncTask.onPostExecute, so it only runs
        // after the profile load has finished.
        if (m_profileData == null) {
            // Fetch profile information
            new ProfileLoadAsyncTask(uiCallbackActivity, m_appContext).execute();
        } else {
            // Carry on - we have the profile data all up and ready.
            authCheck(uiCallbackActivity);
        }
    }

    /**
     * Does nothing while the profile is not loaded.
     */
    public void onStop() {
        // If we've got the profile data then tell it that we've moved to the background
        if (m_profileData != null) {
            m_profileData.updateProfileBackgroundTime();
        }
    }

    public void onPause() {
        m_logger.d("onPause()");

        if (m_profileData != null) {
            // If we're being paused and we've hooked up inactivity timer - unhook it
            m_logger.d("onPause() - InactivityTimer - Unhook user interaction handler");
            // The flag is cleared before unhooking, so the next authCheck or successful auth hooks
            // the handler up again.
            hookedupForInactivity.compareAndSet(true, false);
            m_profileData.unhookUserInteractionHandler();
        }

        // With the callback cleared, a showAuthScreen call made while paused launches nothing.
        m_uiCallbackActivity = null;
    }

    public void onUserInteraction() {
        m_logger.d("onUserInteraction() - InactivityTimer");

        // While SignInActivity is showing, interactions are not recorded on the profile.
        if (m_WaitingForResult) {
            m_logger.d("onUserInteraction() - InactivityTimer - Already waiting for result");
            return;
        }

        if (m_profileData != null) {
            // Just set last interaction event in profile data
            m_logger.i("onUserInteraction() - InactivityTimer - Set interaction event to profile data");
            m_profileData.onUserInteraction();
        }
    }

    public void onInactivityTimerExpired() {
        m_logger.i("onInactivityTimerExpired() - InactivityTimer - timer expired, show auth screen");

        // Inactivity timer fired, never received any user interaction and it's time
        // to get the user back into our app by authenticating.
        showAuthScreen();
    }

    private void showAuthScreen() {
        m_logger.d("showAuthScreen() - InactivityTimer");

        // Stop inactivity timer
        if (m_profileData != null) {
            m_logger.d("showAuthScreen() - InactivityTimer - Stop inactivity timer");
            // Stopped first so the timer cannot fire again while the sign-in screen is up.
            m_profileData.stopInactivityTimer();
        }

        // Re-authentication after inactivity uses OFFLINE_ONLY mode.
        SignInActivityParams signInParams = new SignInActivityParams(
                m_profileRowId,
                false,
                SignInActivity.SignInMode.OFFLINE_ONLY);
        Intent sign_int = SignInActivity.getLaunchIntent(m_appContext, signInParams);

        // Start activity using acitvity the caller passed in
        if (m_uiCallbackActivity != null) {
            Activity uiActivity = m_uiCallbackActivity.getVisibleActivity();

            if (uiActivity != null) {
                // Show auth activity and always expect a result
                m_WaitingForResult = true;
                // The flag is set before launching; without it onActivityResult drops the sign-in
                // result.
                uiActivity.startActivityForResult(sign_int, Constants.REQUEST_CODE_SIGNIN_ACTIVITY);
                m_logger.d("showAuthScreen() - InactivityTimer - startActivityForResult for SignInActivity");
            }
        }
    }

    public void onActivityResult(IUIActivityCallback mUiCallbackActivity, final int requestCode,
                                 final int resultCode, final Intent data) {

        if (requestCode == Constants.REQUEST_CODE_SIGNIN_ACTIVITY) {

            // Don't process result unless we're actually waiting for one
            if (false == m_WaitingForResult) {
                // Results that arrive when no request is pending are ignored.
                return;
            }

            // Cleared before processing, so a second result with the same request code is ignored.
            m_WaitingForResult = false;

            SignInActivityResult result = SignInActivity.getAuthResponseStatus(resultCode, data);
            // Stays CANCELLED when the intent has no AuthResult extra or the extra holds another
            // type.
            MAMAppInfo.AuthResult authResult = MAMAppInfo.AuthResult.CANCELLED;
            if (data != null && data.getExtras() != null && data.hasExtra("AuthResult")) {
                Serializable serializableExtra = data.getSerializableExtra("AuthResult");
                if (serializableExtra != null && serializableExtra instanceof MAMAppInfo.AuthResult) {
                    authResult = (MAMAppInfo.AuthResult) serializableExtra;
                }
            }

            // A null visible activity also takes this branch, because the failure branch below
            // would have no activity to finish.
            if (result.m_authStatus == AsyncTaskStatus.StatusSuccess ||
                    result.m_authStatus == AsyncTaskStatus.StatusUserPromptedAuthenticationSuccess ||
                    mUiCallbackActivity.getVisibleActivity() == null) {
                // Without profile data, the success path leaves the connection state unchanged.
                if (m_profileData != null) {
                    MAMService.update(ConnectionState.STATE_CONNECTED);
                }
            } else if (authResult == MAMAppInfo.AuthResult.SUCCESSFUL) {
                // The AuthResult extra can report success even when the SignInActivity status did
                // not.
                MAMService.update(ConnectionState.STATE_CONNECTED);
            } else {
                MAMService.update(ConnectionState.STATE_DISCONNECTED);
                // A failed or cancelled sign-in finishes the hosting activity, so the user cannot
                // continue unauthenticated.
                mUiCallbackActivity.getVisibleActivity().finish();
            }
        }
    }

    /*
     * Checks for network connectivity and, if authentication is required, either prompts the user to sign in
     * or runs the background authentication task.
     */
    private void authCheck(final IUIActivityCallback uiCallbackActivity) {
        m_logger.d("authCheck()");

        // Returns without hooking the inactivity handler when no activity is visible or the
        // profile is missing.
        if (uiCallbackActivity.getVisibleActivity() == null) {
            return;
        }

        if (m_profileData == null) {
            return;
        }

        // Assume we will wait for auth to complete
        boolean skipAuthCheck = false;

        // X1 StoreFront servers never take the auth path: they are reported connected and get the
        // inactivity hook.
        if (!WorkUtils.isX1StoreFrontServer(m_appContext) &&
                MAMHelper.shouldCheckForAuth(m_profileData, 1)) {
            skipAuthCheck = false;
            // When offline, no background task runs; SignInActivity is shown directly and the
            // state is marked disconnected.
            if (Utils.isNetworkAvailable(m_appContext) == false) {
                m_logger.d("authCheck() - Network is not available");

                // Prompt to authenticate - user should see correct error there
                SignInActivityParams signInParams = new SignInActivityParams(
                        m_profileRowId,
                        true,
                        SignInActivity.SignInMode.NOT_DEFINED);
                Intent sign_int = SignInActivity.getLaunchIntent(uiCallbackActivity.getVisibleActivity(), signInParams);

                m_WaitingForResult = true;
                MAMService.update(ConnectionState.STATE_DISCONNECTED);
                uiCallbackActivity.getVisibleActivity().
                        startActivityForResult(sign_int, Constants.REQUEST_CODE_SIGNIN_ACTIVITY);
            } else {
                // The task launches SignInActivity or FTU itself and hooks the inactivity handler
                // only on success, so this branch leaves skipAuthCheck false.
                m_logger.d("authCheck() - Run the authentication task");

                // Run the background auth task
                new AuthenticateOnResumeTask(
                        uiCallbackActivity,
                        m_appContext,
                        m_asyncTaskEventHandler,
                        m_asyncTaskEventHandler,
                        m_profileRowId).execute();
            }
        } else {
            skipAuthCheck = true;
            MAMService.update(ConnectionState.STATE_CONNECTED);
        }

        // Hookup inactivity timer and auth screen
        if (hookedupForInactivity.get() == false && skipAuthCheck) {
            // The handler is hooked only when no auth check was needed; the flag keeps it from
            // being hooked twice across resumes.
            m_logger.i("authCheck() - InactivityTimer - hook up user interaction handler");
            hookedupForInactivity.compareAndSet(false, true);
            m_profileData.hookupUserInteractionHandler(this);
        }
    }

    /**
     * Checks in the background whether the profile still needs authentication. It returns the
     * intent to launch, or null when none is needed.
     */
    private class AuthenticateOnResumeTask extends BaseAsyncTask<Void, Void, Intent> {

        /**
         * Marks the FTU intent so onPostExecute starts it without waiting for a result; the extra
         * is removed before launch.
         */
        private final String GO_TO_FTU = "goToFTU";

        public AuthenticateOnResumeTask(
                IUIActivityCallback pUiCallbackActivity,
                Context pAppContext,
                AsyncTaskEventSinks.UIEventSink pUiCallback,
                AsyncTaskEventHandler asyncTaskEventHandler,
                int profileRowId) {

            super(pUiCallbackActivity, pAppContext, new AuthCustomArgs(false));
            m_uiCallback = pUiCallback;
            m_asyncTaskEventHandler = asyncTaskEventHandler;
            m_profileRowId = profileRowId;
        }

        @Override
        protected void onPreExecute() {
            if (m_uiCallback != null) {

                // Cancelling from the progress UI dismisses it and finishes the activity, which is
                // left unusable.
                m_uiCallback.onAysncTaskPreExecute(
                        AuthenticateOnResumeTask.this,
                        new AsyncTaskEventSinks.AsyncTaskCancelCallback() {

                            @Override
                            public void onCancelled() {
                                AuthenticateOnResumeTask.this.notifyOnCancel(true);
                                m_asyncTaskEventHandler.dismiss();

                                // Todo: Also need to remove handler and timer from the ProfileData here
                                Activity uiActivity =
                                        AuthenticateOnResumeTask.this.getExecutionContext().getUICallback().getVisibleActivity();

                                // Kill the activity - as this is no longer in a usable state
                                if (uiActivity != null) {
                                    uiActivity.finish();
                                }
                            }
                        }, true);
            }
        }


        @Override
        protected Intent doInBackground(Void... params) {
            m_logger.d("AuthenticateOnResumeTask do inBackground");

            DSClientExecutionContext execContext = this.getExecutionContext();

            Intent returnIntent = null;
            // Stays null if getInstance throws, in which case the log-off below is skipped.
            ProfileController profileController = null;

            try {
                profileController = ProfileController.getInstance(
                        execContext.getApplicationContext(),
                        m_profileRowId);

                // Throws when authentication is required; a normal return leaves the result null,
                // meaning no screen is needed.
                ProfileHelper.checkIfAuthenticationRequired(
                        execContext,
                        profileController.getProfileData());
            } catch (DeliveryServicesAuthenticationException dsae) {
                // Authentication failures pass the last login result to SignInActivity and are not
                // logged off.
                m_logger.i("Exception occured. We are not authenticated.", dsae);

                // If we get a DSAuthenticationException, then we know that we need to authenticate
                // the user.
                SignInActivityParams signInParams = new SignInActivityParams(
                        m_profileRowId,
                        false,
                        SignInActivity.SignInMode.NOT_DEFINED,
                        dsae.getLastLoginResult());
                returnIntent = SignInActivity.getLaunchIntent(execContext.getApplicationContext(), signInParams);
            } catch (DeliveryServicesException dse) {

                m_logger.i("Exception occured. We are not authenticated", dse);

                // We've encountered some error, show the SignInActivity so the user
                // knows what's going on, but first we log them off.
                if (profileController != null) {
                    // A log-off failure is only logged, so the user still reaches sign-in or FTU.
                    try {
                        profileController.doOperation(execContext, ProfileControllerConstants.LOG_OFF);
                    } catch (DeliveryServicesException e) {
                        m_logger.e("Logoff before prompting user for new credentials threw exception", e);
                    }
                }
                /*
                 * If we were unable to find the profile then we send them to the FTU.
                 */
                if (AsyncTaskStatus.StatusProfileNotFound == dse.getErrorCode()) {
                    m_logger.d("Status was not found. Sending the user back to FTU");
                    returnIntent = new Intent(execContext.getApplicationContext(), FTUActivity.class);
                    // NEW_TASK with CLEAR_TASK replaces the whole task with FTU; NEW_TASK is
                    // required because the intent uses the application context.
                    returnIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    returnIntent.putExtra(GO_TO_FTU, true);
                }
                else {
                    m_logger.d("Sending the user to SignInActivity");
                    SignInActivityParams signInParams = new SignInActivityParams(
                            m_profileRowId,
                            false,
                            SignInActivity.SignInMode.NOT_DEFINED);
                    returnIntent = SignInActivity.getLaunchIntent(execContext.getApplicationContext(), signInParams);
                }
            }

            // Now that we're done here, simply return the intent to launch.
            // In onPostExecute we will launch it.
            return returnIntent;
        }

        @Override
        protected void onPostExecute(Intent returnIntent) {
            // The progress UI is dismissed on every outcome.
            m_asyncTaskEventHandler.dismiss();

            if (returnIntent != null) {
                MAMService.update(ConnectionState.STATE_DISCONNECTED);

                // Process the task result
                Activity uiActivity =
                        this.getExecutionContext().getUICallback().getVisibleActivity();

                // We're launching one of the two SignInActivity's or FTUActivity.  Just make
                // sure that we need to do this.
                if (uiActivity != null) {
                    // FTU is started without expecting a result, because it clears the task.
                    if (returnIntent.getBooleanExtra(GO_TO_FTU, false)) {
                        returnIntent.removeExtra(GO_TO_FTU);
                        uiActivity.startActivity(returnIntent);
                    } else {
                        // Launch SignInActivity and wait for its result in onActivityResult
                        m_WaitingForResult = true;
                        uiActivity.startActivityForResult(returnIntent, Constants.REQUEST_CODE_SIGNIN_ACTIVITY);
                    }
                }
            } else {
                // User is authenticated and no further action is required.
                m_logger.d("onPostExecute() -  InactivityTimer - auth check was okay and no login was required");

                boolean skipAuthCheck = false;

                // Even when the server check passes, MAMHelper may still require the offline auth
                // screen.
                if (!WorkUtils.isX1StoreFrontServer(m_appContext) &&
                        MAMHelper.shouldCheckForAuth(m_profileData, 2)) {
                    skipAuthCheck = false;
                    m_logger.i("onPostExecute() -  InactivityTimer - show the auth screen");
                    showAuthScreen();
                } else {
                    skipAuthCheck = true;
                    MAMService.update(ConnectionState.STATE_CONNECTED);
                    if (m_profileData != null) {
                        // The profile is marked visible only when no further screen is pending.
                        m_profileData.setProfileVisible();
                    }
                }

                // Hookup inactivity timer and auth screen
                if (hookedupForInactivity.get() == false && skipAuthCheck) {
                    // Same single hook-up rule as in authCheck.
                    m_logger.i("onPostExecute() -  InactivityTimer - hook up user interaction handler");
                    hookedupForInactivity.compareAndSet(false, true);
                    m_profileData.hookupUserInteractionHandler(AuthControllerActivityHandler.this);
                }
            }
        }

        private AsyncTaskEventSinks.UIEventSink m_uiCallback = null;
        private AsyncTaskEventHandler m_asyncTaskEventHandler = null;
        private int m_profileRowId = -1;
    }

    /**
     * Loads the profile off the UI thread, then runs authCheck, or shows SignInActivity if the
     * load failed. authCheck returns early if the row id is -1.
     */
    private class ProfileLoadAsyncTask extends BaseAsyncTask<Void, Void, Void> {

        private boolean m_loadFailed = false;

        protected ProfileLoadAsyncTask(IUIActivityCallback uiActivityCallback, Context appContext) {
            super(uiActivityCallback, appContext);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                if (m_profileRowId != -1) {
                    // Fetch profile data for profile using standard flow
                    ProfileController profileController = ProfileController.getInstance(getExecutionContext().getApplicationContext(), m_profileRowId);

                    // Written on the background thread and read on the UI thread in onPostExecute.
                    m_profileData = profileController.getProfileData();
                }
            } catch (DeliveryServicesException e) {
                e.printStackTrace();
                m_loadFailed = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // When loading failed, show SignInActivity instead of running authCheck.
            if (m_loadFailed) {
                Activity uiActivity = getExecutionContext().getUICallback().getVisibleActivity();
                if (uiActivity != null) {
                    MAMService.update(ConnectionState.STATE_DISCONNECTED);
                    SignInActivityParams signInParams = new SignInActivityParams(
                            m_profileRowId,
                            false,
                            SignInActivity.SignInMode.NOT_DEFINED);
                    Intent sign_int = SignInActivity.getLaunchIntent(uiActivity, signInParams);
                    m_WaitingForResult = true;
                    uiActivity.startActivityForResult(sign_int, Constants.REQUEST_CODE_SIGNIN_ACTIVITY);
                }
                return;
            }
            authCheck(getExecutionContext().getUICallback());
        }
    }
}
