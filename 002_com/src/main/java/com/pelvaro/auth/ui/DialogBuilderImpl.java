/*
 * Builds an Android authentication dialog from an array of generic form requirements, turning each
 * requirement into a label, input control, link or button inflated from a layout template looked
 * up by TemplateResourceID. As each input is built it registers a value-reading callback keyed by
 * credential id, and each interactive view is recorded so it can be disabled later. When a button,
 * link, cancel or back control, or a keyboard Done action fires, the recorded views are disabled
 * and either onCancelClicked is called or the callbacks are read into a CredentialMap passed to
 * onFormSubmitted. Devices at API 19 or lower get a plain AlertDialog whose buttons live on the
 * builder; newer devices get a card layout with a toolbar and an inline submit button. All
 * per-dialog state is rebuilt at the start of each createAuthDialog call.
 */
package com.pelvaro.auth.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.pelvaro.auth.CredentialMap;
import com.pelvaro.auth.R;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.genericforms.GenericFormsButtonInput;
import com.pelvaro.auth.genericforms.GenericFormsCheckBoxInput;
import com.pelvaro.auth.genericforms.GenericFormsComboBoxInput;
import com.pelvaro.auth.genericforms.GenericFormsDisplayValue;
import com.pelvaro.auth.genericforms.GenericFormsDisplayValueSelect;
import com.pelvaro.auth.genericforms.GenericFormsLabel;
import com.pelvaro.auth.genericforms.GenericFormsMultiComboBoxInput;
import com.pelvaro.auth.genericforms.GenericFormsRadioButtonInput;
import com.pelvaro.auth.genericforms.GenericFormsRequirement;
import com.pelvaro.auth.genericforms.GenericFormsTextInput;
import com.pelvaro.auth.impl.Utils;
import com.pelvaro.auth.util.PlatformHelperUtils;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Apart from the template map and context, every field is rewritten by each createAuthDialog call,
 * and the click handlers of a built dialog read those fields when they fire, so a submit collects
 * values from the callbacks registered by the most recent build.
 */
@SuppressWarnings("deprecation")
public class DialogBuilderImpl implements DialogBuilder {

    /**
     * Keys for the layout resources this builder inflates; the constructor requires the supplied
     * map to hold an entry for every constant, so adding a constant means adding a matching
     * resource in getDefaultTemplateResources.
     */
    public enum TemplateResourceID {
        RootLayout,
        RootLayoutDivider,
        NoDialogTitlePadding,
        Button,
        LinkButton,
        TextCredential,
        ComboBox,
        ComboBoxDropDown,
        MultiComboBox,
        RadioButton,
        CheckBox,
        CheckBoxError,
        PlainInputLabel,
        ErrorInputLabel,
        ImageLabel,
        TitleHeadingLabel,
        HeadingLabel,
        Heading2Label,
        ConfirmationLabel,
        InformationLabel,
        WarningLabel,
        ErrorLabel
    }

    /**
     * Template key to layout resource id, stored exactly as the constructor received it.
     */
    protected final Map<TemplateResourceID, Integer> m_resourceTemplateIds;
    protected final Context m_context;
    protected Activity m_activity;
    protected AlertDialog.Builder m_alertBuilder;
    /**
     * Outer scroll container; holds m_contentLayout and is what is placed in the dialog, directly
     * or wrapped in the card layout.
     */
    protected ScrollView m_contentScrollLayout;
    /**
     * Vertical body that every label, input, divider and inline button is appended to, in
     * requirement order.
     */
    protected ViewGroup m_contentLayout;
    /**
     * The requirements actually rendered: error labels that only point at text fields are filtered
     * out, and a leading pure heading is removed once it becomes the dialog title.
     */
    protected GenericFormsRequirement[] m_requirements;
    /**
     * Error or highlight labels keyed by credential id, used to mark inputs as being in error.
     */
    protected Map<String, GenericFormsLabel> m_highlightLabels;
    /**
     * Case-insensitive keys, so ids differing only in letter case share one entry and a later
     * registration replaces an earlier one.
     */
    protected Map<String, GetValue> m_stringValueCallbacks = new TreeMap<String, GetValue>(String.CASE_INSENSITIVE_ORDER);
    protected Map<String, GetStringSetValue> m_stringSetValueCallbacks = new TreeMap<String, GetStringSetValue>(String.CASE_INSENSITIVE_ORDER);
    /**
     * Receives cancel, submit and error notifications for the dialog being built.
     */
    protected DialogCallback m_submitCallback;
    /**
     * Every clickable or editable view added for the current dialog, so all can be disabled after
     * the first click.
     */
    protected ArrayList<View> m_inputViews = new ArrayList<View>();
    /**
     * Chooses between the plain builder-button dialog and the customized card dialog; fixed once
     * per instance by the constructor.
     */
    boolean isApiLevel19OrLower;

    /**
     * Fails fast with IllegalArgumentException when any TemplateResourceID lacks a resource id, so
     * later lookups in loadControl always find an entry.
     */
    public DialogBuilderImpl(Context context, Map<TemplateResourceID, Integer> templateLayoutResourceIds) throws IllegalArgumentException {


        // Read once here rather than per dialog, so every dialog from this instance uses the same
        // layout path.
        int apiVersion = PlatformHelperUtils.getAndroidPlatformVersion();
        isApiLevel19OrLower = apiVersion <= 19;  //4.4.2 is defined by KitKat which is API 19


        m_context = context;

        // Checks the keys only; the resource ids themselves are not validated until inflation.
        for (TemplateResourceID templateResourceID : TemplateResourceID.values()) {
            if (!templateLayoutResourceIds.containsKey(templateResourceID)) {
                throw new IllegalArgumentException("DialogBuilderImpl could not find integer resource id for TemplateResourceID " + templateResourceID.name());
            }
        }

        m_resourceTemplateIds = templateLayoutResourceIds;
    }



