/*
 * Static helpers that take a device out of enrollment and send the user back to FTUActivity.
 * reEnroll runs deEnroll on a worker thread, which starts the kernel service, schedules a
 * selective wipe, marks account deletion in shared preferences and then waits. Back on the UI
 * thread, it judges success by whether the device admin is still active. A failure allows one
 * retry, counted by the static retriesRemainingForReEnroll; a second failure removes the device
 * admin itself before returning to FTU. Other helpers hand provisioning to the EMM provider,
 * unenroll after enrollment errors and schedule the three-day ADS refresh.
 */
package com.tellelin.enroll;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.pelvaro.work.EMM.EMMProviderFactory;
import com.pelvaro.work.Result;
import com.pelvaro.work.ServerType;
import com.pelvaro.work.authcontroller.AuthManagerSingleton;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.common.TellelinHelper;
import com.pelvaro.work.common.activities.FTUActivity;
import com.pelvaro.work.customviews.CustomDialog;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.gui.ProgressDialogUtil;
import com.pelvaro.work.job.AdsRefreshAlarmJob;
import com.pelvaro.work.job.KernelServiceHelper;
import com.pelvaro.work.log.Logger;
import com.tellelin.R;
import com.tellelin.android.util.Utils;
import com.tellelin.communication.SHTP;
import com.tellelin.configuration.AdminFunction;
import com.tellelin.configuration.AdminUtil;

import java.util.Map;

public class EnrollClient {


    private static Logger logger = Logger.getLogger("EnrollClient");
    /**
     * Shared by every reEnroll call in the process. It starts at 1 and retryReEnroll lowers it;
     * nothing in this class raises it again, so once the one retry is used, later failures go
     * straight to clean-up.
     */
    private static int retriesRemainingForReEnroll = 1;
    /**
     * Milliseconds deEnroll waits after scheduling the wipe when asked to sleep, before reEnroll
     * checks the admin state.
     */
    private static final int DEENROLL_TIMEOUT = 25000;



    public static void reEnroll(final Activity context){

        // Without a network, nothing is started or retried, and the retry count is left unchanged.
        if(!Utils.isNetworkAvailable(context.getApplicationContext())) {
            context.runOnUiThread(new Runnable() {
                public void run() {
                    // User loses an opportunity to re-enroll, but we should not proceed with re-enrollment unless we have network.
                    Utils.displayAlertInAgent(context, context.getString(R.string.strNeedNetworkToReEnroll ), null);
                }
            });
            return;
        }

        final ProgressDialogUtil.TransparentProgressDialog progressDialog;
        // A progress dialog cannot be shown on a finishing or destroyed activity. With none shown,
        // the result block below is skipped entirely, so no outcome alert or FTU redirect appears.
        if(context.isFinishing() || context.isDestroyed()){
            progressDialog = null;
        }else{
            progressDialog = ProgressDialogUtil.createProgressDialog(context, context.getLayoutInflater(), context.getString(R.string.deEnrollInProgress),
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) { }
                    }, false, false);

