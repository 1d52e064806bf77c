package com.pelvaro.auth.impl;

import android.text.TextUtils;

import com.pelvaro.auth.exceptions.AuthManException;

/**
 * Utilities for putting together XML forms and form elements.
 * 
 */
public class UIUtils
{

    /**
     * The four %s slots are filled in order: result text, cancel button element, timeout element,
     * requirement list. Only the result text is encoded by getFormXml; the other three are
     * inserted as ready-made XML. PostBack is always the fixed value /dummy.
     */
    private static final String formTemplateXml =
        "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" +
            "<AuthenticateResponse xmlns=\"http://pelvaro.com/authentication/response/1\">" +
            "<Status>success</Status>" +
            "<Result>%s</Result>" +
            "<StateContext />" +
            "<AuthenticationRequirements>" +
            "<PostBack>/dummy</PostBack>" +
            "%s" + // cancel button
            "%s" + // timeout
            "<Requirements>" +
            "%s" +
            "</Requirements>" +
            "</AuthenticationRequirements>" +
            "</AuthenticateResponse>";

    /**
     * Creates an XML form with the specified XML describing the form and the specified text for the result nodes.
     * 
     * @param resultNodeText Text for the result node.
     * @param cancelButtonNodeText Optional text for the cancel button.
     * @param formXml XML describing the form.
     * @return A String containing the complete XML for the form.
     */
    public static String getFormXml(String resultNodeText, String cancelButtonNodeText, String formXml)
    {
        // A timeout of 0 means the Timeout element is left out.
        return getFormXml(resultNodeText, cancelButtonNodeText, formXml, 0);
    }

    /**
     * Creates an XML form with the specified XML describing the form, the specified text for the result nodes and the
     * specified timeout for the form.
     * 
     * @param resultNodeText Text for the result node.
     * @param cancelButtonNodeText Optional text for the cancel button.
     * @param formXml XML describing the form.
     * @param timeoutMs Optional timeout for the screen; omitted when not positive.
     * @return A String containing the complete XML for the form.
     */
    public static String getFormXml(String resultNodeText, String cancelButtonNodeText, String formXml, int timeoutMs)
    {
        //If the cancel button text is empty then we will not show the button
        String cancelButton = "";

        // Null or empty text leaves out the whole CancelButtonText element, so no cancel button is
        // described.
        if (!TextUtils.isEmpty(cancelButtonNodeText))
            cancelButton = "<CancelButtonText>" + Utils.htmlEncode(cancelButtonNodeText) + "</CancelButtonText>";

        String timeoutXml = "";
        // Zero or negative values leave the element out. For example, 30000 gives
        // "<Timeout>30000</Timeout>".
        if (timeoutMs > 0)
        {
            timeoutXml = Utils.format("<Timeout>%s</Timeout>", timeoutMs);
        }

        // formXml is inserted without encoding, so it must already be well-formed Requirement
        // elements such as the ones built below. Every text value those helpers take is passed
        // through htmlEncode.
        return Utils.format(formTemplateXml, Utils.htmlEncode(resultNodeText), cancelButton, timeoutXml, formXml);
    }

    /**
     * Creates the XML for a form message with the specified text and type
     * 
     * @param type The type of message.
     * @param messageNodeText Text for the message node.
     * @return A String containing the requirement description XML for the message;
     */
    public static String getMessageXml(String type, String messageNodeText)
    {
        // Credential type "none" marks a display-only requirement that collects no input. The type
        // argument becomes the label type, for example "heading" from getHeadingXml.
        return
            Utils.format("<Requirement>" +
                "<Credential>" +
                "<Type>none</Type>" +
                "</Credential>" +
                "<Label>" +
                "<Text>%s</Text>" +
                "<Type>%s</Type>" +
                "</Label>" +
                "<Input />" +
                "</Requirement>", Utils.htmlEncode(messageNodeText), Utils.htmlEncode(type));
    }

    /**
     * Creates the XML for a button with the specified ID and text.
     * 
     * @param iD The ID required in the AuthenticateResponse to identify that this was the button that was clicked.
     * @param text The text to display to the user on the button.
     * @return A String containing the requirement description XML for the button.
     */
    public static String getButtonXml(String iD, String text)
    {
        // The button's ID sits in the Credential and its text in the Input. The label type is left
        // empty.
        return Utils.format("<Requirement>" +
            "<Credential>" +
            "<ID>%s</ID>" +
            "<Type>none</Type>" +
            "</Credential>" +
            "<Label>" +
            "<Type/>" +
            "</Label>" +
            "<Input>" +
            "<Button>%s</Button>" +
            "</Input>" +
            "</Requirement>", Utils.htmlEncode(iD), Utils.htmlEncode(text));
    }

    /**
     * Creates the XML for a password entry field with the specified ID and label text.
     * 
     * @param iD The ID required in the AuthenticateResponse.
     * @param text The text to display to the user next to the field.
     * @return A String containing the requirement description XML for the password.
     */
    public static String getPasswordXml(String iD, String text)
    {
        // The markup matches getPasscodeXml and getTextCredentialXml except for the Credential
        // Type. Secret is true, so the entry is masked.
        return Utils.format("<Requirement>" +
            "<Credential>" +
            "<ID>%s</ID>" +
            "<Type>password</Type>" +
            "</Credential>" +
            "<Label>" +
            "<Text>%s</Text>" +
            "<Type>plain</Type>" +
            "</Label>" +
            "<Input>" +
            "<Text>" +
            "<Secret>true</Secret>" +
            "</Text>" +
            "</Input>" +
            "</Requirement>", Utils.htmlEncode(iD), Utils.htmlEncode(text));
    }

