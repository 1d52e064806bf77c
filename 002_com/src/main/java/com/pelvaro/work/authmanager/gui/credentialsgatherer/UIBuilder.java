/*
 * Renders a FormInterface as an AlertDialog with one to four text fields and reports the typed
 * values through a UIBuilderCallback. The constructor fixes the field count and the list of field
 * view ids. displayForm picks the matching layout and sets the title and buttons, and
 * decorateDialog applies each field's hint, initial text and masking; the dialog and keyboard are
 * then shown. On the positive button, collectUserInput fills m_userInputMap from the fields in id
 * order and passes it on. The negative button and a dialog cancel both call onCancel.
 */
package com.pelvaro.work.authmanager.gui.credentialsgatherer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvaro.work.authmanager.storefront.AuthCustomArgs;
import com.tellelin.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

class UIBuilder
{
    private FormInterface        m_form;

    private AlertDialog          m_dialog;

    private UIBuilderCallback    m_UICallback;
    private String               m_positiveButtonText;
    private String               m_negativeButtonText;

    /**
     * Read once from the form in the constructor; 1, 2 and 3 pick matching layouts, and any other
     * value, including 0 or more than 4, uses four fields.
     */
    private int                  m_numInputFields;

    private LayoutInflater       m_layoutInflater;
    /**
     * Inflated on the first displayForm and reused afterwards.
     */
    private View                 m_dialogView;

    private InputMethodManager   m_imm;

    /**
     * Cleared at the start of each displayForm and handed to onPositiveButton by reference, so a
     * receiver holding it sees it emptied if the form is shown again.
     */
    private HashMap<String, String> m_userInputMap;
    /**
     * Field view ids in display order; a field's position in this list plus one is the index used
     * with the form and with getPNAKey.
     */
    private ArrayList<Integer>   m_editTextList;

    private Context              m_context;
    private String               m_caption;

    private boolean              m_bDisplayAlert = false;

    /**
     * When true, fields are tagged with the form's credential ids and results are keyed by those
     * tags instead of by position.
     */
    private boolean              m_bUseDs        = false;

    private AuthCustomArgs       m_customAuthArgs = null;
    public static final String   STATE_CONTEXT   = "StateContext";
    /**
     * Sentinel that decorateDialog compares against its field counter.
     */
    public static final int      INVALID         = -1;
    public static final String   DEFAULT_VAL     = "1";

    /**
     * Blank button texts fall back to the OK and Cancel strings. The dialog is created here, but
     * its view is set only in displayForm.
     */
    public UIBuilder(FormInterface formInterface, String captionText,String positiveButtonText, String  negativeButtonText, Context context,
        UIBuilderCallback uiBuilderCallback, boolean bDisplayAlert, AuthCustomArgs customAuthArgs)
    {
        m_imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        m_userInputMap = new HashMap<String, String>();

        m_editTextList = new ArrayList<Integer>();

        m_form = formInterface;

        this.m_UICallback = uiBuilderCallback;
        this.m_positiveButtonText = positiveButtonText;
        this.m_negativeButtonText = negativeButtonText;
        
        if (TextUtils.isEmpty(positiveButtonText))
        {
        	m_positiveButtonText = context.getResources().getString(R.string.strOk);
        }
        
        if (TextUtils.isEmpty(negativeButtonText))
        {
        	m_negativeButtonText = context.getResources().getString(R.string.strCancel);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        m_dialog = builder.create();
        // Touching outside does not close the dialog, so the user has to press a button or cancel
        // another way, such as with the back key.
        m_dialog.setCanceledOnTouchOutside(false);
        

        m_layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        m_caption = captionText;
        m_bDisplayAlert = bDisplayAlert;

        m_context = context;
        m_numInputFields = m_form.getNumInputFields();
        m_customAuthArgs = customAuthArgs;

        // Must run after m_numInputFields is set, because it builds the id list from that count.
        initializeFormIds();
    }

    private void initializeFormIds()
    {
        switch (m_numInputFields)
        {
            case 1:

                m_editTextList.add(R.id.firstEditField);

                break;

            case 2:

                m_editTextList.add(R.id.firstEditField);
                m_editTextList.add(R.id.secondEditField);

                break;

            case 3:

                m_editTextList.add(R.id.firstEditField);
                m_editTextList.add(R.id.secondEditField);
                m_editTextList.add(R.id.thirdEditField);

                break;

            // More than four fields are capped at four, and zero or negative counts also get four.
            default:

                // Any other field count gathers up to 4 fields

                m_editTextList.add(R.id.firstEditField);
                m_editTextList.add(R.id.secondEditField);
                m_editTextList.add(R.id.thirdEditField);
                m_editTextList.add(R.id.fourthEditField);
        }
    }

    /**
     * Order matters: the view must be inflated before decorateDialog looks up fields in it, and
     * the listeners are attached before show.
     */
    public void displayForm()
    {
        m_userInputMap.clear();

        int selectedView = 0;

        switch (m_numInputFields)
        {
            case 1:

                selectedView = R.layout.singleinput;
                break;

            case 2:

                selectedView = R.layout.doubleinput;
                break;

            case 3:

                selectedView = R.layout.tripleinput;
                break;

            default:

                // Any other field count uses the four field layout

                selectedView = R.layout.fourinput;
        }

        // The dialog keeps the first view it was shown with, so it is inflated only once.
        if (m_dialogView == null)
        {
            m_dialogView = m_layoutInflater.inflate(selectedView, null);
        }

        String title = null;

        // An error string from the form replaces the normal title. The invalid-username message,
        // matched ignoring case, is shown under the invalid-credentials title instead.
        if (!TextUtils.isEmpty(m_form.getErrorString()))
        {
            title = m_form.getErrorString();
            if (title.equalsIgnoreCase(m_context.getResources().getString(R.string.strDSInvalidUsername)))
            {
                title = m_context.getResources().getString(R.string.InavlidCredentialsErrorTitle);
            }

        }
        else
        {
            title = m_form.getDialogTitle();
        }

        m_dialog.setTitle(title);

        m_dialog.setView(m_dialogView);

        decorateDialog();

        m_dialog.setButton(AlertDialog.BUTTON_POSITIVE, m_positiveButtonText, new DialogInterface.OnClickListener ()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    // Values are read before the keyboard is hidden and before the callback
                    // receives the map.
                    collectUserInput();
                    m_imm.hideSoftInputFromWindow(m_dialogView
                        .getWindowToken(), 0);
                    m_UICallback.onPositiveButton(m_userInputMap);
                }
            });

