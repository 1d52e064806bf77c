/*
 * Static helpers for an Android client that show alert and report dialogs, check network and
 * foreground state, delete folder trees, parse version parts, and build launch or store intents
 * for two packages. Most dialog calls flow from displayAlert through showCustomAlert and
 * getCustomAlert, which build a CustomDialog from string resource ids (with -1 meaning the button
 * is left out), into showCustomDialog, which shows it only on a live Activity. The report dialogs
 * wrap the caller's listener so that the report button starts sendWorxHomeLogs, which runs a
 * SupportActionsAsyncTask and opens the intent it returns. The only shared state is a static
 * logger.
 */
package com.tellelin.android.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.WindowManager.BadTokenException;
import android.widget.Toast;

import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.common.activities.FTUActivity;
import com.pelvaro.work.customviews.CustomDialog;
import com.pelvaro.work.customviews.CustomDialog.CUSTOM_DIALOG_LAYOUT_OPTION;
import com.pelvaro.work.customviews.CustomDialog.CustomDialogListener;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.shareddevice.SharedDevice;
import com.pelvaro.work.support.asynctasks.SupportActionsAsyncTask;
import com.pelvaro.work.support.asynctasks.SupportActionsAsyncTask.ISupportActionsAsyncTaskCallback;
import com.pelvaro.work.support.asynctasks.params.SupportActionAsyncTaskParams;
import com.tellelin.R;
import com.tellelin.android.singletons.TellelinSingletonManager;
import com.tellelin.gui.NPNotification;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Holds only static members, so callers use it without creating an instance, and nothing besides
 * the logger is kept between calls.
 */
public class Utils {


