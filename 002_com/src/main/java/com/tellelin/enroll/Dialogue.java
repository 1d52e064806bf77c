/*
 * Shows one modal dialog chosen by the static errorCode, or closes at once if
 * KernelService.dialogueDisplay is already set. For PROMPT_REMOTE it reads the "user" extra,
 * vibrates for two seconds and puts that name in the message. A 20-second timer then dismisses the
 * dialog and records a refusal in ManagerTunnel.RESPONSE_DIALOGUE. Button presses and the back key
 * clear errorCode and dialogueDisplay and finish the activity. For UNINITIALIZED, the positive
 * button or back sends the keystore unlock intent.
 */
package com.tellelin.enroll;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.widget.TextView;

import com.pelvaro.work.common.permissions.PermissionUtil;
import com.pelvaro.work.customviews.CustomDialog;
import com.pelvaro.work.log.Logger;
import com.tellelin.R;
import com.tellelin.Util;
import com.tellelin.android.util.Utils;
import com.tellelin.communication.KernelService;
import com.tellelin.tunnel.ManagerTunnel;

import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
public class Dialogue extends Activity {

    public static final String PREFS_PARAM = "MyPrefsFile";
    public static final int NO_ERROR = 0;
    public static final int UNINITIALIZED = 1;
    public static final int PROMPT_REMOTE = 3;
    public static String nom_app;
    /**
     * Static, so it is shared with other code. It is read in onCreate, so it must be set before
     * the activity starts, and it is reset to NO_ERROR once the user answers.
     */
    public static int errorCode;
    public static String description;
    public Context contextActivity;
    static Logger logger = Logger.getLogger("Dialogue");
    private String name = null;
    private Activity me = null;
    private Timer timer = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        logger.d("start dialogue");
        me = this;
        contextActivity = getApplicationContext();

        logger.d("displayDialogue " + KernelService.dialogueDisplay);
        if (!KernelService.dialogueDisplay) {
            logger.d("errorCode " + errorCode);

            if (errorCode == PROMPT_REMOTE) {
                // Read before showDialog, because showDialog runs onPrepareDialog, which puts this
                // name into the message text.
                name = getIntent().getStringExtra("user");
                showDialog(PROMPT_REMOTE);
                Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                // Vibrate for 2000 milliseconds
                if (Util.ATLEAST_OREO) {
                    VibrationEffect vibrationEffect = VibrationEffect.createOneShot(2000, VibrationEffect.DEFAULT_AMPLITUDE);
                    v.vibrate(vibrationEffect);
                } else {
                    v.vibrate(2000);
                }
            } else {
                showDialog(errorCode);
            }

        } else {
            finish();
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(final int id) {
        // Only UNINITIALIZED and PROMPT_REMOTE get a title, and only PROMPT_REMOTE gets a cancel
        // button.
        int titleId = -1;
        int infoId = R.string.pass_keystore_warning;
        int deleteId = -1;

        if (id == UNINITIALIZED) {
            titleId = R.string.security;
        } else if (id == PROMPT_REMOTE) {
            titleId = R.string.alert_dialog_prompt_remote;
            deleteId = R.string.cancel;
        } else {
            infoId = -1;
        }

        CustomDialog.CustomDialogListener listener = new CustomDialog.CustomDialogListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancelTimer();
                errorCode = NO_ERROR;
                KernelService.dialogueDisplay = false;
                // The negative button stores 2, the same value the timeout stores, so a cancel and
                // an unanswered prompt look the same to ManagerTunnel. A positive answer stores 1
                // only for the remote prompt. Either positive case then runs a RECORD_AUDIO
                // permission check.
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        ManagerTunnel.RESPONSE_DIALOGUE = 2;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        finish();
                        if (id == UNINITIALIZED) {
                            Util.sendUnlockKeyStoreIntent(me);
                        } else if (id == PROMPT_REMOTE) {
                            ManagerTunnel.RESPONSE_DIALOGUE = 1;
                        }
                        PermissionUtil permissionUtil = new PermissionUtil();
                        permissionUtil.checkAndShowPermissionDialog(Dialogue.this, Manifest.permission.RECORD_AUDIO);
                        break;
                }
                // Reached for every button, so the activity closes even when which matches neither
                // case.
                finish();
            }

            public void onDialogCanceled() {
            }
        };
        return Utils.getCustomAlert(this, getString(titleId), getString(infoId), R.string.strOk,
                DialogInterface.BUTTON_POSITIVE, deleteId, R.drawable.list_melveren_authentication, listener, false);
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == PROMPT_REMOTE) {

            // onPrepareDialog runs each time the dialog is shown, so any earlier timer is
            // cancelled first to keep only one timeout pending.
            cancelTimer();
            timer = new Timer();

            // Runs on the Timer's own thread after 20000 ms unless cancelTimer is called first,
            // which happens when a button is pressed or the activity is destroyed.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    dialog.dismiss();
                    Dialogue.this.finish();
                    ManagerTunnel.RESPONSE_DIALOGUE = 2;
                    KernelService.dialogueDisplay = false;
                }
            }, 20000);

            TextView msg = (TextView) dialog.findViewById(R.id.msg);
            // For a user named "x" this gives the remote_warning text followed by " x ?".
            msg.setText(getString(R.string.remote_warning) + " " + name + " ?");
        }
    }

    @Override
    protected void onDestroy() {
        // Stops a pending timeout from firing after the activity is gone.
        cancelTimer();
        super.onDestroy();
    }

    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            logger.d("DIALOGUE BACK");
            KernelService.dialogueDisplay = false;
            if (errorCode == UNINITIALIZED) {
                Util.sendUnlockKeyStoreIntent(me);
            }
            errorCode = NO_ERROR;
            finish();
        }
        // Returns false for every key, including back, so the event is reported as not handled.
        return false;
    }

}