    /**
     * Creates the XML for a one-time passcode entry field with the specified ID and label text.
     * 
     * @param iD The ID required in the AuthenticateResponse.
     * @param text The text to display to the user next to the field.
     * @return A String containing the requirement description XML for the passcode.
     */
    public static String getPasscodeXml(String iD, String text)
    {
        return Utils.format("<Requirement>" +
            "<Credential>" +
            "<ID>%s</ID>" +
            "<Type>passcode</Type>" +
            "</Credential>" +
            "<Label>" +
            "<Text>%s</Text>" +
            "<Type>plain</Type>" +
            "</Label>" +
            "<Input>" +
            "<Text>" +
            "<Secret>true</Secret>" +
            "</Text>" +
            "</Input>" +
            "</Requirement>", Utils.htmlEncode(iD), Utils.htmlEncode(text));
    }

    /**
     * Creates the XML for a user name entry field with the specified ID, label text and initial value. Use
     * <code>readOnly</code> to make the text view-only.
     * 
     * @param iD The ID required in the AuthenticateResponse.
     * @param text The text to display to the user next to the field.
     * @param initialValue The initial value for the user name.
     * @param readOnly Indicates if the field should be read-only.
     * @return A String containing the requirement description XML for the user name.
     */
    public static String getUsernameXml(String iD, String text, String initialValue, boolean readOnly)
    {
        // readOnly is written as the literal "true" or "false". The initial value is encoded like
        // the other text.
        return Utils.format("<Requirement>" +
            "<Credential>" +
            "<ID>%s</ID>" +
            "<Type>username</Type>" +
            "</Credential>" +
            "<Label>" +
            "<Text>%s</Text>" +
            "<Type>plain</Type>" +
            "</Label>" +
            "<Input>" +
            "<Text>" +
            "<InitialValue>%s</InitialValue>" +
            "<ReadOnly>%s</ReadOnly>" +
            "</Text>" +
            "</Input>" +
            "</Requirement>", Utils.htmlEncode(iD), Utils.htmlEncode(text), Utils.htmlEncode(initialValue), readOnly ? "true" : "false");
    }

    /**
     * Creates the XML for a heading with the specified text.
     * 
     * @param text The text of the heading.
     * @return A String containing the requirement description XML for the heading.
     */
    public static String getHeadingXml(String text)
    {
        return getMessageXml("heading", text);
    }

    /**
     * Creates an XML text entry field with the specified ID.
     * 
     * @param iD The ID of the field.
     * @param text The descriptive text for the field.
     * @return An XML string describing the text field.
     */
    public static String getTextCredentialXml(String iD, String text)
    {
        return Utils.format("<Requirement>" +
            "<Credential>" +
            "<ID>%s</ID>" +
            "<Type>textcredential</Type>" +
            "</Credential>" +
            "<Label>" +
            "<Text>%s</Text>" +
            "<Type>plain</Type>" +
            "</Label>" +
            "<Input>" +
            "<Text>" +
            "<Secret>true</Secret>" +
            "</Text>" +
            "</Input>" +
            "</Requirement>", Utils.htmlEncode(iD), Utils.htmlEncode(text));
    }

    /**
     * Creates an XML field containing multiple radio buttons. The first name/value pair is selected initially by
     * default.
     * 
     * @throws AuthManException if no name/value pairs are given.
     */
    public static String getRadiobuttonXml(String iD, String text, NameValuePair namesAndValues[]) throws AuthManException
    {
        // An empty array is rejected because the first pair's value sets the initial selection.
        if (namesAndValues.length == 0)
            throw AuthManException.systemError("UIUtils.getRadiobuttonXml called with empty namesAndValues");

        StringBuilder displayValues = new StringBuilder();
        for (NameValuePair pair : namesAndValues)
        {
            // Each pair becomes one DisplayValue: the name fills Display and the value fills
            // Value, both encoded.
            displayValues.append(Utils.format("<DisplayValue><Display>%s</Display><Value>%s</Value></DisplayValue>", Utils.htmlEncode(pair.name),
                Utils.htmlEncode(pair.value)));
        }

        // InitialSelection is the first pair's value, so it always matches one of the Value
        // entries listed.
        return Utils.format("<Requirement>" +
            "<Credential>" +
            "<ID>%s</ID>" +
            "<Type>textcredential</Type>" +
            "</Credential>" +
            "<Label>" +
            "<Text>%s</Text>" +
            "<Type>plain</Type>" +
            "</Label>" +
            "<Input>" +
            "<RadioButton>" +
            "<InitialSelection>%s</InitialSelection>" +
            "<DisplayValues>%s</DisplayValues>" +
            "</RadioButton>" +
            "</Input>" +
            "</Requirement>", Utils.htmlEncode(iD), Utils.htmlEncode(text), Utils.htmlEncode(namesAndValues[0].value), displayValues);
    }

    /**
     * Holds raw, unencoded text. Encoding happens only when the pair is rendered into XML.
     */
    public static class NameValuePair
    {
        public String name;
        public String value;

        public NameValuePair(String n, String v)
        {
            name = n;
            value = v;
        }
    }

}
