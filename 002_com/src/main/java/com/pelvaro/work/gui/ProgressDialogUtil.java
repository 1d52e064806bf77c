package com.pelvaro.work.gui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tellelin.R;

/**
 * Class to manage native progress dialog on Android.
 */

public class ProgressDialogUtil {

    /**
     * Spinner dialog built from R.layout.progress_dialog. The spinner's background must be an
     * AnimationDrawable, because show, dismiss and cancel cast it and would throw
     * ClassCastException otherwise.
     */
    public static class TransparentProgressDialog extends Dialog {

        View mContentView = null;
        public TransparentProgressDialog(Context context, LayoutInflater inflater) {

            super(context, R.style.ProgressDialogTheme);

            // Display the progress dialog horizontally centered
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.gravity = Gravity.CENTER_HORIZONTAL;
            getWindow().setAttributes(params);

            // Starts non-cancelable with no cancel listener. createProgressDialog replaces both
            // right after construction.
            this.setTitle(null);
            this.setCancelable(false);
            this.setOnCancelListener(null);
            // setContentView must come before findViewById on the dialog, because that lookup
            // searches the content view set here.
            mContentView = inflater.inflate(R.layout.progress_dialog, null);
            this.setContentView(mContentView );

            //find
            ImageView progressSpinner = (ImageView) this.findViewById(R.id.progress_spinner);
            //get layout params
            RelativeLayout.LayoutParams layoutParams =
               (RelativeLayout.LayoutParams) progressSpinner.getLayoutParams();
            //clear vertical centering
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, 0);
            //Update
            progressSpinner.setLayoutParams(layoutParams);

        }


        @Override
        public void dismiss() {
            // Stopping the spinner on dismiss lets the next show() start it again from the first
            // frame. AnimationDrawable.start() does not restart an animation that is already
            // running.
            super.dismiss();

            ImageView image = (ImageView) mContentView.findViewById(R.id.progress_spinner);
            AnimationDrawable frameAnimation = (AnimationDrawable) image.getBackground();
            frameAnimation.stop();

        }

        @Override
        public void cancel() {
            // Dialog.cancel() also dismisses, so stop() may run twice. A second stop on a stopped
            // AnimationDrawable has no effect.
            super.cancel();

            ImageView image = (ImageView) mContentView.findViewById(R.id.progress_spinner);
            AnimationDrawable frameAnimation = (AnimationDrawable) image.getBackground();
            frameAnimation.stop();

        }

        /**
         * Can be called before or after show(), because the view exists from construction. A null
         * message shows empty text.
         */
        public void setMessage(String message) {
            TextView txt = (TextView) mContentView.findViewById(R.id.progress_dialog_text);
            txt.setText(message);

        }

        @Override
        public void show() {
            // The animation runs only while the dialog is shown. dismiss() and cancel() stop it.
            super.show();

            ImageView image = (ImageView) mContentView.findViewById(R.id.progress_spinner);
            AnimationDrawable frameAnimation = (AnimationDrawable) image.getBackground();
            frameAnimation.start();

        }

    }

    /**
     * Creates a progress dialog
     * @param context The calling context
     * @param inflater  Is for inflating the layout
     * @param message   Message in the progress dialog
     * @param onCancelListener Dialog cancellation listener
     * @param cancelable Whether the dialog is cancelable
     * @return Dialog
     */
    public static TransparentProgressDialog createProgressDialog(Context context, LayoutInflater inflater, String message,
            DialogInterface.OnCancelListener onCancelListener, boolean cancelable) {

        // The caller's cancelable flag and listener override the constructor's non-cancelable
        // defaults. A null listener means cancelling fires no callback.
        TransparentProgressDialog progressDialog = new TransparentProgressDialog(
                context, inflater);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(cancelable);
        progressDialog.setOnCancelListener(onCancelListener);

        return progressDialog;
    }

    /**
     * Creates the Progress Dialog
     * @param context The calling context
     * @param inflater  Is for inflating the layout
     * @param message   Message in the progress dialog
     * @param onCancelListener Dialog cancellation listener
     * @param cancelable Whether the dialog is cancelable
     * @param canceledOnTouchOutside  Whether touching outside dialog cancels the dialog
     * @return Dialog
     */
    public static TransparentProgressDialog createProgressDialog(Context context, LayoutInflater inflater, String message,
            DialogInterface.OnCancelListener onCancelListener, boolean cancelable, boolean canceledOnTouchOutside) {

        TransparentProgressDialog progressDialog = createProgressDialog(context, inflater, message, onCancelListener, cancelable);
        // Dialog.setCanceledOnTouchOutside(true) also makes the dialog cancelable, even when
        // cancelable was passed as false.
        progressDialog.setCanceledOnTouchOutside(canceledOnTouchOutside);

        return progressDialog;
    }

}