    /**
     * Maps all 22 template keys to this library's default layouts, which is what lets the
     * single-argument constructor pass its completeness check.
     */
    public static Map<TemplateResourceID, Integer> getDefaultTemplateResources() {
        Map<TemplateResourceID, Integer> resources = new TreeMap<>();

        resources.put(TemplateResourceID.RootLayout, R.layout.uib_root_layout);
        resources.put(TemplateResourceID.Button, R.layout.uib_button);
        resources.put(TemplateResourceID.LinkButton, R.layout.uib_link_button);
        resources.put(TemplateResourceID.TextCredential, R.layout.uib_text_credential);
        resources.put(TemplateResourceID.ComboBox, R.layout.uib_combo_box);
        resources.put(TemplateResourceID.MultiComboBox, R.layout.uib_multi_combo_box);
        resources.put(TemplateResourceID.RadioButton, R.layout.uib_radio_button);
        resources.put(TemplateResourceID.CheckBox, R.layout.uib_check_box);
        resources.put(TemplateResourceID.CheckBoxError, R.layout.uib_check_box_error);
        resources.put(TemplateResourceID.PlainInputLabel, R.layout.uib_plain_label);
        resources.put(TemplateResourceID.HeadingLabel, R.layout.uib_heading_label);


        resources.put(TemplateResourceID.TitleHeadingLabel, R.layout.uib_heading_dialog_title);
        resources.put(TemplateResourceID.NoDialogTitlePadding, R.layout.uib_no_dialog_title_padding);

        resources.put(TemplateResourceID.Heading2Label, R.layout.uib_heading2_label);
        resources.put(TemplateResourceID.ConfirmationLabel, R.layout.uib_confirmation_label);
        resources.put(TemplateResourceID.InformationLabel, R.layout.uib_information_label);
        resources.put(TemplateResourceID.WarningLabel, R.layout.uib_warning_label);
        resources.put(TemplateResourceID.ErrorLabel, R.layout.uib_error_label);
        resources.put(TemplateResourceID.ImageLabel, R.layout.uib_image_label);
        resources.put(TemplateResourceID.ComboBoxDropDown, R.layout.uib_combo_box_dropdown_item);
        resources.put(TemplateResourceID.RootLayoutDivider, R.layout.uib_layout_divider);


        resources.put(TemplateResourceID.ErrorInputLabel, R.layout.uib_input_label_error);


        return resources;
	}

    /**
     * Uses the default templates, so this constructor throws only if that map ever misses a key.
     */
    public DialogBuilderImpl(Context context) throws IllegalArgumentException
	{
        this(context, getDefaultTemplateResources());
	}

    /**
     * Resets state, builds every requirement into the content layout, then wraps it for the
     * platform level and creates the dialog; any exception is reported to submitCallback.onError
     * before being rethrown.
     */
    @Override
    public Dialog createAuthDialog(Activity activity, GenericFormsRequirement[] requirements, String cancelButtonText, DialogCallback submitCallback) throws Exception {

        try
        {
            // Clears callbacks and tracked views from any earlier build so this dialog's submit
            // reads only its own inputs.
            reset();

            m_activity = activity;
            m_submitCallback = submitCallback;

            // Newer platforms get an explicit AppCompat light theme; older ones use the activity's
            // default dialog theme.
            if (!isApiLevel19OrLower)
                m_alertBuilder = new AlertDialog.Builder(m_activity, R.style.Theme_AppCompat_Light);
            else
                m_alertBuilder = new AlertDialog.Builder(m_activity);

            // Must run before anything is inflated, because loadControl uses m_contentLayout as
            // the inflation parent and the padding view below is added to it.
            setupScrollLayoutContainer();


            // Validation happens before the highlight map and filtered array are derived from the
            // requirements.
            DialogBuilderUtils.throwOnInvalidRequirements(requirements);

            // Built from the full, unfiltered array, so error labels removed by the next step
            // still mark their target fields.
            m_highlightLabels = DialogBuilderUtils.getErrorHighlightedCredentialIds(requirements);

            m_requirements = DialogBuilderUtils.filterOutErrorLabelsThatOnlyReferenceTextFields(requirements);


            // Reads element zero, so the filtered array must hold at least one item; an exception
            // here is caught below and reported through onError.
            if(DialogBuilderUtils.isPureHeading(m_requirements[0])){
                GenericFormsRequirement titleHeading = m_requirements[0];
                // Drops the heading so it is not rendered a second time in the body.
                m_requirements = Arrays.copyOfRange(m_requirements, 1, m_requirements.length);
                View titleView = createLabelWithResource(TemplateResourceID.TitleHeadingLabel,titleHeading);
                m_alertBuilder.setCustomTitle(titleView);
            }else {
                // Without a title heading, a padding template sits at the top of the body instead.
                View restOfTheHeadingView = loadControl(TemplateResourceID.NoDialogTitlePadding);
                m_contentLayout.addView(restOfTheHeadingView);
            }


            // Each call appends to the body, so the on-screen order follows the array order;
            // dialog-level buttons are set on the builder instead.
            for (GenericFormsRequirement r : m_requirements) {
                addRequirement(r);
            }

            // Only the older path gets a builder cancel button; the newer path offers cancel
            // through the toolbar in customizeDialog.
            if(isApiLevel19OrLower)
                createCancelButton(cancelButtonText);



            m_contentLayout.requestLayout();


            // On newer platforms the scroll container is placed inside the card layout, which also
            // sets up the toolbar.
            View fullDialogView = null;
            if(!isApiLevel19OrLower)
                fullDialogView = customizeDialog(m_contentScrollLayout);
            else
                fullDialogView = m_contentScrollLayout;


            m_alertBuilder.setView(fullDialogView);


            // The builder is consumed here; window tweaks need the created dialog, so they follow.
            final AlertDialog dialog = m_alertBuilder.create();

            if(!isApiLevel19OrLower)
                postProcessDialogCreation(dialog);

            return dialog;
        }
        catch(Exception e)
        {
            // Notifies the caller before rethrowing, so the error reaches both the callback and
            // the caller.
            submitCallback.onError(e);
            throw e;
        }
    }

