package com.pelvaro.work.gui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;

import com.pelvaro.work.customviews.CustomDialog;
import com.pelvaro.work.customviews.CustomDialog.CustomDialogListener;
import com.tellelin.R;
import com.tellelin.android.util.Utils;

public class AlertHandler {

    /*
     Method Name:showDialogWithOkButtonAndAlertIcon
     Description: Displays a simple dialog with the specified title and message.
     OK button is on the right as a default button.
     An alerticon will be adjacent to the message.

     Arguments : Context context, String title, String message.
     Return Type: none.
     */

    public static void showDialogWithOkButtonAndAlertIcon(Context context,
            String title, String message) {

        // The listener does nothing, so pressing OK or cancelling reports nothing back to the
        // caller.
        AlertHandler.showDialog(context, title, message, R.string.strOk, -1,
                new CustomDialogListener() {
                    public void onClick(DialogInterface dialog, int button) {
                    }
                    public void onDialogCanceled() {
                    }
                },null,  android.R.drawable.ic_dialog_alert);
    }

    /*
     Method Name:showDialogWithOkButton
     Description: Displays a simple dialog with the specified title and message.
     OK button is on the right as a default button.

     Arguments : Context context, int resourceIDs which refer to the title and message strings, CustomDialogListener listener to handle the click.
     Return Type: none.
     */

    public static void showDialogWithOkButton(Context context,
            int titleResourceID, int messageResourceID, CustomDialogListener listener) {

        AlertHandler.showDialog(context, titleResourceID, messageResourceID, R.string.strOk, -1,
                listener, null,0);
    }

    /**
     * A titleResourceID of 0 means no title. The message ID is always resolved, so it must name a
     * real string resource.
     */
    public static void showDialog(Context context, int titleResourceID, int messageResourceID,
            int posButtonResID, int negButtonResID, CustomDialogListener listener,
            OnCancelListener cancelListener, int iconResID) {

        String title = null;

        // Android never assigns 0 as a resource ID, so 0 can safely mark "no title".
        if (0 != titleResourceID) {
            title = context.getString(titleResourceID);
        }

        AlertHandler.showDialog(context, title,
                context.getString(messageResourceID), posButtonResID, negButtonResID, listener, cancelListener, iconResID);
    }

    /**
     * Builds the dialog through Utils.getCustomAlert and shows it at once. A cancel listener is
     * attached only when it is non-null, so passing null leaves the dialog's own cancel handling
     * unchanged.
     */
    public static void showDialog(Context context, String title, String message,
                                  int posButtonResID, int negButtonResID, CustomDialogListener listener,
                                  OnCancelListener cancelListener, int iconResID) {

        CustomDialog customAlert = Utils.getCustomAlert(context, title, message, posButtonResID, -1,
                negButtonResID, iconResID, listener, false);
        if (cancelListener != null) {
            customAlert.setOnCancelListener(cancelListener);
        }
        customAlert.show();
    }
}
