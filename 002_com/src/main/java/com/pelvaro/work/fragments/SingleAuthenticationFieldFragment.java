/*
 * Shows one or two password-style fields and a logon button, checks the typed text against
 * optional password rules, and reports the result to the host activity. The static factories store
 * the auth type, title, hints, error text, rules and minimum length in the arguments bundle.
 * onCreateView reads the title from that bundle, then onActivityCreated finds the views, applies
 * the auth-type layout in adjustDisplay and attaches the text, focus, editor-action and click
 * listeners. The two text watchers share the clear flags and the button state, so the button is
 * enabled only when the texts pass the rules and, where a confirmation is shown, match.
 * onAsyncTaskPreExecute and onAsyncTaskDismiss swap the button with a spinner while the activity
 * works.
 */
package com.pelvaro.work.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvaro.work.UI.HideKeyboardOnGesture;
import com.pelvaro.work.customviews.EditTextCustom;
import com.pelvaro.work.customviews.EditTextCustomListener;
import com.pelvaro.work.customviews.TopInfoCustom;
import com.pelvaro.work.database.helpers.OfflinePasswordHelper;
import com.pelvaro.work.exception.OfflinePasswordException;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.offlinepassword.ComplexityPasswordRule;
import com.pelvaro.work.offlinepassword.PasswordRules;
import com.tellelin.R;
import com.tellelin.android.util.Utils;

import java.util.EnumMap;

/**
 * Collects a password or token in one field, with an optional confirmation field, and a LogonButton.
 * The result is reported to the parent activity through AuthFragmentCallbacks: either the entered texts or an empty entry.
 */
public class SingleAuthenticationFieldFragment extends AuthFragment
{
    /**
     * First field; its text is what the logon click reports and what the confirmation is compared
     * against.
     */
    private EditTextCustom m_editText;
    /**
     * Confirmation field; hidden for SECURITY_TOKEN, but its text is still passed to the callback.
     */
    private EditTextCustom m_confirmEditText;
    private Button m_logonButton;
    /**
     * Set only in onCreateView when a TITLE argument exists, so it stays null otherwise and the
     * rule-info icon is skipped.
     */
    private TopInfoCustom m_logoText;
    private TextView errorText;

    private LinearLayout m_viewArea;
    private int m_width;
    private InputMethodManager m_imm;
    /**
     * True while the first field shows the red x, so tapping that icon clears the text; set by the
     * text watchers.
     */
    private boolean m_enablePasswordClear = false;
    /**
     * Same as m_enablePasswordClear, for the confirmation field's icon.
     */
    private boolean m_enableConfirmPasswordClear = false;
    /**
     * Rules read from the arguments in onActivityCreated; null when none were stored, which makes
     * validatePassword accept every input.
     */
    private EnumMap<PasswordRules.Rules, String> m_passwordRules;
    private static final Logger m_logger = Logger.getLogger(SingleAuthenticationFieldFragment.class);


    /**
     * Argument keys written by the factories and read back in onCreateView, onActivityCreated and
     * adjustDisplay, so both sides must use the same constant.
     */
    private static final String EDIT_HINT_TEXT = "editHintText";
    private static final String HINT_TEXT = "hintText";
    private static final String TITLE = "title";
    private static final String NUMERIC_PIN = "numericPin";
    private static final String ERROR_TEXT = "errorText";
    private static final String UNIQUE_KEY_RULES = "passwordRules";
    private static final String FRAGMENT_AUTH_TYPE = "frgamentAuthType";
    private static final String CONFIRM_EDIT_HINT_TEXT = "confirmEditHintText";
    private static final String MINIMUM_CHARACTERS = "minimumCharacters";
    /**
     * Minimum length the factories store when the caller gives none; onCreateView formats it into
     * some titles.
     */
    private static final int DEFAULT_MINIMUM_CHARACTERS = 6;

