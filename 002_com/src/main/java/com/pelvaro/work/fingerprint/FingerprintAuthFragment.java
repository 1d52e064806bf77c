/*
 * Shows a fingerprint prompt dialog and passes its outcome to the host activity. On resume it asks
 * RSAModel for a decrypt cipher bound to the stored key and hands it to TouchIdController. The
 * controller reports success, errors, lockout and sensor lock back through the
 * TouchIdControllerCallback methods. Listening stops on pause, on the button and on lockout. The
 * display mode is set by the caller before showing and kept across recreation in the saved state;
 * it picks the button label and the credential named in messages. Success, cancel and key failures
 * go to the host through ITouchFragmentCallbacks.
 */
package com.pelvaro.work.fingerprint;

import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvaro.work.analytics.AnalyticsHelper;
import com.pelvaro.work.authcontroller.AuthToUIData;
import com.pelvaro.work.common.permissions.Permissions;
import com.pelvaro.work.gui.AlertHandler;
import com.pelvaro.work.log.Logger;
import com.tellelin.R;

import javax.crypto.Cipher;

public class FingerprintAuthFragment extends DialogFragment implements TouchIdController.TouchIdControllerCallback {

    private static final Logger logger = Logger.getLogger(FingerprintAuthFragment.class.getSimpleName());

    private static final String DISPLAYMODE_KEY = "displaymodekey";

    /**
     * Milliseconds before an error message gives way to the idle prompt (2000) and before a
     * lockout message closes the dialog (3000).
     */
    private final static int DISMISS_ALERT_DELAY = 2000;
    private final static int DISMISS_LOCKOUT_ALERT_DELAY = 3000;

    private TextView status;
    private TextView descriptionText;
    private ImageView icon;

    /**
     * Set once lockout is reported and never cleared here, so the delayed reset in
     * onAuthenticationError cannot overwrite the lockout message during the 3000 ms before
     * dismissal.
     */
    private boolean isMaxFailedAttemptsReached = false;
    private Button mWorxpinButton;
    private ITouchFragmentCallbacks m_touchFragmentCallback;

    /**
     * Null unless setAuthViewDispayMode was called or a saved state held it. Null falls to the
     * default branches, which name the PIN and label the button Cancel.
     */
    private AuthToUIData.DisplayMode displayMode;

    private Context mContext;

    private TouchIdController touchController;
    private RSAModel rsaModel;

    /**
     * Implemented by the host activity. onActivityCreated casts the activity to this type, so a
     * host that does not implement it fails with ClassCastException.
     */
    public interface ITouchFragmentCallbacks {
        void onPinRetrieved();

        void navigateToPreviousView();

        void resetRSAKeyAfterAuth();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application context outlives the activity, and it is what the controller, permission
        // check and toasts receive.
        mContext = getActivity().getApplicationContext();

        // These instances replace any set through setRsaModel or setTouchController before
        // onCreate, so those setters only take effect when called afterwards.
        touchController = new TouchIdController(mContext, this);
        rsaModel = new RSAModel();

        // Without the fingerprint permission the dialog shows a toast and dismisses itself at
        // once.
        initFingerprintAuth();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        m_touchFragmentCallback = (ITouchFragmentCallbacks) getActivity();
    }

