/*
 * Reads the action of the launching intent, runs one matching background task (install, launch,
 * uninstall, open web store, go to launch pad, or user registration), and finishes once the task's
 * callback reports success or cancel. A task failure goes to handleError, which either shows an
 * alert whose buttons can start a follow-up screen, or starts sign-in for result code 10000;
 * onActivityResult then replays the launching intent through handleIntent if sign-in succeeded. A
 * managed install keeps its Application in m_AppBeingInstalled, saved across recreation by its id,
 * and result code 1003 runs a post-installation task and shows the outcome dialog. The database
 * helper is opened in onCreate, passed to every task through its params, and closed in onDestroy.
 */
package com.pelvaro.work.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelvaro.work.UICallbackActivity;
import com.pelvaro.work.Utils;
import com.pelvaro.work.activities.params.SignInActivityParams;
import com.pelvaro.work.activities.results.SignInActivityResult;
import com.pelvaro.work.appmanagement.AppInstallationResult;
import com.pelvaro.work.appmanagement.AppInstallerUIHandler;
import com.pelvaro.work.appmanagement.WebStoreLaunchResult;
import com.pelvaro.work.appmanagement.asynctasks.AppInstallationTask;
import com.pelvaro.work.appmanagement.asynctasks.AppLaunchTask;
import com.pelvaro.work.appmanagement.asynctasks.AppUnInstallationTask;
import com.pelvaro.work.appmanagement.asynctasks.GoToLaunchPadTask;
import com.pelvaro.work.appmanagement.asynctasks.MAMAppPostInstallationTask;
import com.pelvaro.work.appmanagement.asynctasks.WebStoreLaunchTask;
import com.pelvaro.work.appmanagement.asynctasks.params.AppInstallationTaskParams;
import com.pelvaro.work.appmanagement.asynctasks.params.AppLaunchTaskParams;
import com.pelvaro.work.appmanagement.asynctasks.params.AppUnInstallationTaskParams;
import com.pelvaro.work.appmanagement.asynctasks.params.GoToLaunchPadTaskParams;
import com.pelvaro.work.appmanagement.asynctasks.params.MAMAppPostInstallationTaskParams;
import com.pelvaro.work.appmanagement.asynctasks.params.WebStoreLaunchTaskParams;
import com.pelvaro.work.appmanagement.asynctasks.results.AppLaunchTaskResult;
import com.pelvaro.work.appmanagement.asynctasks.results.MAMPostInstallationTaskResult;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventHandler;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.customviews.CustomDialog;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.Dao.Application;
import com.pelvaro.work.database.helpers.ApplicationHelper;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.DeliveryServicesResult;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesAuthenticationException;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.featureflag.FeatureFlagController;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.ProfileController;
import com.pelvaro.work.profile.ProfileControllerConstants;
import com.pelvaro.work.util.InstallerUtils;
import com.pelvaro.work.util.UriUtils;
import com.tellelin.R;
import com.tellelin.monitor.Monitor;

public class AppManagementWorkerActivity extends UICallbackActivity {

    private static final Logger m_logger = Logger.getLogger(AppManagementWorkerActivity.class);

    /**
     * Progress UI for the install task and the post-installation task; their callbacks dismiss it.
     */
    private AppInstallerUIHandler m_appInstallUIEventHandler;
    /**
     * Progress UI shared by the launch, uninstall, web store, launch pad and registration tasks;
     * handleError dismisses it before showing any alert.
     */
    private AsyncTaskEventHandler m_asyncTaskEventHandler;
    /**
     * Set only when an install succeeds for a managed app that is not a public store app.
     * onActivityResult reads it for code 1003, and onSaveInstanceState stores its m_id so a
     * recreated activity can load it again.
     */
    private Application m_AppBeingInstalled = null;

    private AndroidDatabaseHelper m_helper = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_logger.v("onCreate()");
        // Both handlers and the helper are built before the early return, so a restored activity
        // has them too; getApplication below needs m_helper.
        m_appInstallUIEventHandler = new AppInstallerUIHandler(this);
        m_asyncTaskEventHandler= new AsyncTaskEventHandler(this);
        m_helper = AndroidDatabaseHelper.getHelper(getApplicationContext());

