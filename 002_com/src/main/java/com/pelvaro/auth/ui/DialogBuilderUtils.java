package com.pelvaro.auth.ui;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.genericforms.GenericFormsButtonInput;
import com.pelvaro.auth.genericforms.GenericFormsCheckBoxInput;
import com.pelvaro.auth.genericforms.GenericFormsComboBoxInput;
import com.pelvaro.auth.genericforms.GenericFormsCredential;
import com.pelvaro.auth.genericforms.GenericFormsInput;
import com.pelvaro.auth.genericforms.GenericFormsLabel;
import com.pelvaro.auth.genericforms.GenericFormsMultiComboBoxInput;
import com.pelvaro.auth.genericforms.GenericFormsRadioButtonInput;
import com.pelvaro.auth.genericforms.GenericFormsRequirement;
import com.pelvaro.auth.genericforms.GenericFormsTextInput;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * This is a library of helper functions for interpreting and finding values in GenericFormsRequirements.
 */
public final class DialogBuilderUtils {
    private final static String TAG = "DialogBuilderUtils";

    /**
     * A button with this credential id, compared ignoring case, is always placed as
     * DialogNegative, whatever its position.
     */
    public static final String CANCEL_BUTTON_ID = "Unique_Cancel_Button_2945629057";

    /**
     * Static instance of a tree map that maps enum names to enum values. We use the tree map with a case insensitive comparator to get
     * case-insensitive element lookup.
     */
    private static final TreeMap<String, LabelType> s_LabelTypeTreeMapEnum;

    /**
     * Static instance of a tree map that maps enum names to enum values. We use the tree map with a case insensitive comparator to get
     * case-insensitive element lookup.
     */
    private static final TreeMap<String, CredentialType> s_CredentialTypeTreeMapEnum;

    /**
     * We want some methods to return an InputType instead of null (just to make the code more concise). This way we can do behaviour
     * based on the input type without having to check both equals null and the InputType values.
     * 
     * If the requirement is a label, the InputType will be Unknown.
     */
    public static enum InputType {
        TextInput,
        CheckBox,
        ComboBox,
        MultiComboBox,
        RadioButton,
        Button,
        Unknown
    }

    /**
     * The CredentialType will uniquely identify the type of credential in the requirement.
     */
    public static enum CredentialType {
        Username,
        Password,
        Passcode,
        NewPassword,
        Pin,
        TextCredential,
        Domain,
        Realm,
        None,

        /**
         * In this case, the expected response from the user could not be determined.
         */
        Unknown
    }

    /**
     * LabelType helps us classify labels into common type values.
     */
    public static enum LabelType {
        Heading,
        Heading2,
        Confirmation,
        Information,
        Warning,
        Error,
        Plain,
        Image,

        /**
         * In this case, the type of the label could not be determined.
         */
        Unknown
    }

    /**
     * The dialog supports different modes of button placement depending on how many buttons were created: buttons aligned at the dialog
     * bottom (positive, neutral, negative) and buttons in the content (middle, end, links).
     * 
     * If you need a different location for a button, filter the requirements list out the button and create your own button.
     */
    public static enum ButtonPlacement {

        /**
         * Link buttons are in the content and on their own line.
         */
        LinkButton,

        /**
         * Mid content buttons are for multi-button pages.
         */
        MidContentButton,

        /**
         * The end-content button
         */
        EndContentButton,

        DialogNegative,
        DialogNeutral,
        DialogPositive,
    }

    static {
        // Instantiate the tree map for the label types. The CASE_INSENSITIVE_ORDER is an equality factor.
        s_LabelTypeTreeMapEnum = new TreeMap<String, LabelType>(String.CASE_INSENSITIVE_ORDER);

        // Add all the elements in the enum to the tree map.
        for (LabelType lt : LabelType.values()) {
            // Keys are the constant names, so a label type string must spell one of them, ignoring
            // case (e.g. "HEADING2" gives Heading2).
            s_LabelTypeTreeMapEnum.put(lt.name(), lt);
        }

        // Instantiate the tree map for the credential types. The CASE_INSENSITIVE_ORDER is an equality factor.
        // We skip the Unknown type.
        s_CredentialTypeTreeMapEnum = new TreeMap<String, CredentialType>(String.CASE_INSENSITIVE_ORDER);
        for (CredentialType ct : CredentialType.values()) {
            // Unknown is never a key. Unmatched strings still become Unknown through the fallback
            // in getCredentialType.
            if (ct == CredentialType.Unknown) continue;
            s_CredentialTypeTreeMapEnum.put(ct.name(), ct);
        }
    }