    /**
     * The host activity must implement this, because onActivityCreated casts getActivity() to it.
     */
    public interface AuthFragmentCallbacks {
        void onCorrectTextEntered(String key, String firstPassword);
        void onCorrectTextEntered(String key, String firstPassword, String confirmPassword);
        void onEmptyTextEntered();
    }

    /**
     * Picks the icons and hints in adjustDisplay, and SECURITY_TOKEN also lets the first field
     * enable the button without a matching confirmation.
     */
    public enum FragmentAuthType{
        SECURITY_TOKEN,
        OFFLINE_PASSWORD,
        CONFIRM_OFFLINE_PASSWORD
    }

    public static SingleAuthenticationFieldFragment newInstance(FragmentAuthType fragmentAuthType,
                                                                int title, int hintText, int minimumCharactersInt,
                                                                String editHintText, String confirmEditHintText) {
        SingleAuthenticationFieldFragment frag;
        // A positive hint resource goes through the three-argument factory, which stores
        // HINT_TEXT; with 0 no HINT_TEXT key exists, so adjustDisplay hides errorText unless other
        // text is given.
        if (hintText > 0) {
            frag = newInstance(fragmentAuthType, title, hintText);
        } else {
            frag = newInstance(fragmentAuthType, title);
        }
        frag.getArguments().putString(EDIT_HINT_TEXT, editHintText);
        frag.getArguments().putString(CONFIRM_EDIT_HINT_TEXT, confirmEditHintText);
        // Only a positive count replaces the default; for example 8 stores 8, while 0 leaves the 6
        // written by the base factory.
        if (minimumCharactersInt > 0) {
            frag.getArguments().putInt(MINIMUM_CHARACTERS, minimumCharactersInt);
        }
        return frag;
    }

    public static SingleAuthenticationFieldFragment newInstance(FragmentAuthType fragmentAuthType,
                                                                int title, int hintText,
                                                                EnumMap<PasswordRules.Rules, String> passwordRules,
                                                                int minimumCharactersInt,
                                                                String editHintText,
                                                                String confirmEditHintText, String errorText) {
        SingleAuthenticationFieldFragment frag;
        if (hintText > 0) {
            frag = newInstance(fragmentAuthType, title, hintText);
        } else {
            frag = newInstance(fragmentAuthType, title);
        }
        frag.getArguments().putString(EDIT_HINT_TEXT, editHintText);
        frag.getArguments().putString(CONFIRM_EDIT_HINT_TEXT, confirmEditHintText);

        // Error text is stored only when non-empty; adjustDisplay shows it ahead of any hint
        // resource.
        if (!TextUtils.isEmpty(errorText)) {
            frag.getArguments().putString(ERROR_TEXT, errorText);
        }

        // Rules are stored only when present and non-empty; otherwise the key is absent and
        // validation accepts any text.
        if (passwordRules != null  && !passwordRules.isEmpty()) {
            frag.getArguments().putSerializable(UNIQUE_KEY_RULES, passwordRules);
        }
        if (minimumCharactersInt > 0) {
            frag.getArguments().putInt(MINIMUM_CHARACTERS, minimumCharactersInt);
        }
        return frag;
    }

    public static SingleAuthenticationFieldFragment newInstance(FragmentAuthType fragmentAuthType, int title, int hintText, String editHintText) {
        SingleAuthenticationFieldFragment frag = newInstance(fragmentAuthType, title, hintText);
        frag.getArguments().putString(EDIT_HINT_TEXT, editHintText);
        // Stores the default length again, overwriting nothing new since the chained factories
        // already wrote 6.
        frag.getArguments().putInt(MINIMUM_CHARACTERS, DEFAULT_MINIMUM_CHARACTERS);
        return frag;
    }

    public static SingleAuthenticationFieldFragment newInstance(FragmentAuthType fragmentAuthType, int title, int hintText) {
        SingleAuthenticationFieldFragment frag = newInstance(fragmentAuthType, title);
        frag.getArguments().putInt(HINT_TEXT, hintText);
        frag.getArguments().putInt(MINIMUM_CHARACTERS, DEFAULT_MINIMUM_CHARACTERS);

        return frag;
    }

