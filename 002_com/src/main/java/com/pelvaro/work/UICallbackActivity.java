/*
 * Abstract base activity that gives background threads a blocking UI bridge through
 * IUIActivityCallback. A thread can start an activity and wait for its result, launch one, or run
 * a callback on the UI thread and wait for it to report completion. These calls are coordinated on
 * m_synLock and fail once onDestroy has cleared the visible activity. Each window has autofill
 * turned off and is locked to portrait where configured. On every resume except in SignInActivity,
 * the activity checks the enrollment permissions and shows one dialog whose buttons request them,
 * open system settings, or finish the activity.
 */
package com.pelvaro.work;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.pelvaro.work.activities.ActivitiesManager;
import com.pelvaro.work.activities.SignInActivity;
import com.pelvaro.work.common.LaunchIntentClient;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.common.permissions.PermissionUtil;
import com.pelvaro.work.customviews.CustomDialog;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;
import com.tellelin.R;

public abstract class UICallbackActivity extends AppCompatActivity implements IUIActivityCallback {

    private static Logger logger = Logger.getLogger(UICallbackActivity.class);

    /**
     * Results are captured only for this request code; onActivityResult hands any other code to
     * the superclass.
     */
    private static final int m_requestCode = 1006;

    /**
     * This is never reset. A wait woken by onDestroy throws instead of returning a code.
     */
    private int m_resultCode = -1;

    /**
     * Guarded by m_synLock and cleared before each launch, so only a result for the current
     * request ends the wait.
     */
    private boolean m_hasResult = false;

    private final Object m_synLock = new Object();

    boolean m_isSafeToReturnActivity = false;
    /**
     * Created lazily by getPermissionUtil; read it only through that method.
     */
    private PermissionUtil permissionUtil;
    /**
     * Keeps repeated resumes from stacking a second dialog; cleared when any dialog button is
     * clicked.
     */
    private boolean isPermissionDialogShowing;

    CustomDialog.CustomDialogListener customDialogListener = new CustomDialog.CustomDialogListener() {

        @Override
        public void onDialogCanceled( ) {
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {

            isPermissionDialogShowing = false;

            switch (which) {

                case DialogInterface.BUTTON_POSITIVE:
                    // When this check passes, the system prompt is requested with code 1001, which
                    // onRequestPermissionsResult matches; otherwise the user is sent to the system
                    // settings screen.
                    if(getPermissionUtil().isPermissionRationaleAllowed(PermissionUtil.ENROLLMENT_PERMISSIONS)) {
                        logger.d("Requesting permissions");
                        try {
                            getPermissionUtil().requestPermissions(UICallbackActivity.this,
                                    PermissionUtil.ENROLLMENT_PERMISSIONS, 1001);
                        } catch (IllegalArgumentException iae) {
                            // The failure is only printed; the flag is already cleared, so the
                            // next resume shows the dialog again if permissions are still missing.
                            iae.printStackTrace();
                        }
                    }
                    else {
                        logger.d("Going to settings page");
                        getPermissionUtil().launchSystemSettingsActivity(UICallbackActivity.this);
                    }
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    logger.d("Exiting app");
                    finish();
                    break;
                // Any other button also finishes the activity.
                default:
                    finish();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // setImportantForAutofill exists only from API 26, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Disable autofill
            getWindow().getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }

        // Lock to portrait where configured, except on Android O
        if (getResources().getBoolean(R.bool.portrait_only) &&
                Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setSafeToReturnActivity(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        setSafeToReturnActivity(true);
        ActivitiesManager.getInstance().registerContext(this);
        // SignInActivity skips the check and so never shows the dialog; onDestroy mirrors this
        // when it dismisses the dialog.
        if(!(this instanceof SignInActivity)) {
            checkAndRequestPermissions();
        }
        // Reapplied on every resume.
        WorkUtils.setScreenCaptureState(getWindow(), this);
    }

    @Override
    protected void onDestroy() {
        // Cleared first, so blocked background threads are woken and fail instead of waiting on a
        // destroyed activity.
        setSafeToReturnActivity(false);
        if (getPermissionUtil().isPermissionDialogShown() && !(this instanceof SignInActivity)) {
            getPermissionUtil().dismissPermissionDialog();
        }
        super.onDestroy();
    }

    private void setSafeToReturnActivity(boolean isSafe) {
        // Same monitor as getVisibleActivity, so a reader sees the flag as last written; m_synLock
        // is locked separately afterwards.
        synchronized (this) {
            this.m_isSafeToReturnActivity = isSafe;
        }
        if (!isSafe) {
            // Wake up any background thread waiting on this activity
            synchronized (m_synLock) {
                m_synLock.notifyAll();
            }
        }
    }

    @Override
    synchronized public Activity getVisibleActivity() {
        return m_isSafeToReturnActivity ? this : null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (m_requestCode != requestCode)
            super.onActivityResult(requestCode, resultCode, data);
        else {
            synchronized (m_synLock) {
                m_resultCode = resultCode;
                m_hasResult = true;
                m_synLock.notifyAll();
            }
        }
    }

    @Override
    public int startActivityAndWaitForResult(final Intent intent) throws DeliveryServicesException {
        // The result is delivered by onActivityResult on the UI thread, so this must be called
        // from another thread or the wait cannot end.
        if (!m_isSafeToReturnActivity) throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorSilentAuthFailed);

        synchronized (m_synLock) {
            m_hasResult = false;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Activity.runOnUiThread with a plain Runnable, not the IUIActivityThreadRunnable
                // overload below.
                startActivityForResult(intent, m_requestCode);
            }});
        synchronized (m_synLock) {
            // Wait until the result code is set. This is set by the UI thread.
            try {
                while (!m_hasResult) {
                    // Checked while holding m_synLock, which wait then releases, so a notifyAll
                    // from onDestroy cannot land in the gap and be lost.
                    if (getVisibleActivity() == null) throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorSilentAuthFailed);
                    m_synLock.wait();
                }
            } catch (InterruptedException e) {
                // An interrupt is reported as a user cancel, not as a result.
                Thread.currentThread().interrupt();
                throw new DeliveryServicesException(AsyncTaskStatus.StatusUserCancelled);
            }
            return m_resultCode;
        }
    }

