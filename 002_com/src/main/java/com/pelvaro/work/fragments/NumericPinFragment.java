/*
 * Shows a PIN entry screen: digits go into a hidden EditText, and a row of inflated pin views is
 * pressed on or off to mirror how many have been typed. The factory methods store pin count,
 * title, hint, error, reset text and profile row id in the arguments Bundle, and onCreateView
 * reads them, builds the row and wires the listeners. A complete entry, or an editor action with
 * enough digits, goes to the hosting activity through INumericPinFragmentCallbacks, which is taken
 * from getActivity() in onActivityCreated. The reset link opens a dialog built from mResetPinText
 * and mMaxAttemptExceedDialogText. While AuthControllerUIActivity reports a reset PIN flow, typing
 * and editor actions are ignored.
 */
package com.pelvaro.work.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.UI.HideKeyboardOnGesture;
import com.pelvaro.work.activities.AuthControllerUIActivity;
import com.pelvaro.work.customviews.CustomDialog;
import com.pelvaro.work.customviews.TopInfoCustom;
import com.pelvaro.work.log.Logger;
import com.tellelin.R;
import com.tellelin.android.util.Utils;

public class NumericPinFragment extends AuthFragment
{
    /**
     * Argument keys shared by the newInstance factories and onCreateView; the charlotte error flag
     * is written and read with a literal key instead of a constant.
     */
    private static final String ERROR_STRING = "error";
    private static final String RESET_STRING = "reset";
    private static final String HINT_TEXT = "hintText";
    private static final String TITLE = "title";
    private static final String NUMBER_OF_PINS = "numberOfPins";
    private static final String DISABLE_SCREEN = "showDisabled";
    private static final String PROFILE_ROW_ID = "profileRowId";
    private TopInfoCustom m_logoText;
    private TextView m_hintOrErrorText;
    private LinearLayout       m_pinHolder;
    /**
     * Holds the real digits; the views in m_pinHolder only show how many have been entered.
     */
    private EditText           m_hiddenEditText = null;
    private InputMethodManager m_imm;
    private ImageView spinner;
    LinearLayout m_viewArea;
    private TextView spinnerText;
    private TextView m_resetPin;
    int m_width;
    private static final Logger logger = Logger.getLogger(NumericPinFragment.class);

    /**
     * Implemented by the hosting activity; onActivityCreated casts getActivity() to this type, so
     * an activity that does not implement it fails with ClassCastException.
     */
    public static interface INumericPinFragmentCallbacks
    {
        /**
         * @param offlinePin true unless the reset text is an Active Directory password change message.
         */
        void onForgotWorxPinClicked(boolean offlinePin);

        /**
         * isCharlotteError is the flag read from the arguments in onCreateView, passed through
         * unchanged on every submission.
         */
        void onNumericPinEntered(String numericPinString, boolean isCharlotteError);
        void onSendWorxHomeLog();

    }

    private INumericPinFragmentCallbacks m_numericFragmentCallback;
    /**
     * Read from the arguments in onCreateView and shown in onResume when no max-attempt text is
     * set.
     */
    private String                       mErrorString             = null;

    private boolean mIsCharlotteError;
    private String mResetPinText;
    /**
     * Non-null only after onMaxOfflineAttemptReach; it makes onResume disable input and changes
     * the title and buttons of the reset dialog.
     */
    private String mMaxAttemptExceedDialogText;
    private Activity mActivity;
    private int mProfileRowId;

    /**
     * Builds through the three-argument factory and then adds the hint to that same Bundle, so the
     * hint lands in the fragment's arguments; a hint of -1 makes onCreateView hide the hint text.
     */
    public static NumericPinFragment newInstance(int numberOfPins, int title, int hintText, int profileRowId)
    {
        NumericPinFragment numericPinFragment = newInstance(numberOfPins, title, profileRowId);

        Bundle args = numericPinFragment.getArguments();
        args.putInt(HINT_TEXT, hintText);
        return numericPinFragment;
    }