    private void initFingerprintAuth() {

        Permissions permissions = new Permissions(mContext);
        if (!permissions.hasPermissions(android.Manifest.permission.USE_FINGERPRINT)) {
            logger.i("TouchId :: initFingerprintAuth() called, but user don't have the Finger Print permission enabled");

            Toast.makeText(mContext, R.string.fingerprint_not_supported_msg, Toast.LENGTH_LONG).show();
            dismissAllowingStateLoss();

        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fingerprint_dialog_container, container, false);

        // Tapping outside does not close the prompt. It ends only through the button, back
        // (onCancel) or the controller callbacks below.
        getDialog().setCanceledOnTouchOutside(false);

        status = (TextView) v.findViewById(R.id.fingerprint_status);
        icon = (ImageView) v.findViewById(R.id.fingerprint_icon);
        descriptionText = (TextView) v.findViewById(R.id.fingerprint_description);
        mWorxpinButton = (Button) v.findViewById(R.id.worxpin_button);

        // Restores the mode after recreation, since the setter is not called again then.
        // onSaveInstanceState writes it only when it is non-null.
        if (savedInstanceState != null) {
            displayMode = (AuthToUIData.DisplayMode) savedInstanceState.getSerializable(DISPLAYMODE_KEY);
        }

        // Each mode labels the button with the fallback credential and fills the same description
        // template with that credential's name.
        if (displayMode != null && displayMode == AuthToUIData.DisplayMode.PASSCODE_ONLY) {
            mWorxpinButton.setText(R.string.fingerprint_use_worxpasscode);
            descriptionText.setText(getResources().getString(R.string.fingerprint_msg, getResources().getString(R.string.fingerprint_passcode)));
        } else if (displayMode != null && displayMode == AuthToUIData.DisplayMode.NUMERIC_PIN_ONLY) {
            mWorxpinButton.setText(R.string.fingerprint_use_worxpin);
            descriptionText.setText(getResources().getString(R.string.fingerprint_msg, getResources().getString(R.string.fingerprint_worx_pin)));
        } else if (displayMode != null && displayMode == AuthToUIData.DisplayMode.PASSWORD_ONLY) {
            mWorxpinButton.setText(R.string.fingerprint_use_password);
            descriptionText.setText(getResources().getString(R.string.fingerprint_msg, getString(R.string.fingerprint_password)));
        } else {
            mWorxpinButton.setText(R.string.cancel);
            descriptionText.setText(getResources().getString(R.string.fingerprint_msg, getResources().getString(R.string.fingerprint_worx_pin)));
        }

        // Stops the sensor before dismissing. Dismissing does not go through onCancel, so
        // navigateToPreviousView is not called on this path.
        mWorxpinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                touchController.stopListening();
                logger.i("TouchID :: Dismiss Button Clicked");
                AnalyticsHelper.sendCustomEvent("Authentication", "TouchIDDismissed");
                dismissAllowingStateLoss();
            }
        });
        AnalyticsHelper.sendCustomEvent("Authentication", "TouchIDStart");
        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (displayMode != null) {
            outState.putSerializable(DISPLAYMODE_KEY, displayMode);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Restores the idle prompt each time the dialog returns to the foreground, clearing any
        // error shown before the pause.
        resetUI();


        // Any failure while getting the cipher or starting the sensor takes the same path: the
        // host resets the key, the re-enrolment alert is shown and the dialog closes. A missing
        // key entry is one such failure.
        try {
            Cipher cipher = rsaModel.getCipherForDecryption();
            touchController.startAuth(cipher);

        } catch (Exception e) {
            logger.i("TouchId :: Cancelling fingerprint because of error :: ", e);
            m_touchFragmentCallback.resetRSAKeyAfterAuth();
            showNewFingerPrintEnrolledAlert();

            dismiss();

        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with startAuth in onResume, so the sensor is listened to only while the dialog is
        // resumed.
        touchController.stopListening();
    }

    @Override
    public void onAuthenticated(Cipher cipher) {
        showSuccessUI(getResources().getString(R.string.fingerprint_recognized));
        // The success state stays visible, and this fragment does not dismiss itself on success.
        m_touchFragmentCallback.onPinRetrieved();
    }

    @Override
    public void onAuthenticationError(String errMsg) {

        showErrorUI(errMsg);
        // The Handler binds to the calling thread's Looper. isAdded keeps the delayed reset from
        // touching views after the fragment is detached.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isMaxFailedAttemptsReached && isAdded()) {
                    resetUI();
                }
            }
        }, DISMISS_ALERT_DELAY);

    }

    @Override
    public void onTooManyAuthenticationAttempts(int secondsTillNextAttempt, CharSequence errorString) {

        logger.i("TouchID :: Too many Failed Attempts Alert shown  ");
        // Keeps a pending error callback from resetting the UI
        isMaxFailedAttemptsReached = true;

        // A message naming the fallback credential is built only when secondsTillNextAttempt is 7
        // and the mode is one of the three named ones. For example, NUMERIC_PIN_ONLY with 7 names
        // the PIN, while any other count or a null mode shows the controller's errorString.
        if (secondsTillNextAttempt == 7 && displayMode != null && displayMode == AuthToUIData.DisplayMode.PASSCODE_ONLY) {
            showErrorUI(getResources().getString(R.string.fingerprint_too_many_attempts_error, getResources().getString(R.string.fingerprint_passcode)));
        } else if (secondsTillNextAttempt == 7 && displayMode != null && displayMode == AuthToUIData.DisplayMode.NUMERIC_PIN_ONLY) {
            showErrorUI(getResources().getString(R.string.fingerprint_too_many_attempts_error, getResources().getString(R.string.fingerprint_worx_pin)));
        } else if (secondsTillNextAttempt == 7 && displayMode != null && displayMode == AuthToUIData.DisplayMode.PASSWORD_ONLY) {
            showErrorUI(getResources().getString(R.string.fingerprint_too_many_attempts_error, getResources().getString(R.string.fingerprint_password)));
        } else {
            showErrorUI(errorString.toString());
        }


        // No further attempts are read, and the dialog closes 3000 ms later if it is still
        // attached.
        touchController.stopListening();


        //After a delay, dismiss the UI
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {


                if (isAdded()) {
                    dismissAllowingStateLoss();
                }

            }
        }, DISMISS_LOCKOUT_ALERT_DELAY);

    }

    @Override
    public void onFingerprintSensorLocked() {
        // Closes without any message or host callback.
        dismissAllowingStateLoss();
    }

    /**
     * Idle state: fingerprint icon, touch prompt, gray text. The error and success helpers below
     * set the same three properties.
     */
    private void resetUI() {
        icon.setBackgroundResource(R.drawable.ic_fp_40px);
        status.setText(R.string.fingerprint_touch_sensor);
        status.setTextColor(getResources().getColor(R.color.gray30));
    }


    private void showErrorUI(String errMsg) {
        status.setTextColor(getResources().getColor(R.color.fingerprint_error_msg));
        icon.setBackgroundResource(R.drawable.ic_error_40px);
        status.setText(errMsg);
    }

    private void showSuccessUI(String successMsg) {
        status.setTextColor(getResources().getColor(R.color.teal40));
        icon.setBackgroundResource(R.drawable.ic_done_white_40dp);
        status.setText(successMsg);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        logger.d("TouchId :: onCancel called");
        super.onCancel(dialog);
        // Reached on back press or another cancel, not on dismissAllowingStateLoss.
        m_touchFragmentCallback.navigateToPreviousView();
    }

    /**
     * Read by onCreateView for the labels and by the lockout and re-enrolment messages. Set it
     * before the view is created for the labels to match.
     */
    public void setAuthViewDispayMode(AuthToUIData.DisplayMode displayMode) {
        this.displayMode = displayMode;
    }


    private void showNewFingerPrintEnrolledAlert() {
        String msg = null;
        String title = null;
        // With a null or any other mode, title and msg stay null when passed to the alert.
        if (displayMode != null && displayMode == AuthToUIData.DisplayMode.PASSCODE_ONLY) {
            title = getResources().getString(R.string.fingerprint_new_finger_enrolled_title, getResources().getString(R.string.fingerprint_passcode));
            msg = getResources().getString(R.string.fingerprint_new_finger_enrolled_msg, getResources().getString(R.string.fingerprint_passcode));
        } else if (displayMode != null && displayMode == AuthToUIData.DisplayMode.NUMERIC_PIN_ONLY) {
            title = getResources().getString(R.string.fingerprint_new_finger_enrolled_title, getResources().getString(R.string.fingerprint_worx_pin));
            msg = getResources().getString(R.string.fingerprint_new_finger_enrolled_msg, getResources().getString(R.string.fingerprint_worx_pin));
        } else if (displayMode != null && displayMode == AuthToUIData.DisplayMode.PASSWORD_ONLY) {
            title = getResources().getString(R.string.fingerprint_new_finger_enrolled_title, getResources().getString(R.string.fingerprint_password));
            msg = getResources().getString(R.string.fingerprint_new_finger_enrolled_msg, getResources().getString(R.string.fingerprint_password));
        }

        AlertHandler.showDialog(getActivity(), title, msg, R.string.strOk, -1, null, null, 0);
    }

    public void setRsaModel(RSAModel rsaModel) {
        this.rsaModel = rsaModel;
    }

    public void setTouchController(TouchIdController touchController) {
        this.touchController = touchController;
    }
}