    @Override
    public void launchActivity(final Intent intent) throws DeliveryServicesException {
        if (!m_isSafeToReturnActivity) throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorSilentAuthFailed);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startActivity(intent);
            }});
    }

    @Override
    public void runOnUiThread(final IUIActivityThreadRunnable runnable) throws DeliveryServicesException {
        Activity activity = getVisibleActivity();
        if (activity == null || activity.isFinishing()) {
            throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorSilentAuthFailed);
        }
        // 0 while pending, 1 when the runnable reports completion, -1 if it was skipped; held in
        // an array so the inner classes can write to it.
        final int[] outcome = {0};
        synchronized (m_synLock) {
            // Run on the UI thread only if the activity associated is not being destroyed.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Activity activity = getVisibleActivity();
                    if (activity == null || activity.isFinishing()) {
                        // Notify before skipping the runnable, so the background thread wakes and
                        // the check below reports the failure.
                        synchronized (m_synLock) {
                            outcome[0] = -1;
                            m_synLock.notifyAll();
                            // Returning inside the synchronized block still releases m_synLock.
                            return;
                        }
                    }
                    // The background thread is released only when the runnable calls
                    // notifyBackgroundThreadOnCompletion, which may come after run returns.
                    runnable.run(UICallbackActivity.this, new IUIActivityThreadRunnable.IUIActivityThreadRunnableCallback() {
                        @Override
                        public void notifyBackgroundThreadOnCompletion() {
                            synchronized (m_synLock) {
                                outcome[0] = 1;
                                m_synLock.notifyAll();
                            }
                        }
                    });
                }
            });

            // Blocks until notification from the UI thread.
            try {
                // Stops on a set outcome or a cleared visible activity; wakeups meant for other
                // waiters on the shared lock just repeat the test.
                while (outcome[0] == 0 && getVisibleActivity() != null) {
                    m_synLock.wait();
                }
                // Null here means onDestroy woke the thread; -1 means the runnable was skipped.
                Activity activityInLoop = getVisibleActivity();
                if (activityInLoop == null || outcome[0] != 1) {
                    throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorSilentAuthFailed);
                }
            } catch (InterruptedException interruptedException) {
                throw new DeliveryServicesException(AsyncTaskStatus.StatusUserCancelled);
            }
        }
    }

    private void checkAndRequestPermissions() {
        // When launched from the setup wizard, the intent's is_setup_wizard extra, true when
        // absent, is saved as setupWizard in the private startUp preferences.
        if(LaunchIntentClient.isSetupWizardLaunched(getIntent())) {
            logger.i("We are launching in device owner using setup wizard.");
            SharedPreferences sharedPreferences = getSharedPreferences("startUp", 0);
            boolean isLaunchedFromSetupWizard = getIntent().getBooleanExtra("is_setup_wizard", true);
            sharedPreferences.edit().putBoolean("setupWizard", isLaunchedFromSetupWizard).apply();
        }

        if (!getPermissionUtil().isRequiredPermissionsGranted(this)) {
            logger.d("Showing the permission dialog");
            // Without this guard, each resume with permissions still missing would show another
            // dialog.
            if(!isPermissionDialogShowing) {
                isPermissionDialogShowing = true;
                getPermissionUtil().showPermissionsDialog(this, PermissionUtil.ENROLLMENT_PERMISSIONS,
                        customDialogListener, false);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only code 1001 from the dialog listener is handled here. A denial is not acted on; the
        // next onResume checks again and shows the dialog.
        if(requestCode == 1001) {
            if(getPermissionUtil().isRequiredPermissionsGranted(permissions, grantResults)) {
                logger.d("Enrollment permissions are granted");
            }
        }
        else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private PermissionUtil getPermissionUtil() {
        // Creates the instance on first use and returns the same one afterwards.
        return permissionUtil == null ? permissionUtil = new PermissionUtil() : permissionUtil;
    }
}