        // Recreated while the installer was shown: the task has run, so only the app it kept is
        // taken back, for the installer's answer in onActivityResult.
        if (savedInstanceState != null && savedInstanceState.containsKey("appBeingInstalled")) {
            m_AppBeingInstalled = ApplicationHelper.getApplication(m_helper, savedInstanceState.getInt("appBeingInstalled"));
            // Returning here skips handleIntent, so the install task does not run a second time
            // after recreation.
            return;
        }
        Intent intent = getIntent();
        handleIntent(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key "appBeingInstalled" must match the one onCreate checks; nothing is written when
        // no app is kept.
        if (m_AppBeingInstalled != null) {
            outState.putInt("appBeingInstalled", m_AppBeingInstalled.m_id);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume and onPause apply the same fade pair, so the transition both into and out of
        // this activity fades.
        overridePendingTransition(R.animator.activity_fade_in_animation,
                R.animator.activity_fade_out_animation);
    }

    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(R.animator.activity_fade_in_animation,
                R.animator.activity_fade_out_animation);
    }

    /**
     * Action names are compared ignoring case. "LaunchWebStore" and "OpenStore" both open the web
     * store. "UserReg" is handled only while the flag status equals 2; otherwise it falls through
     * to finish, like an unknown or null action.
     */
    private void handleIntent(Intent intent) {
        String action = intent.getAction();

        if ("AppInstall".equalsIgnoreCase(action)) {
            handleInstall(intent);
        } else if ("AppLaunch".equalsIgnoreCase(action)) {
            handleLaunch(intent);
        } else if ("AppUnInstall".equalsIgnoreCase(action)) {
            handleUninstall(intent);
        } else if ("LaunchWebStore".equalsIgnoreCase(action) ||
                "OpenStore".equalsIgnoreCase(action)) {
            handleWebStoreLaunch(intent);
        } else if ("GoToLaunchPad".equalsIgnoreCase(action)) {
            handleGoToLaunchPad(intent);
       } else if ((FeatureFlagController.getFlagStatus("aad.user.registration") == 2)
               && ("UserReg".equalsIgnoreCase(action))) {
           handleAADUserReg(intent);
        } else {
            // No task is started, so the activity closes at once.
            finish();
        }
    }

    /**
     * Uses the extras "store", "user" and "appURL"; the URL goes through
     * UriUtils.encodeStoreNameIfInUrl before it is put into the params.
     */
    private void handleInstall(Intent intentReceived) {
        final String storeId = intentReceived.getStringExtra("store");
        String userEnteredId = intentReceived.getStringExtra("user");
        final String appUrl = UriUtils.encodeStoreNameIfInUrl(intentReceived.getStringExtra("appURL"));

        AppInstallationTaskParams params = new AppInstallationTaskParams(m_helper, storeId, userEnteredId, appUrl);

        m_logger.d("ACTION_INSTALL - appUrl:" + params.m_appUrl);

        AppInstallationTask.AppInstallationTaskCallbacks callbacks =  new AppInstallationTask.AppInstallationTaskCallbacks() {

            @Override
            public void onAppInstallationTaskSuccess(AppInstallationResult res) {
                // A managed, non-public-store app is kept for the installer result, and the
                // activity stays open with its progress UI. The exception is a device that is MDM
                // enrolled without workspace enabled: there the UI is dismissed and the activity
                // finishes, though the app is still kept. Any other result, including a null
                // application, dismisses and finishes.
                if (res.m_application != null && res.m_application.isMAMApp() && ! res.m_application.isPublicStoreApp()) {
                    m_AppBeingInstalled = res.m_application;

                    if (WorkUtils.isMDMEnrolled(Monitor.getAppContext()) && !WorkUtils.isWorkspaceEnabled(Monitor.getAppContext())) {
                        m_appInstallUIEventHandler.dismiss();
                        finish();
                    }
                } else {
                    m_appInstallUIEventHandler.dismiss();
                    finish();
                }
            }

            @Override
            public void onAppInstallationTaskFailure(AppInstallationResult res) {
                // The profile id comes from the failed result and is what handleError passes to
                // sign-in.
                handleError(res, res.m_profileId);
            }

            @Override
            public void onAppInstallationCancelled() {
                finish();
            }
        };

        // The task gets this activity, the application context, the callbacks and the install UI
        // handler; execute starts it with the params built above.
        AppInstallationTask installationTask = new AppInstallationTask(this, getApplicationContext(), callbacks, m_appInstallUIEventHandler);
        installationTask.execute(params);
    }

