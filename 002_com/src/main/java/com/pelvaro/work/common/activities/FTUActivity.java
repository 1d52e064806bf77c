/*
 * Runs the first-time-use screen. It hosts a server-entry fragment, resets earlier enrollment
 * state, runs auto-discovery on the address the fragment passes back, and hands a successful
 * discovery result to the server enrollment. onCreate reads error codes and provisioning extras
 * from the launching intent to show dialogs or pre-fill input, then reuses or adds the fragment
 * and calls clearState. The fragment calls sendServerInformation, which clears state again and
 * calls discoverServer; that checks the ADS vNext feature flag on a pool thread and then starts an
 * AutoDiscoverTask on the UI thread. The task's callbacks either build a UserInputData and call
 * Enrollment.enroll, or retry discovery through per-instance counters, switch the vNext and custom
 * CA settings, or show an error.
 */
package com.pelvaro.work.common.activities;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.view.Window;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pelvaro.work.Constants;
import com.pelvaro.work.EMM.AndroidWork.AndroidWorkProvider;
import com.pelvaro.work.EMM.DefaultProvider;
import com.pelvaro.work.EMM.EMMProviderFactory;
import com.pelvaro.work.EMM.EMMUtil;
import com.pelvaro.work.UICallbackActivity;
import com.pelvaro.work.activities.CosuActivity;
import com.pelvaro.work.analytics.AnalyticsHelper;
import com.pelvaro.work.analytics.AnalyticsUtil;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventHandlerWithoutProgressDialog;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.work.authcontroller.AuthManagerSingleton;
import com.pelvaro.work.certificatehandling.pinning.FirstSeenCertificatePinningManager;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.common.TellelinHelper;
import com.pelvaro.work.common.discover.AutoDiscoveryResult;
import com.pelvaro.work.common.discover.asynctasks.AutoDiscoverTask;
import com.pelvaro.work.common.discover.asynctasks.params.AutoDiscoverTaskParams;
import com.pelvaro.work.common.discover.multimode.EnrollmentProfileVerification;
import com.pelvaro.work.common.discover.multimode.MultiModeFactory;
import com.pelvaro.work.common.discover.results.AutoDiscoveryTaskResult;
import com.pelvaro.work.customviews.CustomDialog;
import com.pelvaro.work.customviews.EditTextCustom;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.enrollment.ActivityInteraction;
import com.pelvaro.work.enrollment.Enrollment;
import com.pelvaro.work.enrollment.EnrollmentFactory;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.featureflag.FeatureFlagController;
import com.pelvaro.work.featureflag.FlagSchedulerUtils;
import com.pelvaro.work.featureflag.LaunchDarklyFeatureAgent;
import com.pelvaro.work.job.KernelServiceHelper;
import com.pelvaro.work.job.WHJobCreator;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.UserInputData;
import com.pelvaro.work.security.GenericSecretVault;
import com.pelvaro.work.security.SecretVaultUtil;
import com.pelvaro.work.securityutils.SecurityUtil;
import com.pelvaro.work.x1fragments.ServerFragments;
import com.pelvaro.work.xmhl.WorkspaceUtility;
import com.tellelin.R;
import com.tellelin.Util;
import com.tellelin.android.util.Utils;
import com.tellelin.autodiscovery.DiscoveryManager;
import com.tellelin.communication.KernelService;
import com.tellelin.configuration.AdminFunction;
import com.tellelin.configuration.AdminUtil;
import com.tellelin.enroll.EnrollUtil;
import com.tellelin.gui.NPNotification;
import com.tellelin.monitor.Monitor;

import java.util.Map;
import java.util.concurrent.Executor;

import kotlin.Unit;

/**
 * The <strong>FTUActivity</strong> shows the first-time use screen, asks the user for a
 * server address or email and starts the enrollment.
 **/

public class FTUActivity extends UICallbackActivity implements ServerFragments.PassServerInformation, ActivityInteraction {

    /**
     * Intent extra key holding a string resource id. onCreate copies it into the fragment
     * arguments only when the value is zero or more.
     */
    public static final String EXTRA_ERR_MSG_ID = "FTUActivity.EXTRA_ERR_MSG_ID";

    private static final Logger m_logger = Logger.getLogger("FTUActivity");

    /**
     * Latest discovery task. Each discoverServer round replaces it, and the back press cancels
     * whichever one is current.
     */
    private AutoDiscoverTask autoDiscoverTask;
    /**
     * Server-entry fragment under the tag ftu_serveremail. After recreation it is taken back from
     * the fragment manager rather than built again, so only one copy sits in the container.
     */
    private ServerFragments server;
    private FragmentManager manager;
    private FragmentTransaction transaction;
    /**
     * Counts StatusADSCertificateMismatch failures on the non-vNext path. The third failure resets
     * it to zero and shows a retry dialog instead of retrying.
     */
    private int mCertFailedAttempt;
    /**
     * Counts StatusADSNotReachable failures on the non-vNext path. The third failure turns on the
     * custom CA list and resets the count to zero.
     */
    private int mADSNotReachable = 0;
    /**
     * Counts StatusADSNotReachable failures while DiscoveryManager reports vNext mode. At three or
     * more, vNext is switched off before the next retry.
     */
    private int mADSvNextNotReachable = 0;
    /**
     * Counts certificate-mismatch failures while vNext mode is active. Reaching three switches
     * vNext off and resets this count to zero.
     */
    private int mADSvNextCertFailedAttempt;
    /**
     * Becomes true once the flag lookup finds vNext on, and stays true after a failure switches
     * vNext off. Later rounds therefore skip the lookup and do not turn vNext back on. It is
     * written on a pool thread and read on the UI thread.
     */
    private boolean mADSvNextFlagOn = false;
    /**
     * True when the launching intent carries postMAMEnroll or the stored post-MAM flag is set.
     * When true, clearState leaves all existing state alone, and the flag is also passed to
     * enroll.
     */
    private boolean isPostMAMEnroll;
    private boolean showDialog;