        m_dialog.setButton(DialogInterface.BUTTON_NEGATIVE, m_negativeButtonText, new DialogInterface.OnClickListener ()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    m_imm.hideSoftInputFromWindow(m_dialogView
                        .getWindowToken(), 0);
                    m_UICallback.onCancel();
                }
            });

        // Covers cancellation other than the buttons, such as the back key, and reports it the
        // same way as the negative button.
        m_dialog.setOnCancelListener(new DialogInterface.OnCancelListener ()
            {

                public void onCancel(DialogInterface dialog)
                {
                    m_imm.hideSoftInputFromWindow(m_dialogView
                        .getWindowToken(), 0);
                    m_UICallback.onCancel();
                }

            });

        m_dialog.show();

        // open soft keyboard programmatically
        m_imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

    }

    /**
     * Reads each field in list order and stores its text. Without tags the keys follow position,
     * so with three fields the results land under the first, second and third edit text keys.
     */
    private void collectUserInput()
    {
        int index = 0;

        for (Integer i : m_editTextList)
        {
            index++;

            EditText editText = (EditText) m_dialogView.findViewById(i);
            String key;

            if (m_bUseDs)
            {
                key = editText.getTag().toString();
            }
            else
            {
                key = getPNAKey(index);
            }

            m_userInputMap.put(key, editText.getText().toString());
        }
    }

    /**
     * Applies per-field settings using 1-based indexes. Field n gets the form's hint for n with
     * any trailing colon removed, its initial value if that is not null, and the password input
     * type if it is marked secret. Non-secret fields keep the layout's input type. The caption
     * view is shown only for a non-empty caption.
     */
    private void decorateDialog()
    {
    	Integer useDefaultHint = INVALID;
        Integer finalId = useDefaultHint;
        final Iterator<Integer> it = m_editTextList.iterator();

        if (m_bDisplayAlert)
        {
            m_dialog.setIcon(android.R.drawable.ic_dialog_alert);
        }

        int value = 0;
        while (it.hasNext())
        {
            value++;

            finalId = useDefaultHint;

            // value starts at 1 and only grows, so it never equals INVALID, and every id in the
            // list is processed.
            if (value != finalId)
            {
                Integer spId = it.next();

                EditText inputText = (EditText) m_dialogView.findViewById(spId);

                if (m_bUseDs)
                {
                    inputText.setTag(m_form.getCredentialID(value));
                }

                String toBeSet = UIBuilder.getStrippedText(m_form.getLabelDataText(value));

                inputText.setHint(toBeSet);

                if (m_form.getInputTextInitialValue(value) != null)
                {
                    inputText.setText(m_form.getInputTextInitialValue(value));
                }

                if (m_form.isInputTextSecret(value))
                {
                    inputText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
            }
        }

        // for adding caption

        TextView captionView = (TextView) m_dialogView.findViewById(R.id.caption);
        if (!TextUtils.isEmpty(m_caption))
        {
            captionView.setVisibility(View.VISIBLE);
            captionView.setText(m_caption);
        }
        else
        {
            captionView.setVisibility(View.GONE);
        }

    }

     /**
      * Trims, removes one trailing colon and trims again, so " User name : " becomes "User name".
      * The source must not be null.
      */
     private static String getStrippedText(String sourceText)
    {
        String displayText = sourceText.trim();
        if (displayText.endsWith(":"))
        {
            displayText = displayText.substring(0, displayText.length() - 1);
            displayText = displayText.trim();
        }
        return displayText;
    }

    /**
     * Maps positions 1 to 4 to the result keys; any other position gives null.
     */
    private String getPNAKey(int index)
    {

        String returnKey = null;

        switch (index)
        {
            case 1:
                returnKey = CredentialsGatherer.COLLECT_FIRST_EDIT_TEXT;
                break;

            case 2:
                returnKey = CredentialsGatherer.COLLECT_SECOND_EDIT_TEXT;
                break;

            case 3:
                returnKey = CredentialsGatherer.COLLECT_THIRD_EDIT_TEXT;
                break;

            case 4:
                returnKey = CredentialsGatherer.COLLECT_FOURTH_EDIT_TEXT;

        }

        return returnKey;
    }

}