    /**
     * Just a library, don't instantiate
     */
    private DialogBuilderUtils() {

    }

    public static boolean isButton(GenericFormsRequirement requirement) {
        // Exact class match, so subclasses of GenericFormsButtonInput are not buttons. A null
        // input is not a button.
        return requirement.input != null && GenericFormsButtonInput.class.equals(requirement.input.getClass());
    }

    public static boolean isLinkButton(GenericFormsRequirement requirement) {
        // Needs credential and credential.id to be non-null for buttons. The "link_" prefix is
        // compared case-sensitively.
        return isButton(requirement) && requirement.credential.id.startsWith("link_");
    }

    public static boolean hasInput(GenericFormsRequirement requirement) {
        return requirement.input != null;
    }

    public static boolean hasImageLabel(GenericFormsRequirement requirement) {
        return requirement.label != null && requirement.label.binaryMedia != null;
    }

    public static boolean isTextInputRequirement(GenericFormsRequirement requirement) {
        // Uses instanceof, unlike the exact class checks, so subclasses of GenericFormsTextInput
        // also count.
        return requirement.input instanceof GenericFormsTextInput;
    }

    public static boolean hasLabel(GenericFormsRequirement requirement) {
        return requirement.label != null;
    }

    /**
     * @param label the label to check for the error type
     * @return true if the specified label has the label type error.
     */
    public static boolean isErrorLabel(GenericFormsLabel label) {
        return label != null && "error".equalsIgnoreCase(label.type);
    }

    /**
     * @return true if the requirement has no credential id, no input and a heading label.
     */
    public static boolean isPureHeading(GenericFormsRequirement requirement) {
        return !hasCredentialId(requirement) && requirement.input == null
                && getLabelTypeForRequirement(requirement) == LabelType.Heading;
    }

    /**
     * @return the label type of the requirement, or Unknown if it has no label or an unrecognized label type.
     */
    public static LabelType getLabelTypeForRequirement(GenericFormsRequirement requirement) {
        // Null and empty types must be caught here: the case-insensitive comparator throws
        // NullPointerException when a null key is compared.
        if (requirement.label == null || requirement.label.type == null || requirement.label.type.length() == 0) return LabelType.Unknown;

        LabelType lt = s_LabelTypeTreeMapEnum.get(requirement.label.type);
        return lt == null ? LabelType.Unknown : lt;
    }

    /**
     * @return the credential type matching the specified name, or Unknown if none matches.
     */
    public static CredentialType getCredentialType(String credentialType) {
        // credentialType must not be null, because the comparator throws on a null key.
        CredentialType ct = s_CredentialTypeTreeMapEnum.get(credentialType);
        return ct == null ? CredentialType.Unknown : ct;
    }

    public static CredentialType getCredentialType(GenericFormsCredential credential) {
        return getCredentialType(credential.type);
    }

    /**
     * Exact class matches, so an unlisted subclass yields Unknown.
     */
    public static InputType getInputTypeForRequirement(GenericFormsRequirement requirement) {
        GenericFormsInput input = requirement.input;
        if (input == null) return InputType.Unknown;

        if (GenericFormsRadioButtonInput.class.equals(input.getClass())) return InputType.RadioButton;
        if (GenericFormsCheckBoxInput.class.equals(input.getClass())) return InputType.CheckBox;
        if (GenericFormsComboBoxInput.class.equals(input.getClass())) return InputType.ComboBox;
        if (GenericFormsMultiComboBoxInput.class.equals(input.getClass())) return InputType.MultiComboBox;
        if (GenericFormsRadioButtonInput.class.equals(input.getClass())) return InputType.RadioButton;
        if (GenericFormsTextInput.class.equals(input.getClass())) return InputType.TextInput;
        if (GenericFormsButtonInput.class.equals(input.getClass())) return InputType.Button;

        return InputType.Unknown;
    }