    /**
     * Cleared by getUserInputData when provisioning extras supply a non-empty server URL.
     */
    private boolean isMdmEnrollOptional = true;
    /**
     * Input from provisioning extras or from the last enroll call. When non-null, it goes into the
     * discovery params and seeds the next enroll instead of the input found by discovery.
     */
    private UserInputData userInputData = null;

    /**
     * The order matters. The intent error dialogs are raised first, the window feature is
     * requested before setContentView, and clearState runs last, after the fragment transaction is
     * committed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Logger.setLoggingForFTU(this);
        m_logger.i("FTU screen shown to user");
        m_logger.d("oncreate()");
        super.onCreate(savedInstanceState);

        // AuthControllerErrorCode carries the status of a failed earlier attempt. Each handled
        // status shows its own dialog, and any other status is ignored here.
        if (null != getIntent()) {
            AsyncTaskStatus authCodeErrorValue;
            if (null != (authCodeErrorValue = (AsyncTaskStatus) getIntent().getSerializableExtra("AuthControllerErrorCode"))) {
                if (authCodeErrorValue == AsyncTaskStatus.StatusSSLCertificateMismatchError) {
                    // The wipe runs on its own thread while the dialog is shown. The dialog
                    // buttons only log and do not wait for the wipe.
                    deleteAccount("SSL Certificate Mismatch");
                    Utils.showReportDialogWithRetry(FTUActivity.this, this, getString(R.string.strCertificateMismatchError), getString(R.string.titleSSLConnectionFailed), -1,
                            new CustomDialog.CustomDialogListener() {
                                @Override
                                public void onDialogCanceled() {
                                    // do nothing, we just want to display dialog to the user
                                }

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_NEGATIVE) {
                                        m_logger.i("FTU: Certificate Mismatch, doing a delete account launching FTU Activity.");
                                    }

                                }
                            });
                } else if (authCodeErrorValue == AsyncTaskStatus.StatusErrorUnsupportedServer) {
                    m_logger.i("The entered server is unsupported. Deleting all data and displaying the Dialog.");
                    // Unlike the mismatch case, this dialog's positive button can leave the screen
                    // by starting the classic receiver launch intent.
                    deleteAccount("Unsupported Server");
                    displayUnsupportedServerDialog(false);
                } else if (authCodeErrorValue == AsyncTaskStatus.StatusErrorMaxDevicesRegistrationReached) {
                    m_logger.i("Max number of devices limit reached");
                    // There is no wipe for this status. The dialog text comes from
                    // AuthControllerErrorString, which is null when that extra is absent.
                    Utils.showDeviceRegistrationLimitDialog(this, getIntent().getStringExtra("AuthControllerErrorString"));
                } else if ((authCodeErrorValue == AsyncTaskStatus.SSLUnsupportedProtocol) ||
                        (authCodeErrorValue == AsyncTaskStatus.StatusMDMAuthGenericError)) {
                    m_logger.i("Error with code: " + authCodeErrorValue);
                    // These two statuses share one message, and no account wipe is done for them.
                    Utils.showReportDialogWithRetry(FTUActivity.this, this, getString(R.string.errorFetchingConfiguration), getString(R.string.titleSSLConnectionFailed), -1,
                            new CustomDialog.CustomDialogListener() {
                                @Override
                                public void onDialogCanceled() {
                                    // do nothing, we just want to display dialog to the user
                                }

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_NEGATIVE) {
                                        m_logger.e("FTU: error : " + authCodeErrorValue);
                                    }
                                }
                            });
                }
            }
            // EP_ERROR_CODE is checked independently of the auth error. A non-SUCCESS status shows
            // an alert. On a device-owner device, its OK button enables the CosuActivity component
            // and passes post-provisioning extras to the lock-task helper.
            EnrollmentProfileVerification.Status status = (EnrollmentProfileVerification.Status) getIntent().getSerializableExtra(
                    "EP_ERROR_CODE");
            if (null != status && status != EnrollmentProfileVerification.Status.SUCCESS) {
                m_logger.e("Enrollment failed. Enrollment mode = " + WorkUtils.getEnrollmentMode(this) + " error code = " +
                        status);
                Utils.displayAlert(
                        this,
                        getString(R.string.ep_err_device_not_enrolled),
                        EnrollmentProfileVerification.getErrorString(this, status),
                        R.string.ok,
                        -1,
                        -1,
                        new CustomDialog.CustomDialogListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (EMMUtil.isDeviceOwner(FTUActivity.this)) {
                                    m_logger.e("Enrollment failed in DeviceOwner mode. Disable lockTaskMode to allow user " +
                                            "reset the device.");
                                    CosuActivity.LockTaskModeHelper lockTaskModeHelper = new CosuActivity.LockTaskModeHelper(
                                            FTUActivity.this);
                                    // A blank intent is filled with the device-owner
                                    // post-provisioning extras only to get a Bundle for
                                    // handleLockTaskMode.
                                    Intent intent = CosuActivity.setDeviceOwnerPostProvisioningIntentExtras(new Intent());
                                    CosuActivity.enableComponent(FTUActivity.this, true);
                                    lockTaskModeHelper.handleLockTaskMode(intent.getExtras());

                                }
                            }

                            @Override
                            public void onDialogCanceled() {
                            }
                        }, false);
            }
        }

        // The platform requires window features to be requested before content is set, so this
        // call has to stay above setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE); // set no title
        overridePendingTransition(R.animator.activity_fade_in_animation, R.animator.activity_fade_out_animation);
        setContentView(R.layout.background_screen);

        // Either source is enough. The result decides whether clearState wipes anything on this
        // create and on later submissions.
        isPostMAMEnroll = getIntent().getBooleanExtra("postMAMEnroll", false) || WorkUtils
                .getPostMAMEnrollFlag(this);

        manager = getSupportFragmentManager();

        // After a configuration change, the fragment manager restores the earlier fragment under
        // its tag. Looking it up first avoids adding a second copy.
        ServerFragments serverPresent = (ServerFragments) manager
                .findFragmentByTag("ftu_serveremail");
        if (null != serverPresent) {
            server = serverPresent;
        } else {
            server = new ServerFragments();
        }

        Intent intent = getIntent();

        if (null != intent) {
            if (null != intent.getExtras()) {
                Bundle arguments = new Bundle();
                // -1 is both the default and the marker for an absent extra, so any stored id
                // below zero is not passed on.
                int errMsgId = -1;
                if (intent.getIntExtra(EXTRA_ERR_MSG_ID, errMsgId) >= 0) {
                    arguments.putInt(EXTRA_ERR_MSG_ID, getIntent().getIntExtra(EXTRA_ERR_MSG_ID, errMsgId));
                }

                // Provisioning admin extras arrive as a PersistableBundle under the
                // DevicePolicyManager key. get returns null when that key is absent.
                PersistableBundle persistableBundle =
                        (PersistableBundle) intent.getExtras().get(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
                if (persistableBundle != null) {
                    // A non-empty serverURL becomes full zero-touch input (URL plus credentials)
                    // under zero_touch_input_data. If the key exists but holds "" or null, the raw
                    // value is passed as a plain serverURL string instead. For example, serverURL
                    // "" gives the fragment serverURL "" and leaves userInputData null.
                    if (persistableBundle.getString("serverURL") != null && !persistableBundle
                            .getString
                                    ("serverURL").equalsIgnoreCase("")) {
                        m_logger.i("Found DPC URL in intent extra. Starting enrollment with the provided url");
                        userInputData = getUserInputData(persistableBundle);
                        arguments.putParcelable("zero_touch_input_data", userInputData);
                    } else if (persistableBundle.containsKey("serverURL")) {
                        m_logger.i("Found serverURL in intent extra. Starting enrollment with the provided url");
                        arguments.putString("serverURL", persistableBundle.getString
                                ("serverURL"));
                    }
                    // The analytics event fires whenever the key exists, whether or not its value
                    // is empty.
                    if (persistableBundle.containsKey("serverURL")) {
                        AnalyticsHelper.sendCustomEvent("Enrollment", "ZeroTouch");
                    }

                }
                server.setArguments(arguments);
            }
        }
        // Only a freshly created fragment is added. A restored fragment is already attached to
        // R.id.container.
        if (null == serverPresent) {
            transaction = manager.beginTransaction();
            transaction.add(R.id.container, server, "ftu_serveremail");
            transaction.commit();
        }
        // This runs on every create, including recreation, so a rotation repeats the reset unless
        // this is a post-MAM enrollment.
        clearState();
    }

    /**
     * Builds zero-touch input from provisioning extras. Credentials come from username and
     * password when username is non-empty, and otherwise from xm_username and xm_password. For
     * example, username "" and xm_username "a" give user "a" with the xm_password value. The
     * enroll-optional value is the inverse of the obligatory-management setting, and the call also
     * clears isMdmEnrollOptional.
     */
    protected UserInputData getUserInputData(final PersistableBundle
                                                     persistableBundle) {
        String serverUrl = persistableBundle.getString("serverURL");
        String userName = persistableBundle.getString("username");
        String password;
        if(!TextUtils.isEmpty(userName)) {
            password = persistableBundle.getString("password");
        }else{
            userName = persistableBundle.getString("xm_username");
            password = persistableBundle.getString("xm_password");
        }
        isMdmEnrollOptional = false;
        return new UserInputData.Builder()
                .withServerUrlOrEmailAddress(serverUrl)
                .withEnrollOptional(!(WorkUtils.isDeviceManagementObligatory(this)))
                .withUserName(userName)
                .withPassword(password).build();

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Returns the device to a pre-enrollment state unless this is a post-MAM enrollment. It clears
     * notifications, ZDM settings, the kernel service, MAM preferences, admin or profile state,
     * pinned certificates, jobs, analytics, the enrollment singleton, the BundleExtra file and the
     * saved username. It runs from onCreate and again before each discovery the fragment submits,
     * but not before the automatic retries.
     */
    private void clearState() {
        if (!isPostMAMEnroll) {
            m_logger.i("Clearing everything for a fresh start");

            // dismiss all notifications.
            NPNotification.dismissNotification(this, NPNotification.ID);
            NPNotification.dismissNotification(this, NPNotification.ERROR_ID);
            NPNotification.update();

            TellelinHelper.clearZDMSettingsWithoutDeletingDeviceId(this);

            // Stop the KS only when no selective wipe is being performed.
            if (DefaultProvider.getInstance().isSelectiveWipeBeingPerformed() == false) {
                m_logger.d("Stopping Kernel Service when cleaning slate ");
                TellelinHelper.stopKernelService(this);
            }

            // Saving the value temporarily
            boolean shouldFlipToWorkSpace = WorkUtils.shouldFlipToWorkspace(this);
            boolean isMultiModeEnabled = WorkUtils.isMultiModeEnabled(this);

            // Clearing the shared preferences
            WorkUtils.clearMAMSettings(FTUActivity.this);
            // Saving the values using new preferences
            WorkUtils.setFlipToWorkspace(this, shouldFlipToWorkSpace);
            WorkUtils.setMultiModeEnabled(this, isMultiModeEnabled);
            // Without device owner, a profile owner wipes its own managed profile, and any other
            // case drops device-admin rights. With device owner, the admin is kept and the work
            // profile is marked provisioned.
            if (!(EMMUtil.isDeviceOwner(this))) {
                DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
                ComponentName deviceAdmin = new ComponentName(this, AdminFunction.class);
                if (EMMUtil.isProfileOwner(this)) {
                    m_logger.d("Detected ProfileOwner flow. Wiping the profile");
                    // The wipeData overload that takes a reason string exists only from API 28, so
                    // older releases use the flag-only call.
                    if (Util.ATLEAST_PIE) {
                        m_logger.d("Android P");
                        dpm.wipeData(0, "Wiping profile");
                    } else {
                        m_logger.d("Not P, proceeding with wiping profile");
                        dpm.wipeData(0);
                    }
                } else {
                    dpm.removeActiveAdmin(deviceAdmin);
                }
            } else {
                m_logger.d("Setting workProfile provisioned for Device Owner flow");
                AdminUtil.setWorkProfileProvisioned(this, true);
            }

            TellelinHelper.stopKernelService(Monitor.getAppContext());
            // Pins from an earlier server are dropped, so the next server's certificate is not
            // compared against them.
            FirstSeenCertificatePinningManager.getInstance().clearAllPinnedCertificates();
            // Auth state is pointed at the FTU store id before any new enrollment starts.
            AuthManagerSingleton.setActiveStoreId(AuthManagerSingleton.FTU_STORE_ID);
            WHJobCreator.cancelAllJobs();
            AnalyticsHelper.stopAnalytics();
            EnrollmentFactory.resetEnrollment();
            // Mode 0 is MODE_PRIVATE; this empties every key in the BundleExtra file.
            getSharedPreferences("BundleExtra", 0).edit().clear().apply();
            GenericSecretVault.deleteItem(this, "username");
            verifyDeviceIdForDO();
        }
    }

    /**
     * Acts only before FTU completes, on a device-owner device whose serial type is the Android
     * ID. It wipes the secret vaults, removes MDM_SERIAL and MDM_UID from FileConfig, and then
     * creates the vaults again, in that order.
     */
    private void verifyDeviceIdForDO() {
        if (!(WorkUtils.isFtuComplete(this)) && EMMUtil.isDeviceOwner(this)) {
            if (Util.isSerialTypeAndroidId(this)) {
                m_logger.i("Resetting vaults and serial number");
                SecretVaultUtil.wipeSecretVaults(this);
                // Wipe the device id type
                SharedPreferences.Editor fileConfig = getSharedPreferences("FileConfig", Context.MODE_PRIVATE).edit();
                fileConfig.remove("MDM_SERIAL");
                fileConfig.remove("MDM_UID");
                fileConfig.apply();
                SecretVaultUtil.createSecretVaults(this);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Applies the same fade pair as onCreate to the transition away from this screen.
        overridePendingTransition(R.animator.activity_fade_in_animation, R.animator.activity_fade_out_animation);
    }

    /**
     * Called by the server fragment with the typed or provisioned address. State is cleared before
     * discovery starts. Retries from the failure callback call discoverServer directly and skip
     * this reset.
     */
    @Override
    public void sendServerInformation(String serverUrlOrEmailAddress) {
        clearState();
        discoverServer(serverUrlOrEmailAddress);
    }

    /**
     * Starts one discovery round and is also the retry entry point for the failure callback. With
     * no network, it shows an alert whose button re-enables the server field. With an empty
     * address, it shows an alert. Otherwise it builds the params on the UI thread, checks the
     * vNext flag on a pool thread, and returns to the UI thread to start the task.
     */
    void discoverServer(String emailOrServerAddress) {
        if (Utils.isNetworkAvailable(this)) {
            // proceed only if field is not empty
            if (!TextUtils.isEmpty(emailOrServerAddress)) {

                AndroidDatabaseHelper databaseHelper = AndroidDatabaseHelper.getHelper(this);
                // The params capture userInputData as it is now, so provisioned or previously
                // enrolled input reaches the task.
                AutoDiscoverTaskParams accountDiscoveryTaskParams = getAutoDiscoverTaskParams(emailOrServerAddress,
                                                                                                  databaseHelper);

                // Check off the UI thread whether the ADSvNext flag is ON; if so, switch discovery to the vNext ADS flow
                final AsyncTaskEventSinks.UIEventSink callbackHandler = getCallbackHandler();
                getThreadPoolExecutor().execute(() -> {
                    // The check is skipped while the field is true. As a result, once a failure
                    // switches vNext off, later rounds stay on the older discovery for the life of
                    // this activity.
                    if (!mADSvNextFlagOn && isADSvNextEnabled(this)) {
                        m_logger.d("FeatureToggle: FTUActivity: ads vNext");
                        mADSvNextFlagOn = true;
                        updateAdsvNext(true);
                    }

                    // The task is created and executed back on the UI thread, which is where its
                    // callbacks show dialogs.
                    this.runOnUiThread(() -> {
                        startAutoDiscovery(emailOrServerAddress, accountDiscoveryTaskParams, callbackHandler);
                    });
                });
            } else {
                Utils.displayAlertInAgent(this, getString(R.string.emptyEmailOrServerAddress));
            }
        } else {
            Utils.displayAlertWithTitleInAgent(this, this.getString(R.string.noInternet),
                    this.getString(R.string.noInternetConnection), new CustomDialog.CustomDialogListener() {
                        @Override
                        public void onDialogCanceled() {
                        }

                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            if (null != server) {
                                server.enableServerField();
                            }
                        }
                    });
        }
    }

    /**
     * Saves the vNext choice through DiscoveryManager. The failure handling reads it back through
     * isADSvNext.
     */
    void updateAdsvNext(boolean isOn) {
        DiscoveryManager.updateADSvNext(FTUActivity.this, isOn);
    }

    /**
     * Handler that drives the spinner text, spinner view and next button in the layout while
     * discovery runs.
     */
    AsyncTaskEventHandlerWithoutProgressDialog getCallbackHandler() {
        return new AsyncTaskEventHandlerWithoutProgressDialog(R.id.spinner_progress_text, FTUActivity.this,
                R.id.spinner_progress_view,
                R.id.next);
    }

    /**
     * Bundles the address, the database helper and the current userInputData. userInputData is
     * null unless provisioning or a previous enroll set it.
     */
    AutoDiscoverTaskParams getAutoDiscoverTaskParams(String emailOrServerAddress,
                                                     AndroidDatabaseHelper databaseHelper) {
        return new AutoDiscoverTaskParams(emailOrServerAddress, databaseHelper, userInputData);
    }

    /**
     * The flag check runs on the shared AsyncTask pool rather than a dedicated thread.
     */
    Executor getThreadPoolExecutor() {
        return AsyncTask.THREAD_POOL_EXECUTOR;
    }

    /**
     * Creates and runs the discovery task with a three-way callback. Success checks the server
     * type and, if usable, enrolls. Failure routes by status to a retry, a CA or vNext switch, or
     * an error. Cancellation only resets the enrollment singleton.
     */
    private void startAutoDiscovery(final String emailOrServerAddress,
                                    AutoDiscoverTaskParams accountDiscoveryTaskParams,
                                    AsyncTaskEventSinks.UIEventSink uiCallback) {
        // The task gets the application context plus this activity for UI. The callbacks capture
        // emailOrServerAddress, so every retry reuses the same input.
        autoDiscoverTask = new AutoDiscoverTask(getApplicationContext(), FTUActivity.this, uiCallback,
                new AutoDiscoverTask.AccountDiscoverTaskCallback() {
                    @Override
                    public void onAccountDiscoverySucceeded(AutoDiscoveryTaskResult result) {
                        AnalyticsUtil.setAnalyticsEnabled(FTUActivity.this, true);
                        AutoDiscoveryResult discoveryResult = result.m_Result;
                        // The lambda runs only for a valid-domain result and reports two server
                        // capabilities as analytics events. It returns Unit because the callback
                        // type is a Kotlin function.
                        result.m_Result.whenValidDomainName((s, info) -> {
                            AnalyticsHelper.sendCustomEvent("Enrollment",
                                    "CertPinningFlag",
                                    info.isCertPinningRequired() ? "Enabled" : "Disabled");
                            AnalyticsHelper.sendCustomEvent("Enrollment",
                                    "Re-enrollButton",
                                    info.isAllowReEnroll() ? "Enabled" : "Disabled");
                            return Unit.INSTANCE;
                        });
                        uiCallback.dismiss();
                        m_logger.d("Account discovery succeeded");
                        // An X1_XMS_SERVER result is refused only when the device is web-UI
                        // capable. In that case the enrollment singleton is reset and the dialog
                        // offers the WH launch intent.
                        if (discoveryResult.getServerType() == Constants.ServerType.X1_XMS_SERVER &&
                                WorkUtils.isWebUICapable(FTUActivity.this)) {
                            m_logger.d("This is Receiver.X1 and the enrollment cannot happen. " +
                                    "Please use the old WorxHome app.");
                            displayUnsupportedServerDialog(true);
                            EnrollmentFactory.resetEnrollment();
                        } else {
                            // The event records whether the processed address was an email address
                            // or a server address.
                            AnalyticsHelper.sendCustomEvent("Enrollment", "EnterUrl",
                                    result.getAddressType() == com.pelvaro.work.common.discover.Constants.AddressType.EMAIL_ADDRESS ?
                                            "Email" : "Server");
                            completeAccountDiscovery(discoveryResult, result.getProcessedAddress());
                        }
                    }

                    // Returns early once the activity is finishing, so a late result cannot enroll
                    // from a closed screen. Otherwise it either shows the workspace dialog or
                    // builds the final input and calls enroll.
                    private void completeAccountDiscovery(AutoDiscoveryResult result, String processedAddress) {
                        if (isFinishing()) {
                            return;
                        }

                        WorkspaceUtility workspaceUtility = new WorkspaceUtility();
                        if (workspaceUtility.shouldDisplayWorkspaceDialog(FTUActivity.this)) {
                            workspaceUtility.displayWorkspaceDialog(FTUActivity.this, FTUActivity.this.server);
                        } else {
                            Enrollment enrollment = EnrollmentFactory.getServerEnrollment(FTUActivity.this);

                            UserInputData.Builder builder;
                            // Without zero-touch input, the discovered input is copied if present,
                            // or else a new builder is used; both get the processed address and
                            // the enroll-optional setting. With zero-touch input, only the address
                            // is replaced, and the provisioned enroll-optional value is kept.
                            if(userInputData == null) {
                                UserInputData usrInputData = result.getUserInputData();
                                builder = usrInputData == null
                                        ? new UserInputData.Builder()
                                        .withServerUrlOrEmailAddress(processedAddress)
                                        .withEnrollOptional(!(WorkUtils.isDeviceManagementObligatory(FTUActivity.this)))
                                        : usrInputData.copy()
                                        .withServerUrlOrEmailAddress(processedAddress)
                                        .withEnrollOptional(!(WorkUtils.isDeviceManagementObligatory(FTUActivity.this)));
                            } else {
                                builder = userInputData.copy()
                                        .withServerUrlOrEmailAddress(processedAddress);

                                // During multimode, user may enter different password during enrollment
                                // profile fetch.
                                if (MultiModeFactory.getMultiModeUtils().isMultiMode(FTUActivity.this)
                                        && result.getUserInputData() != null) {
                                    // Each fetched credential replaces the provisioned one only
                                    // when it is non-empty and different. For example, provisioned
                                    // p1 and fetched p2 give p2, while an empty fetched value
                                    // keeps p1.
                                    String username = result.getUserInputData().getUsername();
                                    String password = result.getUserInputData().getPassword();
                                    if (!TextUtils.isEmpty(password) && !password.equals(userInputData.getPassword())) {
                                        m_logger.d("User updated password during enrollment profile fetch");
                                        builder.withPassword(password);
                                    }
                                    if (!TextUtils.isEmpty(username) && !username.equals(userInputData.getUsername())) {
                                        m_logger.d("User updated username during enrollment profile fetch");
                                        builder.withUserName(username);
                                    }
                                }
                            }
                            // The device-owner password reset token is set up on the UI thread
                            // before enroll is called.
                            checkAndSetPasswordResetToken(FTUActivity.this);
                            AsyncTaskEventHandlerWithoutProgressDialog callback = new AsyncTaskEventHandlerWithoutProgressDialog(R.id.spinner_progress_text,
                                    FTUActivity.this,
                                    R.id.spinner_progress_view,
                                    R.id.next);

                            // The result is stored back in the field, so the next discovery's
                            // params and any later enroll start from this input.
                            userInputData = builder.build();
                            enrollment.enroll(FTUActivity.this, FTUActivity.this, result, userInputData, callback,
                                    isPostMAMEnroll);
                        }
                    }

                    @Override
                    public void onAccountDiscoveryFailed(AutoDiscoveryTaskResult result) {
                        uiCallback.dismiss();
                        m_logger.d("Account discovery failed: " + result.getStatus().name());
                        EnrollmentFactory.resetEnrollment();
                        // On certificate mismatch, the retry dialog's cancel or negative button
                        // turns off the custom CA list if it was on. Crypto providers are
                        // re-initialised on a new thread, and the server field is re-enabled
                        // immediately either way.
                        if (result.getStatus() == AsyncTaskStatus.StatusSSLCertificateMismatchError) {
                            Utils.showReportDialogWithRetry(
                                    FTUActivity.this, FTUActivity.this,
                                    result.getErrorString(FTUActivity.this),
                                    getString(R.string.titleSSLConnectionFailed), -1,
                                    new CustomDialog.CustomDialogListener() {
                                        @Override
                                        public void onDialogCanceled() {
                                            resetCustomCA();
                                        }

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (which == DialogInterface.BUTTON_NEGATIVE) {
                                                resetCustomCA();
                                            }
                                        }

                                        private void resetCustomCA() {
                                            if (DiscoveryManager.getUseCustomCA(FTUActivity.this)) {
                                                m_logger.d("Loading default CAs again.");
                                                (new Thread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        try {
                                                            DiscoveryManager.setUseCustomCA(FTUActivity.this, false);
                                                            // Re-initialises the providers after the custom CA
                                                            // flag is cleared; an exception is only logged.
                                                            SecurityUtil.initCryptoProviders(FTUActivity.this);
                                                        } catch (Exception e) {
                                                            m_logger.e(
                                                                    "Exception occured initializing crypto library",
                                                                    e);
                                                        }
                                                    }
                                                })).start();
                                            }
                                            FTUActivity.this.server.enableServerField();
                                        }
                                    });

                        } else if (result.getStatus() == AsyncTaskStatus.StatusADSNotReachable) {
                            // Trying to contact ADS server again if status is StatusADSNotReachable
                            // if contacting for 3 times then start invoking custom CA component
                            if (mADSvNextFlagOn) {
                                m_logger.d("ADSvNext flag is enabled.. ");
                                // When the vNext lookup has turned the flag on and
                                // DiscoveryManager still reports vNext, the vNext counter is used
                                // instead. Counts 1 and 2 retry in vNext; from 3 on, vNext is
                                // switched off before the retry. The non-vNext counter is left
                                // untouched.
                                if (DiscoveryManager.isADSvNext(FTUActivity.this) == true) {
                                    mADSvNextNotReachable++;

                                    if (mADSvNextNotReachable < 3) {
                                        m_logger.i("Trying to contact ADS vNext again, attempt : " + mADSvNextNotReachable);
                                        discoverServer(emailOrServerAddress);

                                    } else {
                                        //Need to move to the non vNext...
                                        updateAdsvNext(false);
                                        discoverServer(emailOrServerAddress);
                                    }
                                    return;
                                }
                            }
                            // On the non-vNext path, counts 1 and 2 retry directly. On the third,
                            // the custom CA flag is set, the providers load the provided CA list
                            // on a new thread, and discovery retries on the UI thread only if that
                            // load succeeds.
                            mADSNotReachable++;
                            if (mADSNotReachable < 3) {
                                m_logger.i("Trying to contact ADS again, attempt : " + mADSNotReachable);
                                discoverServer(emailOrServerAddress);
                            } else {
                                DiscoveryManager.setUseCustomCA(FTUActivity.this, true);
                                (new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            m_logger.d(
                                                    "auto-discovery service loading custom CA list");
                                            SecurityUtil.initCryptoProvidersWithProvidedCA(
                                                    FTUActivity.this);
                                            // The retry hops to the UI thread because
                                            // discoverServer shows dialogs and starts the
                                            // discovery task.
                                            FTUActivity.this.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    discoverServer(emailOrServerAddress);
                                                }
                                            });
                                        } catch (Exception e) {
                                            m_logger.e(
                                                    "auto-discovery service was unable to load custom CA's");
                                        }
                                    }
                                })).start();
                                // Reset on the UI thread right after the load starts, so the next
                                // series of three begins at zero even while the load is still
                                // running.
                                mADSNotReachable = 0;
                            }
                        } else if (result.getStatus() != AsyncTaskStatus.StatusSSLCertificateRejected) {

                            // For example, StatusSocketTimeout maps to autentTrustError, and a
                            // status with no mapping keeps discovery_failed.
                            int errorMessage = R.string.discovery_failed;

                            if (result.getStatus() == AsyncTaskStatus.StatusSSLException) {

                                errorMessage = R.string.strInvalidServerCert;

                            } else if (result.getStatus() ==
                                    AsyncTaskStatus.StatusSSLProtocolException) {

                                errorMessage = R.string.strInvalidClientCert;

                            } else if (result.getStatus() ==
                                    AsyncTaskStatus.StatusSocketTimeout) {

                                errorMessage = R.string.autentTrustError;

                            } else if (result.getStatus() ==
                                    AsyncTaskStatus.StatusADSCertificateMismatch) {
                              // For a certificate mismatch while vNext is active, discovery is
                              // always retried. Below three only the count grows; at three, vNext
                              // is switched off and the count resets. The non-vNext counter is not
                              // touched on this path.
                              if (mADSvNextFlagOn) {
                                    m_logger.d("ADSvNext flag is not enabled.. ");
                                    if (DiscoveryManager.isADSvNext(FTUActivity.this) == true) {
                                        mADSvNextCertFailedAttempt++;
                                        m_logger.d("count " + mADSvNextCertFailedAttempt);
                                        if (mADSvNextCertFailedAttempt < 3) {
                                            m_logger.i("Trying to fetch certs again from server, attempt : " +
                                                    mCertFailedAttempt);
                                        } else {
                                            m_logger.i("Exit out of ADS vNext flow");
                                            updateAdsvNext(false);
                                            mADSvNextCertFailedAttempt = 0;
                                        }

                                        discoverServer(emailOrServerAddress);
                                        return;
                                    }
                                }
                                // Non-vNext certificate mismatch: attempts 1 and 2 retry. The
                                // third resets the count and shows a retry dialog whose cancel or
                                // negative button re-enables the server field. This status never
                                // reaches displayError.
                                mCertFailedAttempt++;

                                if (mCertFailedAttempt < 3) {
                                    m_logger.i("Trying to fetch certs again from server, attempt : " +
                                            mCertFailedAttempt);
                                    discoverServer(emailOrServerAddress);
                                } else {
                                    mCertFailedAttempt = 0;
                                    m_logger.i("exceeded attempt for fetching certs");
                                    Utils.showReportDialogWithRetry(FTUActivity.this, FTUActivity.this,
                                            result.getErrorString(FTUActivity.this),
                                            getString(R.string.titleADSNotReachable), -1,
                                            new CustomDialog.CustomDialogListener() {
                                                @Override
                                                public void onDialogCanceled() {
                                                    server.enableServerField();

                                                }

                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    if (which == DialogInterface.BUTTON_NEGATIVE) {
                                                        server.enableServerField();
                                                    }
                                                }
                                            });

                                }

                            } else {
                                // Any other status switches off an active vNext mode, so the next
                                // manual attempt uses the older discovery. The chosen message is
                                // then shown in the fragment.
                                if (mADSvNextFlagOn && DiscoveryManager.isADSvNext(FTUActivity.this) == true) {
                                    updateAdsvNext(false);
                                }
                                server.displayError(getString(errorMessage));
                            }
                        } else {
                            FTUActivity.this.server.enableServerField();
                        }
                    }

                    @Override
                    public void onAccountDiscoveryCancelled() {
                        // Only the enrollment singleton is reset when the task is cancelled.
                        EnrollmentFactory.resetEnrollment();
                    }
                });

        // execute runs the task on AsyncTask's default executor, not the thread pool used for the
        // flag check.
        autoDiscoverTask.execute(accountDiscoveryTaskParams);
    }


    /**
     * Display an alert dialog for unsupported server.
     * <p>
     * If error message is displayed for Receiver.X1 server, a button will be shown to open up the old
     * Worx Home application.
     */
    private void displayUnsupportedServerDialog(final boolean isX1Server) {
        String title;
        String message;
        int buttonTextId;
        boolean showCancel;
        Intent intent = null;

        // Both cases show a continue button and a cancel button. They differ only in the title,
        // message and launch intent.
        if (isX1Server) {
            title = getString(R.string.cannotUseReceiverTitle);
            message = getString(R.string.enrollementBlockedForX1);
            buttonTextId = R.string.continue_button;
            showCancel = true;
            intent = Utils.getWHLaunchIntent(this);
        } else {
            title = getString(R.string.strUseCitrixReceiver);
            message = getString(R.string.enrollementBlockedForReceiver);
            buttonTextId = R.string.continue_button;
            showCancel = true;
            intent = Utils.getClassicReceiverLaunchIntent(this);
        }

        displayUnsupportedServerDialog(title, message, intent, buttonTextId, showCancel);
    }

    /**
     * Shows the cancel button only when showCancel is set. Any button press re-enables the server
     * field. The positive button, when an intent exists, starts that intent and closes this
     * screen.
     */
    private void displayUnsupportedServerDialog(final String title, final String message, final Intent intent, final int
            buttonTextId, final boolean showCancel) {
        Utils.displayAlert(FTUActivity.this, title,
                message, buttonTextId,
                -1, showCancel ? R.string.strCancel : -1,
                new CustomDialog.CustomDialogListener() {
                    @Override
                    public void onDialogCanceled() {
                    }

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (FTUActivity.this.server != null) {
                            FTUActivity.this.server.enableServerField();
                        }
                        if (which == DialogInterface.BUTTON_POSITIVE && null != intent) {
                            startActivity(intent);
                            FTUActivity.this.finish();
                        }
                    }
                }, true);
    }

    // If the user is enrolled and there are errors, do a selective wipe.
    @Override
    public void deleteAccount(final String logMessage) {
        (new Thread(new Runnable() {
            // Runs off the UI thread. It does a selective wipe through the EMM provider, starts
            // the kernel service job, and clears the terms acceptance flag, in that order. The
            // caller returns at once, so onCreate shows its dialogs while the wipe is still
            // running.
            @Override
            public void run() {
                // Perform Selective Wipe
                EMMProviderFactory.getEMMType(FTUActivity.this).selectiveWipe(KernelService
                        .shtp, FTUActivity.this, true, false);
                m_logger.i("Performed Selective Wipe : " + logMessage);
                m_logger.d("KernelService called from deleteAccount in FTUActivity");
                KernelServiceHelper.startForTask(getApplicationContext(), "kernel_service_job_down");
                // Reset the value of acceptance of T & C so that it can be obtained again.
                EnrollUtil.setTANDCAcceptanceStatus(false, FTUActivity.this);
            }
        })).start();

    }

    @Override
    public void onBackPressed() {
        // Cancels any running discovery with interruption and removes the stored original address.
        // commit writes synchronously, so the key is gone before the default back handling closes
        // the screen.
        m_logger.i("Back button pressed, exit the app");
        if (autoDiscoverTask != null) {
            autoDiscoverTask.cancel(true);
        }
        // Reset the original user input address stored in the connection preferences
        SharedPreferences davUrlPref = getSharedPreferences("FileConn", Context
                .MODE_PRIVATE);
        SharedPreferences.Editor davUrlPrefEditor = davUrlPref.edit();
        davUrlPrefEditor.remove("oringinalUserInputAddress");
        davUrlPrefEditor.commit();
        super.onBackPressed();
    }

    @Override
    public void displayError(String error) {
        // Forwards the message to the server fragment, which displays it.
        server.displayError(error);
    }

    @Override
    public boolean toggleServerField(boolean enable) {
        // Needs the fragment's view to exist. Before the view is created or after it is destroyed
        // nothing changes, yet enable is still returned as given.
        if (server != null && server.getView() != null) {
            // The field is looked up by the id test inside the fragment's view.
            EditTextCustom editTextCustom = server.getView().findViewById(R.id.test);
            if (enable) {
                editTextCustom.enable();
            } else {
                editTextCustom.disable();
            }
        }
        return enable;
    }

    /**
     * Acts only for device owner on Android O or later, where the reset-token API exists. An
     * inactive token is set. An active token with no value stored under resetDevicePasswordToken
     * in the vault is cleared and set again, so the vault and the platform agree. Any exception is
     * logged, and enrollment continues.
     */
    private void checkAndSetPasswordResetToken(Context context) {
        if (EMMUtil.isDeviceOwner(context) && Util.ATLEAST_OREO) {
            m_logger.i("This is device owner setup, set password reset token during FTU");
            DevicePasswordTokenHelper mDevicePasswordTokenHelper = new DevicePasswordTokenHelper();
            DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context
                    .DEVICE_POLICY_SERVICE);
            ComponentName deviceAdmin = AndroidWorkProvider.getComponentName(this);
            try {
                if (!dpm.isResetPasswordTokenActive(deviceAdmin)) {
                    m_logger.d("password reset token is not active, set it now");
                    mDevicePasswordTokenHelper.setRestDevicePasswordToken(context, dpm);
                } else if (GenericSecretVault.getValue(this, "resetDevicePasswordToken") ==
                        null) {
                    m_logger.d("password reset token is active but it's not saved in SH. " +
                            "Clear the token and reset it now.");
                    dpm.clearResetPasswordToken(deviceAdmin);
                    mDevicePasswordTokenHelper.setRestDevicePasswordToken(context, dpm);
                } else {
                    m_logger.d("password reset token is already active");
                }
            } catch (Exception e) {
                m_logger.e("got exception in during set password reset token", e);
            }
        }
    }

    /**
     * Returns true only for flag status 2. Before any refresh time is stored, it fetches flags
     * through the agent, commits them, and reads use-vnext-ads. After that, it reads the cached
     * status from FeatureFlagController.
     */
    protected boolean isADSvNextEnabled(Context context) {

        String lastRefreshDate = FlagSchedulerUtils.getLastClientFlagRefreshTime();
        int flag = -2;

        // A flag status of 2 means the flag is on
        if (lastRefreshDate == null) {
            LaunchDarklyFeatureAgent ldAgent = getLdAgent(context);
            Map<String, Integer> newFlags = ldAgent.fetchFlags();
            ldAgent.commitFlags(newFlags);
            Integer value = newFlags.get("use-vnext-ads");
            // Only an exact 2 counts; a missing key or any other value leaves the -2 default,
            // giving false.
            if (value != null && value.intValue() == 2) {
                flag = 2;
            }
        } else {
            flag = FeatureFlagController
                    .getFlagStatus("use-vnext-ads");
        }
        boolean isEnabled = (flag == 2);

        m_logger.i("FeatureToggle: FTUActivity: ads vNext " + isEnabled);

        return isEnabled;
    }

    /**
     * Creates a new agent on each call. It is used only while no flag refresh time has been
     * stored.
     */
    LaunchDarklyFeatureAgent getLdAgent(Context context) {
        return new LaunchDarklyFeatureAgent(context);
    }
}
