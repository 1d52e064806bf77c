/*
 * Shows a sign-in form whose visible fields (username, password or passcode, token, server) depend
 * on a display mode, and passes the entered values to the host activity through
 * PassLoginInformation. onCreateView reads the arguments built by newInstance, while onResume
 * binds the views and wires their listeners, so any method that touches the fields expects
 * onResume to have run. adjustDisplay chooses the fields and records the hidden ones in
 * displayBitmap; the text watchers record filled fields in checkTextBitmap, and Next is enabled
 * once the two together make 7. Next, or Done, Go or Enter on the password keyboard, runs
 * startAuth, which disables the fields and calls sendCredentials. The host then drives the spinner
 * through onAsyncTaskPreExecute and onAsyncTaskDismiss and reports failures through showError,
 * while shared-device status decides whether the username is locked and whether a switch-user link
 * appears.
 */
package com.pelvaro.work.x1fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.UI.HideKeyboardOnGesture;
import com.pelvaro.work.activities.OfflineAuthActivity;
import com.pelvaro.work.analytics.AnalyticsHelper;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventHandler;
import com.pelvaro.work.authcontroller.AuthToUIData;
import com.pelvaro.work.authcontroller.AuthToUIData.DisplayMode;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.customviews.CustomDialog.CustomDialogListener;
import com.pelvaro.work.customviews.EditTextCustom;
import com.pelvaro.work.customviews.EditTextCustomListener;
import com.pelvaro.work.customviews.PasswordTextCustom;
import com.pelvaro.work.customviews.TopInfoCustom;
import com.pelvaro.work.database.helpers.SiteHelper;
import com.pelvaro.work.fragments.AuthFragment;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.presenters.impl.AuthControllerPresenterImpl;
import com.pelvaro.work.profile.UserInputData;
import com.pelvaro.work.security.exception.InvalidEntropyException;
import com.pelvaro.work.shareddevice.SharedDevice;
import com.pelvaro.work.shareddevice.SharedDeviceLogoffHelper;
import com.pelvaro.work.xmhl.XmhlApi;
import com.pelvaro.xmhl.SecureStorage;
import com.tellelin.R;
import com.tellelin.android.util.Utils;
import com.tellelin.monitor.Monitor;

public class AuthFragments extends AuthFragment
{
    private static final Logger logger = Logger.getLogger(AuthFragments.class);
    /**
     * Line length passed to setPasswordField for every visible password or token field; hidden
     * fields get 0 instead.
     */
    private static final int length = 200;
    // Display modes
    public static final int USER_PASS_TOKEN_DISPLAY = 0;
    /**
     * Each display value is the sum of the input bits of the fields that layout hides, so OR-ing
     * it with checkTextBitmap reaches ALL_HAS_INPUT once every shown field has text.
     * PASS_TOKEN_DISPLAY is 1 because only the username bit is hidden; USER_PASS_TOKEN_DISPLAY is
     * 0 because nothing is hidden, so all three bits must come from typed text.
     */
    public static final int PASS_TOKEN_DISPLAY = 1;
    public static final int USER_TOKEN_DISPLAY = 2;
    public static final int TOKEN_DISPLAY = 3;
    public static final int USER_PASS_DISPLAY = 4;
    public static final int PASS_DISPLAY = 5;
    public static final int USER_DISPLAY = 6;
    /**
     * A value of 7 already covers every bit, so the watcher check passes with no text at all.
     */
    public static final int NO_CREDENTIAL_DISPLAY = 7;
    // Input flags
    public static final int USER_HAS_INPUT = 0x0001;
    public static final int PASS_HAS_INPUT = 0x0002;
    public static final int TOKEN_HAS_INPUT = 0x0004;
    /**
     * Evaluates to 7, the value every watcher compares against before enabling Next.
     */
    public static final int ALL_HAS_INPUT = USER_HAS_INPUT + PASS_HAS_INPUT + TOKEN_HAS_INPUT;
    /**
     * Each of these clears one bit from 7: PASS_IS_EMPTY is 5, USER_IS_EMPTY is 6 and
     * TOKEN_IS_EMPTY is 3, the same numbers as PASS_DISPLAY, USER_DISPLAY and TOKEN_DISPLAY.
     */
    public static final int PASS_IS_EMPTY = ALL_HAS_INPUT - PASS_HAS_INPUT;
    public static final int USER_IS_EMPTY = ALL_HAS_INPUT - USER_HAS_INPUT;
    public static final int TOKEN_IS_EMPTY = ALL_HAS_INPUT - TOKEN_HAS_INPUT;
    /**
     * Username to prefill. It comes from the arguments, from zero-touch input data, from stored
     * auth info in onResume, or from setUsername, and token layouts also show it in the info
     * message.
     */
    private String user;
    /**
     * Password from zero-touch input data. When it is non-empty, onResume fills it in and signs on
     * without a tap.
     */
    private String pwd;
    /**
     * When true and the password field is empty, startAuth takes the password from the vault
     * instead. It also makes PASSWORD_AND_TOKEN show only the token on a non-shared device.
     */
    private boolean hasKnownPassword;
    private int attempt = 5;
    private int width;
    private String mOfflinePin;
    /**
     * Input bits of the fields hidden by the current layout, written by each show* method.
     */
    private int displayBitmap = 0;
    /**
     * Input bits of the fields that currently hold text, kept by the three watchers and set by
     * onResume when it prefills a username.
     */
    private int checkTextBitmap = 0;
    private ImageView spinner;
    private TextView spinnerText;
    private FrameLayout contain;
    /**
     * True only for layouts with a real password. startAuth then sends the field as the password;
     * otherwise it sends the field as the offline PIN.
     */
    private boolean m_isPasswordDisplayed = false;
    /**
     * Last error text. While it is non-null, onAsyncTaskDismiss shows the trouble link again and
     * onResume does not sign on automatically.
     */
    private String m_errorString = null;
    private int m_infoStringId = -1;
    private String m_textCredentialLabel = null;
    /**
     * -1 means no profile, and the switch-user link then only logs.
     */
    private int m_profileRowId = -1;
    /**
     * Stays PASSWORD_ONLY until the arguments or setDisplayMode change it.
     */
    private AuthToUIData.DisplayMode display = DisplayMode.PASSWORD_ONLY;
    private RelativeLayout viewArea;
    /**
     * Host activity cast in onAttach; it stays null if the host does not implement the interface.
     */
    private PassLoginInformation passLoginInformation;
    private EditTextCustom serverField;
    private EditTextCustom usernameField;
    private PasswordTextCustom passwordField;
    private PasswordTextCustom tokenField;
    private Button next;
    private TextView error;
    private TextView trouble;
    private TopInfoCustom info;
    private Activity mActivity;

    /**
     * Marker key; onCreateView reads the username and known-password flag only when its value
     * equals PARAM_USERNAME.
     */
    static final String PARAM_SETTINGS = "settings";

    static final String PARAM_USERNAME = "Username";
    static final String PARAM_HAS_KNOWN_UNIQUE_KEY = "HasKnownPassword";
    static final String PARAM_OFFLINE_PIN = "OfflinePin";
    static final String PARAM_DISPLAY_MODE = "DisplayMode";
    static final String PARAM_ERROR_STRING = "ErrorString";
    static final String PARAM_INFO_STRING_ID = "InfoStringId";
    static final String PARAM_TEXT_CREDENTIAL_LABEL = "TextCredentialLabel";
    static final String PARAM_PROFILE_ROW_ID = "ProfileRowId";
    /**
     * Shared presenter instance fetched in onCreateView and told whether the password is empty.
     */
    private AuthControllerPresenterImpl m_AuthControllerPresenter = null;
    private TextView privacyLink;
    private UserInputData userInputData = null;
    private String name = null;