            progressDialog.show();
        }
        new Thread(new Runnable() {
            public void run() {

                // Runs off the UI thread because deEnroll with sleep set to true blocks for
                // DEENROLL_TIMEOUT.
                deEnroll(context.getApplicationContext(), true);
                logger.i("Schedule Selective Wipe : Re-enroll ");
                context.runOnUiThread(new Runnable() {
                    public void run() {
                        try{
                            // The outcome is shown only while the progress dialog is still up. If
                            // it was dismissed some other way, no alert or redirect follows.
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                                // An inactive device admin is taken as proof that deletion
                                // succeeded; either the button or a cancel then returns to FTU.
                                if (!AdminUtil.isAdminActive(context.getApplicationContext(), logger)) {
                                    Utils.displayAlert(context,
                                            context.getResources().getString(R.string.strDeleteAccountSucceeded),
                                            R.string.strClose, -1, -1,
                                            new CustomDialog.CustomDialogListener() {
                                                @Override
                                                public void onDialogCanceled() {
                                                    startReEnrollment(context);
                                                    context.finish();
                                                }

                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    startReEnrollment(context);
                                                    context.finish();
                                                }
                                            });
                                } else {
                                    // Example: on the first failure the counter is 1, so Try again
                                    // is offered. retryReEnroll drops it to 0 and reruns reEnroll,
                                    // and a second failure then reaches the clean-up branch.
                                    if (retriesRemainingForReEnroll > 0) {
                                        logger.d("Re-enroll failed on 1st try. Try one more time");
                                        Utils.displayAlert(context,
                                                context.getResources().getString(R.string.strDeleteAccountFailed),
                                                R.string.try_again_button, -1, -1,
                                                new CustomDialog.CustomDialogListener() {
                                                    // Dismissing without pressing Try again leaves the
                                                    // user on the current screen with the counter
                                                    // unchanged.
                                                    @Override
                                                    public void onDialogCanceled() {

                                                    }

                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        retryReEnroll(context);
                                                    }
                                                });
                                    } else {
                                        logger.d("Re-enroll failed on 2nd try. Clean up and go to FTU");
                                        // The admin component is removed directly here, so FTU is
                                        // reached with the admin gone even though account deletion
                                        // reported failure.
                                        cleanUpAfterDeleteAccountFailure(context);
                                        Utils.displayAlert(context,
                                                context.getResources().getString(R.string.strUnableToDeleteAccount),
                                                R.string.strClose, -1, -1,
                                                new CustomDialog.CustomDialogListener() {
                                                    @Override
                                                    public void onDialogCanceled() {
                                                        startReEnrollment(context);
                                                        context.finish();
                                                    }

                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        startReEnrollment(context);
                                                        context.finish();
                                                    }
                                                });
                                    }
                                }
                            }

                        }catch(Exception e){
                            logger.e("", e);
                            // Any exception while building the outcome alerts is logged, and the
                            // whole task is moved to the background.
                            context.moveTaskToBack(true);
                        }
                    }
                });

            }
        }).start();
    }



    private static void retryReEnroll(Activity activity){
        // Does nothing once the counter is 0, so Try again cannot start more than one extra
        // attempt.
        if(retriesRemainingForReEnroll > 0){
            retriesRemainingForReEnroll --;
            reEnroll(activity);
        }
    }

    public static void startReEnrollment(Context context) {
        // T&C acceptance is reset so the next pass through FTU starts from an unaccepted state.
        EnrollUtil.setTANDCAcceptanceStatus(false, context);
        // Go back to FTU
        Intent intent = new Intent(context, FTUActivity.class);
        // NEW_TASK is required when context is not an activity. CLEAR_TASK removes the activities
        // already in the task, so FTU becomes its only screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    public static void deEnroll(Context context, boolean sleep){
        try {
            logger.i("starting kernel service for deEnroll");
            // Steps run in this order. An exception stops the rest and is only logged, so callers
            // get no failure signal and must judge the result themselves, as reEnroll does through
            // the admin state.
            KernelServiceHelper.startForTask(context, "kernel_service_job_up");
            TellelinHelper.scheduleSelectiveWipeNoResponse(context);
            setAccountDeletionStarted(context);
            // Blocks the calling thread; both callers in this class pass true only from worker
            // threads.
            if(sleep){
                SHTP.Sleep(DEENROLL_TIMEOUT);
            }

        } catch (Exception e) {
            logger.e("",e);
        }
    }

    public static void enrollPostFTU(Activity activity) {
        Intent intent;
        intent = new Intent(activity, FTUActivity.class);
        // Marks post-MAM enrollment in storage as well as on the intent; the calling activity
        // finishes once FTU has been started.
        WorkUtils.setPostMAMEnrollFlag(activity, true);
        intent.putExtra("postMAMEnroll", true);
        activity.startActivity(intent);
        activity.finish();
    }

    public static void provision(Activity activity, Map<String, String> recvRegln,
                                 Bundle mResultBundle) {
        // The provider is looked up from the activity on each call and does all the work with the
        // received registration map and result bundle.
        EMMProviderFactory.getEMMType(activity).provision(activity, recvRegln, mResultBundle);
    }

    public static void unenrollWhenException(final Activity context, final Result errorResult,
                                             final ServerType serverType) {
        new Thread(new Runnable() {
            public void run() {

                // Non-MAM servers get a full de-enroll with the wait. MAM servers skip it and go
                // to FTU with the error instead.
                if(serverType != ServerType.MAM_TYPE){
                    logger.i("Schedule Selective wipe : Cert Mismatch");
                    deEnroll(context.getApplicationContext(), true);
                }else{
                    /** Logoff the credentials **/
                    if(errorResult.asyncTaskResult == AsyncTaskStatus.StatusErrorMaxDevicesRegistrationReached) {
                        // Credentials are dropped only when the error is the maximum-devices
                        // limit; other MAM errors keep the login.
                        AuthManagerSingleton.get().logOff();
                    }

                    context.runOnUiThread(new Runnable() {
                        public void run() {
                            final Intent redirectIntent = new Intent(context, FTUActivity.class);
                            redirectIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            // FTU receives both the display string and the raw AsyncTaskStatus of
                            // the failure.
                            redirectIntent.putExtra("AuthControllerErrorString", errorResult.getErrorString(context));
                            redirectIntent.putExtra("AuthControllerErrorCode", errorResult.asyncTaskResult);
                            context.startActivity(redirectIntent);
                            context.finish();
                        }
                    });
                }

                // Logged after the redirect is only posted to the UI thread, so this line may
                // appear before FTU actually starts.
                logger.i("Enroll: unenroll completed.");
            }
        }).start();
    }

    static Intent redirectOnException(Activity activity, ServerType serverType) {
        Intent intent = null;
        // Only MAM servers get a redirect intent; callers must handle the null returned for every
        // other server type.
        if (serverType == ServerType.MAM_TYPE) {
            logger.d("redirectOnException: MAM server -creating intent for FTU screen");
            intent = new Intent(activity, FTUActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        } else {
            logger.d("redirectOnException: XME server -sending null intent");
            intent = null;
        }
        return intent;
    }

    private static void cleanUpAfterDeleteAccountFailure(Context context){
        try {
            logger.d("Clean up after delete account failure.");
            DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName compName = new ComponentName(context, AdminFunction.class);
            // Any exception from removing the admin is printed and logged, never rethrown, so the
            // failure alert that follows is still shown.
            dpm.removeActiveAdmin(compName);
        }catch(Exception e){
            e.printStackTrace();
            logger.e("Exception during clean up after delete account failure");
        }
    }


    public static boolean setADSRefreshAlarm(Context context){
        // 72 × 60 × 60 × 1000 = 259,200,000 ms (three days). The int product stays below
        // Integer.MAX_VALUE before it widens to long, so it does not overflow.
        long refreshInterval = 72 * 60 * 60 * 1000;  /** Time in millis */
        logger.d("MDM updating ADS Refresh Interval : " + refreshInterval);
        WorkUtils.setRefreshInterval(context, refreshInterval);
        WorkUtils.setLastRefreshTime(context, System.currentTimeMillis());
        // refresh ADS values after refreshInterval
        AdsRefreshAlarmJob.schedulePeriodicJob(refreshInterval);
        // Always returns true; this method has no failure path to report.
        return true;
    }

    /* Set account deletion flag true*/
    private static void setAccountDeletionStarted(Context context) {
        // The flag is written to two stores. The private FileConn preferences use apply, which
        // updates memory at once and writes to disk asynchronously; the second is the store
        // returned by getDirectbootSharedPref.
        SharedPreferences prefs = context.getSharedPreferences("FileConn", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor1 = prefs.edit();
        editor1.putBoolean("accountDeleteStatus", true);
        editor1.apply();
        com.pelvaro.work.common.androidkeystore.crypto.Utils.putBoolean(com.pelvaro.work.common.androidkeystore.crypto.Utils.getDirectbootSharedPref()
                , "accountDeleteStatus", true, true);
    }

}