    /**
     * Getting our body content means excluding the required buttons: - negative - neutral - positive
     * 
     * Every requirement where a button is not found in one of these three locations will be part of our body content. 1) Any prompt, labels or
     * non-buttons will be body content. 2) Any link (button with credential id starting with "link_") will be body content. 3) Only the cancel
     * button and the final two buttons go to their respective dialog positions: negative, neutral, positive. Other buttons will be body content.
     * 
     * @return true if the specified requirement is included in a builder dialog as body content
     */
    public static boolean isRequirementDialogBodyContent(GenericFormsRequirement[] requirements, GenericFormsRequirement requirement) {
        // Anything that is not a button will always be body content.
        if (!isButton(requirement)) return true;

        // We are a button, now it gets complicated.
        ButtonPlacement bp = getButtonPlacement(requirements, requirement);

        // bp is never null here because non-buttons returned above.
        switch (bp) {
            case EndContentButton:
            case LinkButton:
            case MidContentButton:
                return true;

            case DialogNegative:
            case DialogNeutral:
            case DialogPositive:
                return false;
        }

        return false;
    }

    /**
     * Based on the button location in requirements we can find out the placement within the page or if it belongs in the dialog (for positive,
     * neutral, negative)
     * 
     * @return The relative location for the specified button.
     */
    public static ButtonPlacement getButtonPlacement(GenericFormsRequirement[] requirements, GenericFormsRequirement requirement) {
        // Returns null for non-buttons, so callers must test isButton first before switching on
        // the result.
        if (!isButton(requirement)) return null;

        if (isLinkButton(requirement)) return ButtonPlacement.LinkButton;

        // Handle the special case for cancel buttons!
        if (CANCEL_BUTTON_ID.equalsIgnoreCase(requirement.credential.id)) return ButtonPlacement.DialogNegative;

        // Matching is by identity. If requirement is not in the array, index stays -1, nothing is
        // counted and the result is DialogPositive. Link and cancel buttons after it still count
        // as following buttons. Example: [text, A, B, C] gives A EndContentButton, B
        // DialogNeutral, C DialogPositive; [A, text, B] gives A MidContentButton.
        int index = -1;
        boolean allFollowingAreButtons = true;
        int buttonCount = 0;
        for (int i = 0; i < requirements.length; ++i) {
            GenericFormsRequirement gfr = requirements[i];

            final boolean matchingRequirement = (requirement == gfr);
            if (matchingRequirement) index = i;

            final boolean afterRequirementAndNotMatchingRequirement = (index >= 0 && index != i);
            if (afterRequirementAndNotMatchingRequirement) {
                if (isButton(gfr)) {
                    ++buttonCount;
                    continue;
                }

                allFollowingAreButtons = false;
            }
        }

        // If there are more requirements after this one that are not buttons then we need a
        // new ButtonPlacement.
        if (!allFollowingAreButtons) return ButtonPlacement.MidContentButton;

        // The placement depends on how many buttons follow this one
        switch (buttonCount) {
            case 0:
                return ButtonPlacement.DialogPositive;
            case 1:
                return ButtonPlacement.DialogNeutral;
            default:
                // Two or more following buttons means this one goes on the content view.
                return ButtonPlacement.EndContentButton;
        }
    }