    /**
     * Trouble text supplied with an error. Null makes the trouble link send logs directly; any
     * other value opens the troubleshooting dialog, whose buttons depend on which message it is.
     */
    private String mTroubleLinkText;
    /**
     * Set by onMaxOfflineAttemptReach. A non-null value marks the attempt limit as reached: the
     * password field stays disabled on resume and the dialog changes its title, body and buttons.
     */
    private String mMaxAttemptExceedDialogText;

    /**
     * Read from the charlotteError argument and passed unchanged to sendCredentials.
     */
    private boolean mIsCharlotteError;

    // Shared devices
    private TextView sharedDeviceSwitchUserMessage;
    private TextView sharedDeviceSwitchUserLink;

    /**
     * Shows a field's clear (second) icon only while the field has focus and holds text. The
     * focused view's tag must be the custom field that wraps it; views with any other tag, or
     * none, are ignored.
     */
    private OnFocusChangeListener m_OnFocusChangeListener = new OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            Object tag = v.getTag();
            if (tag != null && tag instanceof EditTextCustom) {
                if (hasFocus) {
                    EditTextCustom etc = (EditTextCustom) tag;
                    if (etc.getText() != null && etc.getText().length() > 0) {
                        etc.setSecondIconVisibility(View.VISIBLE);
                    } else {
                        ((EditTextCustom) tag).setSecondIconVisibility(View.GONE);
                    }
                } else {
                    ((EditTextCustom) tag).setSecondIconVisibility(View.GONE);
                }
            } else if (tag != null && tag instanceof PasswordTextCustom) {

                if (hasFocus) {
                    PasswordTextCustom etc = (PasswordTextCustom) tag;

                    if (etc.getText() != null && etc.getText().length() > 0) {
                        etc.setSecondIconVisibility(View.VISIBLE);
                    } else {
                        ((PasswordTextCustom) tag).setSecondIconVisibility(View.GONE);
                    }
                } else {
                    ((PasswordTextCustom) tag).setSecondIconVisibility(View.GONE);
                }
            }
        }

    };

    /**
     * Handles taps on a field's clear icon. The tag is the field view itself, and its id picks
     * which of the four fields is emptied; a null tag means there is nothing to clear.
     */
    private OnClickListener m_ClearIconOnClickListener = new OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            Object tag = v.getTag();
            View view = null;

            if(tag == null)
            {
                return;
            }

            view = (View) tag;

            if (view.getId() == R.id.server)
            {
                serverField.setText("");
            }
            else if (view.getId() == R.id.user)
            {
                usernameField.setText("");
            }
            else if (view.getId() == R.id.password)
            {
                passwordField.setText("");
            }
            else if (view.getId() == R.id.token)
            {
                tokenField.setText("");
            }
        }
    };

    /**
     * Signs off the current shared-device user through SharedDeviceLogoffHelper, but only when a
     * profile row id was supplied. With the default -1 the tap only logs.
     */
    private OnClickListener onSharedDeviceSwitchUser = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            logger.d("onSharedDeviceSwitchUser - User opted to switch shared device user");
            if (m_profileRowId != -1)
            {
                logger.d("onSharedDeviceSwitchUser - sign off profile ID: " + m_profileRowId);

                AsyncTaskEventHandler eh = new AsyncTaskEventHandler(getActivity());
                SharedDeviceLogoffHelper helper = new SharedDeviceLogoffHelper();
                // The host activity must also implement IUIActivityCallback, or this cast throws.
                helper.switchSharedUser((IUIActivityCallback)mActivity, mActivity.getApplicationContext(), eh, m_profileRowId, false);
            }
        }

    };

    //Need to use same methods for both strings to start troubleshotting flow
    private OnClickListener onResetOrForceOnlineAuth = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {

            // Without trouble text the link sends logs at once. With trouble text a dialog is
            // built from defaults (having-trouble body, the trouble text as positive label,
            // try-again as negative label, a report label), and the cases below override some of
            // them.
            if (mTroubleLinkText == null)
            {
                Utils.sendWorxHomeLogs((IUIActivityCallback) mActivity, mActivity, m_profileRowId);
                passLoginInformation.onSendWorxHomeLog();
            }
            else
            {
                String title = null;
                String body = mActivity.getString(R.string.havingtrouble);
                String positiveButton = mTroubleLinkText;
                String negativeButton = mActivity.getString(R.string.strTrySigningOnAgain);
                String explicitlySendLogsLabel = mActivity.getString(R.string.report);

                // At the attempt limit the dialog gets the limit title and the limit text as its
                // body, and the try-again label is dropped by setting it to null.
                if (mMaxAttemptExceedDialogText != null)
                {
                    title = mActivity.getString(R.string.strMaxSignOnAttemptsExceeded);
                    body = mMaxAttemptExceedDialogText;
                    negativeButton = null;
                }

                // Messages are recognised by comparing against localized strings, so the trouble
                // text must equal one of these resources exactly for a case to apply. The two PIN
                // cases relabel the positive button and, below the limit, set their own title and
                // body.
                if (mTroubleLinkText.equals(mActivity.getString(R.string.strReEnrollAlphaNumericPin)))
                {
                    positiveButton = mActivity.getString(R.string.reEnroll);

                    if (mMaxAttemptExceedDialogText == null)
                    {
                        title = mActivity.getString(R.string.strResetPasscode);
                        body = mActivity.getString(R.string.strReEnrollAlphaNumericPin);
                    }
                }
                else if (mTroubleLinkText.equals(mActivity.getString(R.string.strResetAlphaNumericPin)))
                {
                    positiveButton = mActivity.getString(R.string.strResetPasscode);

                    if (mMaxAttemptExceedDialogText == null)
                    {
                        title = mActivity.getString(R.string.strResetPasscode);
                        body = mActivity.getString(R.string.strResetAlphaNumericPin);
                    }
                }
                else if (Utils.isADPasswordChangeMessage(mTroubleLinkText, mActivity))
                {
                    if (mMaxAttemptExceedDialogText == null)
                    {
                        body = mTroubleLinkText;
                    }
                    if(mTroubleLinkText.equals(mActivity.getString(R.string.strDoOnlineAuthLink)))
                    {
                        positiveButton = mActivity.getString(R.string.strEnterNewPassword);
                    }
                    else
                    {
                        positiveButton = mActivity.getString(R.string.enterYourCredentials);
                    }

                }

                // Create and show the troubleshooting dialog
                Utils.showCustomDialog(mActivity, Utils.getCustomAlert(mActivity, title, body, positiveButton, negativeButton, explicitlySendLogsLabel, -1, mDialogListener, false));
            }
        }
    };

    /**
     * Handles the troubleshooting dialog buttons. Positive disables the password field, asks the
     * host to start the forgot-PIN path and shows the spinner; negative sends logs and dismisses;
     * neutral and unknown ids only dismiss.
     */
    private CustomDialogListener mDialogListener = new CustomDialogListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            switch(which)
            {
                case DialogInterface.BUTTON_POSITIVE:
                    // Forgot my Worx Pin
                    passwordField.disable();
                    // check If this is first time offline auth
                    boolean isFirstTimeSignIn = !Utils.isADPasswordChangeMessage(mTroubleLinkText, mActivity);
                    // isFirstTimeSignIn is true for any trouble text that is not a password-change
                    // message, the two PIN reset and re-enroll cases included.
                    passLoginInformation.onForgotWorxPinClicked(isFirstTimeSignIn);
                    trouble.setVisibility(View.GONE);
                    error.setVisibility(View.GONE);

                    // Show online auth progress spinner.
                    spinner.setVisibility(View.VISIBLE);
                    spinnerText.setVisibility(View.VISIBLE);

                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    Utils.sendWorxHomeLogs((IUIActivityCallback) mActivity, mActivity, m_profileRowId);
                    passLoginInformation.onSendWorxHomeLog();
                    dialog.dismiss();
                    break;

                case DialogInterface.BUTTON_NEUTRAL:
                    dialog.dismiss();
                    break;

                default:
                    logger.w("Unknow button id: " + which);
                    dialog.dismiss();
                    break;
            }
        }

        @Override
        public void onDialogCanceled()
        {

        }
    };

    /**
     * Implemented by the host activity. sendCredentials receives the server, username and token
     * text even from hidden fields, and exactly one of pass and pin is set by startAuth, depending
     * on m_isPasswordDisplayed, although either may still be null.
     */
    public interface PassLoginInformation {
        public void sendCredentials(String server, String user, String pass, String token, String pin, boolean isCharlotteError);

        public void onSendWorxHomeLog();

        public void onForgotWorxPinClicked(boolean isFirstTimeSignIn);
    }

    /**
     * Keeps USER_HAS_INPUT in step with the username text. Typing enables Next only when the bits
     * are complete: in USER_PASS_DISPLAY (4) with a password already typed (2), the first username
     * character gives 4|2|1 = 7. Emptying the field clears the bit and always disables Next.
     */
    private EditTextCustomListener textWatcherForUserName = new EditTextCustomListener() {

        public void afterTextChanged(Editable s) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s.length() > 0) {
                checkTextBitmap |= USER_HAS_INPUT;
                if ((displayBitmap | checkTextBitmap) == ALL_HAS_INPUT) {
                    next.setEnabled(true);
                    next.setBackgroundColor(getResources().getColor(R.color.teal50));
                    next.setTextColor(getResources().getColor(R.color.white));
                }
                usernameField.setSecondIconVisibility(View.VISIBLE);
            } else {
                checkTextBitmap &= ~USER_HAS_INPUT;
                next.setEnabled(false);
                next.setBackgroundColor(getResources().getColor(R.color.gray30));
                next.setTextColor(getResources().getColor(R.color.gray60));
                usernameField.setSecondIconVisibility(View.GONE);
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
    };

    /**
     * Applies the same rule to the password bit. Text in the field also tells the shared presenter
     * that the password is no longer empty.
     */
    private EditTextCustomListener textWatcherForPassword = new EditTextCustomListener() {

        public void afterTextChanged(Editable s) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s.length() > 0) {
                // Only the non-empty case is reported here; onCreateView sets the flag to true
                // when no zero-touch password exists.
                m_AuthControllerPresenter.setPasswordEmpty(false);
                checkTextBitmap |= PASS_HAS_INPUT;
                if ((displayBitmap | checkTextBitmap) == ALL_HAS_INPUT) {
                    next.setEnabled(true);
                    next.setBackgroundColor(getResources().getColor(R.color.teal50));
                    next.setTextColor(getResources().getColor(R.color.white));

                }
                passwordField.setSecondIconVisibility(View.VISIBLE);
            } else {
                checkTextBitmap &= ~PASS_HAS_INPUT;
                next.setEnabled(false);
                next.setBackgroundColor(getResources().getColor(R.color.gray30));
                next.setTextColor(getResources().getColor(R.color.gray60));
                passwordField.setSecondIconVisibility(View.GONE);
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

    };

    /**
     * Applies the same rule to the token bit. In TOKEN_DISPLAY (3) the first token character gives
     * 3|4 = 7 and enables Next.
     */
    private EditTextCustomListener textWatcherForToken = new EditTextCustomListener() {

        public void afterTextChanged(Editable s) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s.length() > 0) {
                checkTextBitmap |= TOKEN_HAS_INPUT;
                if ((displayBitmap | checkTextBitmap) == ALL_HAS_INPUT) {
                    next.setEnabled(true);
                    next.setBackgroundColor(getResources().getColor(R.color.teal50));
                    next.setTextColor(getResources().getColor(R.color.white));
                }
                tokenField.setSecondIconVisibility(View.VISIBLE);
            } else {
                checkTextBitmap &= ~TOKEN_HAS_INPUT;
                next.setEnabled(false);
                next.setBackgroundColor(getResources().getColor(R.color.gray30));
                next.setTextColor(getResources().getColor(R.color.gray60));
                tokenField.setSecondIconVisibility(View.GONE);
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
    };

    /**
     * Chooses the secret and hands everything to the host. In password layouts the typed text is
     * the password, except that an empty field with a known password takes the stored copy from
     * the vault and deletes it. In other layouts a supplied offline PIN wins over the typed
     * passcode.
     */
    private void startAuth() {

        error.setVisibility(View.GONE);
        trouble.setVisibility(View.GONE);

        String pass = null;
        String offlinePass = null;
        if (m_isPasswordDisplayed) {
            if (passwordField.getText().isEmpty() && hasKnownPassword) {
                try {
                    pass = SiteHelper.getPasswordFromVaultDuringFTU();
                    SiteHelper.deletePasswordFromVaultDuringFTU();
                } catch (InvalidEntropyException e) {
                    logger.e("Invalid Entropy exception fetching password", e);
                }
            } else {
                pass = passwordField.getText();
            }
        } else {
            offlinePass = mOfflinePin != null ? mOfflinePin : passwordField.getText();
        }

        // The fields stay disabled until showError or reEnableFields turns them back on.
        serverField.disable();
        usernameField.disable();
        passwordField.disable();
        tokenField.disable();

        // Server and token text are sent for every layout, so hidden fields pass whatever text
        // they currently hold.
        passLoginInformation.sendCredentials(serverField.getText(), usernameField.getText(), pass, tokenField.getText(), offlinePass, mIsCharlotteError);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
        try {
            passLoginInformation = (PassLoginInformation) activity;
        } catch (ClassCastException e) {
            logger.e("ClassCastException during onAttach", e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.both_authpage, container, false);
        // Logs the password view id under the TestFairy secure view tag
        Log.d("testfairy-secure-viewid", String.valueOf(R.id.password));
        logger.i("Shown user authentication screen");

        if (getArguments() != null) {

            display = (DisplayMode) getArguments().getSerializable(PARAM_DISPLAY_MODE);

            // The username and known-password flag are read only when the marker equals
            // PARAM_USERNAME, which newInstance always writes.
            if (getArguments().getString(PARAM_SETTINGS).equals(PARAM_USERNAME)) {
                user = getArguments().getString(PARAM_USERNAME);
                hasKnownPassword = getArguments().getBoolean(PARAM_HAS_KNOWN_UNIQUE_KEY);
            }
            mOfflinePin = getArguments().getString(PARAM_OFFLINE_PIN);
            m_errorString = getArguments().getString(PARAM_ERROR_STRING);
            m_textCredentialLabel = getArguments().getString(PARAM_TEXT_CREDENTIAL_LABEL, null);
            m_profileRowId = getArguments().getInt(PARAM_PROFILE_ROW_ID, -1);
            // getInt returns 0 when this key is absent, but newInstance always writes it.
            m_infoStringId = getArguments().getInt(PARAM_INFO_STRING_ID);

            userInputData = (UserInputData) getArguments().getParcelable("zero_touch_input_data");
            // When zero-touch input data carries a username, it overrides the argument username
            // and also supplies the password; name keeps the username from the parcel.
            if (userInputData != null && !TextUtils.isEmpty(name = userInputData.getUsername())) {
                user = name;
                pwd = userInputData.getPassword();
            }

        }

        m_AuthControllerPresenter = AuthControllerPresenterImpl.getInstance();

        // With no password supplied, the presenter is told the password is empty; the password
        // watcher clears this once text is typed.
        if (TextUtils.isEmpty(pwd)) {
            m_AuthControllerPresenter.setPasswordEmpty(true);
        }

        // This read sits outside the null check above, so it expects arguments to be set, as
        // newInstance does.
        mIsCharlotteError = getArguments().getBoolean("charlotteError", false);

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        new HideKeyboardOnGesture(AuthFragments.this);
    }

    /**
     * Rebuilds the form on every resume: it sizes the layout, binds views and listeners, prefills
     * the username, applies the display mode and then shows any pending error. The order matters
     * because adjustDisplay, showError and the show* methods all use the views bound here.
     */
    @Override
    public void onResume() {

        super.onResume();

        logger.d("AuthFragments : onResume()");

        // When stored auth info is present, it supplies the username and makes Next usable at
        // once.
        SecureStorage.AuthInfo authInfo = XmhlApi.getAuthInfo(getActivity());

        setupLayout();

        serverField = (EditTextCustom) getView().findViewById(R.id.server);
        usernameField = (EditTextCustom) getView().findViewById(R.id.user);
        passwordField = (PasswordTextCustom) getView().findViewById(R.id.password);
        tokenField = (PasswordTextCustom) getView().findViewById(R.id.token);
        next = (Button) getView().findViewById(R.id.login);
        error = (TextView) getView().findViewById(R.id.error);
        trouble = (TextView) getView().findViewById(R.id.help);
        info = (TopInfoCustom) getView().findViewById(R.id.infoTxt);
        spinner = (ImageView) getView().findViewById(R.id.spinner_progress_view);
        spinnerText = (TextView) getView().findViewById(R.id.spinner_progress_text);
        privacyLink = (TextView) getView().findViewById(R.id.privacylinkonAuth);
        sharedDeviceSwitchUserMessage = (TextView) getView().findViewById(R.id.shared_devices_switch_user_text);
        sharedDeviceSwitchUserLink = (TextView) getView().findViewById(R.id.shared_devices_switch_user_link_text);

        sharedDeviceSwitchUserLink.setOnClickListener(onSharedDeviceSwitchUser);

        serverField.setOnFocusChangeListener(m_OnFocusChangeListener);
        serverField.setSecondIconClickListener(m_ClearIconOnClickListener);

        usernameField.setOnFocusChangeListener(m_OnFocusChangeListener);
        usernameField.setSecondIconClickListener(m_ClearIconOnClickListener);

        passwordField.setOnFocusChangeListener(m_OnFocusChangeListener);
        passwordField.setSecondIconClickListener(m_ClearIconOnClickListener);

        tokenField.setOnFocusChangeListener(m_OnFocusChangeListener);
        tokenField.setSecondIconClickListener(m_ClearIconOnClickListener);

        // Once first-time setup is complete, the privacy link is hidden but keeps its space;
        // before that, tapping it opens the policy URL.
        if (WorkUtils.isFtuComplete(Monitor.getAppContext())) {
            privacyLink.setVisibility(View.INVISIBLE);
        } else {
            privacyLink.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    openprivacyLink();
                }
            });

        }

        // The fields may still be disabled from an earlier attempt, so all four are re-enabled
        // before the mode-specific locking below.
        serverField.enable();
        usernameField.enable();
        passwordField.enable();
        tokenField.enable();

        if (authInfo != null) {
            user = authInfo.user;
            usernameField.setText(user);
            logger.i("authInfo is not null, user name is " + user);

            // The username is locked for checked-in, check-in-pending and non-shared devices; any
            // other shared status leaves it editable.
            if (SharedDevice.getStatus(getActivity()) == SharedDevice.STATUS_CHECKED_IN
                    || SharedDevice.getStatus(getActivity()) == SharedDevice.STATUS_CHECK_IN_PENDING
                    || SharedDevice.getStatus(getActivity()) == SharedDevice.STATUS_NOT_SHARED) {
                usernameField.disable();
            }
            // Next is enabled directly here without the watcher check, and on this path no
            // username watcher is attached.
            checkTextBitmap |= USER_HAS_INPUT;
            next.setEnabled(true);
            next.setBackgroundColor(getResources().getColor(R.color.teal50));
            next.setTextColor(getResources().getColor(R.color.white));

            next.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    // The username is trimmed before startAuth reads it.
                    usernameField.setText(usernameField.getText().trim());

                    if (!WorkUtils.isFtuComplete(Monitor.getAppContext())) {
                        WorkUtils.printInstrumentationPerfData("X1PerfInstruFTU05");
                    }
                    startAuth();
                }
            });
        } else {
            // Without stored auth info, the switch-user views start hidden.
            sharedDeviceSwitchUserMessage.setVisibility(View.GONE);
            sharedDeviceSwitchUserLink.setVisibility(View.GONE);

            // A prefilled username sets its input bit, so the other shown fields alone can
            // complete the check.
            if (!TextUtils.isEmpty(user)) {
                usernameField.setText(user);
                checkTextBitmap |= USER_HAS_INPUT;
            }
            next.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    usernameField.setText(usernameField.getText().trim());
                    if (!WorkUtils.isFtuComplete(Monitor.getAppContext())) {
                        WorkUtils.printInstrumentationPerfData("X1PerfInstruFTU05");
                    }
                    startAuth();
                }
            });
            // Only this path sets the email-address input type and attaches the username watcher.
            usernameField.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            usernameField.addTextChangedListener(textWatcherForUserName);
        }
        passwordField.addTextChangedListener(textWatcherForPassword);
        // Done, Go or an Enter key-down on the password keyboard acts like tapping Next; any other
        // action is passed back to the system by returning false.
        passwordField.getEditText().setOnEditorActionListener(new OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO
                        || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    next.performClick();
                    return true;
                }
                return false;
            }

        });

        tokenField.addTextChangedListener(textWatcherForToken);
        // The info text is set from the stored resource id before adjustDisplay runs, and token
        // layouts then replace it with their own text.
        info.setText(m_infoStringId);
        adjustDisplay(display);
        // Clear icons start hidden; the focus listener and watchers show them again.
        usernameField.setSecondIconVisibility(View.GONE);
        passwordField.setSecondIconVisibility(View.GONE);

        // After the attempt limit, the form shows a zero-attempts error with the saved trouble
        // text and keeps the password field disabled. Password modes use the password message, and
        // all other modes use the offline PIN message.
        if (mMaxAttemptExceedDialogText != null) {
            String errorString;
            if (display == DisplayMode.PASSWORD_ONLY || display == DisplayMode.PASSWORD_AND_TOKEN) {
                // The 0 is passed as the format argument of the string resource.
                errorString = getString(R.string.strPasswordInvalid, 0);
            } else {
                errorString = getString(R.string.strOfflineAlphaNumericPinInvalid, 0);
            }

            showError(errorString, mTroubleLinkText);
            passwordField.disable();
        } else {
            if (m_errorString != null) {
                showError(m_errorString, null);
            }
        }

        // A zero-touch password is filled in and submitted automatically, unless an error string
        // is pending, so a failure shown on this form is not followed by an automatic retry.
        if (!TextUtils.isEmpty(pwd)) {
            passwordField.setVisibility(View.VISIBLE);
            passwordField.setText(pwd);
            if (m_errorString == null) {
                startAuth();
            }
        }
    }


    /**
     * Opens the privacy policy URL in an app that can view it; if no app resolves the intent, it
     * only logs.
     */
    private void openprivacyLink() {
        String policyUrl = getString(R.string.privacyPolicyUrl);

        if (policyUrl != null) {
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(policyUrl));
            try {
                if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    logger.d("No application found to launch links");
                }
            } catch (ActivityNotFoundException e) {
                // should not happen. Ignore this exception
            }

        }
    }

    /**
     * Stores the mode, hides the switch-user views, decides whether the username is locked, calls
     * the matching show* method and focuses the first empty visible field. It expects the views
     * from onResume to be bound.
     */
    public void adjustDisplay(DisplayMode mode) {
        display = mode;

        sharedDeviceSwitchUserMessage.setVisibility(View.GONE);
        sharedDeviceSwitchUserLink.setVisibility(View.GONE);

        // The username is locked on a non-shared device after setup when it already has text, or
        // during offline auth with a known username; isX1StoreFrontServer below can unlock it
        // again.
        if ((SharedDevice.getStatus(mActivity) == SharedDevice.STATUS_NOT_SHARED && WorkUtils.isFtuComplete(getActivity()) && !usernameField.getText().equals("")) || isOfflineAuthWithUsername()) {
            usernameField.disable();
        }

        /* Always enable the username field for StoreFront servers */
        if (WorkUtils.isX1StoreFrontServer(Monitor.getAppContext()))
            usernameField.enable();

        // Reset first, so only PASSWORD_ONLY, PASSWORD_AND_TOKEN and PASSWORD_AND_MDM_TOKEN set
        // it. A mode with no branch here leaves the earlier fields and displayBitmap unchanged.
        m_isPasswordDisplayed = false;
        if (display == DisplayMode.PASSWORD_ONLY) {
            showUsernamePassword();
            m_isPasswordDisplayed = true;
        } else if (display == DisplayMode.PASSWORD_AND_TOKEN) {
            // With a known password on a non-shared device, only the token is asked for; startAuth
            // then falls back to the vault if the hidden password field is empty.
            if (SharedDevice.getStatus(mActivity) == SharedDevice.STATUS_NOT_SHARED && hasKnownPassword) {
                showOnlyToken();
            } else {
                showUsernamePasswordToken();
            }
            m_isPasswordDisplayed = true;
        } else if (display == DisplayMode.PASSCODE_ONLY) {
            showOnlyPasscode();
        } else if (display == DisplayMode.TOKEN_ONLY || display == DisplayMode.TEXT_CREDENTIAL_ONLY) {
            showOnlyToken();
        } else if (display == DisplayMode.PASSCODE_AND_TOKEN) {
            showPasscodeToken();
        } else if (display == DisplayMode.INVITATION_URL_ONLY) {
            showOnlyInvitationUrl();
        } else if (display == DisplayMode.MDM_TOKEN_ONLY) {
            showUsernameOtpPin();
        } else if (display == DisplayMode.PASSWORD_AND_MDM_TOKEN) {
            showUsernamePasswordOtpPin();
            m_isPasswordDisplayed = true;
        } else if (display == DisplayMode.NUMERIC_PIN_AND_TOKEN) {
            showOnlyToken();
        }

        // Focus goes to the first of server, username, password and token that is both visible and
        // empty. Only the password case raises the keyboard here; showOnlyToken does the same for
        // the token.
        if (serverField != null && serverField.getVisibility() == View.VISIBLE && TextUtils.isEmpty(serverField.getText())) {
            serverField.requestFocus();
        } else if (usernameField != null && usernameField.getVisibility() == View.VISIBLE && TextUtils.isEmpty(usernameField.getText())) {
            usernameField.requestFocus();
        } else if (passwordField != null && passwordField.getVisibility() == View.VISIBLE && TextUtils.isEmpty(passwordField.getText())) {
            passwordField.requestFocus();
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.showSoftInput(passwordField.getEditText(), InputMethodManager.SHOW_IMPLICIT);
        } else if (tokenField != null && tokenField.getVisibility() == View.VISIBLE && TextUtils.isEmpty(tokenField.getText())) {
            tokenField.requestFocus();
        }
    }


    /**
     * Configures one plain field; icon and clearIcon are null for the hidden fields.
     */
    private void setEditField(EditTextCustom field, int visibility, int clearIconVisibility, int hint, Drawable icon, Drawable clearIcon) {
        field.setVisibility(visibility);
        field.setSecondIconVisibility(clearIconVisibility);
        field.setHint(hint);
        field.changeFirstIcon(icon);
        field.changeSecondIcon(clearIcon);
    }

    /**
     * Resolves the hint resource and delegates to the String overload.
     */
    private void setPasswordField(PasswordTextCustom field, int visibility, int clearIconVisibility, int hint, Drawable icon, Drawable clearIcon, int length) {
        setPasswordField(field, visibility, clearIconVisibility, getResources().getString(hint), icon, clearIcon, length);
    }

    /**
     * Accepts a null hint, which the text-credential layout uses because its label goes to the
     * info view instead.
     */
    private void setPasswordField(PasswordTextCustom field, int visibility, int clearIconVisibility, String hint, Drawable icon, Drawable clearIcon, int length) {
        field.setVisibility(visibility);
        field.setSecondIconVisibility(clearIconVisibility);
        field.setHint(hint);
        field.changeFirstIcon(icon);
        field.changeSecondIcon(clearIcon);
        field.setLineLength(length);
    }

    /**
     * Shows username and password with server and token hidden. displayBitmap 4 means Next needs
     * the user and password bits (4|1|2 = 7). This is the only layout that then applies the
     * shared-device username rules.
     */
    private void showUsernamePassword() {

        AnalyticsHelper.sendCustomEvent("Authentication", "AuthScreenDisplay", "UsernamePassword");
        setEditField(serverField, View.GONE, View.GONE, R.string.upnOrEmailOrServerHint, null, null);
        setEditField(usernameField, View.VISIBLE, View.INVISIBLE, R.string.userNameHint, getResources().getDrawable(R.drawable.usericon), getResources().getDrawable(R.drawable.greyx));
        setPasswordField(passwordField, View.VISIBLE, View.INVISIBLE, R.string.password, getResources().getDrawable(R.drawable.password_icon), getResources()
                .getDrawable(R.drawable.greyx), length);
        setPasswordField(tokenField, View.GONE, View.GONE, R.string.tokenCodeHint, null, null, 0);
        displayBitmap = USER_PASS_DISPLAY;

        updateSharedDevicesUI();
    }

    /**
     * Updates the username field and the switch-user views for shared devices.
     */

    private void updateSharedDevicesUI() {

        if (mActivity instanceof OfflineAuthActivity)
            logger.d("updateSharedDevicesUI - OfflineAuth");
        else
            logger.d("updateSharedDevicesUI - OnlineAuth");

        // On XME shared devices the button reads Sign On. When a user is checked in, the username
        // becomes that user and is locked, and the switch-user message names them; with an empty
        // name both switch-user views are hidden.
        if (getActivity() != null && isAdded() && SharedDevice.isXMESharedDevice(getActivity())) {
            next.setText(R.string.signOn);

            if (SharedDevice.getStatus(getActivity()) == SharedDevice.STATUS_CHECKED_IN) {
                if (getActivity() != null && isAdded()) {
                    String checkedinUsername = SharedDevice.getCheckedInUsername(getActivity());
                    usernameField.setText(checkedinUsername);
                    logger.i("shared device is in checked in status, disable the user name field");
                    usernameField.disable();

                    if (checkedinUsername != null && !checkedinUsername.isEmpty()) {
                        String messageText = String.format(getActivity().getResources().getString(R.string.shared_devices_switch_user), checkedinUsername);
                        sharedDeviceSwitchUserMessage.setText(messageText);
                        sharedDeviceSwitchUserMessage.setVisibility(View.VISIBLE);
                        sharedDeviceSwitchUserLink.setVisibility(View.VISIBLE);
                    } else {
                        sharedDeviceSwitchUserMessage.setVisibility(View.GONE);
                        sharedDeviceSwitchUserLink.setVisibility(View.GONE);
                    }
                }
            } else {
                // Not checked in: when offline auth already shows a name and no user is checked
                // in, the current text is kept; otherwise it is replaced by the checked-in name or
                // cleared.
                String userNameOfLastCheckIn = usernameField.getText();

                if (SharedDevice.isXMESharedDevice(getActivity())) {
                    if (TextUtils.isEmpty(SharedDevice.getCheckedInUsername(getActivity()))) {
                        if (mActivity instanceof OfflineAuthActivity && !TextUtils.isEmpty(userNameOfLastCheckIn))
                            usernameField.setText(userNameOfLastCheckIn);
                        else
                            usernameField.setText();
                    } else
                        usernameField.setText(SharedDevice.getCheckedInUsername(getActivity()));
                } else {
                    if (user == null) {
                        usernameField.setText();
                    }
                }

                // In that offline case the name is locked unless a check-out is pending; in every
                // other case it is unlocked.
                if (SharedDevice.isXMESharedDevice(getActivity())
                        && TextUtils.isEmpty(SharedDevice.getCheckedInUsername(getActivity()))
                        && mActivity instanceof OfflineAuthActivity
                        && !(TextUtils.isEmpty(userNameOfLastCheckIn))) {
                    logger.i("no checkedinUsername yet, and its Offline auth activity");
                    if (SharedDevice.getStatus(getActivity()) != SharedDevice.STATUS_CHECK_OUT_PENDING)
                        usernameField.disable();
                } else
                    usernameField.enable();

                sharedDeviceSwitchUserMessage.setVisibility(View.GONE);
                sharedDeviceSwitchUserLink.setVisibility(View.GONE);
            }
        } else if (getActivity() != null && SharedDevice.isMDMSharedDevice(getActivity())) {
            if (SharedDevice.getStatus(getActivity()) == SharedDevice.STATUS_CHECKED_IN) {
                String checkedinUsername = SharedDevice.getCheckedInUsername(getActivity());
                if (checkedinUsername != null && !checkedinUsername.isEmpty()) {
                    usernameField.setText(checkedinUsername);
                    logger.i("its MDM shared devices and its checked in status.");
                    usernameField.disable();
                } else {
                    usernameField.setText();
                    usernameField.enable();
                }
            } else {
                usernameField.setText();
                usernameField.enable();
            }
        } else {
            sharedDeviceSwitchUserMessage.setVisibility(View.GONE);
            sharedDeviceSwitchUserLink.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the username and an invitation PIN in the token field. displayBitmap 2 stands for the
     * hidden password, so Next needs user and token (2|1|4 = 7).
     */
    private void showUsernameOtpPin() {
        setEditField(serverField, View.GONE, View.GONE, R.string.upnOrEmailOrServerHint, null, null);
        setEditField(usernameField, View.VISIBLE, View.INVISIBLE, R.string.userNameHint, getResources().getDrawable(R.drawable.usericon), getResources().getDrawable(R.drawable.greyx));
        setPasswordField(passwordField, View.GONE, View.GONE, R.string.password, null, null, 0);
        setPasswordField(tokenField, View.VISIBLE, View.INVISIBLE, R.string.enter_invitation_pin, getResources().getDrawable(R.drawable.vipicon), getResources().getDrawable(R.drawable.greyx), length);
        displayBitmap = USER_TOKEN_DISPLAY;
    }

    /**
     * Shows username, password and invitation PIN. displayBitmap 0 means all three bits must come
     * from typed text.
     */
    private void showUsernamePasswordOtpPin() {
        setEditField(serverField, View.GONE, View.GONE, R.string.Username, null, null);
        setEditField(usernameField, View.VISIBLE, View.INVISIBLE, R.string.userNameHint, getResources().getDrawable(R.drawable.usericon), getResources().getDrawable(R.drawable.greyx));
        setPasswordField(passwordField, View.VISIBLE, View.INVISIBLE, R.string.password, getResources().getDrawable(R.drawable.password_icon), getResources()
                .getDrawable(R.drawable.greyx), length);
        setPasswordField(tokenField, View.VISIBLE, View.INVISIBLE, R.string.enter_invitation_pin, getResources().getDrawable(R.drawable.vipicon), getResources()
                .getDrawable(R.drawable.greyx), length);
        displayBitmap = USER_PASS_TOKEN_DISPLAY;
    }

    /**
     * Shows passcode and token with no username; displayBitmap 1 stands in for the hidden username
     * bit.
     */
    private void showPasscodeToken() {

        AnalyticsHelper.sendCustomEvent("Authentication", "AuthScreenDisplay", "AlphaNumPinToken");
        setEditField(serverField, View.GONE, View.GONE, R.string.upnOrEmailOrServerHint, null, null);
        setEditField(usernameField, View.GONE, View.GONE, R.string.userNameHint, null, null);
        setPasswordField(passwordField, View.VISIBLE, View.INVISIBLE, R.string.passcode_hint, getResources().getDrawable(R.drawable.password_icon), getResources().getDrawable(R.drawable.greyx),
                length);
        setPasswordField(tokenField, View.VISIBLE, View.INVISIBLE, R.string.enterSecurityToken, getResources().getDrawable(R.drawable.vipicon), getResources().getDrawable(R.drawable.greyx), length);
        displayBitmap = PASS_TOKEN_DISPLAY;
    }

    /**
     * Same fields and displayBitmap 0 as the invitation-PIN variant, but the token hint asks for a
     * security token.
     */
    private void showUsernamePasswordToken() {

        AnalyticsHelper.sendCustomEvent("Authentication", "AuthScreenDisplay", "UsernamePasswordToken");

        setEditField(serverField, View.GONE, View.GONE, R.string.Username, null, null);
        setEditField(usernameField, View.VISIBLE, View.INVISIBLE, R.string.userNameHint, getResources().getDrawable(R.drawable.usericon), getResources().getDrawable(R.drawable.greyx));
        setPasswordField(passwordField, View.VISIBLE, View.INVISIBLE, R.string.password, getResources().getDrawable(R.drawable.password_icon), getResources()
                .getDrawable(R.drawable.greyx), length);
        setPasswordField(tokenField, View.VISIBLE, View.INVISIBLE, R.string.enterSecurityToken, getResources().getDrawable(R.drawable.vipicon), getResources()
                .getDrawable(R.drawable.greyx), length);
        displayBitmap = USER_PASS_TOKEN_DISPLAY;
    }

    /**
     * Shows only the token field, so with displayBitmap 3 one token character enables Next. It
     * forces the soft keyboard and rewrites the info line: the text-credential label in
     * TEXT_CREDENTIAL_ONLY, otherwise a message with the username in bold, or a generic
     * credentials message when no user is known.
     */
    private void showOnlyToken() {
        AnalyticsHelper.sendCustomEvent("Authentication", "AuthScreenDisplay", "Token");
        setEditField(serverField, View.GONE, View.GONE, R.string.upnOrEmailOrServerHint, null, null);
        setEditField(usernameField, View.GONE, View.GONE, R.string.userNameHint, null, null);
        setPasswordField(passwordField, View.GONE, View.GONE, R.string.password, null, null, 0);

        if (display == DisplayMode.TEXT_CREDENTIAL_ONLY) {
            setPasswordField(tokenField, View.VISIBLE, View.INVISIBLE, null, getResources().getDrawable(R.drawable.vipicon), getResources().getDrawable(R.drawable.greyx), length);
        } else {
            setPasswordField(tokenField, View.VISIBLE, View.INVISIBLE, R.string.enterSecurityToken, getResources().getDrawable(R.drawable.vipicon), getResources().getDrawable(R.drawable.greyx), length);
        }

        displayBitmap = TOKEN_DISPLAY;
        tokenField.getEditText().requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.showSoftInput(tokenField.getEditText(), InputMethodManager.SHOW_FORCED);
        if (display == DisplayMode.TEXT_CREDENTIAL_ONLY) {
            info.setText(m_textCredentialLabel);
        } else {
            if (user != null && !TextUtils.isEmpty(user)) {
                String username = "<b>" + user + "</b>";
                // The username is wrapped in bold tags, and the formatted message is parsed as
                // HTML.
                info.setText(Html.fromHtml(getString(R.string.token_screen_message, username)));
            } else {
                info.setText(R.string.credentials_message);
            }
        }
    }

    /**
     * Shows only the username, locked when it is already known, and enables Next without waiting
     * for input; displayBitmap 7 also satisfies the watcher check.
     */
    private void showOnlyInvitationUrl() {
        setEditField(serverField, View.GONE, View.GONE, R.string.upnOrEmailOrServerHint, null, null);
        setEditField(usernameField, View.VISIBLE, View.INVISIBLE, R.string.userNameHint, getResources().getDrawable(R.drawable.usericon), getResources().getDrawable(R.drawable.greyx));

        if (!TextUtils.isEmpty(user)) {
            usernameField.disable();
        }
        setPasswordField(passwordField, View.GONE, View.GONE, R.string.password, null, null, 0);
        setPasswordField(tokenField, View.GONE, View.GONE, R.string.tokenCodeHint, null, null, 0);
        next.setEnabled(true);
        next.setBackgroundColor(getResources().getColor(R.color.teal50));
        next.setTextColor(getResources().getColor(R.color.white));

        displayBitmap = NO_CREDENTIAL_DISPLAY;

    }

    /**
     * Shows only the passcode. displayBitmap 5 covers the user and token bits, so the passcode bit
     * completes 7.
     */
    private void showOnlyPasscode() {

        AnalyticsHelper.sendCustomEvent("Authentication", "AuthScreenDisplay", "AlphaNumPin");
        setEditField(serverField, View.GONE, View.GONE, R.string.upnOrEmailOrServerHint, null, null);
        setEditField(usernameField, View.GONE, View.GONE, R.string.userNameHint, null, null);
        setPasswordField(passwordField, View.VISIBLE, View.INVISIBLE, R.string.passcode_hint, getResources().getDrawable(R.drawable.password_icon), getResources().getDrawable(R.drawable.greyx),
                length);
        setPasswordField(tokenField, View.GONE, View.GONE, R.string.tokenCodeHint, null, null, 0);
        displayBitmap = PASS_DISPLAY;
    }

    /**
     * Runs when background sign-on starts: hides the keyboard, Next, the trouble link and the
     * switch-user views, then starts the spinner animation. If onResume has not yet bound the
     * views, spinner is null and nothing happens.
     */
    @Override
    public void onAsyncTaskPreExecute() {
        if (spinner != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(spinner.getWindowToken(), 0);
            next.setVisibility(View.GONE);
            trouble.setVisibility(View.GONE);
            updateSharedDevicesUserSwitchFields(View.GONE);
            spinner.setVisibility(View.VISIBLE);
            // The animation drawable is set as the background just before the cast, so
            // getBackground returns the frame animation.
            spinner.setBackgroundResource(R.drawable.spinner_animation);
            spinnerText.setVisibility(View.VISIBLE);
            AnimationDrawable frameAnimation = (AnimationDrawable) spinner.getBackground();
            frameAnimation.start();
        }
    }

    /**
     * Reverses the pre-execute state: shows Next and the switch-user views again and hides the
     * spinner. The trouble link comes back only while an error string is pending.
     */
    @Override
    public void onAsyncTaskDismiss() {
        if (spinner != null) {
            if (m_errorString != null)
                trouble.setVisibility(View.VISIBLE);
            next.setVisibility(View.VISIBLE);

            updateSharedDevicesUserSwitchFields(View.VISIBLE);
            spinner.setVisibility(View.GONE);
            spinnerText.setVisibility(View.GONE);
        }
    }

    /**
     * Only stores the two texts; they take effect on the next onResume and when the trouble link
     * is tapped.
     */
    public void onMaxOfflineAttemptReach(String maxAttemptExceedDialogText, String troubleLinkText) {
        mMaxAttemptExceedDialogText = maxAttemptExceedDialogText;
        mTroubleLinkText = troubleLinkText;
    }

    /**
     * Clears both error views and all three error fields, so onAsyncTaskDismiss no longer shows
     * the trouble link and the dialog loses its limit state.
     */
    public void clearErrors() {
        m_errorString = null;
        error.setText("");
        error.setVisibility(View.GONE);
        mTroubleLinkText = null;
        trouble.setText("");
        trouble.setVisibility(View.GONE);
        mMaxAttemptExceedDialogText = null;
    }

    /**
     * Shows an error and makes the form usable again: it picks the error text, sets up the trouble
     * link, re-enables the fields under the shared-device rules and clears password and token.
     */
    public void showError(String errorText, String secTroubleText) {
        m_errorString = errorText;

        // The server field's clear icon is switched to the red variant.
        serverField.changeSecondIcon(getResources().getDrawable(R.drawable.redx));

        // Below the attempt limit, token-only layouts show the generic incorrect-credentials text
        // instead of the given message. PASSWORD_AND_TOKEN counts here under the same condition
        // adjustDisplay uses to show only the token.
        if (mMaxAttemptExceedDialogText == null && (display == DisplayMode.TOKEN_ONLY || display == DisplayMode.TEXT_CREDENTIAL_ONLY || display == DisplayMode.NUMERIC_PIN_AND_TOKEN
                || (display == DisplayMode.PASSWORD_AND_TOKEN && SharedDevice.getStatus(mActivity) == SharedDevice.STATUS_NOT_SHARED && hasKnownPassword))) {
            error.setText(R.string.incorrect_credentials);
        } else {
            // The device-limit message is recognised by its localized text and shown as a dialog,
            // which leaves the inline error empty.
            if (getActivity().getResources().getString(R.string.connection_devices_exceeded).equals(m_errorString)) {
                Utils.showDeviceRegistrationLimitDialog(getActivity(),
                        getActivity().getResources().getString(R.string.max_device_registration_reached));
                error.setText("");
            } else {
                error.setText(m_errorString);
            }
        }

        error.setVisibility(View.VISIBLE);
        next.setVisibility(View.VISIBLE);

        // Null trouble text labels the link for reporting; any other text labels it as having
        // trouble, and taps go to the dialog logic in onResetOrForceOnlineAuth.
        mTroubleLinkText = secTroubleText;
        if (mTroubleLinkText == null) {
            trouble.setText(R.string.report_trouble);
        } else {
            trouble.setText(R.string.havingtrouble);
        }

        trouble.setVisibility(View.VISIBLE);
        trouble.setOnClickListener(onResetOrForceOnlineAuth);

        serverField.enable();
        // On XME shared devices in offline auth, the username is locked unless a check-out is
        // pending. Elsewhere it is unlocked only before first-time setup completes, and otherwise
        // its state is left unchanged.
        if (SharedDevice.isXMESharedDevice(mActivity)) {
            if (mActivity instanceof OfflineAuthActivity) {
                logger.i("its shared devices and its offline auth mode");
                if (SharedDevice.getStatus(getActivity()) != SharedDevice.STATUS_CHECK_OUT_PENDING)
                    usernameField.disable();
            }
        } else if (!WorkUtils.isFtuComplete(mActivity)) {
            usernameField.enable();
        }
        passwordField.enable();
        tokenField.enable();

        // Password and token are cleared after every error; server and username keep their text.
        passwordField.setText("");
        tokenField.setText("");
    }

    /**
     * Empties every direct child of the widthView container. Custom fields are cleared, and plain
     * TextViews other than buttons are emptied and hidden; views nested deeper keep their content.
     */
    public void resetFields() {
        if (getView() != null) {
            RelativeLayout view = (RelativeLayout) getView().findViewById(R.id.widthView);
            View newView = null;
            int count = view.getChildCount();
            for (int index = 0; index < count; index++) {
                newView = view.getChildAt(index);
                if (newView instanceof EditTextCustom) {
                    ((EditTextCustom) newView).setText();
                } else if (newView instanceof PasswordTextCustom) {
                    ((PasswordTextCustom) newView).setText();
                } else if (newView instanceof TextView) {
                    if (!(newView instanceof Button)) {
                        ((TextView) newView).setText("");
                        newView.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Restores the form after startAuth and pre-execute without showing an error: all four fields
     * are re-enabled, Next and the switch-user views return and the spinner is hidden. It expects
     * the views from onResume to be bound.
     */
    public void reEnableFields() {
        serverField.enable();
        usernameField.enable();
        passwordField.enable();
        tokenField.enable();
        next.setVisibility(View.VISIBLE);

        updateSharedDevicesUserSwitchFields(View.VISIBLE);
        spinner.setVisibility(View.GONE);
        spinnerText.setVisibility(View.GONE);
    }

    /**
     * Shows or hides the switch-user message and link together. On XME shared devices the
     * requested visibility applies only when a user is checked in, and that name is formatted into
     * the message; in every other case both views are hidden.
     */
    private void updateSharedDevicesUserSwitchFields(int visibility) {

        if (getActivity() != null && isAdded() && SharedDevice.isXMESharedDevice(getActivity())) {
            String checkedinUsername = SharedDevice.getCheckedInUsername(getActivity());
            if (checkedinUsername != null && !checkedinUsername.isEmpty()) {
                String messageText = String.format(getActivity().getResources().getString(R.string.shared_devices_switch_user), checkedinUsername);
                sharedDeviceSwitchUserMessage.setText(messageText);
            } else {
                visibility = View.GONE;
            }

            if (sharedDeviceSwitchUserMessage != null)
                sharedDeviceSwitchUserMessage.setVisibility(visibility);

            if (sharedDeviceSwitchUserLink != null)
                sharedDeviceSwitchUserLink.setVisibility(visibility);

        } else {
            if (sharedDeviceSwitchUserMessage != null)
                sharedDeviceSwitchUserMessage.setVisibility(View.GONE);

            if (sharedDeviceSwitchUserLink != null)
                sharedDeviceSwitchUserLink.setVisibility(View.GONE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Re-apply the layout sizing for the new configuration
        setupLayout();
    }

    /**
     * Sizes the widthView container. Tablets get a fixed stripe width from resources, the full
     * screen height and a white background; phones get the full screen width and a transparent
     * background. It needs getView, so it runs from onResume and on configuration changes.
     */
    private void setupLayout() {
        viewArea = (RelativeLayout) getView().findViewById(R.id.widthView);
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        width = metrics.widthPixels;
        int height = metrics.heightPixels;

        if (getResources().getBoolean(R.bool.is_tablet)) {
            int newWidth = getResources().getDimensionPixelSize(R.dimen.solid_stripe_width);
            viewArea.getLayoutParams().width = newWidth;
            viewArea.getLayoutParams().height = height;
            viewArea.setBackgroundColor(getResources().getColor(R.color.white));
        } else {
            viewArea.getLayoutParams().width = width;
            viewArea.setBackgroundColor(getResources().getColor(R.color.transparent));
        }
    }


    /**
     * Returns an instance of {@link AuthFragments}
     *
     * @param username         The default username to prefill
     * @param hasKnownPassword Whether a stored password is known
     * @param offlinePin       The offline PIN
     * @param displayMode      The DisplayMode that needs to be used to populate the UI
     * @param errorString      The error text to show
     * @param uniqueKey        The profile row id
     * @param infoId           The info string resource id
     * @param tecLabel         The text credential label
     * @return An instance of {@code AuthFragments}
     */
    public static AuthFragments newInstance(String username, boolean hasKnownPassword, String offlinePin, DisplayMode displayMode, String errorString, int uniqueKey, int infoId, String tecLabel) {
        // Adds the text credential label to the bundle built by the shorter overload.
        AuthFragments fragment = newInstance(username, hasKnownPassword, offlinePin, displayMode, errorString, uniqueKey, infoId);
        fragment.getArguments().putString(PARAM_TEXT_CREDENTIAL_LABEL, tecLabel);
        return fragment;
    }

    /**
     * Returns an instance of {@link AuthFragments}
     *
     * @param username         The default username to prefill
     * @param hasKnownPassword Whether a stored password is known
     * @param offlinePin       The offline PIN
     * @param displayMode      The DisplayMode that needs to be used to populate the UI
     * @param errorString      The error text to show
     * @param profileRowId     The profile row id
     * @param infoId           The info string resource id
     * @return An instance of {@code AuthFragments}
     */
    public static AuthFragments newInstance(String username, boolean hasKnownPassword, String offlinePin, DisplayMode displayMode, String errorString, int profileRowId, int infoId) {
        // Always writes PARAM_SETTINGS as PARAM_USERNAME, so onCreateView reads the username and
        // known-password flag. The text credential label is left unset, and getString then returns
        // null for it.
        AuthFragments fragment = new AuthFragments();
        Bundle args = new Bundle();
        args.putString(PARAM_USERNAME, username);
        args.putBoolean(PARAM_HAS_KNOWN_UNIQUE_KEY, hasKnownPassword);
        args.putString(PARAM_OFFLINE_PIN, offlinePin);
        args.putString(PARAM_SETTINGS, PARAM_USERNAME);
        args.putSerializable(PARAM_DISPLAY_MODE, displayMode);
        args.putString(PARAM_ERROR_STRING, errorString);
        args.putInt(PARAM_INFO_STRING_ID, infoId);
        args.putInt(PARAM_PROFILE_ROW_ID, profileRowId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Only stores the mode; the layout changes on the next adjustDisplay call, which onResume
     * makes.
     */
    public void setDisplayMode(DisplayMode mode) {
        display = mode;
    }

    /**
     * Read later by the token message, the offline lock check and onResume's prefill; stored auth
     * info in onResume replaces it.
     */
    public void setUsername(String username) {
        user = username;
    }

    /**
     * Read at call time by startAuth, adjustDisplay and showError.
     */
    public void setHasKnownPassword(boolean hasKnownPassword) {
        this.hasKnownPassword = hasKnownPassword;
    }

    /**
     * In non-password layouts a non-null PIN is sent instead of the typed passcode.
     */
    public void setOfflinePin(String offlinePin) {
        this.mOfflinePin = offlinePin;
    }


    /**
     * Stores the id for onResume and also updates the info view at once if it is already bound.
     */
    public void setInfoText(int id) {
        m_infoStringId = id;
        if (info != null) {
            info.setText(id);
        }
    }

    /**
     * Shown as the info text by showOnlyToken in TEXT_CREDENTIAL_ONLY mode.
     */
    public void setTextCredentialLabel(String tcLabel) {
        m_textCredentialLabel = tcLabel;
    }

    /**
     * True only when the host is OfflineAuthActivity, the fragment is added and the username is
     * non-empty; adjustDisplay uses it to lock the username.
     */
    private boolean isOfflineAuthWithUsername() {
        logger.d("Checking if we are in offline auth mode with pre-populated username - isOfflineAuthWithUsername");

        boolean isOfflineAuthWithUsername = false;

        if (mActivity != null && isAdded()) {
            if (mActivity instanceof OfflineAuthActivity && !TextUtils.isEmpty(user)) {
                isOfflineAuthWithUsername = true;
                logger.d("isOfflineAuthWithUsername - returning true");
            }
        }

        return isOfflineAuthWithUsername;
    }

    /**
     * Has no effect in this fragment.
     */
    @Override
    public void resetFinished() {

    }
}