    public static SingleAuthenticationFieldFragment newInstance(FragmentAuthType fragmentAuthType, int title) {
        SingleAuthenticationFieldFragment frag = newInstance(fragmentAuthType);
        frag.getArguments().putInt(TITLE, title);
        frag.getArguments().putInt(MINIMUM_CHARACTERS, DEFAULT_MINIMUM_CHARACTERS);
        return frag;
    }

    /**
     * Base factory every other title or hint variant chains into; it creates the bundle that the
     * later puts write into.
     */
    public static SingleAuthenticationFieldFragment newInstance(FragmentAuthType fragmentAuthType) {
        SingleAuthenticationFieldFragment f = new SingleAuthenticationFieldFragment();
        Bundle args = new Bundle();
        args.putSerializable(FRAGMENT_AUTH_TYPE, fragmentAuthType);
        args.putInt(MINIMUM_CHARACTERS, DEFAULT_MINIMUM_CHARACTERS);
        f.setArguments(args);
        return f;
    }

    /**
     * This variant stores the pin string and the auth type but no title, hint or minimum, so
     * onCreateView skips the title setup. It is the only factory that sets NUMERIC_PIN, so for the
     * others the key passed to the callback is null.
     */
    public static SingleAuthenticationFieldFragment newInstance(String numericPin, FragmentAuthType fragmentAuthType) {
        SingleAuthenticationFieldFragment f = new SingleAuthenticationFieldFragment();
        Bundle args = new Bundle();
        args.putSerializable(FRAGMENT_AUTH_TYPE, fragmentAuthType);
        args.putSerializable(NUMERIC_PIN, numericPin);
        f.setArguments(args);
        return f;
    }

    /**
     * Must run after onActivityCreated has found both fields and errorText, since it writes to all
     * three.
     */
    private void adjustDisplay() {
        FragmentAuthType fragmentAuthType = (FragmentAuthType) getArguments().getSerializable(FRAGMENT_AUTH_TYPE);

        switch (fragmentAuthType) {
            case SECURITY_TOKEN: {
                setEditField(m_editText, View.VISIBLE, View.VISIBLE, View.INVISIBLE,
                        R.string.strRsaSecurId,
                        getResources().getDrawable(R.drawable.vipicon), null);
                // The token flow needs one field, so the confirmation field is removed from
                // layout.
                m_confirmEditText.setVisibility(View.GONE);

                break;
            }

            case OFFLINE_PASSWORD: {
                setEditField(m_editText, View.VISIBLE, View.VISIBLE, View.INVISIBLE,
                        R.string.passcode_hint,
                        getResources().getDrawable(R.drawable.password_icon), null);
                setEditField(m_confirmEditText, View.VISIBLE, View.VISIBLE, View.INVISIBLE,
                        R.string.passcode_hint,
                        getResources().getDrawable(R.drawable.password_icon), null);
                break;
            }

            case CONFIRM_OFFLINE_PASSWORD: {
                setEditField(m_editText, View.VISIBLE, View.VISIBLE, View.INVISIBLE,
                        R.string.offlineConfirmPasswordCharactersAlphanumericHint,
                        getResources().getDrawable(R.drawable.password_icon), null);
                setEditField(m_confirmEditText, View.VISIBLE, View.VISIBLE, View.INVISIBLE,
                        R.string.offlineConfirmPasswordCharactersAlphanumericHint,
                        getResources().getDrawable(R.drawable.password_icon), null);

                // Clearing focus before requesting it makes the first field end up holding focus
                // even if it already had it.
                m_editText.clearFocus();
                m_editText.requestFocus();

                break;
            }

            default:
                break;
        }

        // A caller-supplied hint string replaces the resource hint set by the switch above.
        if (getArguments().getString(EDIT_HINT_TEXT) != null) {
            m_editText.setHint(getArguments().getString(EDIT_HINT_TEXT));
        }

        if (getArguments().getString(CONFIRM_EDIT_HINT_TEXT) != null) {
            m_confirmEditText.setHint(getArguments().getString(CONFIRM_EDIT_HINT_TEXT));
        }

        // Priority is the error string, then the HINT_TEXT resource when the key exists and is not
        // -1, otherwise errorText is hidden.
        if (getArguments().getString(ERROR_TEXT) != null) {
            errorText.setText(getArguments().getString(ERROR_TEXT));
            errorText.setVisibility(View.VISIBLE);
        } else if (getArguments().containsKey(HINT_TEXT) && getArguments().getInt(HINT_TEXT) != -1) {
            errorText.setVisibility(View.VISIBLE);
            errorText.setText(getArguments().getInt(HINT_TEXT));
        } else {
            errorText.setVisibility(View.GONE);
        }
    }