    /**
     * Checks that the specified requirements are a valid set to be built into a dialog
     * @throws AuthManException if the specified requirements are NOT a valid set
     */
    public static void throwOnInvalidRequirements(final GenericFormsRequirement[] requirements) throws AuthManException {
        // We have an invalid requirement if the array is not created or empty
        if (requirements == null || requirements.length == 0) throw AuthManException.protocolError("Cannot build UI with empty requirements array!");

        // Used later to ensure a requirements set has at least 1 button
        boolean foundButton = false;

        // Throw if there are any invalid requirements
        for (final GenericFormsRequirement requirement : requirements) {
            // Throw if this requirement is invalid
            throwOnInValidRequirement(requirement);

            // Determine if this requirement is a button
            if (isButton(requirement)) foundButton = true;
        }

        // We have an invalid requirement set if there is not at least 1 button
        if (!foundButton) {
            // A link button or the cancel button alone also satisfies this check.
            throw AuthManException.protocolError("No button was found for requirements so it is impossible to submit!");
        }
    }

    /**
     * Checks that the specified requirement is valid to be built into a dialog
     * @throws AuthManException if the specified requirement is NOT valid
     */
    public static void throwOnInValidRequirement(final GenericFormsRequirement requirement) throws AuthManException {
        // We are invalid if there is no requirement or no label
        if (requirement == null) throw AuthManException.protocolError("A GenericFormsRequirement is null!");
        // Other helpers here read label and credential without null checks, so they rely on
        // requirements having passed this method.
        if (requirement.label == null) throw AuthManException.protocolError("A GenericFormsRequirement has a null label field: " + requirement);
        if (requirement.credential == null)
            throw AuthManException.protocolError("A GenericFormsRequirement has a null credential field: " + requirement);

        // Fields have an (id) and an (input), labels have neither (id) nor (input)
        final boolean isCredential_id = hasCredentialId(requirement);
        // With the two checks below, a valid requirement has either both a credential id and an
        // input, or neither.
        final boolean isInput = requirement.input != null;

        // Throw if there is an input but no credential id
        if (isInput && !isCredential_id)
            throw AuthManException.protocolError("Could not create UI for GenericFormsRequirement with an input but no credential id: " + requirement);

        // Throw if there is a credential id but no input
        if (!isInput && isCredential_id)
            throw AuthManException.protocolError("Could not create UI for GenericFormsRequirement without an input but a with a credential id: "
                    + requirement);
    }

    /**
     * @return true if the specified requirement has a credential id.
     */
    public static boolean hasCredentialId(final GenericFormsRequirement requirement) {
        // An empty id counts as no id.
        return requirement.credential != null && !TextUtils.isEmpty(requirement.credential.id);
    }

    /**
     * Used to determine if a TextInput's hint string needs enough room for 2 rows. This is a hack around the fact that our TextInput only shows
     * 1 row of hint text. However, if this is a password field, we know that our input is going to be a series of circles on a single row, so
     * more room is not needed. For all other types of texts, there is no way we can know if the user's input will be moving up to 2 lines. For
     * example: There is no way we could know that a passcode input is moving to 2 lines unless we count the number of characters in the hint.
     */
    public static boolean doesCredentialHintOverflow(final GenericFormsRequirement requirement) {
        // True only for id "response" with type "textcredential" (both case-sensitive) and label
        // text of 31 characters or more. label.text must be non-null.
        return requirement.credential.id != null && requirement.credential.type != null && requirement.credential.id.equals("response")
                && requirement.credential.type.equals("textcredential") && requirement.label.text.length() > 30;
    }

    /**
     * Matching is by identity in array order, and only the final body-content item decides the
     * result. Each step calls getButtonPlacement, which rescans the array, so cost grows with the
     * square of its length.
     */
    public static boolean isLastDialogBodyContentItem(GenericFormsRequirement[] requirements, GenericFormsRequirement requirement) {
        // Any requirement NOT in a valid set can't be the last item.
        if (requirements == null || requirement == null || requirements.length == 0) return false;

        boolean lastItem = false;
        for (GenericFormsRequirement gfr : requirements) {
            if (!isRequirementDialogBodyContent(requirements, gfr)) continue;

            lastItem = gfr == requirement;
        }

        return lastItem;
    }