    /**
     * Base factory that the hint and error overloads build on; it sets no hint, error, reset text
     * or charlotte flag, so those read back as absent, null or false.
     */
    public static NumericPinFragment newInstance(int numberOfPins, int title, int profileRowId)
    {

        NumericPinFragment numericPinFragment = new NumericPinFragment();

        Bundle args = new Bundle();
        args.putInt(NUMBER_OF_PINS, numberOfPins);
        args.putInt(TITLE, title);
        args.putInt(PROFILE_ROW_ID, profileRowId);
        numericPinFragment.setArguments(args);

        return numericPinFragment;
    }

    /**
     * Adds only the error string; onResume shows it with a null reset text unless one was stored
     * later.
     */
    public static NumericPinFragment newInstance(int numberOfPins, int title, String error, int profileRowId)
    {
        NumericPinFragment numericPinFragment = newInstance(numberOfPins, title, profileRowId);
        Bundle args = numericPinFragment.getArguments();
        args.putString(ERROR_STRING, error);

        return numericPinFragment;
    }

    /**
     * Builds its own Bundle instead of going through the base factory, and is the only factory
     * that sets the reset text and the charlotte flag.
     */
    public static Fragment newInstance(int numberOfPins, int title, String error, String resetPin, boolean charlotteError, int profileRowId)
    {

        NumericPinFragment numericPinFragment = new NumericPinFragment();
        Bundle args = new Bundle();
        args.putInt(NUMBER_OF_PINS, numberOfPins);
        args.putInt(TITLE, title);
        args.putString(ERROR_STRING, error);
        args.putString(RESET_STRING, resetPin);
        args.putBoolean("charlotteError", charlotteError);
        args.putInt(PROFILE_ROW_ID, profileRowId);
        numericPinFragment.setArguments(args);

        return numericPinFragment;
    }

    /**
     * Stores pin count, title and profile row id like the base factory, plus the DISABLE_SCREEN
     * flag.
     */
    public static Fragment newInstance(int numberOfPins, int title, boolean disableScreen, int profileRowId)
    {


        NumericPinFragment numericPinFragment = new NumericPinFragment();
        Bundle args = new Bundle();
        args.putInt(NUMBER_OF_PINS, numberOfPins);
        args.putInt(TITLE, title);
        args.putBoolean(DISABLE_SCREEN, disableScreen);
        args.putInt(PROFILE_ROW_ID, profileRowId);
        numericPinFragment.setArguments(args);


        return numericPinFragment;
    }