    /**
     * The white window background and resize-on-keyboard mode only apply to the card layout path.
     */
    private void postProcessDialogCreation(Dialog dialog) {
        dialog.getWindow().setBackgroundDrawableResource(R.color.white);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * Turns the toolbar's first child, expected to be the logo view just set, into a control that
     * fires the same cancel id as the older path's cancel button.
     */
    private void setupToolBar(View toolbarContainer) {
        Toolbar toolbar = (Toolbar) toolbarContainer.findViewById(R.id.toolbar);
        toolbar.setLogo(R.drawable.outline_arrow_back_24);
        View viewBackButton = toolbar.getChildAt(0);
        viewBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sentinel id onButtonClicked compares against to route to onCancelClicked
                // rather than a submit.
                onButtonClicked("Unique_Cancel_Button_2945629057");
            }
        });
        // Gives the back control a fixed id in place of whatever id it had.
        viewBackButton.setId(R.id.authman_back);
        toolbar.setTitle(R.string.AuthDialog_Title);
    }

    /**
     * Inflates the full-screen card layout and inserts the scroll container into the card's inner
     * LinearLayout, then wires the toolbar.
     */
    private View customizeDialog(ScrollView viewToBeAddedIntoCard){
        ScrollView root = (ScrollView) LayoutInflater.from(m_activity).inflate(R.layout.full_screen_dialog,null);
        CardView cv = (CardView) root.findViewById(R.id.card_view);
        LinearLayout frame = (LinearLayout)cv.findViewById(R.id.cardview_linearlayout);

        // The cast holds because setupScrollLayoutContainer gave the scroll view FrameLayout
        // parameters; they are changed in place and then reapplied.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) viewToBeAddedIntoCard.getLayoutParams();
        layoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
        layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;


        viewToBeAddedIntoCard.setLayoutParams(layoutParams);

        // Inserts at child index 2, so the card's inner layout must already have at least two
        // children or addView throws.
        frame.addView(viewToBeAddedIntoCard,2);
        root.requestLayout();
        setupToolBar(root);
        return root;
    }

    /**
     * Creates the scroll view and a fresh root body for each dialog; the root gets the
     * AuthManager_ROOT id that the inline submit button is later added under.
     */
    protected void setupScrollLayoutContainer() throws Exception {
        m_contentScrollLayout = new ScrollView(m_activity);
        m_contentScrollLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        m_contentLayout = (ViewGroup) loadRootLayout();
        m_contentScrollLayout.addView(m_contentLayout);
    }

    /**
     * Detaches the old body from the old scroll view before both references are dropped, and
     * empties the callback maps and tracked views.
     */
    protected void reset() {
        // Both are null on the first build, so the detach is skipped then.
        if(m_contentLayout != null && m_contentScrollLayout != null)
            m_contentScrollLayout.removeView(m_contentLayout);
        m_stringValueCallbacks.clear();
        m_stringSetValueCallbacks.clear();
        m_inputViews.clear();
        m_contentLayout = null;
        m_contentScrollLayout = null;
    }

    /**
     * Calls every registered callback at the moment of submit, so the map reflects what is on
     * screen then; single-string values are wrapped in one-element sets.
     */
    protected CredentialMap getInputValues() {
        CredentialMap map = new CredentialMap();

        for (Map.Entry<String, GetValue> entry : m_stringValueCallbacks.entrySet()) {
            map.put(entry.getKey(), createSet(entry.getValue().getValue()));
        }

        // Set-valued inputs are put after single-valued ones, and each map is iterated in
        // case-insensitive key order.
        for (Map.Entry<String, GetStringSetValue> entry : m_stringSetValueCallbacks.entrySet()) {
            map.put(entry.getKey(), entry.getValue().getValue());
        }

        return map;
    }

    /**
     * Wraps one value as a single-element set; a null value yields a set holding null, as happens
     * for a combo box with no selection.
     */
    protected static Set<String> createSet(String value) {
        HashSet<String> set = new HashSet<String>();
        set.add(value);
        return set;
    }


    /**
     * Routes a requirement to one builder: buttons first, then inputs by type, then pure labels; a
     * requirement with none of these adds nothing.
     */
    protected void addRequirement(GenericFormsRequirement requirement) throws AuthManException {
        if (DialogBuilderUtils.isButton(requirement)) {
            addButton(requirement);
        } else if (DialogBuilderUtils.hasInput(requirement)) {
            DialogBuilderUtils.InputType inputType = DialogBuilderUtils.getInputTypeForRequirement(requirement);
            // A text input gets the floating-hint layout only when its label is text and short
            // enough to fit as a hint; an image label or overflowing hint falls through to a
            // separate label view plus input.
            if (inputType == DialogBuilderUtils.InputType.TextInput && !DialogBuilderUtils.hasImageLabel(requirement) && !DialogBuilderUtils.doesCredentialHintOverflow(requirement)) {
                addTextInputLayout(requirement);
            } else if (inputType == DialogBuilderUtils.InputType.CheckBox) {
                addToMainLayout(requirement, createCheckBoxControl(requirement));
            } else {
                addLabelWithInput(requirement);
            }
        } else if (DialogBuilderUtils.hasLabel(requirement)) {
            addPureLabel(requirement);
        }
    }

    /**
     * Appends the view and a divider after it unless the requirement is the last body content
     * item.
     */
    protected void addToMainLayout(GenericFormsRequirement requirement, View layout) throws AuthManException {
        addToMainLayout(requirement, true, layout);
    }

    protected void addToMainLayout(GenericFormsRequirement requirement, boolean addSeparationBarIfNecessary, View layout) throws AuthManException {
        m_contentLayout.addView(layout);

        // The check uses the requirement, not the view, so when one requirement adds two views
        // through this path, each is followed by a divider unless that requirement is last.
        if (addSeparationBarIfNecessary && !DialogBuilderUtils.isLastDialogBodyContentItem(m_requirements, requirement)) {
            m_contentLayout.addView(loadControl(TemplateResourceID.RootLayoutDivider));
        }
    }

    /**
     * The click runs the same cancel path as the toolbar back control on newer platforms.
     */
    protected void createCancelButton(String cancelButtonText) throws AuthManException {
        m_alertBuilder.setNegativeButton(cancelButtonText, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which){
                DialogBuilderImpl.this.onButtonClicked("Unique_Cancel_Button_2945629057");
            }
        });
    }

    /**
     * Places a button by the position its requirement has among all requirements: builder buttons,
     * an inline link, an inline submit button, or a body button.
     */
    protected void addButton(final GenericFormsRequirement requirement) throws AuthManException {

        final GenericFormsButtonInput button = (GenericFormsButtonInput) requirement.input;

        // Computed from the filtered array, so a heading promoted to title does not count toward
        // the position.
        DialogBuilderUtils.ButtonPlacement placement = DialogBuilderUtils.getButtonPlacement(m_requirements, requirement);

        switch (placement) {
            case LinkButton:
                addLinkButton(requirement);
                break;
            case DialogNegative:
                m_alertBuilder.setNegativeButton(button.buton, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which){
                        DialogBuilderImpl.this.onButtonClicked(requirement.credential.id);
                    }
                });
                break;
            case DialogNeutral:
                m_alertBuilder.setNeutralButton(button.buton, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which){
                        DialogBuilderImpl.this.onButtonClicked(requirement.credential.id);
                    }
                });
                break;
            case DialogPositive:
                // On the older path the positive button is a builder button; otherwise a plain
                // Button is built in code and appended inline.
                if(isApiLevel19OrLower) {
                    m_alertBuilder.setPositiveButton(button.buton, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            DialogBuilderImpl.this.onButtonClicked(requirement.credential.id);
                        }
                    });
                }else {
                    // Finds the root body itself, since findViewById matches the view it is called
                    // on; the root template must therefore be a LinearLayout for this assignment
                    // to succeed.
                    LinearLayout parent = m_contentLayout.findViewById(R.id.AuthManager_ROOT);
                    Button rawButton = new Button(m_activity);
                    rawButton.setBackgroundColor(PlatformHelperUtils.getColor(m_activity,R.color.authManLoginButtonColor));
                    rawButton.setTextColor(PlatformHelperUtils.getColor(m_activity,R.color.white));
                    // Width comes from a dimension resource and height wraps the text; the
                    // top-margin dimension is used for both top and bottom margins.
                    LinearLayout.LayoutParams buttonViewParams = new LinearLayout.LayoutParams((int)this.m_activity.getResources().getDimension(R.dimen.authdialog_positivebutton_width), (int)LinearLayout.LayoutParams.WRAP_CONTENT);
                    rawButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            DialogBuilderImpl.this.onButtonClicked(requirement.credential.id);
                        }
                    });
                    buttonViewParams.gravity = Gravity.CENTER;
                    buttonViewParams.setMargins(0,(int)this.m_activity.getResources().getDimension(R.dimen.authdialog_positivebutton_topmargin),0,(int)this.m_activity.getResources().getDimension(R.dimen.authdialog_positivebutton_topmargin));
                    rawButton.setLayoutParams(buttonViewParams);
                    rawButton.setText(button.buton);
                    // Tracked so it is disabled after the first click, which keeps the submit
                    // callback from firing twice.
                    m_inputViews.add(rawButton);
                    parent.addView(rawButton);
                    parent.requestLayout();
                }
                break;
            // Body button inflated from the Button template, tagged and given an id derived from
            // the requirement, then followed by a divider if not last.
            case MidContentButton: {
                View buttonControl = loadControl(TemplateResourceID.Button);
                final Button rawButton = DialogBuilderUtils.findFirstButton(buttonControl);
                rawButton.setTag(AutomationTag.createAutomationTag(requirement));
                rawButton.setId(AutomationCredentialTypeId.parse(requirement).Id);
                rawButton.setText(button.buton);
                rawButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DialogBuilderImpl.this.onButtonClicked(requirement.credential.id);
                    }
                });
                m_inputViews.add(rawButton);
                addToMainLayout(requirement, true, buttonControl);
            }
            break;
            // Built the same way as a mid-content button; only the placement reported by the
            // utility differs.
            case EndContentButton: {
                View buttonControl = loadControl(TemplateResourceID.Button);
                final Button rawButton = DialogBuilderUtils.findFirstButton(buttonControl);
                rawButton.setTag(AutomationTag.createAutomationTag(requirement));
                rawButton.setId(AutomationCredentialTypeId.parse(requirement).Id);
                rawButton.setText(button.buton);
                rawButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DialogBuilderImpl.this.onButtonClicked(requirement.credential.id);
                    }
                });
                m_inputViews.add(rawButton);
                addToMainLayout(requirement, true, buttonControl);
            }
            break;
            default:
                break;
        }
    }
    /**
     * Disables each view in m_inputViews, including inline buttons and links.
     */
    protected void disableControls()
    {
        //Ensures we only call the onFormSubmitted or onCancelClicked callbacks once.
        for (View v : m_inputViews) {
            v.setEnabled(false);
        }
    }

    /**
     * Every button, link, back control and editor submit ends here; controls are disabled first,
     * before either callback can run.
     */
    protected void onButtonClicked(String id) {

        disableControls();

        // Case-insensitive, matching how credential ids are keyed elsewhere in this class.
        if ("Unique_Cancel_Button_2945629057".equalsIgnoreCase(id)) {
            // On Click Event for Back button
            m_submitCallback.onCancelClicked();
        } else {
            // On Click Event for the other buttons



            CredentialMap inputValues = getInputValues();
            // Records the clicked button's own id under its id, so the receiver can tell which
            // button submitted the form.
            inputValues.put(id, id);
            m_submitCallback.onFormSubmitted(inputValues);
        }
    }

    /**
     * Renders a button requirement as a clickable text link inside the LinkButton template;
     * clicking it submits with the requirement's credential id.
     */
    protected void addLinkButton(final GenericFormsRequirement requirement) throws AuthManException {
        String linkText = ((GenericFormsButtonInput) requirement.input).buton;
        final String id = requirement.credential.id;

        View layout = loadControl(TemplateResourceID.LinkButton);

        // Button's Router
        TextView tvBtnLinkRouter = (TextView) layout.findViewById(R.id.AuthManHyperLinkLabelId);
        tvBtnLinkRouter.setTag(AutomationTag.createAutomationTag(requirement));
        tvBtnLinkRouter.setId(AutomationCredentialTypeId.parse(requirement).Id);
        // The whole link text becomes one clickable span wired to onButtonClicked.
        setupTextViewWithSubmitButtonNonUnderlinedLink(tvBtnLinkRouter, linkText, id);
        m_inputViews.add(tvBtnLinkRouter);

        addToMainLayout(requirement, layout);
    }

    protected void addTextInputLayout(GenericFormsRequirement requirement) throws AuthManException {
        addToMainLayout(requirement, createTextInputControl(requirement));
    }

    /**
     * Adds a separate label view and its input, used when a floating hint cannot hold the label.
     */
    protected void addLabelWithInput(GenericFormsRequirement requirement) throws AuthManException {
        View labelView = createInputLabelView(requirement);
        View inputView = createInputForRequirement(requirement);

        boolean isComboBox = DialogBuilderUtils.getInputTypeForRequirement(requirement) == DialogBuilderUtils.InputType.ComboBox;

        // A combo box and its label are grouped in one vertical layout and added without a
        // divider, so they stay together.
        if (isComboBox) {
            LinearLayout verticalLayout = new LinearLayout(m_activity);
            verticalLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            verticalLayout.setOrientation(LinearLayout.VERTICAL);
            verticalLayout.addView(labelView);
            verticalLayout.addView(inputView);
            addToMainLayout(requirement, false, verticalLayout);
        } else {
            // Each of these two calls may add its own divider, following the rule in
            // addToMainLayout.
            addToMainLayout(requirement, labelView);
            addToMainLayout(requirement, inputView);
        }
    }

    protected void addPureLabel(GenericFormsRequirement requirement) throws AuthManException {
        addToMainLayout(requirement, createLabelForRequirement(requirement));
    }

    /**
     * Creates the control for an input requirement by its type; an unrecognised type falls back to
     * a text field, while a button type throws because buttons only go through addButton.
     */
    protected View createInputForRequirement(GenericFormsRequirement requirement) throws AuthManException {
        View control;

        DialogBuilderUtils.InputType type = DialogBuilderUtils.getInputTypeForRequirement(requirement);
        switch (type) {
            case TextInput: {
                control = createTextInputControl(requirement);
            }
            break;
            case CheckBox:
                control = createCheckBoxControl(requirement);
                break;
            case ComboBox:
                control = createComboBoxControl(requirement);
                break;
            case MultiComboBox:
                control = createMultiComboboxControl(requirement);
                break;
            case RadioButton:
                control = createRadioButtonControl(requirement);
                break;
            case Button: {
                Utils.amWarn("createInputControlLayoutForRequirement was given a button but it should never manage buttons!? " + requirement);
                //Button's are special-cased through addButton.
                throw new RuntimeException("Button requirement wrongly passed to createInputForRequirement");
            }
            // The fallback still registers a text value callback, so the credential appears in the
            // submitted map.
            default: {
                Utils.amWarn("Could not create the input control layout because the input type was not handled! " + requirement);
                control = createTextInputControlForUnknownInputType(requirement);
            }
        }
        return control;
    }


    /**
     * Inflates the radio template and replaces its placeholder button with one radio per display
     * value.
     */
    protected View createRadioButtonControl(GenericFormsRequirement requirement) throws AuthManException {
        View control = loadControl(TemplateResourceID.RadioButton);

        GenericFormsRadioButtonInput radioButtonInput = (GenericFormsRadioButtonInput) requirement.input;

        setupRadioButtonGroup(requirement, TemplateResourceID.RadioButton, radioButtonInput.displayValues, radioButtonInput.initialSelection, control);

        return control;
    }

    /**
     * Uses the error-styled template when the requirement's own label is an error label or its
     * credential is highlighted with one.
     */
    protected View createCheckBoxControl(GenericFormsRequirement requirement) throws AuthManException {
        TemplateResourceID checkBoxTemplate = TemplateResourceID.CheckBox;
        if(isInErrorState(requirement))
            checkBoxTemplate = TemplateResourceID.CheckBoxError;
        View control = loadControl(checkBoxTemplate);

        final GenericFormsCheckBoxInput checkBoxInputSource = (GenericFormsCheckBoxInput) requirement.input;
        final CheckBox checkBox = DialogBuilderUtils.findCheckBox(control);
        checkBox.setTag(AutomationTag.createAutomationTag(requirement));
        checkBox.setId(AutomationCredentialTypeId.parse(requirement).Id);
        checkBox.setChecked(checkBoxInputSource.initialValue);
        checkBox.setText(requirement.label.text);
        checkBox.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                DialogBuilderImpl.this.hideSoftKeyboard();
            }
        });
        // Submits the literal strings "true" or "false" for this credential.
        m_stringValueCallbacks.put(requirement.credential.id, new GetValue(){
            @Override
            public String getValue(){
                return (checkBox.isChecked() ? "true" : "false");
            }
        });
        m_inputViews.add(checkBox);

        return control;
    }

    /**
     * Builds a floating-hint text field; the label becomes the hint unless it would overflow, and
     * an error highlight shows as the layout's error text.
     */
    protected View createTextInputControl(GenericFormsRequirement requirement) throws AuthManException {
        View control = loadControl(TemplateResourceID.TextCredential);

        TextInputLayout textInputLayout = (TextInputLayout) DialogBuilderUtils.findFirstInstanceOfClass(control, TextInputLayout.class);
        if (textInputLayout != null) {
            // When the hint would overflow, the hint is cleared and disabled; the label is then
            // drawn by createLabelWithResource in the smaller hint style.
            if(!DialogBuilderUtils.doesCredentialHintOverflow(requirement))
                textInputLayout.setHint(requirement.label.text);
            else {
                //Text hint is overflowing in the textView of large length. Hence moving the hint label to the top of the field and applying styles to it.
                textInputLayout.setHint("");
                textInputLayout.setHintEnabled(false);
            }
            // Only an error-type highlight label is shown as an error under the field.
            GenericFormsLabel highlightedLabel = getRequirementHighlightedLabel(requirement);
            if (DialogBuilderUtils.isErrorLabel(highlightedLabel)) {
                textInputLayout.setError(highlightedLabel.text);
                textInputLayout.setErrorEnabled(true);
            }
        }

        EditText textInput = DialogBuilderUtils.findEditTextInputControl(control);


        // Non-text inputs, such as those reaching here through the unknown-type fallback, get an
        // empty, editable, non-secret field.
        if (requirement.input instanceof GenericFormsTextInput) {
            GenericFormsTextInput source = (GenericFormsTextInput) requirement.input;
            setupEditText(requirement, textInput, source.initialValue, source.assistiveText, source.bReadOnly, source.bSecret, source.constraint);
        } else {
            setupEditText(requirement, textInput, "", "", false, false, "");
        }

        return control;
    }

    protected View createTextInputControlForUnknownInputType(GenericFormsRequirement requirement) throws AuthManException {
        // Return the text input control....
        return createTextInputControl(requirement);
    }

    /**
     * Inflates the combo box template, fills its spinner from the display values, then tags it and
     * sets its id.
     */
    protected View createComboBoxControl(GenericFormsRequirement requirement) throws AuthManException {
        GenericFormsComboBoxInput comboBoxInput = (GenericFormsComboBoxInput) requirement.input;

        View control = loadControl(TemplateResourceID.ComboBox);

        Spinner dropDown = DialogBuilderUtils.findFirstSpinnerControl(control);

        setupComboBoxSpinner(requirement.credential.id, comboBoxInput.displayValues, comboBoxInput.initialSelection, dropDown);

        dropDown.setTag(AutomationTag.createAutomationTag(requirement));
        dropDown.setId(AutomationCredentialTypeId.parse(requirement).Id);

        return control;
    }

    /**
     * Inflates the multi-select template and wires its spinner, with a title falling back from
     * assistive text to label text to an empty string.
     */
    protected View createMultiComboboxControl(GenericFormsRequirement requirement) throws AuthManException {
        GenericFormsMultiComboBoxInput multiComboInput = (GenericFormsMultiComboBoxInput) requirement.input;


        View control = loadControl(TemplateResourceID.MultiComboBox);


        MultiSelectSpinner multiSelectSpinner = (MultiSelectSpinner) DialogBuilderUtils.findFirstMultiSelectSpinner(control);
        multiSelectSpinner.setTag(AutomationTag.createAutomationTag(requirement));
        multiSelectSpinner.setId(AutomationCredentialTypeId.parse(requirement).Id);

        String assistiveText = multiComboInput.assistiveText;

        // Example: assistive text null and label text "Accounts" gives the title "Accounts"; both
        // empty gives "".
        if (TextUtils.isEmpty(assistiveText))
            if (requirement.label != null && !TextUtils.isEmpty(requirement.label.text))
                assistiveText = requirement.label.text;

        if (TextUtils.isEmpty(assistiveText))
            assistiveText = "";

        setupMultiSelectSpinner(multiSelectSpinner, requirement.credential.id, assistiveText, multiComboInput.displayValueSelects);


        return control;
    }

    /**
     * Label shown above a separate input: the image when the label carries media, otherwise a
     * plain or error-styled text label.
     */
    protected View createInputLabelView(GenericFormsRequirement requirement) throws AuthManException {
        if (DialogBuilderUtils.hasImageLabel(requirement)) {
            return createImageLabel(requirement);
        } else {
            if(isInErrorState(requirement))
                return createLabelWithResource(TemplateResourceID.ErrorInputLabel,requirement);
            else
                return createLabelWithResource(TemplateResourceID.PlainInputLabel,requirement);

        }
    }

    /**
     * Maps a pure label's type to its template; an unhandled type is logged and rendered as a
     * plain label.
     */
    protected View createLabelForRequirement(GenericFormsRequirement requirement) throws AuthManException {
        DialogBuilderUtils.LabelType type = DialogBuilderUtils.getLabelTypeForRequirement(requirement);

        switch (type) {
            case Image:
                return createImageLabel(requirement);
            case Heading:
                return createLabelWithResource(TemplateResourceID.HeadingLabel, requirement);
            case Heading2:
                return createLabelWithResource(TemplateResourceID.Heading2Label, requirement);
            case Confirmation:
                return createLabelWithResource(TemplateResourceID.ConfirmationLabel, requirement);
            case Information:
                return createLabelWithResource(TemplateResourceID.InformationLabel, requirement);
            case Warning:
                return createLabelWithResource(TemplateResourceID.WarningLabel, requirement);
            case Error:
                return createLabelWithResource(TemplateResourceID.ErrorLabel, requirement);
            case Plain:
                return createLabelWithResource(TemplateResourceID.PlainInputLabel, requirement);
            default: {
                Utils.amWarn("The label type '%s' is Unknown or not handled. Treating label with text as plain.", requirement.label.type);
                return createLabelWithResource(TemplateResourceID.PlainInputLabel, requirement);
            }
        }
    }

    /**
     * Inflates a label template and fills its AuthManLabelId TextView with the label text parsed
     * as HTML; a missing label or text becomes an empty string.
     */
    protected View createLabelWithResource(TemplateResourceID id, GenericFormsRequirement requirement) throws AuthManException {
        String labelText = "";
        if (requirement.label != null && requirement.label.text != null)
            labelText = requirement.label.text;

        View control = loadControl(id);

        TextView label = DialogBuilderUtils.findTextViewControlById(control, R.id.AuthManLabelId);

        // A template without that TextView is a configuration error and fails immediately.
        if (label == null)
            throw new RuntimeException("Could not find a TextView to set the control text for TemplateResourceID: " + id);

        label.setText(convertMarkedUpTextToSpanned(labelText));
        if(DialogBuilderUtils.doesCredentialHintOverflow(requirement)) {
            label.setTextSize(12);
            label.setTextColor(PlatformHelperUtils.getColor(m_context,R.color.authdialog_hintColor));

        }

        label.setHighlightColor(android.graphics.Color.TRANSPARENT);
        // Links in the HTML open through launchLink instead of the default handler; the
        // transparent highlight above suppresses the tap highlight.
        label.setMovementMethod(new TextViewLinkHandler() {
            @Override
            public void onLinkClick(String url) {
                launchLink(url);
            }
        });

        return control;
    }

    /**
     * Shows the label's binary media as an image pinned to its pixel size scaled by screen
     * density.
     */
    protected View createImageLabel(GenericFormsRequirement requirement) throws AuthManException {
        View control = loadControl(TemplateResourceID.ImageLabel);

        GenericFormsLabel label = requirement.label;

        Bitmap bitmap = BitmapFactory.decodeByteArray(label.binaryMedia, 0, label.binaryMedia.length);

        ImageView imageView = (ImageView) DialogBuilderUtils.findFirstInstanceOfClass(control, ImageView.class);

        imageView.setImageBitmap(bitmap);

        int widthPixels = bitmap.getWidth();
        int heightPixels = bitmap.getHeight();
        // Example: a 100 by 50 pixel bitmap at density 2.0 gives 200 by 100; setting both minimum
        // and maximum fixes the view at that size.
        float displayDensity = m_context.getResources().getDisplayMetrics().density;
        int scaledWidth = (int)(widthPixels * displayDensity);
        int scaledHeight = (int)(heightPixels * displayDensity);

        imageView.setMinimumWidth(scaledWidth);
        imageView.setMinimumHeight(scaledHeight);
        imageView.setMaxWidth(scaledWidth);
        imageView.setMaxHeight(scaledHeight);

        return control;
    }

    /**
     * Closes the soft keyboard for the dialog window; called when non-text controls are tapped and
     * on editor actions.
     */
    protected void hideSoftKeyboard() {
        Log.d("AuthMan", "Hiding soft keyboard");
        InputMethodManager imm = (InputMethodManager) m_activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(m_contentLayout.getWindowToken(), 0);
    }

    /**
     * Fills the spinner with display strings, selects the entry whose value matches the initial
     * selection, and registers a callback that maps the chosen position back to its value.
     */
    protected void setupComboBoxSpinner(String credentialId, final GenericFormsDisplayValue[] comboDisplayValues, String comboInitialSelection, final Spinner comboBoxSpinner) {
        m_inputViews.add(comboBoxSpinner);

        // Stays -1 when nothing matches, leaving the spinner's own default selection in place.
        int initialSelectionIndex = -1;

        ArrayList<String> displayItems = new ArrayList<String>();

        int index = 0;
        for (GenericFormsDisplayValue v : comboDisplayValues) {
            displayItems.add(v.display);
            // Matches on value, not display text; if several values match, the last one wins.
            // Example: values "e" and "s" with initial selection "s" gives index 1.
            if (comboInitialSelection != null && comboInitialSelection.equals(v.value))
                initialSelectionIndex = index;
            index++;
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(m_context, m_resourceTemplateIds.get(TemplateResourceID.ComboBoxDropDown), displayItems);

        comboBoxSpinner.setAdapter(adapter);

        if (initialSelectionIndex >= 0)
            comboBoxSpinner.setSelection(initialSelectionIndex);

        GetValue getComboBoxValue = new GetValue() {
            @Override
            public String getValue() {

                int position = comboBoxSpinner.getSelectedItemPosition();

                // With no selection the callback yields null, which getInputValues wraps into a
                // one-element set.
                if (-1 == position)
                    return null;

                // Positions line up with the array because the adapter was filled from it in the
                // same order.
                return comboDisplayValues[position].value;
            }
        };

        m_stringValueCallbacks.put(credentialId, getComboBoxValue);

        // Only the ClickNotifyingSpinner subtype reports taps, so other spinners leave the
        // keyboard as it is.
        if (comboBoxSpinner instanceof ClickNotifyingSpinner) {
            final ClickNotifyingSpinner clickNotifyingSpinner = (ClickNotifyingSpinner) comboBoxSpinner;

            clickNotifyingSpinner.setSpinnerClickListener(new ClickNotifyingSpinner.SpinnerClickListener() {
                @Override
                public void onClick() {
                    DialogBuilderImpl.this.hideSoftKeyboard();
                }
            });
        }
    }

    /**
     * Replaces the template's placeholder radio with one radio per display value, each carrying
     * its value as a tag and its array index as its id.
     */
    protected void setupRadioButtonGroup(GenericFormsRequirement requirement, TemplateResourceID templateId, final GenericFormsDisplayValue[] radioDisplayValues, String radioInitialSelection, View control) throws AuthManException {

        RadioGroup parent = DialogBuilderUtils.findFirstRadioGroup(control);
        parent.setTag(AutomationTag.createAutomationTag(requirement));

        parent.setId(AutomationCredentialTypeId.parse(requirement).Id);

        //Remove any pre-inserted view from inside the group
        View firstRadioButtonPlaceholder = DialogBuilderUtils.findFirstRadioButton(parent);
        // Leaves the group empty so it holds only the radios created below.
        parent.removeView(firstRadioButtonPlaceholder);

        int initialSelectionIndex = -1;

        final ArrayList<RadioButton> radioButtons = new ArrayList<RadioButton>();

        int index = 0;
        for (GenericFormsDisplayValue v : radioDisplayValues) {
            RadioButton radio = loadNewRadioButton(templateId);
            m_inputViews.add(radio);
            radioButtons.add(radio);
            radio.setText(v.display);
            radio.setTag(v.value);
            // Ids are the array indices, which is what lets the check call below select by index.
            radio.setId(index);
            parent.addView(radio);

            // The last matching value wins; with no match, no radio starts checked.
            if (radioInitialSelection != null && radioInitialSelection.equals(v.value))
                initialSelectionIndex = index;
            radio.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    DialogBuilderImpl.this.hideSoftKeyboard();
                }
            });

            index++;
        }

        if (initialSelectionIndex >= 0)
            parent.check(initialSelectionIndex);

        // Returns the tag of the first checked radio, or an empty string when none is checked.
        GetValue getRadioValue = new GetValue() {
            @Override
            public String getValue() {

                for (RadioButton rb : radioButtons) {
                    if (rb.isChecked())
                        return (String) rb.getTag();
                }
                return "";
            }
        };
        m_stringValueCallbacks.put(requirement.credential.id, getRadioValue);
    }

    /**
     * Inflates a fresh copy of the template and detaches its first radio so it can be added to
     * another group.
     */
    protected RadioButton loadNewRadioButton(TemplateResourceID templateId) throws AuthManException {
        View rawRadioGroup = loadControl(templateId);

        RadioGroup parent = DialogBuilderUtils.findFirstRadioGroup(rawRadioGroup);
        final RadioButton radioButton = DialogBuilderUtils.findFirstRadioButton(parent);

        // A view can have only one parent, so it must be removed before being added to the target
        // group.
        parent.removeView(radioButton);

        return radioButton;
    }


    /**
     * Inflates the root body without a parent and gives it the AuthManager_ROOT id that addButton
     * looks up.
     */
    protected View loadRootLayout() throws AuthManException {
        LayoutInflater inflater = LayoutInflater.from(m_context);
        int resId = m_resourceTemplateIds.get(TemplateResourceID.RootLayout);
        View view = inflater.inflate(resId, null);
        if (null == view)
            throw new RuntimeException("Could not layout for template " + TemplateResourceID.RootLayout.name() + " for resource: " + resId);
        view.setId(R.id.AuthManager_ROOT);
        return view;
    }

    /**
     * Inflates a template using the body as parent for layout parameters but without attaching it,
     * so the caller decides where the view goes; before the body exists the parent is null.
     */
    protected View loadControl(TemplateResourceID id) throws AuthManException {

        LayoutInflater inflater = LayoutInflater.from(m_context);

        int resId = m_resourceTemplateIds.get(id);

        // This code path is used by most other controls
        View root = inflater.inflate(resId, m_contentLayout, false);

        // Failure is raised as a RuntimeException naming the template and resource id.
        if (null == root)
            throw new RuntimeException("Could not layout for template " + id.name() + " for resource: " + resId);

        return root;
    }

    /**
     * Opens a URL with an ACTION_VIEW intent; failures such as no app handling it are logged and
     * swallowed so the dialog stays usable.
     */
    protected void launchLink(String url) {
        Utils.amLog("launchLink called for '%s'", url);
        try {
            Intent intentFromOS = new Intent(Intent.ACTION_VIEW);
            Uri uri = Uri.parse(url);
            intentFromOS.setData(uri);
            m_activity.startActivity(intentFromOS);
        } catch (Exception e) {
            Utils.amLog("Failed to start intent for OS URL handler for URL \"%s\". Exception: %s", url, e);
        }
    }

    /**
     * True when the requirement's own label is an error label or its credential carries an error
     * highlight.
     */
    protected boolean isInErrorState(GenericFormsRequirement requirement) {
        return DialogBuilderUtils.isErrorLabel(requirement.label) || isRequirementErrorHighlighted(requirement);
    }

    /**
     * Gives the same result as isRequirementErrorHighlighted, since getRequirementHighlightedLabel
     * already returns null without a credential id.
     */
    protected boolean hasErrorLabel(GenericFormsRequirement requirement){
        GenericFormsLabel highlightedLabel = getRequirementHighlightedLabel(requirement);
        if (highlightedLabel != null)
            return DialogBuilderUtils.isErrorLabel(highlightedLabel);
        return false;
    }

    /**
     * False without a credential id or highlight label; otherwise true only for an error-type
     * highlight.
     */
    protected boolean isRequirementErrorHighlighted(GenericFormsRequirement requirement) {

        if (!DialogBuilderUtils.hasCredentialId(requirement))
            return false;

        GenericFormsLabel highlightedLabel = getRequirementHighlightedLabel(requirement);

        if (null == highlightedLabel)
            return false;

        return DialogBuilderUtils.isErrorLabel(highlightedLabel);
    }

    /**
     * Looks up the highlight label by credential id; m_highlightLabels is only set during
     * createAuthDialog, so this is valid only during or after a build.
     */
    protected GenericFormsLabel getRequirementHighlightedLabel(GenericFormsRequirement requirement) {

        if (DialogBuilderUtils.hasCredentialId(requirement))
            return m_highlightLabels.get(requirement.credential.id);

        return null;
    }

    /**
     * Configures a text field's value, ids, hint, secret handling and keyboard actions, then
     * registers a callback that reads its text at submit time.
     */
    protected void setupEditText(final GenericFormsRequirement requirement, final EditText editText, String initialValue, String assistiveText, boolean isReadOnly, Boolean isSecret, String definedConstraint) {
        editText.setText(initialValue);
        editText.setTag(AutomationTag.createAutomationTag(requirement));
        editText.setId(AutomationCredentialTypeId.parse(requirement).Id);




        // Replaces any input type from the template with only the no-suggestions flag; the secret
        // branch below adds a text class on top of it.
        editText.setInputType(android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        // Keep the keyboard from switching to a full-screen extract editor
        editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        // For floating-hint fields without an error, the assistive hint appears 200 ms after focus
        // is gained and is cleared when focus leaves; other fields show it all the time.
        if(editText instanceof TextInputEditText){
            final TextInputEditText textInputEditText = ((TextInputEditText)editText);
            if (!hasErrorLabel(requirement)) {
                textInputEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean b) {
                        if (b) {
                            // Posted through the body's handler, so it runs on the UI thread after
                            // the delay.
                            DialogBuilderImpl.this.m_contentLayout.getHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    editText.setHint(assistiveText);
                                }
                            }, 200);
                        }
                        else
                            editText.setHint("");
                    }
                });
            }
            else
                editText.setHint(assistiveText);

        }
        else
            editText.setHint(assistiveText);

        // A read-only credential is shown but disabled, and its text is still submitted.
        editText.setEnabled(!isReadOnly);



        //If the credential is known to be secret, then make the edittext hide the contents.
        if(isSecret != null && isSecret) {

            // Adds to the current type rather than replacing it, keeping the no-suggestions flag
            // set earlier.
            int inputType = editText.getInputType();

            inputType |= 0x80;
            inputType |= android.text.InputType.TYPE_CLASS_TEXT;

            editText.setInputType(inputType);
            // Resets the typeface after the input type change so the secret field keeps the
            // default font.
            editText.setTypeface(Typeface.DEFAULT);
            editText.setTransformationMethod(new PasswordTransformationMethod());
            // Requires the field to sit two levels inside a TextInputLayout, as in the text
            // credential template; any other nesting makes this cast fail.
            TextInputLayout textInputLayout = (TextInputLayout) editText.getParent().getParent();
            textInputLayout.setPasswordVisibilityToggleEnabled(true);


        }

        // These three flags are computed once, from the filtered requirements, when the field is
        // set up.
        final boolean isLastNonButtonInputControl = DialogBuilderUtils.isLastInputControlExceptingButtons(m_requirements,requirement);

        // Link buttons do not count, so a form with one submit button and any number of links
        // still qualifies.
        final boolean singleSubmitButton = DialogBuilderUtils.countNonLinkButtons(m_requirements) == 1;

        // Decides whether Next should move focus to another text field or just close the keyboard.
        final boolean nextControlIsTextField = DialogBuilderUtils.isNextControlTextField(m_requirements,requirement);



        //Done on the last input control submits the form when there is a single submit button.
        editText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // IME_NULL covers the Enter key, which reports no IME action.
                boolean shouldSubmitOnFormAndHideIme = (actionId == EditorInfo.IME_NULL) || (actionId == EditorInfo.IME_ACTION_DONE);

                if (shouldSubmitOnFormAndHideIme) {

                    DialogBuilderImpl.this.hideSoftKeyboard();

                    //Should we submit the form? Some forms might have a custom action button, but go straight to a next pin which we should also hide
                    if (isLastNonButtonInputControl && singleSubmitButton)
                    {
                        // Example: username, password and one Sign in button; Done on password
                        // submits with Sign in's id, while Done on username only hides the
                        // keyboard.
                        String buttonId = DialogBuilderUtils.getLastNonLinkButtonId(DialogBuilderImpl.this.m_requirements);
                        DialogBuilderImpl.this.onButtonClicked(buttonId);
                    }
                    return true;
                }
                else
                {
                    // When the next control is a text field, false is returned so the framework
                    // moves focus there.
                    boolean hideIfActionNext = (actionId == EditorInfo.IME_ACTION_NEXT);

                    if(!nextControlIsTextField && hideIfActionNext)
                    {
                        DialogBuilderImpl.this.hideSoftKeyboard();
                        return true;
                    }
                }

                // Unhandled actions fall through to the default editor behaviour.
                return false;
            }
        });

        // Reads the current text at submit time, not the initial value.
        GetValue getText = new GetValue() {
            @Override
            public String getValue() {
                return editText.getText().toString();
            }
        };

        // Keyed by credential id, so a later field with the same id, in any letter case, replaces
        // this callback.
        m_stringValueCallbacks.put(requirement.credential.id, getText);
        m_inputViews.add(editText);
    }

    /**
     * Wires a multi-select spinner: display strings, initially selected indices, a listener
     * tracking changes, and a callback mapping the current indices to values.
     */
    protected void setupMultiSelectSpinner(MultiSelectSpinner multiSelectSpinner, String credentialId, String initialValue, final GenericFormsDisplayValueSelect[] valueSelects) {
        multiSelectSpinner.setActivity(m_activity);
        // The initial value passed in is the resolved title from createMultiComboboxControl, not a
        // selection.
        multiSelectSpinner.setDialogTitle(initialValue);

        ArrayList<String> displayItems = new ArrayList<String>();

        int selectCount = 0;

        // First pass counts selected entries so the index array can be sized exactly.
        for (GenericFormsDisplayValueSelect display : valueSelects) {
            displayItems.add(display.display);
            if (display.select)
                selectCount++;
        }

        final ArrayList<Integer> preSelectedIndices = new ArrayList<Integer>();

        // Example: entries a selected, b not, c selected gives selectCount 2, selectedItems {0,
        // 2}, and preSelectedIndices [0, 2].
        int[] selectedItems = new int[selectCount];

        int aryIndex = 0;
        int index = 0;
        for (GenericFormsDisplayValueSelect display : valueSelects) {
            if (display.select) {
                selectedItems[aryIndex++] = index;
                preSelectedIndices.add(index);
            }

            ++index;
        }
        final GenericFormsDisplayValueSelect[] items = valueSelects;

        multiSelectSpinner.setItems(displayItems);
        multiSelectSpinner.setSelection(selectedItems);
        // The listener and the value callback share preSelectedIndices, so each change in the
        // spinner is what the next submit reads.
        multiSelectSpinner.setListener(new MultiSelectSpinner.OnMultipleItemsSelectedListener() {
            @Override
            public void selectedIndices(List<Integer> indices) {
                // Replaces rather than merges, so deselected items drop out.
                preSelectedIndices.clear();
                preSelectedIndices.addAll(indices);
            }

            @Override
            public void selectedStrings(List<String> s) {
            }
        });

        // Hides the keyboard when the spinner is tapped, as the single combo box does.
        multiSelectSpinner.setSpinnerClickListener(new ClickNotifyingSpinner.SpinnerClickListener() {
            @Override
            public void onClick() {
                DialogBuilderImpl.this.hideSoftKeyboard();
            }
        });

        // One set instance is reused and refilled on every call, so a set returned earlier changes
        // on the next call.
        GetStringSetValue getValue = new GetStringSetValue() {
            HashSet<String> set = new HashSet<String>();

            @Override
            public Set<String> getValue() {
                set.clear();
                for (Integer index : preSelectedIndices) {
                    // Indices come from the spinner, which was filled from the same array, so each
                    // maps to its entry's value.
                    set.add(items[index].value);
                }
                return set;
            }
        };

        m_stringSetValueCallbacks.put(credentialId, getValue);
    }

    /**
     * Reads one input's current value as a single string at submit time.
     */
    protected interface GetValue {
        String getValue();
    }
    /**
     * Reads a multi-valued input's current values as a set at submit time.
     */
    protected interface GetStringSetValue {
        Set<String> getValue();
    }
    /**
     * Converts HTML marked-up text to a spanned text element.
     */
    protected static Spanned convertMarkedUpTextToSpanned(String source) {
        // The single-argument Html.fromHtml is deprecated on newer platforms, which the
        // class-level suppression covers.
        return Html.fromHtml(source);
    }

    /**
     * Makes the whole text one non-underlined clickable span that submits with the given id;
     * exceptions from the click are swallowed.
     */
    protected void setupTextViewWithSubmitButtonNonUnderlinedLink(TextView textView, String linkText, final String id) {
        SpannableString spannableString = new SpannableString(linkText);
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                try {
                    DialogBuilderImpl.this.onButtonClicked(id);
                } catch (Exception ignored) {
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Keeps the paint's link colour while removing the underline, so the text still
                // reads as a link.
                int linkColor = ds.linkColor;
                ds.setColor(linkColor);
                ds.setUnderlineText(false);
            }
        }, 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(spannableString);
        textView.setClickable(true);
        textView.setHighlightColor(android.graphics.Color.TRANSPARENT);
        // LinkMovementMethod is what delivers taps to the ClickableSpan; without it the span does
        // not receive clicks.
        textView.setMovementMethod(android.text.method.LinkMovementMethod.getInstance());
    }
}