    /**
     * Error highlight labels enable us to highlight only specific elements on the view based on their credential ids.
     * 
     * @return A map where the key is the input id and the value is the label that mentioned the credential as being errant.
     */
    public static Map<String, GenericFormsLabel> getErrorHighlightedCredentialIds(GenericFormsRequirement[] requirements) {
        // Keys ignore case. When several labels highlight the same field, the later label in array
        // order replaces the earlier.
        TreeMap<String, GenericFormsLabel> map = new TreeMap<String, GenericFormsLabel>(String.CASE_INSENSITIVE_ORDER);

        for (GenericFormsRequirement requirement : requirements) {
            if (!isHighlightLabel(requirement)) continue;

            for (String field : requirement.label.highlightFields)
                map.put(field, requirement.label);
        }

        return map;
    }

    public static boolean isErrorHighlightLabel(GenericFormsRequirement requirement) {
        return isHighlightLabel(requirement) && isErrorLabel(requirement.label);
    }

    /**
     * If the requirement has no credential id then it has no input.
     * 
     * If it has no input then it is a label.
     * 
     * @return True if the specified requirement is a label without input that lists credential ids to highlight
     */
    public static boolean isHighlightLabel(GenericFormsRequirement requirement) {
        // Only inputless labels without a credential id and with a non-empty highlightFields list
        // qualify.
        return !hasCredentialId(requirement) && requirement.input == null && requirement.label != null && requirement.label.highlightFields != null
                && requirement.label.highlightFields.length > 0;
    }

    /**
     * Order is preserved, and only error highlight labels can be dropped. Such a label is kept if
     * any id it names resolves to a non-text input. Ids that resolve to nothing are ignored, so a
     * label whose ids all fail to resolve is dropped. Example: highlighting a text field and a
     * checkbox keeps it, while highlighting two text fields drops it.
     */
    public static GenericFormsRequirement[] filterOutErrorLabelsThatOnlyReferenceTextFields(GenericFormsRequirement[] requirements) {

        ArrayList<GenericFormsRequirement> filteredList = new ArrayList<GenericFormsRequirement>();

        for (GenericFormsRequirement requirement : requirements) {
            boolean isErrorLabel = isErrorHighlightLabel(requirement);

            // If we are not an error label then we are kept.
            if (!isErrorLabel) {
                filteredList.add(requirement);
                continue;
            }

            // We determine if we are highlighting any non-TextInput controls. If we are, then we are kept.
            boolean keepThisRequirement = false;
            for (String controlId : requirement.label.highlightFields) {
                GenericFormsRequirement foundRequirement = findRequirementById(requirements, controlId);

                if (foundRequirement == null) continue;

                keepThisRequirement |= !DialogBuilderUtils.isTextInputRequirement(foundRequirement);
            }

            if (keepThisRequirement) {
                filteredList.add(requirement);
            }

            // Otherwise we are filtered out because we are an error label that only highlights TextInput controls.
        }

        GenericFormsRequirement[] filteredArray = new GenericFormsRequirement[filteredList.size()];
        return filteredList.toArray(filteredArray);
    }

    /**
     * Find the first requirement that matches the specified credential id.
     * 
     * @return null if none match
     */
    public static GenericFormsRequirement findRequirementById(GenericFormsRequirement[] requirements, final String credentialId) {
        // Ids match ignoring case. Requirements without an id are skipped, and the first match in
        // array order wins.
        for (GenericFormsRequirement gfRequirement : requirements) {
            if (DialogBuilderUtils.hasCredentialId(gfRequirement) && gfRequirement.credential.id.equalsIgnoreCase(credentialId)) return gfRequirement;
        }

        return null;
    }

    /**
     * @param requirements The GenericForms requirements to get the count from.
     * @return The number of buttons that are not link buttons.
     */
    public static int countNonLinkButtons(GenericFormsRequirement[] requirements) {
        int nonLinkButtonCount = 0;

        for (GenericFormsRequirement requirement : requirements) {
            // The cancel button counts as a non-link button.
            if (isButton(requirement) && !isLinkButton(requirement)) nonLinkButtonCount++;
        }

        return nonLinkButtonCount;
    }