    @Override
    public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle)
    {
        logger.d10("Displaying numeric pin screen");
        View foundView = paramLayoutInflater.inflate(R.layout.numeric_pin, null);
        mProfileRowId = getArguments().getInt(PROFILE_ROW_ID);

        m_imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        // Title text on the custom top bar in authentication screens
        m_logoText = (TopInfoCustom) foundView.findViewById(R.id.logoText);
        m_logoText.setText(getArguments().getInt(TITLE));

        m_hintOrErrorText = (TextView) foundView.findViewById(R.id.hintOrErrorText);


        m_resetPin = (TextView) foundView.findViewById(R.id.resetPin);

        m_pinHolder = (LinearLayout) foundView.findViewById(R.id.pin_holder);
        // Final so the listeners below can capture it; the same count sizes the pin row, caps
        // input through the length filter and decides when an entry is complete.
        final int pinCount = getArguments().getInt(NUMBER_OF_PINS);
        setPinCount(m_pinHolder, pinCount);

        m_hiddenEditText = (EditText) foundView.findViewById(R.id.hiddenEditText);
        // Keeps typed input no longer than the pin count, so the watcher below normally never
        // reports more characters than there are pin views.
        InputFilter.LengthFilter filter = new InputFilter.LengthFilter(getArguments().getInt(NUMBER_OF_PINS));
        m_hiddenEditText.setFilters(new InputFilter[] { filter });

        spinner = (ImageView) foundView.findViewById(R.id.spinner_progress_view);
        spinnerText = (TextView) foundView.findViewById(R.id.spinner_progress_text);
        // Input is ignored while the reset PIN flow is running
        m_hiddenEditText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence pinString, int start, int before, int count)
            {
                // The instanceof test already excludes null; only an AuthControllerUIActivity host
                // can pause input for the reset PIN flow.
                if (mActivity != null && mActivity instanceof AuthControllerUIActivity)
                {
                    AuthControllerUIActivity authController = (AuthControllerUIActivity) mActivity;
                    if (authController.isResetPinFlow())
                    {
                        return;
                    }
                }

                // With 4 pins and "12" typed, the first two pin views are pressed and the last two
                // released.
                setFilledPins(m_pinHolder, pinString.length());
                if (pinString.length() == pinCount)
                {
                    // Posting defers the callback to a later turn of this thread's message loop,
                    // so it runs after the text change has finished being applied rather than from
                    // inside the watcher.
                    new Handler().post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            m_numericFragmentCallback.onNumericPinEntered(pinString.toString(), mIsCharlotteError);
                        }
                    });

                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });

        m_hiddenEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView exampleView, int actionId, KeyEvent event)
            {
                if (mActivity != null && mActivity instanceof AuthControllerUIActivity)
                {
                    AuthControllerUIActivity authController = (AuthControllerUIActivity) mActivity;
                    if (authController.isResetPinFlow())
                    {
                        return false;
                    }
                }

                // DONE, NEXT or an Enter key-down counts as a submit; an entry shorter than the
                // pin count shows an error dialog whose listener clears the entry.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT || (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                {
                    if (exampleView.getText().toString().length() < pinCount)
                    {
                        showErrorDialog(R.string.strOfflinePasswordCannotbeEmpty);
                    }
                    else
                    {
                        m_numericFragmentCallback.onNumericPinEntered(exampleView.getText().toString(), mIsCharlotteError);
                    }
                    // Returning true consumes the action so the editor does not handle it further.
                    return true;
                }
                return false;

            }
        });

        // adding a touch listener to show the softkeyboard when user touches
        // the screen
        foundView.setOnTouchListener(new View.OnTouchListener()
            {

                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    // Shows the keyboard when the finger lifts; returning true consumes every
                    // touch on the root view.
                    if (event.getAction() == MotionEvent.ACTION_UP)
                    {
                        m_imm.showSoftInput(m_hiddenEditText, InputMethodManager.SHOW_IMPLICIT);
                    }
                    return true;
                }
            });

        // adding onfocuschangelistener to show the keyboard when the pinHolder
        // gets a focus
        m_pinHolder.setOnFocusChangeListener(new View.OnFocusChangeListener()
            {
                @Override
                public void onFocusChange(View v, boolean hasFocus)
                {
                    m_imm.showSoftInput(m_hiddenEditText, InputMethodManager.SHOW_IMPLICIT);
                }
            });

        if (m_hintOrErrorText != null)
        {
            // The hint shows only when the key was set and is not -1; the hint-less factories
            // leave it hidden.
            if (getArguments().containsKey(HINT_TEXT) && getArguments().getInt(HINT_TEXT) != -1)
            {
                m_hintOrErrorText.setVisibility(View.VISIBLE);
                m_hintOrErrorText.setText(getArguments().getInt(HINT_TEXT));
            }
            else
            {
                m_hintOrErrorText.setVisibility(View.GONE);
            }
        }

        // These values are only stored here; onResume, showError and the reset dialog use them
        // later.
        mErrorString = getArguments().getString(ERROR_STRING, null);


        mResetPinText = getArguments().getString(RESET_STRING, null);

        mIsCharlotteError = getArguments().getBoolean("charlotteError", false);

        return foundView;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Kept for the listeners, which use it for strings, the reset-flow check and sending logs.
        mActivity = activity;
    }

    /**
     * Both ways of closing the dialog call reset, so the pins and the hidden text are cleared
     * after any error.
     */
    private void showErrorDialog(int msgId, Object[] aobj)
    {
        Resources res = getActivity().getResources();
        CustomDialog.CustomDialogListener dl = new CustomDialog.CustomDialogListener()
        {
            @Override
            public void onDialogCanceled()
            {
                reset();
            }

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                reset();
            }
        };
        // Formats the message with the given arguments; the one-argument overload passes null for
        // a message with no placeholders.
        String strError = res.getString(msgId, aobj);
        Utils.displayAlertInAgent(getActivity(), strError, dl);
    }

    private void showErrorDialog(int i)
    {
        showErrorDialog(i, null);
    }

    @Override
    public void onActivityCreated(Bundle paramBundle)
    {
        super.onActivityCreated(paramBundle);
        m_numericFragmentCallback = (INumericPinFragmentCallbacks) getActivity();
        new HideKeyboardOnGesture(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        m_imm.showSoftInput(m_hiddenEditText, InputMethodManager.SHOW_IMPLICIT);
        // The max-attempt state wins over a stored error: it shows the invalid-PIN message
        // formatted with 0 and disables the hidden field so no more digits can be typed.
        if (mMaxAttemptExceedDialogText != null)
        {
            showError(getString(R.string.strOfflineNumericPinInvalid, 0), mResetPinText);
            m_hiddenEditText.setEnabled(false);
        }
        else
        {
            if (mErrorString != null)
            {
                showError(mErrorString, mResetPinText);
            }
        }
        // setupLayout calls getView(), which is only available once onCreateView has returned a
        // view, as it has by onResume.
        setupLayout();
    }

    @Override
    public void resetFinished()
    {
    }

    /**
     * Clears the pressed state first, then the text; setting the text also fires the watcher,
     * which marks zero pins filled unless a reset PIN flow is running.
     */
    public void reset()
    {
        resetPins(m_pinHolder);
        m_hiddenEditText.setText("");
    }

    /**
     * Adds or removes children until the row has pinCount pin views; each added view gets 15dp
     * left and right margins converted to pixels, for example 30px at a display density of 2.0.
     */
    private void setPinCount(LinearLayout linearLayout, int pinCount)
    {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getActivity().getApplicationContext().getResources().getDisplayMetrics());
        params.setMargins(margin, 0, margin, 0);

        LayoutInflater inflator = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int currentPins = linearLayout.getChildCount();
        if (currentPins < pinCount)
        {
            for (int i = 0; i < pinCount - currentPins; i++)
            {
                linearLayout.addView(inflator.inflate(R.layout.pin, null), params);
            }
        }
        else if (currentPins > pinCount)
        {

            for (int i = 0; i < currentPins - pinCount; i++)
            {
                linearLayout.removeViewAt(pinCount - 1);
            }
        }
    }

    /**
     * When filledPins exceeds the child count, no pin state changes and a max-length dialog is
     * shown with the child count as its format argument.
     */
    public void setFilledPins(LinearLayout linearLayout, int filledPins)
    {
        int currentPins = linearLayout.getChildCount();
        if (filledPins <= currentPins)
        {
            for (int i = 0; i < filledPins; i++)
            {
                linearLayout.getChildAt(i).setPressed(true);
            }
            for (int i = filledPins; i < currentPins; i++)
            {
                linearLayout.getChildAt(i).setPressed(false);
            }
        }
        else
        {
            showErrorDialog(R.string.strOfflinePasswordMaxlength, new Object[] {currentPins });
        }
    }

    public void resetPins(LinearLayout linearLayout)
    {
        int currentPins = linearLayout.getChildCount();
        for (int i = 0; i < currentPins; i++)
        {
            linearLayout.getChildAt(i).setPressed(false);
        }
    }

    /**
     * true re-enables and presses every pin, enables input and hides the hint and reset link;
     * false disables and releases them and leaves the texts as they are; both clear the entered
     * text.
     */
    public void setPins(boolean isfilled)
    {
        int totalPins = m_pinHolder.getChildCount();
        for (int i = 0; i < totalPins; i++)
        {
            m_pinHolder.getChildAt(i).setPressed(isfilled);
            m_pinHolder.getChildAt(i).setEnabled(isfilled);
        }

        m_hiddenEditText.setText("");
        m_hiddenEditText.setEnabled(isfilled);
        if (isfilled)
        {
            m_hintOrErrorText.setText("");
            m_hintOrErrorText.setVisibility(View.GONE);
            m_resetPin.setText("");
            m_resetPin.setVisibility(View.GONE);
        }
    }

    /**
     * Clears the entry, then shows the message; the reset link is made visible even for an empty
     * message, but its label, its click listener and the stored reset text change only when the
     * message is non-empty.
     */
    public void showError(final String alertMessage, String resetText)
    {
        reset();
        m_hintOrErrorText.setVisibility(View.VISIBLE);
        m_hintOrErrorText.setText(alertMessage);
        m_resetPin.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(alertMessage))
        {
            mResetPinText = resetText;
            // A null reset text gives the report-trouble label, whose click sends logs directly
            // instead of opening the dialog.
            if (resetText == null)
            {
                m_resetPin.setText(R.string.report_trouble);
            }
            else
            {
                m_resetPin.setText(R.string.havingtrouble);
            }
            m_resetPin.setOnClickListener(onReset);
        }
        // Keeps the soft keyboard visible in this window so the user can type a new PIN straight
        // away.
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        if (m_imm != null && m_hiddenEditText != null)
        {
            m_imm.showSoftInput(m_hiddenEditText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * With no reset text, a click sends logs and tells the activity; otherwise it builds a dialog
     * whose message, title and accept label depend on which known string the reset text equals.
     */
    private View.OnClickListener onReset = new View.OnClickListener()
    {

        @Override
        public void onClick(View view)
        {
            String alertTitle = mActivity.getString(R.string.havingtrouble);
            String alertMessage;
            String reportProblem = mActivity.getString(R.string.report);
            String accept = null;
            if (mResetPinText == null)
            {
                Utils.sendWorxHomeLogs((IUIActivityCallback) mActivity, mActivity, mProfileRowId);
                m_numericFragmentCallback.onSendWorxHomeLog();
                return;
            }
            alertMessage = mResetPinText;
            String cancel = mActivity.getString(R.string.strTrySigningOnAgain);

            // In the max-attempt state the title is that text, the accept label is the
            // max-attempts string and the cancel button is dropped; later branches then keep that
            // title and accept label.
            if (mMaxAttemptExceedDialogText != null)
            {
                accept = mActivity.getString(R.string.strMaxSignOnAttemptsExceeded);
                alertTitle = mMaxAttemptExceedDialogText;
                cancel = null;
            }

            // The re-enroll and reset-PIN strings replace the message; their own title and accept
            // label are used only outside the max-attempt state.
            if (mResetPinText.equals(mActivity.getString(R.string.strReEnrollNumericPin)))
            {
                alertMessage = mActivity.getString(R.string.reEnroll);
                if (mMaxAttemptExceedDialogText == null)
                {
                    accept = mActivity.getString(R.string.reset);
                    alertTitle = mActivity.getString(R.string.strReEnrollNumericPin);
                }
            }
            else if (mResetPinText.equals(mActivity.getString(R.string.strResetNumericPin)))
            {
                alertMessage = mActivity.getString(R.string.reset);
                if (mMaxAttemptExceedDialogText == null)
                {
                    accept = mActivity.getString(R.string.reset);
                    alertTitle = mActivity.getString(R.string.strResetNumericPin);
                }
            }
            else if (Utils.isADPasswordChangeMessage(mResetPinText, mActivity))
            {
                accept = mResetPinText;
                if (mResetPinText.equals(mActivity.getString(R.string.strDoOnlineAuthLink)))
                {
                    alertMessage = mActivity.getString(R.string.strEnterNewPassword);
                }
                else
                {
                    alertMessage = mActivity.getString(R.string.enterYourCredentials);
                }
            }
            Utils.showCustomDialog(mActivity, Utils.getCustomAlert(mActivity, accept, alertTitle, alertMessage, cancel, reportProblem, -1, mDialogListener, false));
        }
    };
    /**
     * Handles the buttons of the reset dialog; cancelling it does nothing.
     */
    private CustomDialog.CustomDialogListener mDialogListener = new CustomDialog.CustomDialogListener()
    {

        @Override
        public void onDialogCanceled()
        {
        }

        @Override
        public void onClick(DialogInterface dialog, int id)
        {
            switch (id)
            {
            case DialogInterface.BUTTON_POSITIVE:
                // The positive button reports an offline PIN unless the reset text is a
                // password-change message, matching the onForgotWorxPinClicked contract.
                boolean isOfflinePin = !Utils.isADPasswordChangeMessage(mResetPinText, mActivity);
                m_numericFragmentCallback.onForgotWorxPinClicked(isOfflinePin);
                break;
            // The negative button sends the logs for this profile row and tells the activity
            // before dismissing.
            case DialogInterface.BUTTON_NEGATIVE:
                Utils.sendWorxHomeLogs((IUIActivityCallback) mActivity, mActivity, mProfileRowId);
                m_numericFragmentCallback.onSendWorxHomeLog();
                dialog.dismiss();
                break;
            case DialogInterface.BUTTON_NEUTRAL:
                dialog.dismiss();
                break;
            default:
                logger.w("Unknow button id: " + id);
                dialog.dismiss();
                break;
            }
        }
    };

    /**
     * Hides the keyboard and the reset link and starts the spinner; the background is cast to
     * AnimationDrawable after spinner_animation is set, so that resource must be an animation
     * list.
     */
    @Override
    public void onAsyncTaskPreExecute()
    {
        if (spinner != null)
        {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(spinner.getWindowToken(), 0);
            m_resetPin.setVisibility(View.GONE);
            spinner.setVisibility(View.VISIBLE);
            spinner.setBackgroundResource(R.drawable.spinner_animation);
            spinnerText.setVisibility(View.VISIBLE);
            AnimationDrawable spinningAnimation = (AnimationDrawable) spinner.getBackground();
            spinningAnimation.start();
        }
    }

    public void onAysncTaskPreExecute()
    {
    }

    /**
     * Undoes the pre-execute visibility changes; the reset link is made visible again whether or
     * not an error had shown it before.
     */
    @Override
    public void onAsyncTaskDismiss()
    {
        if (spinner != null)
        {
            m_resetPin.setVisibility(View.VISIBLE);
            spinner.setVisibility(View.GONE);
            spinnerText.setVisibility(View.GONE);
        }

    }


    /**
     * Re-runs the layout sizing so width and height follow the new display after a configuration
     * change.
     */
    @Override
    public void onConfigurationChanged(Configuration config)
    {
        super.onConfigurationChanged(config);
        setupLayout();
    }

    /**
     * On tablets the area takes the fixed stripe width, the full display height and a white
     * background; on phones it takes the full display width, for example 1080px on a
     * 1080-pixel-wide display, with a transparent background.
     */
    private void setupLayout()
    {
        m_viewArea = (LinearLayout) getView().findViewById(R.id.numeric_pin_layout);
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        m_width = metrics.widthPixels;
        int m_height = metrics.heightPixels;
        if (getResources().getBoolean(R.bool.is_tablet))
        {
            int width = getResources().getDimensionPixelSize(R.dimen.solid_stripe_width);
            m_viewArea.getLayoutParams().width = width;
            m_viewArea.getLayoutParams().height = m_height;
            m_viewArea.setBackgroundColor(getResources().getColor(com.tellelin.R.color.white));
        }
        else
        {
            m_viewArea.getLayoutParams().width = m_width;
            m_viewArea.setBackgroundColor(getResources().getColor(com.tellelin.R.color.transparent));
        }
    }

    /**
     * Only stores the texts; they take effect on the next onResume and the next click on the reset
     * link.
     */
    public void onMaxOfflineAttemptReach(String maxAttemptExceedDialogText, String resetPinText)
    {
        mMaxAttemptExceedDialogText = maxAttemptExceedDialogText;
        mResetPinText = resetPinText;

    }
}