    /**
     * Copies the extras "profileId", "appRowId", "store", "user" and "app" into the params fields
     * as strings; no field is checked for presence here.
     */
    private void handleLaunch(Intent intentReceived) {
        AppLaunchTaskParams params = new AppLaunchTaskParams();
        params.m_helper = m_helper;
        params.m_profileRowId = intentReceived.getStringExtra("profileId");
        params.m_AppRowId = intentReceived.getStringExtra("appRowId");
        params.m_storeId = intentReceived.getStringExtra("store");
        params.m_userId = intentReceived.getStringExtra("user");
        params.m_appId = intentReceived.getStringExtra("app");

        m_logger.i("ACTION_LAUNCH - profileRowId :" + params.m_profileRowId + " param.m_AppRowId :" + params.m_AppRowId );

        AppLaunchTask.AppLaunchTaskCallbacks callbacks =  new AppLaunchTask.AppLaunchTaskCallbacks() {

            @Override
            public void onAppLaunchTaskSuccess(AppLaunchTaskResult result) {
                m_asyncTaskEventHandler.dismiss();
                finish();
            }

            @Override
            public void onAppLaunchTaskFailure(AppLaunchTaskResult result) {
                // The result's profile row id selects the profile used if handleError opens
                // sign-in.
                handleError(result, result.getProfileRowId());
            }

            @Override
            public void onAppInstallationCancelled() {
                m_asyncTaskEventHandler.dismiss();
                finish();
            }
        };

        AppLaunchTask appLaunchTask = new AppLaunchTask(this, getApplicationContext(), callbacks, m_asyncTaskEventHandler);
        appLaunchTask.execute(params);
    }

    /**
     * Only "profileId" and "appRowId" are read; the same profile extra is read again in the
     * failure callback.
     */
    private void handleUninstall(Intent intentReceived) {
        AppUnInstallationTaskParams params = new AppUnInstallationTaskParams(m_helper,
                intentReceived.getStringExtra("profileId"),
                intentReceived.getStringExtra("appRowId"));

        m_logger.i("ACTION_UNINSTALL - profileId :" + params.m_profileRowId + " appRowId :" + params.m_AppRowId );

        // Final copy so the anonymous failure callback can read the profile extra.
        final Intent intent = intentReceived;

        AppUnInstallationTask.AppUnInstallationTaskCallbacks callbacks =  new AppUnInstallationTask.AppUnInstallationTaskCallbacks() {

            @Override
            public void onAppUnInstallationTaskSuccess(DeliveryServicesResult res) {
                m_asyncTaskEventHandler.dismiss();
                finish();
            }

            @Override
            public void onAppUnInstallationTaskFailure(DeliveryServicesResult res) {
                // The string extra is converted with Utils.getInt, with -1 as the fallback value.
                handleError(res, Utils.getInt(intent.getStringExtra("profileId"), -1));
            }

            @Override
            public void onAppUnInstallationCancelled() {
                m_asyncTaskEventHandler.dismiss();
                finish();
            }
        };

        AppUnInstallationTask appUnLaunchTask = new AppUnInstallationTask(this, getApplicationContext(), callbacks, m_asyncTaskEventHandler);
        appUnLaunchTask.execute(params);
    }

