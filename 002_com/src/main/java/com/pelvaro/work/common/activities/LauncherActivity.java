/*
 * Drives app startup: it decides when initialization can run, posts the launch-intent build and
 * the spinner onto the main thread, and acts on the task's callback. onCreate initializes only
 * when first-time setup is complete and the required permissions are granted. Otherwise onResume
 * does it once the permissions are granted, and initNeeded keeps it from running twice. A single
 * lazily created Handler carries every delayed post, so onDestroy can drop the pending launch and
 * spinner together before cancelling the background build. After enrollment, signalled by a cached
 * server mode, initialization also checks whether reinitialization after direct boot is needed and
 * schedules the feature-flag job.
 */
package com.pelvaro.work.common.activities;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.UserManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvaro.work.BaiduPrivacyPolicyProvider;
import com.pelvaro.work.EMM.AndroidWork.AndroidWorkProvider;
import com.pelvaro.work.EMM.EMMUtil;
import com.pelvaro.work.UICallbackActivity;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.common.asynctasks.LaunchIntentTask;
import com.pelvaro.work.common.asynctasks.params.LaunchIntentTaskParams;
import com.pelvaro.work.common.asynctasks.results.LaunchIntentTaskResult;
import com.pelvaro.work.common.permissions.PermissionUtil;
import com.pelvaro.work.customviews.CustomDialog;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.featureflag.FeatureFlagJob;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.securityutils.SecurityUtil;
import com.tellelin.R;
import com.tellelin.android.util.Utils;
import com.tellelin.monitor.Monitor;

/**
 * Entry activity. It shows a delayed spinner, builds the launch intent on a background task,
 * starts that intent and then finishes itself; a setup wizard launch first waits for its result.
 */
public class LauncherActivity extends UICallbackActivity {
    /**
     * Read once in onCreate from the starting intent, then merged into the built launch intent
     * when the build succeeds.
     */
    private Bundle mExtras;
    private static final Logger logger = Logger.getLogger("LauncherActivity");
    /**
     * Cleared by initialize, so onResume does not initialize again after onCreate already has.
     */
    private boolean initNeeded = true;
    private ImageView spinner;
    private TextView spinnerText;
    private AnimationDrawable frameAnimation;
    private Handler handler;
    private ServiceConnection sConn;
    /**
     * Links onActivityResult to the setup-wizard launch started with startActivityForResult.
     */
    private final int EXTRA_DEVICE_OWNER_INTENT_REQUEST_CODE = 15123;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.i("Secure Hub launched");
        logger.d("OnCreate");

        setContentView(R.layout.launcher_activity_worxhome);
        spinner = findViewById(R.id.spinner_progress_view);
        spinnerText = findViewById(R.id.spinner_progress_text);
        // The cast requires the spinner's background to be an AnimationDrawable, or onCreate
        // throws ClassCastException.
        frameAnimation = (AnimationDrawable) spinner.getBackground();
        mExtras = getIntent().getExtras();

        clearFactoryReset();

        // check if BAIDU auto prompt to get user's Privacy Policy approval
        Intent prompBaiduPrivacyPolicy = BaiduPrivacyPolicyProvider
                .displayPrivacyWarning(getApplicationContext());
        // A null result means no privacy prompt is needed. When there is one, it is started on top
        // and startup continues.
        if (prompBaiduPrivacyPolicy != null) {
            startActivity(prompBaiduPrivacyPolicy);
        }

        PermissionUtil permissionUtil = new PermissionUtil();

