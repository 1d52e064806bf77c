/*
 * Runs the sign-in screen that decides, for one profile, whether to run offline authentication,
 * start online authentication, or simply return a result or launch the app because the user is
 * already logged in. onCreate turns intent extras into fields: profile row id, requested sign-in
 * mode, attempt limits, gateway and calling package. On each resume, a worker thread checks
 * whether a device-admin deprecation dialog must block sign-in; otherwise startAuth runs PIN
 * creation, a cert-only offline flow, or ScreenLoadAsyncTask, whose background pass picks the
 * route. Outcomes return through processIntent (on create and on new intents) and onActivityResult
 * keyed by request codes, which set the activity result and finish. LAUNCHED_FROM_SIGN_IN_ACTIVITY
 * and IS_UNDER_TEST are static, so their values outlive any single instance.
 */
package com.pelvaro.work.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.pelvaro.MAM.Android.ManagedAppHelper.Interface.MAMAppInfo;
import com.pelvaro.auth.AuthMan;
import com.pelvaro.mdx.agent.subsystem.MDXAgent;
import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.UICallbackActivity;
import com.pelvaro.work.activities.params.SignInActivityParams;
import com.pelvaro.work.activities.results.SignInActivityResult;
import com.pelvaro.work.asynctask.BaseAsyncTask;
import com.pelvaro.work.authcontroller.Constants;
import com.pelvaro.work.authcontroller.AuthManagerSingleton;
import com.pelvaro.work.authcontroller.AuthToUIData;
import com.pelvaro.work.authmanager.DeviceAdminDeprecationClient;
import com.pelvaro.work.authmanager.storefront.AuthCustomArgs;
import com.pelvaro.work.authmanager.storefront.genericforms.parser.GenericFormsParserUtils;
import com.pelvaro.work.common.LaunchIntentClient;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.common.activities.LauncherActivity;
import com.pelvaro.work.common.discover.multimode.MultiModeFactory;
import com.pelvaro.work.common.discover.multimode.OnDialogResultListener;
import com.pelvaro.work.common.discover.multimode.utils.MultiModeUtils;
import com.pelvaro.work.customviews.CustomDialog;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.helpers.BrandingResourceHelper;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.exception.OfflinePasswordCreationException;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.presenters.impl.AuthControllerPresenterImpl;
import com.pelvaro.work.profile.ProfileController;
import com.pelvaro.work.profile.ProfileControllerConstants;
import com.pelvaro.work.profile.ProfileData;
import com.pelvaro.work.profile.ProfileHelper;
import com.pelvaro.work.profile.ProfileManager;
import com.pelvaro.work.profile.SiteManager;
import com.pelvaro.work.xmhl.WorkspaceUtility;
import com.pelvaro.workspace.ssolibaccessor.SSOData;
import com.tellelin.R;
import com.tellelin.Util;
import com.tellelin.android.util.Utils;
import com.tellelin.enroll.EnrollClient;
import com.tellelin.monitor.Monitor;

import java.io.Serializable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The class passes itself as the IUIActivityCallback to ScreenLoadAsyncTask, so the task's
 * execution context can reach whichever activity is visible when it launches offline auth.
 */
public class SignInActivity extends UICallbackActivity {
    private static final Logger m_logger = Logger.getLogger(SignInActivity.class
            .getSimpleName());

    // Activity Results
    public static final int RESULT_OFFLINE_AUTH_RESET_PIN_NO_INTERNET = RESULT_FIRST_USER;

    // Data (Parameters)
    public static final String PARAM_PROFILE_ROW_ID = "profileId";
    /**
     * getLaunchIntent writes this key and the next one from the login parser's password and
     * passcode checks; onCreate does not read either of them back.
     */
    private static final String PARAM_SF_UNIQUE_KEY_REQUIRED = "sfPasswordRequired";
    private static final String PARAM_SF_UNIQUE_ID_REQUIRED = "sfTokenRequired";
    /**
     * getResultIntent stores a SignInActivityResult under this key, and getAuthResponseStatus
     * reads it back from the returned intent.
     */
    private static final String PARAM_RESULT_SIGNIN_RESULT = "SignInResult";
    /**
     * When the launching intent carries a value greater than 0 under this key, the offline-auth
     * activity is started with that request code instead of 10004.
     */
    private static final String PARAM_REQUEST_CODE = "requestCode";
    /**
     * Read only if present, so m_NumberOfAttemptsAllowed stays null when the caller set no limit;
     * that null is later passed on as -1.
     */
    private static final String PARAM_NUMBER_OF_ATTEMPTS_ALLOWED = "attemptsAllowed";
    /**
     * Gateway FQDN to authenticate to; getLaunchIntent also registers it as the step-up gateway
     * with SiteManager.
     */
    private static final String PARAM_AUTHENTICATE_TO_GATEWAY = "agFQDN";
    /**
     * Honoured only in onCreate's last branch; calls from another package or for app install set
     * m_ReturnResult to true whatever this extra says.
     */
    public static final String PARAM_RETURN_RESULT = "returnResult";
    /**
     * Defaults to true when the extra is absent.
     */
    private static final String PARAM_SHOW_ERROR_FOR_LAST_ERROR = "showErrorForLastAttempt";
    /**
     * Compared case-insensitively with this app's own package name in onCreate to tell a call made
     * on behalf of another app.
     */
    private static final String PARAM_APP_PACKAGE = "appPackage";
    /**
     * Carries a serialized SignInMode; any other type or a missing extra leaves both mode fields
     * at NOT_DEFINED.
     */
    public static final String PARAM_SIGN_IN_MODE = "signInMode";
    /**
     * Defaults to 0 and is passed unchanged into AuthCustomArgs and AuthToUIData.
     */
    private static final String PARAM_MAM_LEGACY_MAX_ATTEMPTS_ALLOWED = "mamLegacyMaxAttemptsAllowed";

    /*
     * flag used in TestScenarios
     */
    public static final String PARAM_TESTING_MODE = "testingMode";

    // Set to 1 once online auth or the reset PIN flow has been started from this activity.
    public static int LAUNCHED_FROM_SIGN_IN_ACTIVITY = 0;

    /**
     * Set by processIntent when the testing-mode extra is true, and never reset here; while it is
     * true, startAuth skips ScreenLoadAsyncTask for every later instance in the same process.
     */
    private static boolean IS_UNDER_TEST = false;

    /*
     *  Extra key for the AuthToUIData passed to OfflineAuthActivity
     */
    public final static String OFFLINE_AUTH_DATA = "OfflineAuthData";

    /**
     * An intent carrying this extra as true makes processIntent call onBackPressed, which delivers
     * a cancelled result when a result is expected.
     */
    public static final String BACK_PRESSED = "BackPressed";