    /**
     * A non-empty "profileId" builds profile-based params; a null or empty one builds params from
     * the "store" and "user" extras.
     */
    private void handleWebStoreLaunch(Intent intentReceived) {

        WebStoreLaunchTaskParams params;
        String profileId = intentReceived.getStringExtra("profileId");
        if (!TextUtils.isEmpty(profileId)) {
            params = new WebStoreLaunchTaskParams(m_helper, profileId);
        } else {
            params = new WebStoreLaunchTaskParams(m_helper,
                    intentReceived.getStringExtra("store"),
                    intentReceived.getStringExtra("user"));
        }


        m_logger.i("ACTION_LAUNCH_WEB_STORE - profileId :" + params.m_profileRowId );
        params.getProfileRowId();

        WebStoreLaunchTask.WebStoreLaunchTaskCallbacks callbacks =  new WebStoreLaunchTask.WebStoreLaunchTaskCallbacks() {

            @Override
            public void onWebStoreLaunchTaskSuccess(Intent webStoreLaunchIntent, WebStoreLaunchResult result) {
                // The intent produced by the task is started before this activity finishes.
                launchWebStore(webStoreLaunchIntent);
                m_asyncTaskEventHandler.dismiss();
                finish();
            }

            @Override
            public void onWebStoreLaunchTaskFailure(WebStoreLaunchResult result) {
                handleError(result, result.m_profileId);
            }

            @Override
            public void onAppUnInstallationCancelled() {
                m_asyncTaskEventHandler.dismiss();
                finish();
            }
        };

        WebStoreLaunchTask webStoreLaunch = new WebStoreLaunchTask(this, getApplicationContext(), callbacks, m_asyncTaskEventHandler);
        webStoreLaunch.execute(params);
    }

    /**
     * Built from the "store" and "user" extras only; no profile id is read.
     */
    private void handleGoToLaunchPad(Intent intentReceived) {
        GoToLaunchPadTaskParams params = new GoToLaunchPadTaskParams(m_helper,
                intentReceived.getStringExtra("store"),
                intentReceived.getStringExtra("user"));

        m_logger.i("ACTION_LAUNCH_WEB_STORE - userId :" + params.m_userId + " storeID" + params.m_storeId );

        GoToLaunchPadTask.GoToLaunchPadTaskCallbacks callbacks =  new GoToLaunchPadTask.GoToLaunchPadTaskCallbacks() {

            @Override
            public void onAppUnInstallationCancelled() {
                m_asyncTaskEventHandler.dismiss();
                finish();
            }

            @Override
            public void onGoToLaunchPadTaskSuccess(Intent launchPadIntent, DeliveryServicesResult result) {
                // With no visible activity this returns without dismissing or finishing, so the
                // progress UI and this activity remain.
                Activity activity = getVisibleActivity();
                if (activity == null) {
                    return;
                }

                activity.startActivity(launchPadIntent);
                m_asyncTaskEventHandler.dismiss();
                finish();
            }

            @Override
            public void onGoToLaunchPadTaskFailure(DeliveryServicesResult result) {
                // -1 is passed as the profile id because these params hold no profile row id.
                handleError(result, -1);
            }
        };

        GoToLaunchPadTask goToLaunchPadTask = new GoToLaunchPadTask(this, getApplicationContext(), callbacks, m_asyncTaskEventHandler);
        goToLaunchPadTask.execute(params);
    }