	@Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        // Throws ClassCastException if the host activity does not implement AuthFragmentCallbacks.
        final AuthFragmentCallbacks authFragmentCallback = ((AuthFragmentCallbacks)getActivity());
        m_editText = (EditTextCustom) getView().findViewById(R.id.CollectFirstEditText);
        m_confirmEditText = (EditTextCustom) getView().findViewById(R.id.CollectSecondEditText);
        // The GO key on the confirmation keyboard is treated as pressing the logon button.
        m_confirmEditText.getEditText().setImeOptions(EditorInfo.IME_ACTION_GO);
        m_confirmEditText.getEditText().setOnEditorActionListener(
                new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE
                                || (actionId == EditorInfo.IME_ACTION_GO)
                                || ((event != null) && (event.getAction() == KeyEvent.ACTION_DOWN)
                                && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
                            // m_logonButton is assigned further down, but this listener runs only
                            // on later key events, after the field is set.
                            m_logonButton.performClick();
                            return true;
                        }
                        return false;
                    }
                });
        m_editText.setTextTypeAsPassword();
        m_confirmEditText.setTextTypeAsPassword();
        m_editText.setSecondIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The second icon only clears the text while it shows the red x; with a checkmark
                // the tap does nothing.
                if (m_enablePasswordClear){
                    m_editText.setText("");
                }
            }
        });
        m_confirmEditText.setSecondIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m_enableConfirmPasswordClear){
                    m_confirmEditText.setText("");
                }
            }
        });

        m_logonButton = (Button) getView().findViewById(R.id.logon_ftuaddacount);
        m_logonButton.setVisibility(View.VISIBLE);
        // The button starts disabled and only the text watchers enable it.
        setButtonState(m_logonButton, false);

        errorText = (TextView) getView().findViewById(R.id.errorText);
        errorText.setVisibility(View.GONE);

        // Runs after both fields, the button and errorText are found, because it configures them.
        adjustDisplay();
        
        // adjustDisplay made the second icons invisible; here they are removed until the watchers
        // show them on input.
        m_editText.setSecondIconVisibility(View.GONE);
        m_confirmEditText.setSecondIconVisibility(View.GONE);

        m_logonButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Hides the button so it cannot be pressed twice; reset() or onAsyncTaskDismiss
				// show it again.
				m_logonButton.setVisibility(View.GONE);
                // Only the first field is checked for emptiness; the confirmation text is passed
                // as is, and only the three-argument callback is used here.
                if(TextUtils.isEmpty(m_editText.getText().toString())) {
                    authFragmentCallback.onEmptyTextEntered();
                } else {
                    authFragmentCallback.onCorrectTextEntered(getArguments().getString(NUMERIC_PIN), m_editText.getText().toString(), m_confirmEditText.getText().toString());
                }
			}
		});

        try {
            // An unchecked cast of the stored rules; an absent key gives null, and any failure
            // also leaves the rules null.
            m_passwordRules = (EnumMap<PasswordRules.Rules, String>) getArguments().getSerializable(UNIQUE_KEY_RULES);
        } catch (Exception e) {
            m_passwordRules = null;
        }
		
		try {
            if(m_passwordRules != null)
            {
                // The info icon is added only for strengths above LOW, and only when a title view
                // exists.
                if(OfflinePasswordHelper.getOfflinePasswordStrength(m_passwordRules) != ComplexityPasswordRule.PasswordStrength.LOW)
                {
                    if (m_logoText != null) {
                        m_logoText.setDrawableEnd(R.drawable.ico_auth_info, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Strength is recomputed on each tap and matched to a dialog text;
                                // LOW or any other value shows nothing.
                                if (OfflinePasswordHelper.getOfflinePasswordStrength(m_passwordRules) == ComplexityPasswordRule.PasswordStrength.MEDIUM) {
                                    Utils.displayAlertInAgent(v.getContext(), v.getContext().getString(R.string.passcode_rule_medium_dialog));
                                } else if (OfflinePasswordHelper.getOfflinePasswordStrength(m_passwordRules) == ComplexityPasswordRule.PasswordStrength.HIGH) {
                                    Utils.displayAlertInAgent(v.getContext(), v.getContext().getString(R.string.passcode_rule_high_dialog));
                                } else if (OfflinePasswordHelper.getOfflinePasswordStrength(m_passwordRules) == ComplexityPasswordRule.PasswordStrength.STRONG) {
                                    Utils.displayAlertInAgent(v.getContext(), v.getContext().getString(R.string.passcode_rule_strong_dialog));
                                }
                            }
                        });
                    }
                }
            }
        } catch (IllegalArgumentException iae) {
			// A strength lookup that throws IllegalArgumentException only logs a warning, and no
			// info icon is added.
			m_logger.w("Rules are missing passcode strength or contains invalid strength type");
		}

        /*
        * Watch the text, when length > 0 check the format, then match with the confirmation password and set the buttons accordingly
        */

        m_editText.addTextChangedListener(new EditTextCustomListener(){
            @Override
            public void onTextChanged(CharSequence s, int start,int before,int count) {
                // Example for OFFLINE_PASSWORD with the confirmation empty: typing valid text
                // shows a checkmark here, marks the confirmation with a red x and keeps the button
                // disabled.
                if (s.length() > 0) {
                    boolean isValid = validatePassword(s.toString());

                    m_editText.setSecondIconVisibility(View.VISIBLE);

                    if (!isValid) {
                        m_editText.changeSecondIcon(getResources().getDrawable(R.drawable.redx));
                        setButtonState(m_logonButton, false);
                        // Lets the red x on the first field clear its text.
                        m_enablePasswordClear = true;
                    } else {
                        m_editText.changeSecondIcon(getResources().getDrawable(R.drawable.checkmark));
                        m_enablePasswordClear = false;


                        // The button is enabled only when the first field passes the rules and
                        // equals the confirmation text, or when there is no confirmation field.
                        if (getArguments().getSerializable(FRAGMENT_AUTH_TYPE) == FragmentAuthType.SECURITY_TOKEN
                                || s.toString().equals(m_confirmEditText.getText())) {
                            // Marks the confirmation with a checkmark even for SECURITY_TOKEN,
                            // where that field is hidden.
                            m_confirmEditText.changeSecondIcon(getResources().getDrawable(R.drawable.checkmark));
                            setButtonState(m_logonButton, true);
                            m_enableConfirmPasswordClear = false;
                        } else if (s.toString().length() > 0) {
                            m_confirmEditText.changeSecondIcon(getResources().getDrawable(R.drawable.redx));
                            setButtonState(m_logonButton, false);
                            m_enableConfirmPasswordClear = true;
                        }
                    }
                } else {
                    // Clearing the text hides the icon and disables the button, but leaves
                    // m_enablePasswordClear as it was.
                    m_editText.setSecondIconVisibility(View.GONE);
                    setButtonState(m_logonButton, false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
        });

        m_confirmEditText.addTextChangedListener(new EditTextCustomListener(){
            @Override
            public void onTextChanged(CharSequence s, int start,int before,int count) {
                // The confirmation text is checked against the rules on its own before it is
                // compared with the first field.
                if (s.length() > 0) {
                    boolean isValid = validatePassword(s.toString());

                    m_confirmEditText.setSecondIconVisibility(View.VISIBLE);

                    if (!isValid) {
                        m_confirmEditText.changeSecondIcon(getResources().getDrawable(R.drawable.redx));
                        setButtonState(m_logonButton, false);
                        m_enableConfirmPasswordClear = true;
                    } else {
                        String firstPass = m_editText.getText();
                        // With an empty first field the button stays disabled and the confirmation
                        // icon is not changed.
                        if(firstPass.length() == 0)
                        {
                            setButtonState(m_logonButton, false);
                        }
                        else if(!firstPass.equals(s.toString()))
                        {
                            m_confirmEditText.changeSecondIcon(getResources().getDrawable(R.drawable.redx));
                            setButtonState(m_logonButton, false);
                            m_enableConfirmPasswordClear = true;
                        }
                        else
                        {
                            // On a match both fields get checkmarks and the first field's icon is
                            // shown, since it may have been hidden while empty.
                            m_editText.setSecondIconVisibility(View.VISIBLE);
                            m_editText.changeSecondIcon(getResources().getDrawable(R.drawable.checkmark));
                            m_confirmEditText.changeSecondIcon(getResources().getDrawable(R.drawable.checkmark));
                            m_enablePasswordClear = false;
                            m_enableConfirmPasswordClear = false;
                            setButtonState(m_logonButton, true);
                        }
                    }
                } else {
                    m_confirmEditText.setSecondIconVisibility(View.GONE);
                    setButtonState(m_logonButton, false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
        });

        // When the confirmation gains focus, an invalid first field shows the format rules
        // message.
        m_confirmEditText.setOnFocusChangeListener( new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    String firstPass = m_editText.getText();
                    if(firstPass.length() > 0) {
                        boolean isValid = validatePassword(firstPass);
                        if (isValid) {
                            // Hides errorText only when it shows the format message, so an error
                            // or hint text from the arguments stays visible.
                            if(errorText.getText().equals(getString(R.string.format_rules))) {
                                errorText.setVisibility(View.GONE);
                            }
                        } else {
                            errorText.setText(R.string.format_rules);
                            errorText.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        });
        // Created with this fragment so it can act on the fragment's views; no reference is kept
        // here.
        new HideKeyboardOnGesture(this);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.single_authentication_field, container, false);
        // Without a TITLE argument m_logoText stays null and the title image is left as the layout
        // defines it.
        if (getArguments().containsKey(TITLE)) {
            m_logoText = (TopInfoCustom) rootView.findViewById(R.id.logoText);
            int title = getArguments().getInt(TITLE);
            // These two title resources take the minimum length as a format argument, e.g. 6 by
            // default or 8 when passed to a factory.
            if (title == R.string.passcode_rule_low || title == R.string.passcode_rule_medium_strong) {
                m_logoText.setText(String.format(getResources().getString(title), getArguments().getInt(MINIMUM_CHARACTERS)));
            } else {
                m_logoText.setText(title);
            }
            m_logoText.setVisibility(View.VISIBLE);
            ImageView imageView = (ImageView) rootView.findViewById(R.id.titleImage);
            imageView.setVisibility(View.GONE);
        }
        // Kept for onResume, which asks it to show the soft keyboard.
        m_imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Writes the first field's view id to the debug log.
        Log.d("testfairy-secure-viewid", String.valueOf(R.id.CollectFirstEditText));
        m_imm.showSoftInput(getView(), InputMethodManager.SHOW_IMPLICIT);

        // The layout width is recomputed on each resume as well as on configuration changes.
        setupLayout();
    }

    /**
     * Must be called after onActivityCreated, since the button and first field are then used
     * without null checks. Clearing the texts fires the watchers, which hide the icons and disable
     * the button.
     */
    public void reset() {
        if (m_editText != null) {
            m_editText.setText("");
        }
        if (m_confirmEditText != null) {
            m_confirmEditText.setText("");
        }
        m_logonButton.setVisibility(View.VISIBLE);
        setButtonState(m_logonButton, false);
        m_editText.requestFocus();
    }

    @Override
    public void onAsyncTaskPreExecute() {
        // The spinner view is optional; when it is missing the button stays as it is.
        View view = getView().findViewById(R.id.spinner_progress_view);
        if (view != null) {
            m_logonButton.setVisibility(View.GONE);
            view.setVisibility(View.VISIBLE);
            view.setBackgroundResource(R.drawable.spinner_animation);
            // The cast requires spinner_animation to be an AnimationDrawable, which is set as the
            // background just above.
            AnimationDrawable frameAnimation =
                    (AnimationDrawable) view.getBackground();
            frameAnimation.start();
        }

    }

    @Override
    public void onAsyncTaskDismiss() {


        // Reverses onAsyncTaskPreExecute by showing the button and hiding the spinner, if the
        // spinner view exists.
        View view = getView().findViewById(R.id.spinner_progress_view);
        if (view != null) {
            m_logonButton.setVisibility(View.VISIBLE);
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Applies visibility, icons, hint and a gray text color in one call; adjustDisplay passes null
     * as the second icon.
     */
    void setEditField(EditTextCustom editText, int editTextVisibility, int firstIconVisibility, int secondIconVisibility, int hint, Drawable firstIcon, Drawable secondIcon) {
        editText.setVisibility(editTextVisibility);
        editText.setFirstIconVisibility(firstIconVisibility);
        editText.setSecondIconVisibility(secondIconVisibility);
        editText.setHint(hint);
        editText.changeFirstIcon(firstIcon);
        editText.changeSecondIcon(secondIcon);
        editText.getEditText().setTextColor(getResources().getColor(R.color.gray50));
    }

    /**
     * A null button is ignored; the enabled state also switches the colors, teal and white when
     * enabled, two grays otherwise.
     */
    void setButtonState(Button button, boolean enabled){
        if(button!=null){
            if(enabled) {
                button.setEnabled(true);
                button.setBackgroundColor(getResources().getColor(R.color.teal50));
                button.setTextColor(getResources().getColor(R.color.white));
            } else {
                button.setEnabled(false);
                button.setBackgroundColor(getResources().getColor(R.color.gray30));
                button.setTextColor(getResources().getColor(R.color.gray60));
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Recomputes the width after a rotation or other configuration change.
        setupLayout();
    }

    @Override
    public void resetFinished() {
    }

    private void setupLayout() {
        // On tablets the content takes the fixed stripe width on a white background; on phones it
        // spans the full display width and is transparent.
        m_viewArea = (LinearLayout)getView().findViewById(R.id.content_holder);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindow().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        m_width = displayMetrics.widthPixels;
        if(getResources().getBoolean(R.bool.is_tablet)) {
            int translucentRightPaneWidthTablet = getResources().getDimensionPixelSize(R.dimen.solid_stripe_width);
            ViewGroup.LayoutParams params = m_viewArea.getLayoutParams();
            params.width = translucentRightPaneWidthTablet;
            m_viewArea.setBackgroundColor(getResources().getColor(R.color.white));
        }
        else{
            ViewGroup.LayoutParams params = m_viewArea.getLayoutParams();
            params.width = m_width;
            m_viewArea.setBackgroundColor(getResources().getColor(R.color.transparent));
        }
    }

    private boolean validatePassword(String password) {
        // With no rules, every input passes, including an empty one.
        if(m_passwordRules == null || m_passwordRules.isEmpty()) {
            return true;
        }

        // With rules present, empty text always fails before the helper is called.
        if(TextUtils.isEmpty(password)) {
            return false;
        }

        try {
            // The helper signals a rule failure by throwing OfflinePasswordException, which is
            // turned into false; null is passed as its second argument.
            OfflinePasswordHelper.checkPasswordRules(password, null, m_passwordRules);
            return true;

        } catch (OfflinePasswordException e) {
            return false;
        }
    }
}
