package com.tellelin.enroll.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.customviews.CustomDialog;
import com.pelvaro.work.log.Logger;
import com.tellelin.R;
import com.tellelin.android.util.Utils;

/**
 * The server's enrollment profile can require that the user works through the Workspace app
 * (WorkUtils.setEnforceWSApp, from the profile's enforceWorkspaceApp). Then enrollment stops here
 * and the user is sent to that app (or to its store page when it is missing).
 */
public class EnforceCwaDialog {

    private static final Logger logger = Logger.getLogger("EnforceCwaDialog");

    public static boolean shouldEnforceWorkspaceAppUsage(Context context) {
        return WorkUtils.isWSAppEnforced(context);
    }

    public static void showEnforcementDialog(final Activity activity) {
        logger.i("Workspace app usage is enforced, enrollment stops here");
        final Intent intent = Utils.getClassicReceiverLaunchIntent(activity);
        Utils.displayAlert(activity, activity.getString(R.string.enforce_cwa_title),
                activity.getString(R.string.enforce_cwa_message), R.string.continue_button,
                -1, R.string.strCancel,
                new CustomDialog.CustomDialogListener() {
                    @Override
                    public void onDialogCanceled() {
                        activity.finish();
                    }

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE && intent != null) {
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.startActivity(intent);
                        }
                        activity.finish();
                    }
                }, false);
    }
}