    /**
     * Reuses AppLaunchTask with m_IsAADReg set and only the store id filled; the profile, row,
     * user and app fields keep their defaults.
     */
    private void handleAADUserReg(Intent intent) {
        AppLaunchTaskParams params = new AppLaunchTaskParams();
        params.m_helper = m_helper;
        params.m_storeId = intent.getStringExtra("store");
        params.m_IsAADReg=true;

        m_logger.i("ACTION_AAD_USER_REG - Storeid :" + params.m_storeId );

        AppLaunchTask.AppLaunchTaskCallbacks callbacks =  new AppLaunchTask.AppLaunchTaskCallbacks() {

            @Override
            public void onAppLaunchTaskSuccess(AppLaunchTaskResult result) {
                m_asyncTaskEventHandler.dismiss();
                finish();
            }

            @Override
            public void onAppLaunchTaskFailure(AppLaunchTaskResult result) {
                handleError(result, result.getProfileRowId());
            }

            @Override
            public void onAppInstallationCancelled() {
                m_asyncTaskEventHandler.dismiss();
                finish();
            }
        };

        AppLaunchTask appLaunchTask = new AppLaunchTask(this, getApplicationContext(), callbacks, m_asyncTaskEventHandler);
        appLaunchTask.execute(params);
    }
    /**
     * The helper is closed before super.onDestroy; the tasks and onActivityResult share this same
     * helper.
     */
    @Override
    protected void onDestroy(){

        if(m_helper != null) {
            m_helper.close();
        }
        super.onDestroy();
    }


    @Override
    public void onActivityResult(int requestCode,int resultCode,Intent data) {
        // Code 1003 depends on m_AppBeingInstalled, which the install success callback keeps or
        // onCreate restores.
        if( 1003 ==requestCode){
            if( null != m_AppBeingInstalled){
                MAMAppPostInstallationTask.MAMAppPostInstallationTaskCallback callbacks = new MAMAppPostInstallationTask.MAMAppPostInstallationTaskCallback(){

                    @Override
                    public void onMAMPostInstallationSuccess(MAMPostInstallationTaskResult result) {

                        // The install UI handler is dismissed before the outcome dialog is shown.
                        m_appInstallUIEventHandler.dismiss();

                    // The message defaults to failed. For example, RESULT_OK selects success,
                    // RESULT_CANCELED selects cancelled, and any other result code keeps failed.
                    Application app = result.m_params.m_application;
                    int resourceID = R.string.mam_install_failed;
                    if(Activity.RESULT_OK == result.m_params.m_resultCode)
                    {
                        resourceID = R.string.mam_install_success;

                    }else if(Activity.RESULT_CANCELED == result.m_params.m_resultCode)
                    {
                        resourceID = R.string.mam_install_cancelled;
                    }

                    // The dialog does not finish the activity itself; pressing its OK button does.
                    MAMInstallerDialog(AppManagementWorkerActivity.this, resourceID, app);
                }

                @Override
                public void onMAMPostInstallationFailed(MAMPostInstallationTaskResult result) {
                    m_appInstallUIEventHandler.dismiss();

                    Application app = result.m_params.m_application;
                    int resourceID = R.string.mam_install_failed;
                    // A failed post-installation task always shows the failed message, whatever
                    // the installer's result code was.
                    MAMInstallerDialog(AppManagementWorkerActivity.this, resourceID,app);

                }

                @Override
                public void onMAMPostInstallationCancelled() {
                    m_appInstallUIEventHandler.dismiss();
                    finish();
                }
            };

            MAMAppPostInstallationTask  postInstallationTask = new MAMAppPostInstallationTask(this,getApplicationContext(), m_appInstallUIEventHandler, callbacks);
            // The params carry the installer's result code, the kept app, the helper and the
            // context; both result callbacks read the app and code back through result.m_params.
            postInstallationTask.execute(new MAMAppPostInstallationTaskParams(resultCode,m_AppBeingInstalled,m_helper,getApplicationContext()));
            m_logger.d("App being installed - InactivityTimer - set last user interaction");
            // Marks user activity so the inactivity timer restarts from the installer's return.
            Monitor.getHandle().setLastUserActionTime();
        }
            else {
                // No application is being installed
                MAMInstallerDialog(AppManagementWorkerActivity.this, R.string.mam_install_failed, null, null);
                // With no kept app the four-argument dialog is used with a null title and icon,
                // since the three-argument form reads fields from the app.
                return;
            }

        }// Handle SignIn from handleError()
        else if(10000 == requestCode){
    		// SignInActivity turns the result code and data into an authentication status.
    		SignInActivityResult signInResult = SignInActivity.getAuthResponseStatus(resultCode, data);
        	
    		// Either of the two success statuses counts as signed in; every other status finishes.
    		if ((signInResult.m_authStatus == AsyncTaskStatus.StatusSuccess) || (signInResult.m_authStatus == AsyncTaskStatus.StatusUserPromptedAuthenticationSuccess)) {
    			// Sign In to AG successfully. Re-launch the intent
                Intent relaunchIntent = getIntent();
                // getIntent still returns the launching intent, so the original action is
                // dispatched again and its task runs anew.
                handleIntent(relaunchIntent);
    		} else {
    			// Sign In has failed
    			finish();
    		}
    	}
        else{
			// Request codes other than 1003 and 10000 are left to the base class.
			super.onActivityResult(requestCode,resultCode,data);
		}
	}