        // Both conditions are needed here. If setup is not complete, onResume still initializes
        // later, because it checks only permissions and initNeeded.
        if(WorkUtils.isFtuComplete(Monitor.getAppContext()) && permissionUtil.isRequiredPermissionsGranted(this)) {
            logger.d("Got the permissions");
            initialize();
        }
    }

    private void clearFactoryReset() {
        // Clearing a user restriction needs device-owner rights, so other installs return before
        // touching DevicePolicyManager.
        if (!EMMUtil.isDeviceOwner(this)) {
            logger.i("Not device owner. Cannot clear factory reset  settings");
            return;
        }
        DevicePolicyManager mDevicePolicyManager = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
        if (mDevicePolicyManager != null) {
            logger.i("Enabling factory reset for COSU devices");
            mDevicePolicyManager
                    .clearUserRestriction(AndroidWorkProvider.getComponentName(this),
                            UserManager.DISALLOW_FACTORY_RESET);
        }
    }

    void initialize() {
        logger.d("initialize");
        // The launch is posted with a 100 ms delay rather than run at once. Since initialize runs
        // on the main thread, the crypto setup below finishes before the launch task starts.
        startActivityToLaunch(mExtras);

        try {
            SecurityUtil.initCryptoProviders(this);
        } catch (Exception e) {
            logger.e("Exception occured initializing crypto library", e);
        }

        // The spinner appears only after 300 ms, later than the launch post. onDestroy removes it
        // if it is still pending.
        runOnUiThreadDelayed(() -> {
            spinner.setVisibility(View.VISIBLE);
            spinnerText.setVisibility(View.VISIBLE);
            frameAnimation.start();
        }, 300);

        // Set before the server-mode check, so initialize never runs a second time for this
        // instance, even when that check skips the rest.
        initNeeded = false;
        // A cached server mode means the device has enrolled, so also schedule feature flag updates.
        String serverMode = WorkUtils.getServerMode(Monitor.getAppContext());
        // A null or empty server mode skips both the direct-boot reinit check and the feature-flag
        // scheduling.
        if (!TextUtils.isEmpty(serverMode)) {
            logger.d("FeatureToggle: Set background scheduler for feature flag updates");
            logger.d("Initialize after directboot");
            initializeAfterDirectBoot();
        }
    }

    public void initializeAfterDirectBoot() {
        // The reinit check runs only when the reinit marker exists.
        if (WorkUtils.isReinitSPExists()) {
            logger.d("We need to check if reinit required after directboot");
            initializeDirectBootIfRequired();
        } else {
            logger.d("We never went to directboot, no need to reinit");
        }
        try {
            logger.d("Starting featureflag job");
            // If scheduling throws, the reinit check runs again. That call is guarded by the same
            // required-or-not test in initializeDirectBootIfRequired.
            FeatureFlagJob.schedulePeriodicJob();
        } catch (Exception e) {
            logger.e("Exception" + e.getMessage());
            logger.d("Initialize after directboot");
            initializeDirectBootIfRequired();
        }
    }

    void initializeDirectBootIfRequired() {
        // Skips reinitialization when it has already been done elsewhere, so repeated calls do not
        // redo it.
        if (WorkUtils.isInitializationAfterDirectBootRequired()) {
            logger.d("Looks like re init not done from mystartupin, we need to reinit now");
            WorkUtils.initializeAfterDirectBoot(Monitor.getAppContext());
        } else {
            logger.d("reinit already called from Mystartupin");
        }
    }


    /**
     * Posts to the main looper whatever thread calls it. Every delayed task shares this one
     * handler, which lets onDestroy remove them all in one call.
     */
    void runOnUiThreadDelayed(Runnable task, int millis) {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        handler.postDelayed(task, millis);
    }

    void startActivityToLaunch(Bundle extras) {
        runOnUiThreadDelayed(() -> startLauncherTask(extras), 100);
    }

    @Override
    protected void onDestroy() {
        // A null token removes all pending posts, so neither the launch task nor the spinner
        // reveal runs after destruction.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        // Cancels the intent build if it is still running. The flag allows the worker thread to be
        // interrupted.
        if (taskResultAsyncTask != null) {
            taskResultAsyncTask.cancel(true);
        }
        if (sConn != null) {
            unbindService(sConn);
            sConn = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        logger.d("onResume");
        WorkUtils.printInstrumentationPerfData("X1PerfInstruLaunch00"); //For all Launch..
        this.overridePendingTransition(R.animator.activity_fade_in_animation, 0);

        //Clear pending selective wipe
        SharedPreferences prefs = this.getSharedPreferences("FileConn", Context.MODE_PRIVATE);
        // clear() removes every key in the FileConn preferences, not only the selectiveWipe flag.
        if (prefs.getBoolean("selectiveWipe", false)) {
            logger.d("A selective wipe was initiated and executed. Clearing the pending flag.");
            prefs.edit().clear().apply();
        }
        // Read and update the config for flipToWorkspaceAfterEnrollment
        updateFlipToWorkspaceValue(getIntent());

        PermissionUtil permissionUtil = new PermissionUtil();

        if (initNeeded && permissionUtil.isRequiredPermissionsGranted(this)) {
            logger.d("Got the permissions");
            initialize();
        }
    }

    private void updateFlipToWorkspaceValue(Intent intent) {
        boolean isFlipToWorkspaceEnabled = intent.getBooleanExtra("flipToWorkspace", false);
        WorkUtils.setFlipToWorkspace(LauncherActivity.this, isFlipToWorkspaceEnabled);
        logger.d("Should flip to Workspace after enrollment? " + isFlipToWorkspaceEnabled);
    }

    @Override
    protected void onPause() {
        super.onPause();
        logger.d("onPause");
        this.overridePendingTransition(0, R.animator.activity_fade_out_animation);
    }

    /**
     * Kept in a field so onDestroy can cancel it.
     */
    AsyncTask<LaunchIntentTaskParams, Void, LaunchIntentTaskResult> taskResultAsyncTask;

    private void startLauncherTask(final Bundle extras) {
        // The builder reads the activity's own intent, and the extras captured in onCreate are
        // merged separately on success.
        LaunchIntentTaskParams taskParams = new LaunchIntentTaskParams(this, getIntent());
        taskResultAsyncTask = new LaunchIntentTask(this, this, null, new LaunchIntentTask.LaunchIntentTaskCallback() {
            @Override
            public void onLaunchIntentBuildSucceeded(LaunchIntentTaskResult resultVal) {
                logger.d("Intent build succeeded");
                Intent intent = resultVal.getIntent();
                if (extras != null) {
                    // putExtras replaces any key the built intent already has, so launcher extras
                    // take precedence.
                    intent.putExtras(extras);
                }

                // The flag is checked after the merge, so it can come from either the built intent
                // or the launcher extras. In that case the activity stays open to receive the
                // result.
                if(intent.getBooleanExtra("is_setup_wizard", false)) {
                    logger.i("Starting activity for result in DO mode");
                    startActivityForResult(intent, EXTRA_DEVICE_OWNER_INTENT_REQUEST_CODE);
                } else {
                    startActivity(intent);
                    finish();
                }

                disableSpinner();
            }

            @Override
            public void onLaunchIntentBuildFailed(LaunchIntentTaskResult resultVal) {
                logger.d("Intent build failed: " + resultVal.getStatus().name());

                disableSpinner();
                // The trust alert appears only when the status is a rejected SSL certificate and
                // the built intent asks for that handling. Every other failure finishes straight
                // away.
                if ((resultVal.getStatus() == AsyncTaskStatus.StatusSSLCertificateRejected) && (resultVal.getIntent() != null &&
                        resultVal.getIntent().getBooleanExtra("handleNetworkDiscoveryException", false))) {
                    logger.i("Displaying Server Not trusted Alert");
                    Utils.displayAlertWithTitleInAgent(LauncherActivity.this, null, getString(R.string.autentTrustError), new CustomDialog.CustomDialogListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }

                        @Override
                        public void onDialogCanceled() {

                        }
                    });
                } else {
                    finish();
                }
            }

            @Override
            public void onLaunchIntentBuildCanceled() {
                logger.d("Intent build canceled: ");
                disableSpinner();
                finish();
            }
        }).execute(taskParams);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        logger.i("On Activity result for DO flow");

        // A successful result is passed on to this activity's own caller before finishing. Any
        // other result code shows a toast and leaves the activity open.
        if (requestCode == EXTRA_DEVICE_OWNER_INTENT_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            } else {
                logger.e("Failed to provision a device in DO flow: " + resultCode);
                Toast.makeText(this,"Failed to provision in device owner mode. Try again", Toast.LENGTH_SHORT).show();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    /**
     * Called from each build callback, so the spinner stops whatever the outcome.
     */
    private void disableSpinner() {
        spinner.setVisibility(View.GONE);
        spinnerText.setVisibility(View.GONE);
        frameAnimation.stop();
    }
}
