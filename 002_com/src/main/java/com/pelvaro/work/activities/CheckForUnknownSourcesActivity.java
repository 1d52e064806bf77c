/*
 * Shows a yes/no prompt as soon as the activity is created and turns the user's answer into an
 * activity result. The prompt's listener is the only path out: cancel, back or the negative button
 * return RESULT_CANCELED. The positive button first tries to open the system screen for the
 * unknown-sources setting and then returns RESULT_OK. Every result carries the intent that
 * launched this activity as its data.
 */
package com.pelvaro.work.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import com.pelvaro.work.customviews.CustomDialog;
import com.pelvaro.work.log.Logger;
import com.tellelin.R;
import com.tellelin.Util;
import com.tellelin.android.util.Utils;

/**
 * Asks the user to allow installing apps from unknown sources.
 * On confirmation opens the matching system settings screen and returns RESULT_OK,
 * otherwise returns RESULT_CANCELED.
 */
public class CheckForUnknownSourcesActivity extends Activity {
    private Logger logger = Logger.getLogger(getClass());


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent(getIntent());
    }


    private void handleIntent(Intent intent) {
        // The dialog is handed the listener below, and the activity only finishes from that
        // listener's callbacks, so nothing else ends it while the prompt is up.
        Utils.displayAlertWithOkCancelInAgent(this,  getString(R.string.installnonmarketmsg), customDialogListener);
    }

    /**
     * Initialised with the instance, before onCreate runs; its calls to setResult, getIntent and
     * startActivity all act on the enclosing activity.
     */
    CustomDialog.CustomDialogListener customDialogListener = new CustomDialog.CustomDialogListener() {
        @Override
        public void onDialogCanceled() {
            logger.d("Result canceled");
            // Dismissing the dialog without a button is treated the same as pressing the negative
            // button.
            setResult(Activity.RESULT_CANCELED, getIntent());
            CheckForUnknownSourcesActivity.this.finish();
        }

        @Override
        public void onClick(DialogInterface dialog, int buttonId) {
            switch (buttonId) {
                case DialogInterface.BUTTON_NEGATIVE:
                    setResult(Activity.RESULT_CANCELED, getIntent());
                    dialog.dismiss();
                    CheckForUnknownSourcesActivity.this.finish();
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    try {
                        Intent goToSettings = new Intent();
                        // From Oreo on, the permission is granted per app, so the screen opens for
                        // the package named com.tellelin. Older releases only offer the global
                        // switch under security settings.
                        if (Util.ATLEAST_OREO ) {
                            logger.d("Android O or above");
                            goToSettings.setAction(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                            goToSettings.setData(Uri.parse(String.format("package:%s", "com.tellelin")));
                        } else {
                            goToSettings.setAction(Settings.ACTION_SECURITY_SETTINGS);
                        }
                        logger.d("Starting unknown source activity");
                        // FLAG_ACTIVITY_NEW_TASK opens settings in its own task, so this activity
                        // can finish right away without being left beneath it.
                        goToSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(goToSettings);
                    } catch (ActivityNotFoundException e) {
                        // A missing settings screen is only logged; control still falls through to
                        // the RESULT_OK below.
                        logger.e("Activity Not Found - Go and Manually do the settings");
                    }

                    // Set after the try block, so RESULT_OK is returned whether or not the
                    // settings screen could be started.
                    setResult(Activity.RESULT_OK, getIntent());
                    CheckForUnknownSourcesActivity.this.finish();
                    break;
                default:
                    // Any other button id, such as a neutral one, sets no result and leaves the
                    // activity open.
                    break;
            }
        }
    };

}