    /**
     * Shows a one-button alert titled with appName and the string of messageId. Only the positive
     * button acts: it dismisses the dialog, finishes parent and marks user activity; cancelling
     * the dialog does nothing.
     */
    public static void  MAMInstallerDialog(Activity parent, int messageId, Bitmap bmpApplicationIcon, String appName) {

        CustomDialog.CustomDialogListener listener = new CustomDialog.CustomDialogListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (which == DialogInterface.BUTTON_POSITIVE) {
                    dialog.dismiss();
                    // parent is effectively final, so the listener can capture it.
                    Activity activity = parent;
                    activity.finish();
                    m_logger.d("App Installer Dialog - InactivityTimer - set last user interaction");
                    Monitor.getHandle().setLastUserActionTime();
                }
            }

            @Override
            public void onDialogCanceled() {
            }
        };
        // Only the OK label is given; the -1 arguments fill the other label slots.
        CustomDialog alertDialog = com.tellelin.android.util.Utils.getCustomAlert(parent,appName, parent.getResources().getString(messageId),R.string.strOk,-1,-1, -1, listener, false);
        com.tellelin.android.util.Utils.showCustomDialog(parent, alertDialog);

    }
    /**
     * app must not be null, because its icon and m_fName are read directly.
     */
    public static void  MAMInstallerDialog(Activity parent, int messageId, Application app){

        MAMInstallerDialog(parent, messageId, app.getIcon(), app.m_fName);
    }

    private void launchWebStore(Intent intent) {
        startActivity(intent);
    }

    /**
     * The async task progress UI is dismissed first. The listener built here acts only for the
     * alert-based statuses; statuses that go straight to sign-in never show it.
     */
    private void handleError(DeliveryServicesResult result, int profileId) {
        m_asyncTaskEventHandler.dismiss();

        CustomDialog.CustomDialogListener o = new CustomDialog.CustomDialogListener() {

            @Override
            public void onDialogCanceled() {
                finish();
            }

            @Override
            public void onClick(DialogInterface di, int i) {
                // The positive button acts only when a visible activity exists and is not
                // finishing; otherwise nothing runs and this activity stays open.
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Launch an appropriate activity based on the error type
                        Activity callingActivity = getVisibleActivity();
                        if ((null != callingActivity) && (!callingActivity.isFinishing())) {
                            switch (result.getStatus()) {
                                // SSL mismatch opens online-only sign-in without waiting for a
                                // result, so the original intent is not replayed.
                                case StatusSSLCertificateMismatchError:
                                    SignInActivityParams signInParams = new SignInActivityParams(profileId, true, SignInActivity.SignInMode.ONLINE_ONLY);
                                    Intent signinIntent = SignInActivity.getLaunchIntent(getApplicationContext(), signInParams);
                                    startActivity(signinIntent);
                                    break;
                                // A missing receiver opens its market details page from the
                                // visible activity; any failure to start it is logged, and finish
                                // still follows.
                                case StatusErrorReceiverNotInstalled:
                                    Intent storeIntent = new Intent(android.content.Intent.ACTION_VIEW);
                                    storeIntent.setData(Uri.parse(String.format("market://details?id=%s", "com.pelvaro.Receiver")));

                                    try {
                                        callingActivity.startActivity(storeIntent);
                                    } catch (Exception e) {
                                        m_logger.e("Failed to start receiver", e);
                                    }
                                    break;
                                // Non-market installs: InstallerUtils is called with the visible
                                // activity, then this activity finishes.
                                case StatusErrorInstallNonMarketAppsDisabled:
                                    InstallerUtils.EnableInstallOfNonMarketApps(callingActivity);
                                    break;
                                default:
                                    break;
                            }

                            // Runs after every status, including the default case, as long as a
                            // visible activity was found.
                            finish();
                        }

                        break;
                    }
                    // The negative button, shown only by the OK/Cancel alert, simply finishes.
                    case DialogInterface.BUTTON_NEGATIVE:
                    {
                        finish();
                        break;
                    }
                }
            }
        };

        // The error text is read before the isFinishing check, but it is only shown by the alert
        // branches below.
        String errorFormat = result.getErrorString(getApplicationContext());

        // While finishing, neither an alert nor sign-in is started.
        if (isFinishing()) {
            return;
        }

        switch (result.getStatus()) {
            // Both authentication statuses go straight to sign-in for code 10000 with no alert, so
            // onActivityResult can replay the intent.
            case StatusAGAuthenticationCredentialsRequired:
            case StatusAGAuthenticationFailed: {
                SignInActivityParams signInParams = new SignInActivityParams(profileId, true, SignInActivity.SignInMode.ONLINE_ONLY);
                // Sign In for a result so that the original intent is handled again in onActivityResult
                startActivityForResult(SignInActivity.getLaunchIntent(getApplicationContext(), signInParams), 10000);
            }
            break;

            case StatusSSLCertificateMismatchError: {
                // The log-off runs on a new thread while the alert is shown; a
                // DeliveryServicesException is only logged. The alert's positive button then opens
                // sign-in.
                new Thread( new Runnable() {
                    public void run() {

                        DSClientExecutionContext context = new DSClientExecutionContext(AppManagementWorkerActivity.this, getApplicationContext());


                        try {

                            ProfileController profileContrller = ProfileController.getInstance(getApplicationContext(), profileId);
                            profileContrller.doOperation(context, ProfileControllerConstants.LOG_OFF);

                        } catch ( DeliveryServicesException e) {
                            m_logger.e("DeliveryServicesException : ", e);
                        }

                    }

                }).start();

                com.tellelin.android.util.Utils.displayAlertInAgent(this, errorFormat, o);
                break;
            }

            case StatusErrorInstallNonMarketAppsDisabled:
                // This status alone gets OK and Cancel; OK goes to the InstallerUtils call in the
                // listener.
                com.tellelin.android.util.Utils.displayAlertWithOkCancelInAgent(this, errorFormat, o);

                break;

            case StatusSFFormsReceived:
            case StatusSFUpdateCredentials:
                // When the result's exception is a DeliveryServicesAuthenticationException, its
                // last login result is passed to sign-in. A null or other exception gets the plain
                // params. Both start sign-in for code 10000.
                if(( null == result.getException()) || !( result.getException() instanceof DeliveryServicesAuthenticationException)){
                    SignInActivityParams signInParams = new SignInActivityParams(profileId, true, SignInActivity.SignInMode.ONLINE_ONLY);
                    startActivityForResult(SignInActivity.getLaunchIntent(getApplicationContext(), signInParams), 10000);
                }
                else{

                    DeliveryServicesAuthenticationException exp = ((DeliveryServicesAuthenticationException) result.getException());
                    SignInActivityParams signInParams = new SignInActivityParams(profileId, true, SignInActivity.SignInMode.ONLINE_ONLY, exp.getLastLoginResult());
                    startActivityForResult(SignInActivity.getLaunchIntent(getApplicationContext(), signInParams), 10000);
                }
                break;

            default:
                // Any other status shows a plain alert; its OK button matches no inner case and
                // only finishes.
                com.tellelin.android.util.Utils.displayAlertInAgent(this, errorFormat, o);
                break;
        }

    }

}