    public static void showNotAbleToInstallAppAlert() {

        // The target activity comes from the singleton's base activity; when no activity is
        // visible the method returns without showing anything.
        final Activity activity = TellelinSingletonManager.getInstance().getBaseActivityInstance().getVisibleActivity();

        if( activity != null ) {
            // Toast must be created and shown on the UI thread, so posting it here lets this
            // method be called from a worker thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    Toast toast = Toast.makeText(activity, activity.getResources().getString(R.string.notAbleToInstallApps),
                            Toast.LENGTH_LONG);
                    toast.show();

                }
            });
        }
    }

    /**
     * Shows a one-button, non-cancelable dialog whose title is the given text; pressing OK clears
     * the error notification and restarts the first-time-use flow. A null activity shows nothing.
     */
    public static void showDeviceRegistrationLimitDialog(final Activity activity, final String titleMessage) {
        if (activity != null) {
            // The dialog must be built and shown on the UI thread, so this lets callers on
            // background threads use the method.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CustomDialogListener listener = new CustomDialogListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                NPNotification.dismissNotification(activity, NPNotification.ERROR_ID);
                                // Restart the first-time-use flow in a fresh task
                                Intent intent = new Intent(activity, FTUActivity.class);
                                // CLEAR_TASK together with NEW_TASK empties the task the
                                // first-time-use activity starts in, so back cannot return to the
                                // screen that showed this dialog; finish() then ends the current
                                // activity as well.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                activity.startActivity(intent);
                                activity.finish();
                            }
                        }

                        @Override
                        public void onDialogCanceled() {
                        }
                    };
                    // Only the OK button is given (the other button texts are null and the icon is
                    // -1), and setCancelable(false) below means back cannot close it, which is why
                    // onDialogCanceled does nothing.
                    CustomDialog dialog = new CustomDialog(activity, null, titleMessage, activity.getString(R.string.ok),
                            null, null, -1, CUSTOM_DIALOG_LAYOUT_OPTION.DEFAULT_LAYOUT, listener, false);
                    dialog.setCancelable(false);
                    dialog.show();
                }
            });
        }
    }

    /**
     * Picks a title by comparing the message to known string resources: the no-internet text gets
     * the no-internet title and the certificate-mismatch text gets the SSL failure title, while
     * any other message has no title. A null or empty message reaches displayAlert, which shows
     * nothing and calls the listener's onDialogCanceled instead.
     */
    public static void displayAlertInAgent(final Context ctx, String string, final CustomDialogListener customDialogListener) {

        String title = null;
        String message = string;

        if (message != null && message.equals(ctx.getString(R.string.noInternetConnection))) {
            title = ctx.getString(R.string.noInternet);
        } else if (message != null && message.equals(ctx.getString(R.string.strCertificateMismatchError))) {
            title = ctx.getString(R.string.titleSSLConnectionFailed);
        }

        displayAlertWithTitleInAgent(ctx, title, message, customDialogListener);
    }

    /**
     * Shows the message with a single OK button that back and outside touches cannot dismiss.
     */
    public static void displayAlertWithTitleInAgent(final Context ctx, String title, String message,
                                                    final CustomDialogListener customDialogListener) {
        CustomDialogListener listener = customDialogListener;
        displayAlert(ctx, title, message, R.string.ok, -1, -1, listener, false);
    }

    /**
     * Same as the overload above, but the caller picks the button text by string resource id.
     */
    public static void displayAlertWithTitleInAgent(final Context ctx, String title, String message,
                                                    int positiveButtonForAlert, final CustomDialogListener customDialogListener) {

        CustomDialogListener listener = customDialogListener;
        displayAlert(ctx, title, message, positiveButtonForAlert, -1, -1, listener, false);
    }

    /**
     * OK goes in the first slot and Cancel in the third, leaving the middle slot empty.
     */
    public static void displayAlertWithOkCancelInAgent(final Context ctx, String msg,
                                                       final CustomDialogListener customDialogListener) {
        CustomDialogListener listener = customDialogListener;
        displayAlert(ctx, null, msg, R.string.ok, -1, R.string.cancel, listener, false);
    }

    /**
     * Unlike the three-argument overload, only the no-internet message gets a title here, so the
     * certificate-mismatch text is shown untitled. The listener passed on does nothing, so the
     * caller learns nothing about the click.
     */
    public static void displayAlertInAgent(final Context ctx, String string) {

        String title = null;
        String message = string;

        if (message != null && message.equals(ctx.getString(R.string.noInternetConnection))) {
            title = ctx.getString(R.string.noInternet);
        }
        displayAlertWithTitleInAgent(ctx, title, message, new CustomDialogListener() {

            @Override
            public void onDialogCanceled() {
            }

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

    }

    public static interface IOnDialogCanceled {
        public void onDialogCanceled();
    }

    /**
     * One-button form; the title and the middle and third buttons are left out.
     */
    public static void displayAlert(Context ctx, String message, int positiveButtonForAlert,
                                    CustomDialogListener customDialogListener) {

        CustomDialogListener listener = customDialogListener;
        displayAlert(ctx, null, message, positiveButtonForAlert, -1, -1, listener, false);
    }

    /**
     * Two-button form: the second text goes into the third slot and the middle slot stays empty,
     * matching the OK and Cancel helper.
     */
    public static void displayAlert(Context ctx, String message, int firstBtText, int secondBtText,
                                    CustomDialogListener customDialogListener) {
        displayAlert(ctx, null, message, firstBtText, -1, secondBtText, customDialogListener, false);
    }

    /**
     * Three-button form with all slots filled in order.
     */
    public static void displayAlert(Context ctx, String message, int firstBtText, int secondBtText,
                                    int thirdBtText, CustomDialogListener customDialogListener) {
        displayAlert(ctx, null, message, firstBtText, secondBtText, thirdBtText, customDialogListener, false);
    }

    /**
     * Common entry point for the overloads above. Button ids fill the first, middle and third
     * slots, -1 leaves a slot out, and the icon is always -1. An empty or null message shows no
     * dialog; the listener, if given, gets onDialogCanceled instead, so flows waiting on the
     * dialog still move on.
     */
    public static void displayAlert(Context ctx, String title, String message, int positiveButtonForAlert,
                                    int secondBtTxt, int negativeButtonForAlert, CustomDialogListener customDialogListener, boolean cancellable) {
        if (!TextUtils.isEmpty(message)) {
            showCustomAlert(ctx, title, message, positiveButtonForAlert, secondBtTxt, negativeButtonForAlert,
                    -1, customDialogListener, cancellable);
        } else {
            if (customDialogListener != null) {
                customDialogListener.onDialogCanceled();
            }
        }
    }
    /**
     * The first slot gets leftButton and the third gets positiveButton. A BUTTON_POSITIVE click
     * sends logs instead of reaching the caller, while every other click and any cancel go to
     * customDialogListener. With the retry helpers, report sits first and try-again third, so
     * report sends logs and try-again reaches the caller.
     */
    private static void showReportDialog(final IUIActivityCallback callback, final Activity context, String message, String title, final int prof, int leftButton, int positiveButton,
                                         final CustomDialogListener customDialogListener) {
        displayAlert(context, title, message, leftButton, -1, positiveButton, new CustomDialog.CustomDialogListener() {
            public void onDialogCanceled() {
                customDialogListener.onDialogCanceled();
            }

            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    sendWorxHomeLogs(callback, context, prof);
                } else {
                    customDialogListener.onClick(dialog, which);
                }

            }
        }, false);
    }

    /**
     * The routing is the reverse of showReportDialog because the buttons are laid out the other
     * way: the first slot holds the shared-device button and the third holds report. A positive
     * click reaches the caller's listener, and any other click sends logs; with signOn and
     * report_button, tapping report starts sendWorxHomeLogs.
     */
    private static void showReportDialogSharedDevice(final IUIActivityCallback callback, final Activity context, String message, final int prof, int sharedDeviceNeutralButton, int leftButton, final CustomDialogListener customDialogListener) {
        Utils.displayAlert(context, message, sharedDeviceNeutralButton, leftButton,
                new CustomDialog.CustomDialogListener() {
                    public void onDialogCanceled() {
                        customDialogListener.onDialogCanceled();
                    }

                    public void onClick(DialogInterface dialog, int which) {
                        if (which != DialogInterface.BUTTON_POSITIVE) {
                            sendWorxHomeLogs(callback, context, prof);
                        } else {
                            customDialogListener.onClick(dialog, which);
                        }
                    }
                });
    }

    /**
     * Fills the support-action params, runs SupportActionsAsyncTask, and on success opens the
     * returned intent with startActivityForResult, so the result comes back to context's
     * onActivityResult with request code 10003. Failures are ignored.
     */
    public static void sendWorxHomeLogs(final IUIActivityCallback callback, final Activity context, final int prof) {

        ISupportActionsAsyncTaskCallback callbackListener = new ISupportActionsAsyncTaskCallback() {
            @Override
            public void onFailure() {
            }

            @Override
            public void onSuccess(Intent logIntent) {
                context.startActivityForResult(logIntent, 10003);
            }

        };

        SupportActionAsyncTaskParams params = new SupportActionAsyncTaskParams();
        params.m_supportEmail = WorkUtils.getSupportEmail(context);
        params.m_packageName = null;
        params.m_appName = context.getString(R.string.app_name);
        // The issue field takes the first entry of the issue_happened array resource.
        params.m_issueOccurred = context.getResources().getStringArray(R.array.issue_happened)[0];

        SupportActionsAsyncTask supportActionsAsyncTask = new SupportActionsAsyncTask(callback, context,
                3, callbackListener, WorkUtils.getServerType(context),prof);
        // THREAD_POOL_EXECUTOR lets the task run in parallel with other AsyncTasks instead of
        // waiting in the default serial queue.
        supportActionsAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    /**
     * Report first, try-again third, no title.
     */
    public static void showReportDialogWithRetry(final IUIActivityCallback callback, final Activity context, String message, final int prof,
                                                 final CustomDialog.CustomDialogListener customDialogListener) {
        showReportDialog(callback, context, message, null, prof, R.string.report_button, R.string.try_again_button, customDialogListener);
    }

    /**
     * Same as the other retry form, but with a title.
     */
    public static void showReportDialogWithRetry(final IUIActivityCallback callback, final Activity context, String message, String title, final int prof,
                                                 final CustomDialog.CustomDialogListener customDialogListener) {
        showReportDialog(callback, context, message, title, prof, R.string.report_button, R.string.try_again_button, customDialogListener);
    }

    public static void showReportDialogWithOk(final IUIActivityCallback callback, final Activity context, String message, final int prof,
                                              final CustomDialog.CustomDialogListener customDialogListener) {
        // In SharedDevice mode sign-on is offered instead of ok
        if (SharedDevice.isXMESharedDevice(context)) {
            // Sign-on is placed first and report third, which is the layout
            // showReportDialogSharedDevice routes for.
            showReportDialogSharedDevice(callback, context, message, prof, R.string.signOn, R.string.report_button, customDialogListener);
        } else {
            // Report goes first and OK third, so tapping OK reaches the caller while report sends
            // logs.
            showReportDialog(callback, context, message, null, prof, R.string.report_button, R.string.ok, customDialogListener);
        }
    }

    // Utilities for No of Max Password Attempt Exceeding Failure
    public static void showMaxAttemptExceededReportDialogWithReEnroll(final IUIActivityCallback callback, final Activity context, String message, final int prof,
                                                                      final CustomDialog.CustomDialogListener customDialogListener) {
        // The re-enroll text becomes the positive button, and report still sits in the third slot.
        showMaxAttemptExceededReportDialog(callback, context, message, R.string.reEnroll, prof, customDialogListener);
    }

    public static void showMaxAttemptExceededReportDialogWithReset(final IUIActivityCallback callback, final Activity context, String message, final int prof,
                                                                   final CustomDialog.CustomDialogListener customDialogListener, final boolean isReceiverDevice) {
        // In SharedDevice mode sign-on is offered instead of reset
        if (SharedDevice.isXMESharedDevice(context)) {
            showMaxAttemptExceededReportDialog(callback, context, message, R.string.signOn, prof, customDialogListener);
        } else {
            // isReceiverDevice picks between the reset text and the reset-passcode text for the
            // positive button.
            showMaxAttemptExceededReportDialog(callback, context, message, isReceiverDevice ? R.string.reset : R.string.strResetPasscode, prof, customDialogListener);
        }
    }

    /**
     * Unlike displayAlert, this builds the dialog through getCustomAlert directly, so an empty
     * message still shows a dialog. The dialog cannot be cancelled by back or an outside touch;
     * the positive button passes through to the caller, and the report button in the third slot
     * arrives as BUTTON_NEGATIVE and sends logs.
     */
    public static void showMaxAttemptExceededReportDialog(final IUIActivityCallback callback, final Activity context, String message, int positiveButton, final int prof,
                                                          final CustomDialog.CustomDialogListener customDialogListener) {
        CustomDialog.CustomDialogListener alertDialogClickListener = new CustomDialog.CustomDialogListener() {
            public void onDialogCanceled() {
                customDialogListener.onDialogCanceled();
            }

            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Pass the click on to the caller's listener
                        customDialogListener.onClick(dialog, which);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        sendWorxHomeLogs(callback, context, prof);
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
                    default:
                        // Neutral and any other value close the dialog without telling the caller;
                        // the middle slot is -1, so no visible button lands here.
                        dialog.dismiss();
                        break;
                }
            }
        };

        String title = context.getString(R.string.strMaxSignOnAttemptsExceeded);
        // Shared devices show no title
        if (SharedDevice.isXMESharedDevice(context)) {
            title = null;
        }
        // The middle slot and the icon are -1, so only the caller's positive button and the report
        // button are shown.
        showCustomDialog(context, getCustomAlert(context, title, message, positiveButton, -1, R.string.report_button, -1,
                alertDialogClickListener, false));
    }

    /**
     * Builds the dialog and shows it in one step; showCustomDialog decides whether it actually
     * appears.
     */
    public static void showCustomAlert(Context context, String title, String message, int firstBttxt,
                                       int secondBttxt, int thirdBttxt, int messageIcon, final CustomDialogListener customDialogListener, boolean cancellable) {
        showCustomDialog(context, getCustomAlert(context, title, message, firstBttxt, secondBttxt, thirdBttxt,
                messageIcon, customDialogListener, cancellable));
    }

    /**
     * Same as the overload above, but sets the user-tempo flag on the dialog before handing it to
     * showCustomDialog.
     */
    public static void showCustomAlert(Context context, String title, String message, int firstBttxt,
                                       int secondBttxt, int thirdBttxt, int messageIcon, final CustomDialogListener customDialogListener,
                                       boolean cancellable, boolean renderUserTempo) {
        CustomDialog dialog = getCustomAlert(context, title, message, firstBttxt, secondBttxt, thirdBttxt, messageIcon,
                customDialogListener, cancellable);
        dialog.setShowUserTempo(renderUserTempo);
        showCustomDialog(context, dialog);
    }
    /**
     * Builds, without showing, a CustomDialog in the chosen layout. The cancellable flag drives
     * back-key and outside-touch cancellation together, while the constructor's last argument is
     * always false here.
     */
    public static CustomDialog getCustomAlert(Context context, String title, String message,
                                              String firstButton, String secondButton, String thirdButton, int messageIcon, CUSTOM_DIALOG_LAYOUT_OPTION iDialogLayout, final CustomDialogListener customDialogListener, boolean cancellable) {
        CustomDialog customDialog = new CustomDialog(context, title, message, firstButton, secondButton,
                thirdButton, messageIcon, iDialogLayout, customDialogListener, false);
        customDialog.setCancelable(cancellable);
        customDialog.setCanceledOnTouchOutside(cancellable);
        // Handler for the back key
        if (customDialogListener != null) {
            // Set only when a listener exists, so with a null listener a cancel notifies nobody;
            // when cancellable is true, both back presses and outside touches reach this listener.
            customDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Handle the onCancel event
                    customDialogListener.onDialogCanceled();
                }
            });
        }
        return customDialog;
    }
    /**
     * Same as the layout-option overload, but fixed to DEFAULT_LAYOUT.
     */
    public static CustomDialog getCustomAlert(Context context, String title, String message, String firstButton,
                                              String secondButton, String thirdButton, int messageIcon, final CustomDialogListener customDialogListener, boolean cancellable) {
        CustomDialog customDialog = new CustomDialog(context, title, message, firstButton, secondButton, thirdButton,
                messageIcon, CUSTOM_DIALOG_LAYOUT_OPTION.DEFAULT_LAYOUT, customDialogListener, false);
        customDialog.setCancelable(cancellable);
        customDialog.setCanceledOnTouchOutside(cancellable);
        // Handler for the back key
        if (customDialogListener != null) {
            customDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Handle the onCancel event
                    customDialogListener.onDialogCanceled();
                }
            });
        }
        return customDialog;
    }

    /**
     * Turns resource ids into button texts, with -1 meaning no button; for example (R.string.ok,
     * -1, R.string.cancel) gives the OK text, null and the cancel text. Any other value goes to
     * getString and must name a real string resource.
     */
    public static CustomDialog getCustomAlert(Context context, String title, String message, int firstButton,
                                              int secondButton, int thirdButton, int messageIcon, final CustomDialogListener customDialogListener, boolean cancellable) {
        return getCustomAlert(context, title, message, firstButton == -1 ? null : context.getString(firstButton),
                secondButton == -1 ? null : context.getString(secondButton), thirdButton == -1 ? null
                        : context.getString(thirdButton), messageIcon, customDialogListener, cancellable);
    }




    /**
     * This is used to detect the network availability.
     *
     * @param context conatine the context of Activity
     * @return This function returns
     * <ol>
     * <li>true if network is available
     * <li>false if network is unavailable
     * </ol>
     */
    public static boolean isNetworkAvailable(Context context) {
        // Starts as null so that a null context falls through to the false branch without calling
        // getSystemService.
        ConnectivityManager cm = null;

        if (context != null) {
            cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }

        if (cm == null) {
            return false;
        } else {
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            Log.d("DLP", "netInfo = " + netInfo);
            // A network that is known but not connected, such as one still connecting, counts as
            // unavailable.
            if (netInfo == null || !netInfo.isConnected()) {
                return false;
            }
        }
        return true;
    }




    /**
     * A cancelable alert whose only button carries the cancel text; with no listener, closing it
     * notifies nobody.
     */
    public static void showAlertbox(Context ctx, String title, String message) {
        showCustomAlert(ctx, title, message, R.string.cancel, -1, -1, -1, null, true);
    }


    /**
     * Shows the dialog only when context is an Activity that is not finishing, and for any other
     * context nothing is shown and no error is raised. Exceptions from show() are logged rather
     * than rethrown.
     */
    public static void showCustomDialog(Context context, CustomDialog cd) {
        try {
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                if (!activity.isFinishing()) {
                    cd.show();
                }
            }
        } catch (BadTokenException e) {
            // BadTokenException comes when the activity's window is already gone by the time
            // show() runs, despite the finishing check.
            Log.e("DLP", "Special Case: activity killied in show alert. May be agent cleared ");
        } catch (Exception e) {
            Log.e("DLP", "NOT_EXPECTED: show alert exception :" + e.getMessage());
        }
    }




    /**
     * Delete the folder and files present inside
     *
     * @param fileOrDir file or folder to delete
     * @return true if everything was deleted
     */
    public static boolean removeFolder(File fileOrDir) {
        // Works depth-first, removing children before their parent, so for dir holding sub/b.txt,
        // b.txt goes before sub and sub before dir. The walk stops at the first child that fails,
        // leaving the remaining entries in place.
        boolean result = true;
        if (fileOrDir.isDirectory()) {
            String[] children = fileOrDir.list();
            // list() returns null when the directory cannot be read, and that is reported as
            // failure.
            if (children == null) {
                return false;
            }
            for (int i = 0; i < children.length; i++) {
                result = removeFolder(new File(fileOrDir, children[i]));
                if (!result) {
                    return false;
                }
            }
        }
        // The directory is now empty so delete it
        if (fileOrDir.exists()) {
            return fileOrDir.delete();
        } else {
            // A path that does not exist reaches here with result still true, so it counts as
            // success.
            return result;
        }
    }

    /**
     * Remove files present inside the folder
     *
     * @param fileOrDir folder to empty
     * @return true if all contents were deleted
     */
    public static boolean emptyFolder(File fileOrDir) {
        // Removes each child through removeFolder but keeps fileOrDir itself. A plain file or a
        // missing path is not a directory, so it is left alone and true is returned.
        boolean result = true;
        if (fileOrDir.isDirectory()) {
            String[] children = fileOrDir.list();
            if (children == null) {
                return false;
            }
            for (int i = 0; i < children.length; i++) {
                result = removeFolder(new File(fileOrDir, children[i]));
                if (!result) {
                    return false;
                }
            }
        }
        return result;
    }

    /**
     * Returns true as soon as a process whose name contains appPackageName, or is contained in it,
     * is at IMPORTANCE_FOREGROUND. A matching process that is not in the foreground does not
     * count, and the loop goes on to later entries. Every process seen is logged.
     */
    public static boolean isTellelinAppRunningInForeground(String appPackageName, Context context) {
        boolean state = false;

        ActivityManager taskList = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningAppProcessInfo> runningAppProcessInfo = taskList.getRunningAppProcesses();
        for (RunningAppProcessInfo info : runningAppProcessInfo) {
            Log.v("DLP", "!!!!!!!Process = " + info.processName + info.pid);
            Log.v("DLP", "ImportanceCode = " + info.importanceReasonCode);
            Log.v("DLP", "Importance = " + info.importance);
            // The package and process names are matched as substrings in both directions. For
            // example, a process "com.tellelin:remote" matches the package "com.tellelin".
            if (appPackageName.contains(info.processName) || info.processName.contains(appPackageName)) {
                if (info.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    state = true;
                    break;
                }
            }
        }
        return state;
    }

    /**
     * For "com.example:remote" the part before the first colon, "com.example", is looked up, and a
     * name without a colon is used whole. The set lookup is exact, and a null set gives false.
     */
    public static boolean isPresentInHomeAppList(HashSet<String> homeAppList, String pkgName) {

        // We are interested in pkgName and not the activity name
        // as pkgName migh contain activityName/packageName.activityName

        int indexOfActivity = pkgName.indexOf(":");
        if ( indexOfActivity  >= 0 ) {
            pkgName = pkgName.substring(0 , indexOfActivity);
        }


        if ( homeAppList != null ) {
            return homeAppList.contains(pkgName) ? true : false;
        }

        return false;
    }

    /**
     * Any name containing a colon counts as present without consulting the set; otherwise it must
     * be an exact member of a non-null set.
     */
    public static boolean isPresentInLauncherList(Set<String> dlpLauncherList, String pkgName) {

        if (pkgName.contains(":")) {
            return true;
        } else {
            return dlpLauncherList != null && pkgName != null
                    && dlpLauncherList.contains(pkgName);
        }
    }

    /**
     * Takes the already split parts of a version, e.g. {"10","4","2"} gives 2, and a null array or
     * one with fewer than three parts gives 0. A part that is not a plain integer makes
     * Integer.parseInt throw NumberFormatException.
     */
    public static int getBuildVersion(String[] versions) {
        int buildVersion = 0;
        if (versions != null && versions.length > 2) {
            buildVersion = Integer.parseInt(versions[2]);
        }
        return buildVersion;
    }

    /**
     * Second part, e.g. 4 for {"10","4","2"}; 0 when there is only one part.
     */
    public static int getMinorVersion(String[] versions) {
        int minorVersion = 0;
        if (versions != null && versions.length > 1) {
            minorVersion = Integer.parseInt(versions[1]);
        }
        return minorVersion;
    }

    /**
     * First part, e.g. 10 for {"10","4","2"}; 0 for a null or empty array.
     */
    public static int getMajorVersion(String[] versions) {
        int majorVersion = 0;
        if (versions != null && versions.length > 0) {
            majorVersion = Integer.parseInt(versions[0]);
        }
        return majorVersion;
    }

    /**
     * Returns the launch intent when "com.tellelin" is installed, otherwise a Play Store details
     * intent. The launch intent is null if the package has no launcher activity.
     */
    public static Intent getWHLaunchIntent(Context context) {

        final PackageManager packageManager = (PackageManager) context.getPackageManager();
        boolean isSecureHubInstatlled = true;

        // getPackageInfo throws NameNotFoundException when the package is absent, and that is the
        // only install test used.
        try {
            packageManager.getPackageInfo("com.tellelin", PackageManager.GET_ACTIVITIES);
        } catch (NameNotFoundException e) {
            isSecureHubInstatlled = false;
        }

        Logger.d("Migration", "is SecureHub installed ? : " + isSecureHubInstatlled);

        Intent intent = null;
        if (isSecureHubInstatlled) {
            intent = packageManager.getLaunchIntentForPackage("com.tellelin");
            if (intent != null) {
                Logger.d("Migration", "launching SecureHub with Intent : ." + intent.toString());
            }
        } else {
            try {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.tellelin"));
                // resolveActivity returns null when no app handles market URIs, and throwing here
                // reuses the catch below to switch to the store's web page.
                if (intent.resolveActivity(packageManager) == null) {
                    throw new ActivityNotFoundException();
                }

            } catch (ActivityNotFoundException ex) {
                // If Play Store is not installed in device, start web browser
                intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=com.tellelin"));
            }
        }

        return intent;
    }

    /**
     * Same rules as getWHLaunchIntent, for "com.pelvaro.Receiver".
     */
    public static Intent getClassicReceiverLaunchIntent(Context context) {

        final PackageManager packageManager = context.getPackageManager();
        boolean isClassicReceiverInstatlled = true;

        try {
            // Same install test as getWHLaunchIntent, for the other package.
            packageManager.getPackageInfo("com.pelvaro.Receiver", PackageManager.GET_ACTIVITIES);
        } catch (NameNotFoundException e) {
            isClassicReceiverInstatlled = false;
        }

        Logger.d("Migration", "is Classic Receiver installed ? : " + isClassicReceiverInstatlled);

        Intent intent = null;
        if (isClassicReceiverInstatlled) {
            intent = packageManager.getLaunchIntentForPackage("com.pelvaro.Receiver");
            if (intent != null) {
                Logger.d("Migration", "launching Classic Receiver with Intent : ." + intent.toString());
            }
        } else {
            try {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.pelvaro.Receiver"));
                // As in getWHLaunchIntent, a missing store handler falls back to the web page form
                // of the store address.
                if (intent.resolveActivity(packageManager) == null) {
                    throw new ActivityNotFoundException();
                }

            } catch (ActivityNotFoundException ex) {
                // If Play Store is not installed in device, start web browser
                intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=com.pelvaro.Receiver"));
            }
        }

        return intent;
    }

    /**
     * Class-level logger, used only by isADPasswordChangeMessage; other methods log through Log or
     * the static Logger.d.
     */
    private static final Logger m_logger = Logger.getLogger(Utils.class);
    /**
     * True only when msg exactly equals one of two string resources, the online-auth-link text or
     * the password-changed-or-token-mistyped text. A null context or msg gives false, and the
     * result is logged either way.
     */
    public static boolean isADPasswordChangeMessage(final String msg, final Context context) {
        boolean isADPasswordMessage = false;
        if (context != null && msg != null) {
            isADPasswordMessage =
                    msg.equals(context.getString(R.string.strDoOnlineAuthLink)) ||
                            msg.equals(context.getString(R.string.strPasswordChangedOrTokenMistyped));
        }
        m_logger.d("Is AD password change message? " + isADPasswordMessage);
        return isADPasswordMessage;
    }

    /**
     * Maps 1 to true and every other value, such as 0, 2 or -1, to false.
     */
    public static boolean getBoolean(final int i) {
        return (i==1);
    }
}