    /**
     * Stays null until startAuth looks it up, so showSpinner and hideSpinner do nothing before
     * then, including the showSpinner call in the first resume's device-admin check.
     */
    private ImageView mSpinner;
    /**
     * Online auth runs on this thread; both places that start it first check isAlive so a second
     * doAuth is not started while one is running.
     */
    Thread authJob = null;
    /**
     * Listener for the no-network dialog shown by ScreenLoadAsyncTask; dismissing or accepting the
     * dialog both retry the screen load, provided proceedWithAuth was not cleared meanwhile.
     */
    private CustomDialog.CustomDialogListener restartAuthListener=
    new CustomDialog.CustomDialogListener(){
        @Override
        public void onDialogCanceled() {
            m_logger.i("RestartAuthDialog cancelled. Starting auth again.");
            showSpinner();
            if(proceedWithAuth) {
                // This creates a new task only because the previous run set screenLoadAsyncTask to
                // null in onPostExecute; a still-pending task makes the retry a no-op.
                executeScreenLoadTask();
            }

        }
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            m_logger.i("RestartAuthDialog accepted. Starting auth again.");
            showSpinner();
            if(proceedWithAuth) {
                executeScreenLoadTask();
            }

        }
    };

    /**
     * Taken from the "X1AuthControllerHandlerObject" extra in processIntent; when non-null it
     * forces isOfflineAuthRequired to true, is forwarded on offline-auth intents and receives
     * MESSAGE_ID_AUTH_FINISHED on completion.
     */
    private Messenger m_AuthManMessenger;

    /**
     * Assigned in processIntent, which onCreate calls before anything else, so the database helper
     * is set before startAuth or the screen-load task use it.
     */
    private AndroidDatabaseHelper m_helper;
    /**
     * At most one screen-load task is tracked; the field is cleared in onPostExecute, onCancelled
     * and onStop so the next executeScreenLoadTask can start a fresh one.
     */
    private ScreenLoadAsyncTask screenLoadAsyncTask;
    /**
     * Created with the activity; it is only queried from the background thread in
     * blockDeviceAdminOnOSUpdate.
     */
    private final DeviceAdminDeprecationClient deviceAdminDeprecationClient = MultiModeFactory.buildDeviceDeprecationClient();

    /**
     * Decoded from the cached branding bytes on the first task run; later runs in the same
     * instance skip the database read because the bitmap is no longer null.
     */
    private Bitmap m_bitmap = null;
    /**
     * -1 when the profile is not yet known; ScreenLoadAsyncTask resolves it from the calling
     * package when possible.
     */
    private int m_profilerowId;
    private ProfileData m_profileData = null;
    /**
     * Mode requested by the caller; it is what goes into results, AuthToUIData and the presenter's
     * initWithoutUi.
     */
    private SignInMode m_requestedAuthenticationType = SignInMode.NOT_DEFINED;
    /**
     * Mode used by isOfflineAuthRequired; it starts equal to the requested mode but is forced to
     * ONLINE_ONLY for the app-install sign-in.
     */
    private SignInMode m_currentAuthenticationType = SignInMode.NOT_DEFINED;


    /**
     * Non-null only when onCreate decides the call came from another package; other branches set
     * it to null because the intent itself goes to the auth manager.
     */
    private String m_CallingPackage = null;
    private boolean m_ReturnResult = false;
    /**
     * Boxed so that null can mean no limit was supplied; every consumer here turns null into -1.
     */
    private Integer m_NumberOfAttemptsAllowed = null;
    /**
     * Reported as the attempt count in every result intent built by the instance getResultIntent
     * and in the logged-in result path.
     */
    private int m_NumberOfAttemptsDone = 0;
    private String m_AGToAuthenticateTo = null;
    private boolean m_ShowErrorForLastAttempt = true;
    private int m_MAMLegacyMaxAttemptsAllowed = 0;

    /**
     * Gates every automatic start of the screen-load task; it is cleared while an online-auth
     * error dialog or a reset-PIN flow is pending and set back to true in onCreate and at the
     * start of onActivityResult.
     */
    private boolean proceedWithAuth;


    /**
     * Holds the presenter singleton once initWithoutUi has been called, so the online-auth threads
     * and the cert-only flow reuse the same initialised instance.
     */
    private AuthControllerPresenterImpl m_AuthControllerPresenter = null;
    /*
     * For Cert Only logon, we can have an incoming intent if a user tries
     * to logon while SignInActivity is already initialised and visible
     */
    private boolean certonlyOfflineStarted = false;
    /**
     * Holds the cert-only intent from onCreate or onNewIntent; startAuth launches offline auth
     * from it once, guarded by certonlyOfflineStarted.
     */
    private Intent certonlyOfflineIntent = null;

    /**
     * Recomputed on each startAuth; when true, ScreenLoadAsyncTask goes to online auth even if the
     * profile already reports being logged in.
     */
    private boolean forceSignIn = false;
    /**
     * Set only by the app-install branch of onCreate and kept for the life of the instance, so
     * every startAuth forces sign-in again.
     */
    private boolean forceSignInForAppInstall = false;
    /**
     * A true result relaunches LauncherActivity in a new, cleared task; false does nothing.
     */
    private OnDialogResultListener<Boolean>  daDeprecationOnOSUpdateResultListener = new OnDialogResultListener<Boolean>() {
        @Override
        public void accept(Boolean onAlertClickResult) {
            if (onAlertClickResult) {
                Intent intent = new Intent(Monitor.getAppContext(), LauncherActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        }
    };
    /**
     * Accepting the dialog de-enrolls the device, then restarts at the launcher; cancelling leaves
     * the activity open with the spinner already hidden.
     */
    private CustomDialog.CustomDialogListener daDepracationOnOSUpdateDialogListener = new CustomDialog.CustomDialogListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            EnrollClient.deEnroll(SignInActivity.this, false);
            daDeprecationOnOSUpdateResultListener.accept(true);
        }

        @Override
        public void onDialogCanceled() {
            // NO-OP
        }
    };

    /**
     * NOT_DEFINED lets isOfflineAuthRequired choose by network availability; the other two values
     * pin the choice regardless of network.
     */
    public enum SignInMode{
        NOT_DEFINED,
        OFFLINE_ONLY,
        ONLINE_ONLY
    }

    /**
     * Receives the device-admin decision; blockDeviceAdminOnOSUpdate invokes it on the UI thread.
     */
    interface OnBlockDeviceAdmin {
        void onReady(boolean shouldBlockDeviceAdmin);
    }

    /**
     * Holds user-entered secrets as char arrays; the one-argument constructor stores the caller's
     * array reference, not a copy.
     */
    public static class UserInputData {
        public char[] m_securityToken;
        public char[] m_worxPin;
        public char[] m_password;

        public UserInputData() {}

        public UserInputData(char[] m_password) {
            this.m_password = m_password;
        }
    }

    @Override
    public void onCreate(Bundle p_savedInstanceState) {
        m_logger.i("onCreate");
        super.onCreate(p_savedInstanceState);

        // Reset on each creation so a fresh instance may start the screen-load task even if an
        // earlier instance had paused auth.
        proceedWithAuth = true;

        // A true result means the intent was itself a completion or hand-off (for example an
        // online-auth success), so the activity ends here before reading extras or setting a
        // layout.
        if ((processIntent(getIntent()))){
            finish();
            return;
        }

        // Kept so startAuth can run the cert-only offline flow instead of the normal screen load.
        if (getIntent().getBooleanExtra("CertOnlyOffline", false)){
            certonlyOfflineIntent = getIntent();
        }

        // The instanceof test also rejects null, so a missing or foreign value leaves both modes
        // at NOT_DEFINED.
        Serializable serializableData = getIntent().getSerializableExtra(PARAM_SIGN_IN_MODE);
        if((serializableData != null) && (serializableData instanceof SignInMode)) {
            m_requestedAuthenticationType = (SignInMode)serializableData;
            m_currentAuthenticationType = m_requestedAuthenticationType;
        }

        // Checking hasExtra first keeps the field null rather than storing the -1 default when no
        // limit was sent.
        if(getIntent().hasExtra(PARAM_NUMBER_OF_ATTEMPTS_ALLOWED)) {
            m_NumberOfAttemptsAllowed = getIntent().getIntExtra(PARAM_NUMBER_OF_ATTEMPTS_ALLOWED, -1);
        }

        if(getIntent().hasExtra(PARAM_AUTHENTICATE_TO_GATEWAY)){
            m_AGToAuthenticateTo = getIntent().getStringExtra(PARAM_AUTHENTICATE_TO_GATEWAY);
        }
        m_ShowErrorForLastAttempt = getIntent().getBooleanExtra(PARAM_SHOW_ERROR_FOR_LAST_ERROR, true);

        m_MAMLegacyMaxAttemptsAllowed = getIntent().getIntExtra(PARAM_MAM_LEGACY_MAX_ATTEMPTS_ALLOWED, 0);
        
        // This is promoted to new_task, parent package is lost here
        String callingPackage = getCallingPackage();
        // The Android framework requires window features to be requested before setContentView,
        // which is why this precedes the layout call at the end of onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        String intentPackage = getIntent().getStringExtra(PARAM_APP_PACKAGE);

        String myPackage = getApplicationContext().getPackageName();

        // First case: started for result by another package. The profile id is left at -1 for
        // ScreenLoadAsyncTask to resolve from that package, and a result is always returned.
        if((callingPackage != null) &&  !callingPackage.equalsIgnoreCase(myPackage)) {
            //Called from MDX App, current MDX app
            m_profilerowId = -1;
            m_CallingPackage = callingPackage;
            m_ReturnResult = true;
        } else if((!TextUtils.isEmpty(intentPackage)) && !intentPackage.equalsIgnoreCase(myPackage)) {
            //Called from MDX App, different MDX app
            m_profilerowId = -1;
            // Second case: another app's package arrived as an extra. Outside workspace mode the
            // profile id stays -1; with workspace enabled it is read from the intent instead.
            m_CallingPackage = intentPackage;
            m_ReturnResult = true;

            if (WorkUtils.isWorkspaceEnabled(this)) {
                m_profilerowId = getProfileId(getIntent());
                m_profileData = ProfileManager.getInstance().getProfile(m_profilerowId);
            }
        } else if (getIntent().getBooleanExtra("signInForAppInstall", false)) {
            //Called from new app installation
            try {
                // App-install case: -1 is passed in to get the profile id to use; if that lookup
                // throws, the activity finishes at once because no profile is available.
                m_profilerowId = WorkUtils.getModifiedProfileId(-1);
            } catch (DeliveryServicesException e) {
                m_profilerowId = -1;
                m_logger.e("Exception trying to retrieve profile ID.", e);
                finish();
                return;
            }
            // Forcing ONLINE_ONLY makes isOfflineAuthRequired return false, and forceSignIn skips
            // the already-logged-in shortcut, so this path always reaches the online-auth branch
            // unless an auth-manager messenger is present.
            m_currentAuthenticationType = SignInMode.ONLINE_ONLY;
            m_profileData = ProfileManager.getInstance().getProfile(m_profilerowId);
            m_ReturnResult = true;
            // since we pass the intent to authMan, we need to reset m_CallingPackage to null
            m_CallingPackage = null;
            forceSignIn = true;
            forceSignInForAppInstall = true;
        } else {
            // Default case: started from within this app; the profile comes from the intent (-1 if
            // absent), and returning a result is up to the caller's extra.
            m_profilerowId = getProfileId(getIntent());
            m_profileData = ProfileManager.getInstance().getProfile(m_profilerowId);
            m_ReturnResult = getIntent().getBooleanExtra(PARAM_RETURN_RESULT, false);
            // since we pass the intent to authMan, we need to reset m_CallingPackage to null
            m_CallingPackage = null;
        }

        m_logger.i("ProfileID = " + m_profilerowId + " m_CallingPackage = " + m_CallingPackage + " m_ReturnResult = " + m_ReturnResult);

        // The layout supplies the spinner view that startAuth looks up.
        setContentView(R.layout.fragmentholder);
    }

    @Override
    public void onStart() {
        super.onStart();
        m_logger.i("onStart");
    }

    @Override
    public void onRestart() {
        super.onRestart();
        m_logger.i("onRestart");
    }

    @Override
    public void onResume() {
        super.onResume();
        
        // Runs on every resume, so returning to the screen repeats the device-admin check before
        // auth starts or resumes.
        blockDeviceAdminOnOSUpdate(shouldBlockDeviceAdmin -> {
            if (!shouldBlockDeviceAdmin) {
                startAuth();
            } else {
                showAlertDialogForDADeprecationOnOSUpdate();
            }
        });
    }

    public void showAlertDialogForDADeprecationOnOSUpdate() {
        m_logger.i("User is enrolled in DA mode and device's OS is upgraded from 10 to 11. Need to unenroll.");

        MultiModeUtils multiModeUtils = MultiModeFactory.getMultiModeUtils();
        // The spinner is hidden so the blocking dialog is the only thing in progress on screen.
        hideSpinner();
        multiModeUtils.showErrorDialogForDADeprecationOnUpdate(this, daDepracationOnOSUpdateDialogListener);
    }

    private void blockDeviceAdminOnOSUpdate(OnBlockDeviceAdmin onShouldBlockDeviceAdmin) {
        showSpinner();
        // A new single-thread executor is made per call; shutdown right after submit still lets
        // the submitted check finish, after which the thread ends.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(() -> {
            boolean shouldBlockDeviceAdminOnOSUpdate = shouldBlockDeviceAdminOnOSUpdate();
            // The decision is handed back on the UI thread because the callback either starts auth
            // or shows a dialog.
            runOnUiThread(() -> onShouldBlockDeviceAdmin.onReady(shouldBlockDeviceAdminOnOSUpdate));
        });
        executor.shutdown();
    }

    /**
     * All four conditions must hold; with workspace enabled, or device admin not in use, sign-in
     * is never blocked here.
     */
    public boolean shouldBlockDeviceAdminOnOSUpdate() {
        // Checking that device OS is above or equal to 11, then the DA deprecation flag and DA mode in use
        return Util.ATLEAST_R && deviceAdminDeprecationClient.isDaDeprecatedFlagOn()
                && !WorkUtils.isWorkspaceEnabled(this) && WorkUtils.isDeviceAdminEnabled(this);
    }

    /**
     * Package-level access to the relaunch listener, separate from the dialog that normally
     * invokes it.
     */
    OnDialogResultListener<Boolean> getDaDeprecationOnOSUpdateResultListener() {
        return daDeprecationOnOSUpdateResultListener;
    }

    /**
     * Package-level access to the listener attached to the deprecation dialog.
     */
    CustomDialog.CustomDialogListener getDaDepracationOnOSUpdateDialogListener() {
        return daDepracationOnOSUpdateDialogListener;
    }

    public void startAuth() {
        // The spinner is looked up on each call; before this lookup, showSpinner and hideSpinner
        // have no view to act on.
        mSpinner = findViewById(R.id.spinner_progress_view);
        showSpinner();
        AuthControllerPresenterImpl authControllerPresenterImpl = AuthControllerPresenterImpl.getInstance();

        // Example: after an upgrade where the profile's site has the offline-password flag on but
        // no offline password saved, forceSignIn becomes true even without the app-install flag.
        forceSignIn = forceSignInForAppInstall || isPinCreationForUpgradeCase(this, authControllerPresenterImpl,
                m_profileData);
        // PIN creation takes priority only when the presenter has an intent ready and the profile
        // is logged in; its result comes back as request code 10001.
        if (authControllerPresenterImpl.isPinCreationRequired() && authControllerPresenterImpl.getPinCreationIntent() != null
                && isLoggedIn()) {
            m_logger.w("Pin creation required");
            startActivityForResult(authControllerPresenterImpl.getPinCreationIntent(), 10001);
        } else if (certonlyOfflineIntent != null && certonlyOfflineIntent.getBooleanExtra("CertOnlyOffline", false) &&
                (certonlyOfflineIntent.getParcelableExtra("X1AuthControllerHandlerObject") != null)) {
            // Guards against launching a second offline-auth activity when the activity resumes
            // again during the cert-only flow.
            if (!certonlyOfflineStarted) {
                offlineAuthForCertOnlyLogon();
                certonlyOfflineStarted = true;
            }
        } else {
            // When a federated WebView auth was cancelled, the stored flag is cleared before
            // finishing so the next sign-in screen is not finished as well.
            if (WorkspaceUtility.isAthenaFederatedAuthInProgress() && WorkUtils.shouldFinishSignInActivity(Monitor.getAppContext())){
                m_logger.d10("Finishing activity as WebView auth is cancelled.");
                WorkUtils.setFinishSignInActivity(Monitor.getAppContext(), false);
                finish();
            } else if (proceedWithAuth && !IS_UNDER_TEST) {
                m_logger.d("onResume: executing screen load task");
                executeScreenLoadTask();
            }
        }
    }
    
    /**
     * Returns true only for an upgrade from 32-bit where the site requires an offline password
     * that has not been saved; a missing context, presenter or profile gives false.
     */
    private boolean isPinCreationForUpgradeCase(Context context,
            AuthControllerPresenterImpl presenterImpl, ProfileData profileData) {
        boolean ret = false;
        if (context != null && presenterImpl != null) {

            ProfileData profData = profileData;
            // Without profile data, the profile is looked up through the calling package; a lookup
            // failure is only logged, and the method then returns false.
            if(profData == null) {
                try {
                    int profileId = MDXAgent.getProfileId(getApplicationContext(),
                            getApplicationContext().getPackageManager(), m_CallingPackage);
                    profData = ProfileManager.getProfile(m_helper, profileId);
                } catch (DeliveryServicesException e) {
                    m_logger.d("isPinCreationForUpgradeCase(): Failed to get profile with exception " + e);
                }
            }

            if(profData != null && WorkUtils.isUpgradeFrom32Bit(context) && profData.m_site != null &&
                    profData.m_site.isOfflinePasswordFlagEnabled() &&  !profData.isOfflinePasswordSaved()) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Prefers the loaded profile; otherwise resolves the profile from the calling package. Any
     * lookup failure or missing profile counts as not logged in.
     */
    private boolean isLoggedIn() {
        boolean loggedIn = false;
        if(m_profileData != null) {
            loggedIn = m_profileData.isLoggedIn();
        } else if (!TextUtils.isEmpty(m_CallingPackage)){
            try {
                int profileId = MDXAgent.getProfileId(getApplicationContext(),
                        getApplicationContext().getPackageManager(), m_CallingPackage);
                ProfileData profData = ProfileManager.getProfile(m_helper, profileId);
                if(profData != null) {
                    loggedIn = profData.isLoggedIn();
                } else {
                    m_logger.d("isLoggedIn(): Failed to get profile");
                }
            } catch (DeliveryServicesException e) {
                m_logger.d("isLoggedIn(): Failed to get profile with exception " + e);
            }
        } else {
            m_logger.d("isLoggedIn(): profile data not available");
        }
        return loggedIn;
    }

    @Override
    protected void onPause() {
        m_logger.d("onPause");
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        m_logger.d("onStop");
        // Stopping cancels any pending screen load, so no launch or result happens while the
        // activity is off screen; onResume starts a new one.
        hideSpinner();
        if (screenLoadAsyncTask != null) {
            screenLoadAsyncTask.cancel(true);
            // Cleared here as well as in onCancelled so a later executeScreenLoadTask cannot see a
            // stale, cancelled task.
            screenLoadAsyncTask = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static marker so the next instance's cert-only flow initialises data and
        // presenter again.
        LAUNCHED_FROM_SIGN_IN_ACTIVITY = 0;

        m_logger.d("onDestroy called");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        m_logger.i("onNewIntent");

        //Process the new Intent only for CertOnly Pin creation or cancellation
        if ((intent.getBooleanExtra("CertOnlyOffline", false)) &&
                (intent.getParcelableExtra("X1AuthControllerHandlerObject") != null)){
            certonlyOfflineIntent = intent;
        } else  if ((intent.getBooleanExtra("CertOnlyPinCreation", false)) ||
                processIntent(intent)) {
            finish();
        } else {
            setIntent(intent);//this is used so we have the new intent everywhere including onResume() lifecycle method
            certonlyOfflineIntent = null;
        }
    }

    /**
     * Does the decision work for the normal sign-in route off the UI thread and returns an intent
     * only when the user is already logged in; every other route starts its own activity, dialog
     * or thread and returns null.
     */
    private class ScreenLoadAsyncTask extends BaseAsyncTask<Void, Void, Intent> {

        protected ScreenLoadAsyncTask(IUIActivityCallback p_activity, Context p_context) {
            // The custom args are built from the field values at construction time, so later field
            // changes do not reach this task's arguments.
            super(p_activity, p_context, new AuthCustomArgs(false, m_AGToAuthenticateTo,
                    m_profilerowId, m_MAMLegacyMaxAttemptsAllowed, m_NumberOfAttemptsAllowed,
                    m_ShowErrorForLastAttempt));
        }

        @Override
        protected Intent doInBackground(Void... params) {
            m_logger.i("ScreenLoadAsyncTask doInBackground");
            Intent resultIntent = null;
            try {

                //adding sanity check for profile id
                if(m_profilerowId == -1 && !TextUtils.isEmpty(m_CallingPackage)) {
                    m_profilerowId = MDXAgent.getProfileId(getApplicationContext(),
                            getApplicationContext().getPackageManager(), m_CallingPackage);
                }
                // Load Custom Branding image
                if (m_bitmap == null) {
                    byte [] cachedBrandingImage = BrandingResourceHelper.getBrandingImage(
                            m_helper, m_profilerowId);
                    if (cachedBrandingImage != null) {
                        m_bitmap = BitmapFactory
                                .decodeByteArray(cachedBrandingImage, 0, cachedBrandingImage.length);
                    }
                }

                // The profile is reloaded on each run so the logged-in and saved-password checks
                // use current data.
                m_profileData = ProfileManager.getProfile(m_helper, m_profilerowId);

                if (m_profileData != null) {
                    // Returns early through the cancellation check when onStop cancelled the task,
                    // before any auth is decided or started.
                    getExecutionContext().throwIfCancelled();
                    final String m_username = m_profileData.getSite().getUserName();
                    m_logger.i("m_username = " + m_username);

                    final boolean offlineAuthRequired = (SignInActivity.this.isOfflineAuthRequired(
                            getExecutionContext().getApplicationContext(), m_profileData));
                    // Offline route: the presenter is initialised without UI, the offline-auth
                    // activity is started, and null is returned so onPostExecute does not finish
                    // this activity.
                    if (offlineAuthRequired) {
                        m_logger.i("Doing offline Validation");
                        final Intent offlineAuthIntent = new Intent(getExecutionContext()
                                .getUICallback().getVisibleActivity(), OfflineAuthActivity.class);
                        m_AuthControllerPresenter = AuthControllerPresenterImpl.getInstance();
                        m_AuthControllerPresenter.initWithoutUi(m_profilerowId,
                                getExecutionContext(), m_AGToAuthenticateTo,m_ReturnResult,
                                m_requestedAuthenticationType,m_CallingPackage);
                        AuthToUIData data = new AuthToUIData(null, m_username, false,
                                m_profilerowId, m_ReturnResult, m_requestedAuthenticationType,
                                m_CallingPackage, m_ShowErrorForLastAttempt, m_NumberOfAttemptsAllowed != null ? m_NumberOfAttemptsAllowed : -1,
                                m_MAMLegacyMaxAttemptsAllowed, null, false);
                        offlineAuthIntent.putExtra(OFFLINE_AUTH_DATA, data);
                        // The messenger is forwarded only when present, so the offline screen can
                        // report back to the auth manager.
                        if (m_AuthManMessenger != null){
                            offlineAuthIntent.putExtra("X1AuthControllerHandlerObject",
                                    m_AuthManMessenger);
                        }
                        if (!isCancelled()) {
                            getExecutionContext().getUICallback().getVisibleActivity()
                                    .runOnUiThread(new Runnable() {
                                        public void run() {
                                            if (getExecutionContext().getUICallback().getVisibleActivity() != null) {
                                                // Example: a request code of 5 in the launching
                                                // intent starts offline auth with 5, while 0 or a
                                                // missing value (-1) uses 10004, which
                                                // onActivityResult handles.
                                                if (getIntent().getIntExtra(PARAM_REQUEST_CODE,
                                                        -1) > 0) {
                                                    getExecutionContext()
                                                            .getUICallback()
                                                            .getVisibleActivity()
                                                            .startActivityForResult(
                                                                    offlineAuthIntent,
                                                                    getIntent()
                                                                            .getIntExtra(
                                                                                    PARAM_REQUEST_CODE,
                                                                                    -1));
                                                } else {
                                                    getExecutionContext()
                                                            .getUICallback()
                                                            .getVisibleActivity()
                                                            .startActivityForResult(
                                                                    offlineAuthIntent,
                                                                    10004);
                                                }
                                            }
                                        }
                                    });
                        }

                    } else {
                        // Already signed in means logged in, and either no gateway info or logged
                        // on to the preferred gateway, and no forced sign-in; otherwise the online
                        // route below is taken.
                        if ((m_profileData.isLoggedIn() &&
                            (m_profileData.m_agInfo == null ||
                            ProfileHelper.isLoggedOnToPrefferedAG(m_profileData, m_AGToAuthenticateTo))) && !forceSignIn) {
                            m_logger.i("user is logged in");
                            if (m_ReturnResult) {
                                m_logger.d("SH has to return result");
                                // A caller that asked for offline-only gets its package-specific
                                // successful offline result; other callers get a
                                // SignInActivityResult.
                                if ((m_requestedAuthenticationType == SignInMode.OFFLINE_ONLY) && !TextUtils.isEmpty(m_CallingPackage)) {
                                    m_logger.i("return MDXAgent offline result");
                                    return MDXAgent.getOfflineAuthResultIntent(getApplicationContext(),
                                            m_CallingPackage, m_profilerowId, MAMAppInfo.AuthResult.SUCCESSFUL, false);
                                } else {
                                    AsyncTaskStatus status;
                                    // Example: ONLINE_ONLY reports
                                    // StatusUserPromptedAuthenticationSuccess even though no
                                    // prompt was shown here, while NOT_DEFINED or OFFLINE_ONLY
                                    // without a calling package report StatusSuccess.
                                    if (m_requestedAuthenticationType == SignInMode.ONLINE_ONLY) {
                                        status = AsyncTaskStatus.StatusUserPromptedAuthenticationSuccess;
                                    } else {
                                        status = AsyncTaskStatus.StatusSuccess;
                                    }
                                    m_logger.d("SH returning :"+status);
                                    return getResultIntent(status, m_NumberOfAttemptsDone);
                                }
                            } else {
                                m_logger.d("SH starting Launch Intent");
                                // With no result expected, the app's launch intent is returned;
                                // onPostExecute starts it with CLEAR_TOP and finishes.
                                return LaunchIntentClient.getLaunchIntent(getApplicationContext(), null, false);
                            }
                        } else {
                            m_logger.i("user is not logged in, checking for network");
                            // Without network, the task posts an alert to the main thread and
                            // returns null; the alert's listener retries the screen load.
                            if (!Utils.isNetworkAvailable(getApplicationContext())) {
                                m_logger.d("No network found. Cannot do online auth");
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    public void run() {
                                        m_logger.d("No Network to start online auth from SignInActivity");
                                        Utils.displayAlertWithTitleInAgent(SignInActivity.this,
                                                getApplicationContext().getString(R.string.noInternet),
                                                getApplicationContext().getString(R.string.noInternetConnection),
                                                restartAuthListener);
                                    }
                                });
                            } else {//network available, doing online auth
                                m_logger.d("SH has to do online Auth.");

                                // Marks that online auth was started from here; processIntent and
                                // the cert-only flow read it to decide whether to finish or
                                // initialise.
                                LAUNCHED_FROM_SIGN_IN_ACTIVITY = 1;


                                m_AuthControllerPresenter = AuthControllerPresenterImpl.getInstance();
                                m_AuthControllerPresenter.initWithoutUi(m_profilerowId,
                                        getExecutionContext(), m_AGToAuthenticateTo,
                                        m_ReturnResult, m_requestedAuthenticationType, m_CallingPackage);
                                // A new thread starts only if the task was not cancelled and no
                                // earlier auth thread is still alive, so two online auths do not
                                // run at once.
                                if (!isCancelled() && (authJob == null || !authJob.isAlive())) {
                                    authJob = new Thread(new Runnable() {
                                        public void run() {
                                            /*
                                             * load primary token into AuthMan before doing auth.
                                             */
                                            Context context = Monitor.getAppContext();
                                            // In workspace mode a non-empty primary token is
                                            // loaded into the auth manager first, so doAuth can
                                            // use it.
                                            if (WorkUtils.isWorkspaceEnabled(context)) {
                                                m_logger.d("attempting to get a primary token from SSOData");
                                                String primaryToken = SSOData.getInstance().getAthenaPrimaryToken(context);
                                                if (!TextUtils.isEmpty(primaryToken))
                                                {
                                                    WorkspaceUtility.loadPrimaryTokenIntoAuthMan(primaryToken);
                                                }
                                            }
                                            m_AuthControllerPresenter.doAuth(AuthControllerPresenterImpl.DO_ONLINE_AUTH,
                                                    null, null);
                                        }
                                    });
                                    authJob.start();
                                }
                            }
                        }
                    }
                }
            } catch (DeliveryServicesException e) {
                m_logger.w("AuthUtils: isOfflineAuthRequired", e);
                if (!isCancelled()) {
                    runOnUiThread(SignInActivity.this::onBackPressed);
                }
            }
            m_logger.d("ScreenLoadAsyncTask doInBackground Completed.");
            // Still null here; a non-null intent comes only from the early returns in the
            // logged-in branch.
            return resultIntent;
        }

        @Override
        protected void onPostExecute(Intent resultIntent) {
            m_logger.i("ScreenLoadAsyncTask onPostExecute called");
            // A null result means another route is in progress, so the activity stays open and
            // waits.
            if (resultIntent != null) {
                m_logger.d("resultIntent is not null");
                // Skips both delivery paths when something else has already started finishing the
                // activity.
                if (!isFinishing()) {
                    if (m_ReturnResult) {
                        SignInActivity.this.setResult(RESULT_OK, resultIntent);
                    } else {
                        // When no result is expected, CLEAR_TOP brings the launch target forward,
                        // removing activities above it, and this activity then finishes.
                        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(resultIntent);
                    }
                    finish();
                }
            }
            m_logger.d("ScreenLoadAsyncTask is set to null in onPostExecute.");
            // Clearing the field lets onResume or the retry dialog start a new task.
            screenLoadAsyncTask = null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            m_logger.d("ScreenLoadAsyncTask is cancelled");
            m_logger.d("ScreenLoadAsyncTask is set to null in onCancelled.");
            screenLoadAsyncTask = null;
        }
    }



    private void executeScreenLoadTask() {
        m_logger.i("executeScreenLoadTask: object = "+ screenLoadAsyncTask);
        // At most one task runs at a time; a call while one is pending is ignored.
        if (screenLoadAsyncTask == null)
        {
            screenLoadAsyncTask = new ScreenLoadAsyncTask(this, getApplicationContext());
            screenLoadAsyncTask.execute();
        }
    }

    /**
     * Returns true when the caller should finish the activity. Besides handling completion extras,
     * it refreshes the auth-manager messenger and database helper from each processed intent.
     */
    private boolean processIntent(Intent intent) {
        m_logger.i("processIntent");
        // The messenger is replaced on each call, so an intent without the extra clears one taken
        // from an earlier intent.
        if(intent.getParcelableExtra("X1AuthControllerHandlerObject") != null){
            m_AuthManMessenger = (Messenger)intent.getParcelableExtra("X1AuthControllerHandlerObject");
        }
        else {
            m_AuthManMessenger = null;
        }
        m_helper = AndroidDatabaseHelper.getHelper(getApplicationContext());
        if(intent != null) {
            // An online-auth success with no result expected starts the app's launch screen and
            // finishes.
            if(intent.getIntExtra("OnlineAuthSuccess", 0) == 1) {
                m_logger.i("processIntent: VAL_ONLINE_AUTH_SUCCESS");
                if(m_profileData!=null) {
                    m_profileData.setProfileVisible();
                }

                startActivity(LaunchIntentClient.getLaunchIntent(getApplicationContext(), null,
                        false));

                return true;
            } else if(intent.getParcelableExtra("OnlineAuthSuccessWithResult")!=null){
                m_logger.i("processIntent: EXTRA_ONLINE_AUTH_SUCCESS_WITH_RESULT");

                if(m_profileData!=null) {
                    m_profileData.setProfileVisible();
                }

                // The auth manager is told that auth finished; when online auth was started from
                // this activity, false is returned and the activity does not finish or set a
                // result.
                if(m_AuthManMessenger != null) {
                    m_logger.i("processIntent: MDX called us & we are sending message for Offline Auth Finished to : " + m_AuthManMessenger);
                    Message msg = Message.obtain();
                    msg.what = Constants.MESSAGE_ID_AUTH_FINISHED;

                    try {
                        m_AuthManMessenger.send(msg);
                    } catch (RemoteException remoteException) {
                        m_logger.e("Got an exception while sending cert only auth result. Exception Message: " + remoteException.getMessage());
                    }
                    if(LAUNCHED_FROM_SIGN_IN_ACTIVITY == 1){
                        return false;
                    }

                }

                // The nested result intent becomes this activity's result for the caller.
                setResult(RESULT_OK, (Intent) intent.getParcelableExtra("OnlineAuthSuccessWithResult"));
                return true;
            } else if(intent.getParcelableExtra("OnlineAuthSuccessWithIntent")!=null){
                m_logger.i("processIntent: EXTRA_ONLINE_AUTH_SUCCESS_WITH_INTENT : " );

                if(m_profileData!=null) {
                    m_profileData.setProfileVisible();
                }

                Intent activityIntent = (Intent) intent.getParcelableExtra("OnlineAuthSuccessWithIntent");


                if(m_AuthManMessenger != null) {
                    // For a non-PIN-creation completion, the auth manager is notified and the
                    // activity finishes only if online auth was not started here; a PIN-creation
                    // completion instead forwards the messenger to the next activity.
                    if(!intent.getBooleanExtra("CertOnlyPinCreation" , false)) {
                        m_logger.d("processIntent: sending message for Offline Auth Finished to AuthMan ");
                        Message msg = Message.obtain();
                        msg.what = Constants.MESSAGE_ID_AUTH_FINISHED;

                        try {
                            m_AuthManMessenger.send(msg);
                        } catch (RemoteException remoteException) {
                            m_logger.e("Got an exception while sending cert only auth result. Exception Message: " + remoteException.getMessage());
                        }
                        return LAUNCHED_FROM_SIGN_IN_ACTIVITY == 1 ? false : true;
                    }
                    activityIntent.putExtra("X1AuthControllerHandlerObject", m_AuthManMessenger);
                }
                
                startActivity(activityIntent);
                return true;
            }  else if(intent.getParcelableExtra("OnlineAuthCreateOfflineAuth")!=null){
                m_logger.i("processIntent: EXTRA_ONLINE_AUTH_CREATE_OFFLINE_AUTH");

                Intent activityIntent = (Intent) intent.getParcelableExtra("OnlineAuthCreateOfflineAuth");
                
                if (m_AuthManMessenger != null){
                    activityIntent.putExtra("X1AuthControllerHandlerObject", m_AuthManMessenger);
                }
                startActivityForResult(activityIntent, 10001);
            }  else if(intent.getStringExtra("OnlineAuthIOException")!=null){
                m_logger.i("processIntent: EXTRA_ONLINE_AUTH_IO_EXCEPTION");

                // Retrying from the error dialog starts online auth on a new thread if none is
                // alive and re-enables proceedWithAuth; dismissing the dialog leaves auth paused.
                CustomDialog.CustomDialogListener customDialogListener = new CustomDialog.CustomDialogListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (authJob == null || !authJob.isAlive()) {
                            authJob = new Thread(new Runnable() {
                                public void run() {
                                    if(m_AuthControllerPresenter== null ) {
                                        m_AuthControllerPresenter = AuthControllerPresenterImpl.getInstance();
                                    }
                                    m_AuthControllerPresenter.doAuth(AuthControllerPresenterImpl.DO_ONLINE_AUTH, null, null);
                                }
                            });
                            authJob.start();
                            proceedWithAuth = true;
                        }
                    }

                    @Override
                    public void onDialogCanceled() {
                    }
                };
                // In both cases proceedWithAuth is cleared first, so resuming behind the dialog
                // does not start the screen load.
                if (intent.getBooleanExtra("AthenaFederatedAuth", false)) {
                    proceedWithAuth = false;
                    Utils.displayAlert(this,
                            getString(R.string.federated_auth_user_mismatch),
                            R.string.try_again_button, -1, customDialogListener);
                } else {
                    proceedWithAuth = false;
                    Utils.showReportDialogWithRetry(this, this,
                            intent.getStringExtra("OnlineAuthIOException"),
                            m_profilerowId, customDialogListener);
                }
            }  else if(intent.getBooleanExtra(BACK_PRESSED, false)){
                onBackPressed();
            } else if(intent.getBooleanExtra(PARAM_TESTING_MODE, false)){
                IS_UNDER_TEST = true;
            }
        }
        // Every branch that does not return earlier lands here, including the create-offline-auth,
        // IO-error, back-press and testing branches.
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        m_logger.i("onActivityResult : Result code = " + resultCode);
        // Defaults to finishing; only the 10004 success path can change this.
        boolean shouldFinish = true;
        // Any returning activity re-enables auth; the reset-PIN branch below may clear it again.
        proceedWithAuth = true;
        if(requestCode == 10001){
            if(m_ReturnResult == true) {
                m_logger.d(
                        "onActivityResult requestCode is REQUEST_CODE_OFFLINE_PASSWORD_CREATION_ACTIVITY & have to return result");

                // Marks the profile visible only on success; the result below is sent either way.
                if (m_profileData != null && resultCode == RESULT_OK) {
                    m_profileData.setProfileVisible();
                    m_logger.i("onActivityResult resultCode is RESULT_OK");
                }

                // An offline-only caller gets a package-specific successful or cancelled offline
                // result; other callers get the status inside a SignInActivityResult with the same
                // result code.
                if ((m_requestedAuthenticationType == SignInMode.OFFLINE_ONLY) && !TextUtils
                        .isEmpty(m_CallingPackage)) {
                    m_logger.i("onActivityResult AuthenticationType is offline only for calling package " + m_CallingPackage);
                    setResult(RESULT_OK, MDXAgent
                            .getOfflineAuthResultIntent(getApplicationContext(), m_CallingPackage,
                                    m_profilerowId,
                                    resultCode == RESULT_OK
                                            ? MAMAppInfo.AuthResult.SUCCESSFUL
                                            : MAMAppInfo.AuthResult.CANCELLED,
                                    true));
                } else {
                    m_logger.d(
                            "onActivityResult : AuthType is not offline : ResultCode == " + resultCode);
                    AsyncTaskStatus status;
                    if (resultCode == RESULT_OK) {
                        status = AsyncTaskStatus.StatusUserPromptedAuthenticationSuccess;
                    } else {
                        status = AsyncTaskStatus.StatusUserCancelled;
                    }
                    m_logger.d("onActivityResult :setting result to : " + status.toString());
                    setResult(resultCode, getResultIntent(status));
                }
            }
        }

        // On success the launch screen is started with NEW_TASK and CLEAR_TOP and the activity
        // finishes; a failure falls through to the general finish check.
        if(requestCode == 10002){
            m_logger.d("onActivityResult requestCode is REQUEST_CODE_OFFLINE_AUTH_ACTIVITY");
            if (resultCode == RESULT_OK){
                if(m_profileData!=null) {
                    m_profileData.setProfileVisible();
                }

                Intent launchIntent = LaunchIntentClient.getLaunchIntent(getApplicationContext(), null, false);
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(launchIntent);
                finish();
            }
        }

        if(requestCode == 10011) {
            m_logger.d("onActivityResult requestCode is REQUEST_CODE_OFFLINE_AUTH_ACTIVITY");
            if (resultCode == RESULT_OK){
                if(m_profileData!=null) {
                    // If the active store is logged on, the profile's pre-condition load runs on a
                    // new thread; otherwise the profile is only marked as needing an auth check.
                    // In both cases the launch screen follows.
                    if(AuthManagerSingleton.get().getCachedLogonStatusForStore(AuthManagerSingleton.getActiveStoreId()) == AuthMan.LogonStatus.LoggedOn) {
                        m_logger.d("UE just unlocked and account is logged on, now doOperation: PROFILE_LOAD_PRE_CONDITION");
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    ProfileController.getInstance(getApplicationContext(), m_profileData.getProfileRowId()).doOperation(new DSClientExecutionContext(SignInActivity.this, getApplicationContext()), ProfileControllerConstants.PROFILE_LOAD_PRE_CONDITION);
                                } catch (Exception e) {
                                    m_logger.d("exception at doOperation: PROFILE_LOAD_PRE_CONDITION");
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    } else {
                        m_profileData.requireAuthCheck();
                    }
                }

                Intent launchIntent = LaunchIntentClient.getLaunchIntent(getApplicationContext(), null, false);
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(launchIntent);
                finish();
            }
        }

        // Results from the offline-auth activity started by ScreenLoadAsyncTask or the cert-only
        // flow.
        if (requestCode == 10004) {
            m_logger.i("onActivityResult: REQUEST_CODE_OFFLINE_AUTH_FOR_MDX. Result code = " + resultCode);
            if (resultCode == RESULT_OK) {
                // The returned data is handled like a new intent, and its answer decides whether a
                // cert-only flow lets the activity finish.
                shouldFinish = processIntent(data);
            } else if (AuthControllerPresenterImpl.getInstance().isResetPinFlow()){
                m_logger.i("onActivityResult need to start Reset PIN Flow");
                LAUNCHED_FROM_SIGN_IN_ACTIVITY = 1;

                if(resultCode != RESULT_OFFLINE_AUTH_RESET_PIN_NO_INTERNET){
                    proceedWithAuth = false;
                }
                return;
            }
        }

        // Example: cert-only flow started and processIntent returned false keeps the activity
        // open; with no cert-only flow, any request code except 10003 finishes it.
        if (requestCode != 10003 && (!certonlyOfflineStarted || shouldFinish)) {
            m_logger.i("onActivityResult finishing signInActivity");
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        m_logger.i("onBackPressed");
        // An offline-only caller still gets RESULT_OK, with a cancelled offline result inside;
        // other callers get RESULT_CANCELED with StatusUserCancelled.
        if(m_ReturnResult) {
            if((m_requestedAuthenticationType == SignInMode.OFFLINE_ONLY) && !TextUtils.isEmpty(m_CallingPackage)){
                m_logger.i("onBackPressed AuthenticationType is offline only for calling package " + m_CallingPackage);
                setResult(RESULT_OK, MDXAgent.getOfflineAuthResultIntent(getApplicationContext(), m_CallingPackage, m_profilerowId, MAMAppInfo.AuthResult.CANCELLED, false));
            }
            else {
                setResult(RESULT_CANCELED,getResultIntent(AsyncTaskStatus.StatusUserCancelled));
            }
            finish();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Example: RESULT_OK with a SignInActivityResult under the result key returns it unchanged;
     * RESULT_CANCELED, null data or a missing or foreign value gives StatusUserCancelled with 0
     * attempts.
     */
    public static final SignInActivityResult getAuthResponseStatus(final int p_responseCode, final Intent p_data) {

        SignInActivityResult response;
        if (p_responseCode == RESULT_OK && p_data != null) {
            m_logger.i("Sign in activity finished with responseCode: " + p_responseCode);
            Serializable serializableData = p_data.getSerializableExtra(PARAM_RESULT_SIGNIN_RESULT);
            if((serializableData != null) && (serializableData instanceof SignInActivityResult)) {
                response = (SignInActivityResult)serializableData;
                m_logger.i("Sign in activity finished with authStatus=" + response.m_authStatus);
            } else
            {
                m_logger.i("Sign in activity has not given a response data");
                response = new SignInActivityResult(AsyncTaskStatus.StatusUserCancelled, 0);
            }

        } else {
            m_logger.i("Sign in activity cancelled with responseCode: " + p_responseCode);
            response = new SignInActivityResult(AsyncTaskStatus.StatusUserCancelled, 0);
        }

        return response;
    }

    public static Intent getLaunchIntent(final Context p_context, SignInActivityParams signInParams) {
        Context context = p_context;
        // A null context falls back to the app context, so the intent can be built from
        // non-activity code.
        if (context == null) {
            context = Monitor.getAppContext();
        }

        final Intent intent = new Intent();
        intent.setClass(context, SignInActivity.class);
        intent.putExtra(PARAM_PROFILE_ROW_ID, signInParams.m_profileRowId);

        // The password and passcode flags are added only when login results with a parser are
        // supplied.
        if (signInParams.m_loginRet != null && signInParams.m_loginRet.parser != null) {

            final boolean isSfPasswordRequired = GenericFormsParserUtils.containsPassword(signInParams.m_loginRet.parser);
            intent.putExtra(PARAM_SF_UNIQUE_KEY_REQUIRED, isSfPasswordRequired);

            final boolean isSfTokenRequired = GenericFormsParserUtils.containsPasscode(signInParams.m_loginRet.parser);
            intent.putExtra(PARAM_SF_UNIQUE_ID_REQUIRED, isSfTokenRequired);
        }

        intent.putExtra(PARAM_RETURN_RESULT, signInParams.m_returnResult);
        intent.putExtra(PARAM_SIGN_IN_MODE, signInParams.m_signInMode);
        // Omitting a null limit keeps the extra absent, which onCreate reads as no limit.
        if(signInParams.m_maxNumAttemptsAllowed != null) {
            intent.putExtra(PARAM_NUMBER_OF_ATTEMPTS_ALLOWED, signInParams.m_maxNumAttemptsAllowed);
        }
        // An empty gateway adds no extra and leaves the step-up gateway unchanged.
        if(!TextUtils.isEmpty(signInParams.m_agFQDN)) {
            intent.putExtra(PARAM_AUTHENTICATE_TO_GATEWAY, signInParams.m_agFQDN);

            //Set the gateway FQDN as the step-up gateway
            SiteManager.setStepUpGateway(signInParams.m_agFQDN);
        }
        if(!TextUtils.isEmpty(signInParams.m_appPackage)) {
            intent.putExtra(PARAM_APP_PACKAGE, signInParams.m_appPackage);
        }
        // The request code is always written; ScreenLoadAsyncTask uses it only when it is greater
        // than 0.
        intent.putExtra(PARAM_REQUEST_CODE, signInParams.m_requestCode);
        intent.putExtra(PARAM_SHOW_ERROR_FOR_LAST_ERROR, signInParams.m_showErrorOnLastAttempt);

        return intent;
    }

    private static int getProfileId(final Intent p_intent) {
        // -1 when the intent has no profile row id.
        return p_intent.getIntExtra(PARAM_PROFILE_ROW_ID, -1);
    }


    /**
     * Create an intent to launch the offline password creation activity.
     * @param context  Current Android context.
     * @param exception  Optional exception that occurred.
     * @param userName userName of the profile that is setup.
     * @return a new intent that can be launched for offline password creation.
     */
    public static Intent getOfflinePasswordCreationIntent(Context context, int profileRowId, boolean returnResult, String currentPassword,
            String userName, OfflinePasswordCreationException exception) {
        Intent newIntent;
        // A non-null current password selects the change-password intent; null selects the
        // recreate intent, which takes the user name instead.
        if(currentPassword != null) {
            newIntent = OfflinePasswordCreationActivity.getChangeOfflinePasswordIntent(context,
                    profileRowId, currentPassword, returnResult, exception);
        } else {
            newIntent = OfflinePasswordCreationActivity.getRecreateOfflinePasswordIntent(context,
                    profileRowId, returnResult, userName, exception);
        }

        return newIntent;
    }

    /**
     * Same as the static overload, but the attempt count is taken from m_NumberOfAttemptsDone.
     */
    private Intent getResultIntent(final AsyncTaskStatus p_status){
        Intent resultIntent = new Intent();
        final Bundle bundle = new Bundle();
        bundle.putSerializable(PARAM_RESULT_SIGNIN_RESULT, new SignInActivityResult(p_status, m_NumberOfAttemptsDone));
        resultIntent.putExtras(bundle);
        return resultIntent;
    }

    /**
     * Static form used by the task's logged-in path and available to callers that supply their own
     * attempt count.
     */
    public static final Intent getResultIntent(final AsyncTaskStatus p_status, int numberOfAttempts){
        Intent resultIntent = new Intent();
        final Bundle bundle = new Bundle();
        bundle.putSerializable(PARAM_RESULT_SIGNIN_RESULT, new SignInActivityResult(p_status, numberOfAttempts));
        resultIntent.putExtras(bundle);
        return resultIntent;
    }

    /**
     * The password-caching values are only logged; the result depends on a pending PIN, the
     * current mode, the network and the messenger. Example: PIN flag on and PIN saved, NOT_DEFINED
     * mode and no network gives true; PIN flag on and no PIN saved gives false unless a messenger
     * is present.
     */
    public boolean isOfflineAuthRequired(final Context p_context, ProfileData profileData) {
        final boolean isWorxPinFlagEnabled = profileData.getSite().isOfflinePasswordFlagEnabled();
        final boolean isWorxPinPresent = profileData.isOfflinePasswordSaved();

        final boolean isADPasswordCachingFlagEnabled = profileData.getSite().isPasswordCachingFlagEnabled();
        final boolean isADPasswordCached = profileData.isADPasswordSaved();

        boolean returnValue = false;

        // A PIN still has to be created, so offline auth is not possible
        final boolean isWorxPinCreationPending = isWorxPinFlagEnabled && !isWorxPinPresent;

        m_logger.i("isWorxPinFlagEnabled = " + isWorxPinFlagEnabled);
        m_logger.i("isWorxPinPresent = " + isWorxPinPresent);
        m_logger.i("isADPasswordCachingFlagEnabled = " + isADPasswordCachingFlagEnabled);
        m_logger.i("isADPasswordCached = " + isADPasswordCached);
        m_logger.i("m_AuthenticationType = " + m_currentAuthenticationType);

        if(!isWorxPinCreationPending) {
            // With the network available and mode NOT_DEFINED, none of these branches apply and
            // the result stays false, sending the task to online auth.
            if(m_currentAuthenticationType == SignInMode.ONLINE_ONLY) {
                returnValue = false; //offline is excluded
            } else if(m_currentAuthenticationType == SignInMode.OFFLINE_ONLY) {
                returnValue = true;
            } else if (!Utils.isNetworkAvailable(p_context)){
                returnValue = true;
            }
        }

        if (m_AuthManMessenger != null){
            returnValue = true;//If we are being called by AuthMan, it has already decided if we should be asking for Offline auth.
        }

        m_logger.i("isOfflineAuthRequired : " + returnValue );

        return returnValue;
    }

    public void showSpinner() {
        if (mSpinner != null) {
            // Closes the soft keyboard before showing progress, using the spinner's window token.
            InputMethodManager input = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            input.hideSoftInputFromWindow(mSpinner.getWindowToken(), 0);
            mSpinner.setVisibility(View.VISIBLE);
            // The animated background is set again on each call and started, so the spinner
            // animates even if it was hidden.
            mSpinner.setBackgroundResource(R.drawable.spinner_animation);
            ((AnimationDrawable)mSpinner.getBackground()).start();
        }
    }

    public void hideSpinner() {
        if (mSpinner != null) {
            mSpinner.setVisibility(View.GONE);
        }
    }

    /*
     * Create a new Activity to authenticate the user
     */
    private void offlineAuthForCertOnlyLogon(){
        // Starts offline auth for a cert-only logon directly from the stored intent, bypassing
        // ScreenLoadAsyncTask.
        m_logger.i("starting offline auth for cert only logon");

        final Intent offlineAuthIntent = new Intent(this, OfflineAuthActivity.class);
        String userName = null ;

        /*
         * Initializing all data and presenter when the activity is first time launched.
         */
        if (LAUNCHED_FROM_SIGN_IN_ACTIVITY == 0){
            // Only when no online auth was started from here are the profile and presenter
            // initialised from the cert-only intent; otherwise the current fields and presenter
            // are reused.
            m_logger.i("activity is first time launched, now initialize data and presenter");
            m_profilerowId = getProfileId(certonlyOfflineIntent);

            m_profileData = ProfileManager.getInstance().getProfile(m_profilerowId);

            // Without a profile, no offline-auth activity is started; certonlyOfflineStarted is
            // still set to true by startAuth.
            if(m_profileData==null){
                m_logger.i("profile data is null, can't do anything!");
                return;
            }
            userName = m_profileData.getSite().getUserName();
            m_logger.i("m_username = " + userName);

            m_AuthControllerPresenter = AuthControllerPresenterImpl.getInstance();
            m_AuthControllerPresenter.initWithoutUi(m_profilerowId,
                    new DSClientExecutionContext(this, getApplicationContext()), m_AGToAuthenticateTo,
                    m_ReturnResult, m_requestedAuthenticationType, m_CallingPackage);
        }

        // The messenger is refreshed from the cert-only intent so the offline screen reports to
        // the requester of this logon.
        if(certonlyOfflineIntent!=null) {
            m_AuthManMessenger = (Messenger)certonlyOfflineIntent.getParcelableExtra("X1AuthControllerHandlerObject");
        }

        // userName is null when the initialisation step was skipped; the remaining values come
        // from the current fields, with a missing attempt limit passed as -1.
        AuthToUIData data = new AuthToUIData(null, userName, false,
                m_profilerowId,
                m_ReturnResult, m_requestedAuthenticationType, m_CallingPackage, m_ShowErrorForLastAttempt, m_NumberOfAttemptsAllowed != null ? m_NumberOfAttemptsAllowed : -1, m_MAMLegacyMaxAttemptsAllowed, null, false);
        offlineAuthIntent.putExtra(OFFLINE_AUTH_DATA, data);
        offlineAuthIntent.putExtra("X1AuthControllerHandlerObject", m_AuthManMessenger);
        // The result arrives as request code 10004, where processIntent decides whether the
        // activity finishes.
        startActivityForResult(offlineAuthIntent, 10004);
    }
}