    /**
     * Assuming that the requirements are being turned into a UI that defines focus traversal based on order, this method will let users know
     * if the next element in the order is an editable control or not.
     * 
     * If the element with focus is set to "enter" pressed, it makes sense for this method to let users know if "next" or "done" should be
     * shown in the callback.
     * 
     * If no controls follow then this function returns false. If a button follows, then this returns false. If any other non-text input
     * follows then this function returns false.
     * 
     * @param requirements The ordered set of requirements used to build the UI that is returned in the callback.
     * @param requirement The requirement that contains the element with focus.
     * @return True if the next element with focus traversal is an input that needs a virtual keyboard to interact with.
     */
    public static boolean isNextControlTextField(GenericFormsRequirement[] requirements, GenericFormsRequirement requirement) {
        // Requirements without input, such as labels, are skipped, so only the next input decides.
        // A following button yields false. If requirement is absent or is the last input, the
        // result is false.
        boolean found = false;
        for (int i = 0; i < requirements.length; ++i) {
            GenericFormsRequirement gfr = requirements[i];
            if (found && hasInput(gfr)) return isTextInputRequirement(gfr);

            if (requirement == gfr) found = true;
        }

        return false;
    }

    /**
     * @param requirements The requirements to search for the last non-link button.
     * @return null if there is no non-link button.
     */
    public static String getLastNonLinkButtonId(GenericFormsRequirement[] requirements) {
        // The last matching button in array order wins.
        String value = null;

        for (GenericFormsRequirement gfr : requirements) {
            if (isButton(gfr) && !isLinkButton(gfr)) {
                value = gfr.credential.id;
            }
        }

        return value;
    }

    /**
     * Given an array of requirements and one requirement, this method will find out if the specified requirement is the last requirement in the
     * array with input -- not including buttons. If it is true, then it will return true, otherwise it will return false.
     */
    public static boolean isLastInputControlExceptingButtons(GenericFormsRequirement[] requirements, GenericFormsRequirement requirement) {
        // Matching is by identity. Labels and buttons after the requirement do not affect the
        // result.
        boolean value = false;

        for (GenericFormsRequirement req : requirements) {
            if (hasInput(req) && !DialogBuilderUtils.isButton(req)) {
                value = requirement == req;
            }
        }

        return value;
    }

    /**
     * @return null if it's not found
     */
    public static TextView findTextViewControlById(View view, int id) {
        // Also returns null when the found view is not a TextView.
        View foundView = view.findViewById(id);
        if (foundView instanceof TextView){
            return (TextView) foundView;
        }
        return null;
    }

    /**
     * Depth-first search that tests v itself before its children. isInstance also matches
     * subclasses.
     */
    public static View findFirstInstanceOfClass(View v, Class c) {

        if (c.isInstance(v)) return v;

        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;

            for (int i = 0; i < vg.getChildCount(); ++i) {
                View foundView = findFirstInstanceOfClass(vg.getChildAt(i), c);

                if (foundView != null) return foundView;
            }
        }

        return null;
    }

    public static CheckBox findCheckBox(View v) {
        return (CheckBox) findFirstInstanceOfClass(v, CheckBox.class);
    }

    public static Spinner findFirstSpinnerControl(View view) {
       return (Spinner) findFirstInstanceOfClass(view, Spinner.class);
    }

    public static MultiSelectSpinner findFirstMultiSelectSpinner(View view) {
        return (MultiSelectSpinner) findFirstInstanceOfClass(view, MultiSelectSpinner.class);
    }

    /**
     * CheckBox and RadioButton extend Button, so either can be returned if it comes first.
     */
    public static Button findFirstButton(View view) {
        return (Button) findFirstInstanceOfClass(view, Button.class);
    }

    public static EditText findEditTextInputControl(final View root) {
        return (EditText) findFirstInstanceOfClass(root, EditText.class);
    }

    public static RadioGroup findFirstRadioGroup(View root) {
        return (RadioGroup) findFirstInstanceOfClass(root, RadioGroup.class);
    }

    public static RadioButton findFirstRadioButton(View root) {
        return (RadioButton) findFirstInstanceOfClass(root, RadioButton.class);
    }
}
