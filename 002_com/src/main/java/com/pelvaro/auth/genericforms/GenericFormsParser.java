/*
 * Turns an already-parsed XML authentication response into a snapshot of its status, result,
 * postback details, timeout and form requirements. createFromDocument gives parse an XPath
 * evaluator bound to the shared namespace map. parse reads top-level values by absolute paths,
 * then hands each Requirement node to the credential, input and label builders, which evaluate
 * relative paths against that node. Credentials are tried as web view, then auto-post, then plain,
 * and inputs take the first recognised kind. Missing nodes read as empty strings, while a bad
 * timeout, a bad binary label or an incomplete credential aborts the parse with an exception.
 */
package com.pelvaro.auth.genericforms;

import android.text.TextUtils;

import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.impl.NamespaceContextMapperBuilder;
import com.pelvaro.auth.impl.Utils;

import java.util.ArrayList;

import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parses the authentication form data from an xml doc.
 * <b>Thread safety:</b>this type is not thread safe.
 */
public class GenericFormsParser
{

    /**
     * Only this exact lowercase literal is read as false by toBoolean; together with TrueConstant
     * it is the whole vocabulary toBoolean recognises.
     */
    private static final String                         FalseConstant                              = "false";

    /**
     * Matched case-sensitively, so "True", or "true" with surrounding whitespace, is read as false
     * by toBoolean.
     */
    private static final String                         TrueConstant                               = "true";

    //Meta
    public static final String                          FormNameSpace                              = "http://pelvaro.com/authentication/response/1";
    public static final String                          WebViewNameSpace                           = "http://pelvaro.com/authentication/response/webview/1";
    public static final String                          FormsExtensionNameSpace                    = "http://pelvaro.com/authentication/response/extensions/1";
    /**
     * Each prefix must match the one written in the expressions below, for example f: in
     * StatusExpression; createFormsContextMap pairs each prefix with its namespace URI.
     */
    public static final String                          FormNameSpacePrefix                        = "f";
    public static final String                          WebViewNameSpacePrefix                     = "wv";
    public static final String                          FormsExtensionNameSpacePrefix              = "fe";

    /**
     * Built once at class load from the namespace and prefix constants above, which are
     * compile-time constant strings, so their position relative to this initializer does not
     * matter. Every evaluator created in createFromDocument shares it.
     */
    private static final NamespaceContext               s_ContextMapper                            = createFormsContextMap();

    //Top-level nodes
    private static final String                         StatusExpression                           = "/f:AuthenticateResponse/f:Status";
    /**
     * Top-level expressions start with a slash, so they resolve from the document root and are
     * evaluated against the whole document in parse.
     */
    private static final String                         ResultExpression                           = "/f:AuthenticateResponse/f:Result";
    private static final String                         StateContextExpression                     = "/f:AuthenticateResponse/f:StateContext";
    private static final String                         LogMessageExpression                       = "/f:AuthenticateResponse/f:LogMessage";
    private static final String                         PostbackExpression                         = "/f:AuthenticateResponse/f:AuthenticationRequirements/f:PostBack";
    private static final String                         CancelPostbackExpression                   = "/f:AuthenticateResponse/f:AuthenticationRequirements/f:CancelPostBack";
    private static final String                         CancelButtonTextExpression                 = "/f:AuthenticateResponse/f:AuthenticationRequirements/f:CancelButtonText";
    private static final String                         TimeoutExpression                          = "/f:AuthenticateResponse/f:AuthenticationRequirements/f:Timeout";
    /**
     * Selects every Requirement element; each becomes one GenericFormsRequirement, added in the
     * order the returned node list gives them.
     */
    private static final String                         RequirementsExpression                     = "/f:AuthenticateResponse/f:AuthenticationRequirements/f:Requirements/f:Requirement";

    //Requirement/*
    private static final String                         CredentialTypeExpression                   = "f:Credential/f:Type";
    /**
     * These Requirement-relative expressions have no leading slash, so they resolve against the
     * Requirement node passed as the context item, not the document root.
     */
    private static final String                         CredentialIdExpression                     = "f:Credential/f:ID";
    private static final String                         CredentialSaveIdExpression                 = "f:Credential/f:SaveID";
    /**
     * The fe: prefix places this Value node in the extensions namespace; its presence alone routes
     * a credential to parseAutoPostCredential.
     */
    private static final String                         CredentialAutoPostValueExpression          = "f:Credential/fe:Value";
    private static final String                         CredentialWebViewExpression                = "f:Credential/wv:WebView";
    private static final String                         CredentialWebViewStartUrlExpression        = "f:Credential/wv:WebView/wv:StartUrl";
    private static final String                         CredentialWebViewPostDataExpression        = "f:Credential/wv:WebView/wv:PostData";

    private static final String                         LabelTypeExpression                        = "f:Label/f:Type";
    private static final String                         LabelTextExpression                        = "f:Label/f:Text";
    /**
     * Can match several CredentialID nodes, and createLabelFromNode collects every one of them.
     */
    private static final String                         LabelHighlightFieldExpression              = "f:Label/f:HighlightFields/f:CredentialID";
    private static final String                         LabelBinaryExpression                      = "f:Label/f:Binary";
    private static final String                         InputTextExpression                        = "f:Input/f:Text";
    private static final String                         InputCheckBoxExpression                    = "f:Input/f:CheckBox";
    private static final String                         InputButtonExpression                      = "f:Input/f:Button";
    private static final String                         InputAssistiveTextExpressoin               = "f:Input/f:AssistiveText";
    /**
     * The ReadOnly, Secret and InitialValue children are evaluated as text; the first two then go
     * through toBoolean, and the last is copied as is.
     */
    private static final String                         InputTextReadOnlyExpression                = "f:Input/f:Text/f:ReadOnly";
    private static final String                         InputTextSecretExpression                  = "f:Input/f:Text/f:Secret";
    private static final String                         InputTextConstraintExpressoin              = "f:Input/f:Text/f:Constraint";
    private static final String                         InputTextInitialValueExpression            = "f:Input/f:Text/f:InitialValue";
    private static final String                         InputCheckBoxInitialValueExpression        = "f:Input/f:CheckBox/f:InitialValue";
    private static final String                         RadioButtonExpression                      = "f:Input/f:RadioButton";
    private static final String                         RadioButtonInitialSelectionExpression      = "f:Input/f:RadioButton/f:InitialSelection";
    private static final String                         RadioButtonDisplayValueExpression          = "f:Input/f:RadioButton/f:DisplayValues/f:DisplayValue";
    private static final String                         ComboBoxExpression                         = "f:Input/f:ComboBox";
    private static final String                         ComboBoxInitialSelectionExpression         = "f:Input/f:ComboBox/f:InitialSelection";
    private static final String                         ComboBoxDisplayValueExpression             = "f:Input/f:ComboBox/f:DisplayValues/f:DisplayValue";
    private static final String                         MultiComboBoxExpression                    = "f:Input/f:MultiComboBox";
    private static final String                         MultiComboBoxDisplayValueSelectExpression  = "f:Input/f:MultiComboBox/f:DisplayValues/f:DisplayValue";

    //Reused sub expressions
    private static final String                         ValueExpression                            = "f:Value";
    /**
     * Evaluated against each DisplayValue node rather than the Requirement, in
     * createDisplayValuesFromNodes and createMultiComboBoxInputFromNode.
     */
    private static final String                         DisplayExpression                          = "f:Display";
    private static final String                         SelectExpression                           = "f:Select";

    //Results
    public static final String                          ResultSuccess                              = "success";
    /**
     * The result and status literals are exposed for comparison with getResult and getStatus;
     * parse stores whatever text the response holds without checking it against them.
     */
    public static final String                          ResultFail                                 = "fail";
    public static final String                          ResultCancelled                            = "cancelled";
    public static final String                          ResultUpdateCredential                     = "update-credentials";
    public static final String                          ResultMoreInfo                             = "more-info";

    //Status
    public static final String                          StatusSuccess                              = "success";
    public static final String                          StatusErrorBadRequest                      = "error-bad-request";
    public static final String                          StatusErrorParamsNotExpected               = "error-params-not-expected";
    public static final String                          StatusErrorInternalFailure                 = "error-internal-failure";
    public static final String                          StatusErrorSessionInvalid               = "error-sessionid-invalid";

    //Credential Type
    public static final String                          TypeNone                                   = "none";
    /**
     * Of the credential type literals, the parsing here checks only TypeWebView and TypeNone; the
     * rest are exposed for callers.
     */
    public static final String                          TypeUsername                               = "username";
    public static final String                          TypePassword                               = "password";
    public static final String                          TypeDomain                                 = "domain";
    public static final String                          TypePasscode                               = "passcode";
    public static final String                          TypePIN                                    = "pin";
    public static final String                          TypeNewPassword                            = "newpassword";
    public static final String                          TypeRealm                                  = "realm";
    public static final String                          TypeTextCredential                         = "textcredential";
    public static final String                          TypeSaveCredentials                        = "savecredentials";
    public static final String                          TypeWebView                                = "webview";

    /**
     * Of the label type literals, only LabelTypeNone is consulted here, in
     * parseAutoPostCredential.
     */
    public static final String                          LabelTypeNone                              = "none";
    public static final String                          LabelTypeHeading                           = "heading";
    public static final String                          LabelTypeHeading2                          = "heading2";
    public static final String                          LabelTypePlain                             = "plain";
    public static final String                          LabelTypeError                             = "error";
    public static final String                          LabelTypeImage                             = "image";
    public static final String                          LabelTypeHyperLink                         = "hyperlink";
    public static final String                          LabelTypeInformation                       = "information";
    public static final String                          LabelTypeConfirmation                      = "confirmation";
    public static final String                          LabelTypeWarning                           = "warning";

    /**
     * Kept in m_stateContext only when the response has no StateContext element at all; an empty
     * element still replaces it with an empty string.
     */
    private static final String                         StateContextDefaultValue                   = "1";

    /**
     * The string initialisers other than m_stateContext's are always overwritten by parse; an
     * absent node then yields an empty string, because XPath string evaluation of an empty node
     * set gives an empty string.
     */
    private String                                      m_status                                   = "";
    private String                                      m_result                                   = "";
    private String                                      m_logMessage                               = "";
    private String                                      m_stateContext                             = StateContextDefaultValue;
    private String                                      m_postBackPath                             = "";
    private String                                      m_cancelPostbackPath                       = "";
    private String                                      m_cancelButtonText                         = "";
    /**
     * Stays 0 when the Timeout element is absent or blank after trimming.
     */
    private int                                         m_timeoutSecs                              = 0;

    /**
     * Filled once by parse and handed out directly by getFormElements.
     */
    private ArrayList<GenericFormsRequirement>          m_formRequirements                         = new ArrayList<GenericFormsRequirement>();

    /**
     * Private, so instances come only from createFromDocument, which fills them before returning.
     */
    private GenericFormsParser()
    {
    }

    /**
     * Static factory method, creates an instance of this type with
     * forms information parsed from the supplied xml document.
     * 
     * @param doc xml document to be parsed
     */
    public static GenericFormsParser createFromDocument(Document doc) throws XPathExpressionException, AuthManException
    {
        // Each call gets its own XPath evaluator. Setting the namespace context before parse is
        // required, otherwise the f:, wv: and fe: prefixes in the expressions could not be
        // resolved.
        GenericFormsParser parser = new GenericFormsParser();
        XPath xp = XPathFactory.newInstance().newXPath();
        xp.setNamespaceContext(s_ContextMapper);
        parser.parse(doc, xp);
        return parser;
    }

    /**
     * Parses the supplied xml document using the supplied xpath provider to select xml nodes
     *
     * @param doc xml document to be parsed
     */
    private void parse(Document doc, XPath xPathProvider) throws XPathExpressionException, AuthManException
    {
        //Process first level information
        m_status = (String) xPathProvider.evaluate(StatusExpression, doc, XPathConstants.STRING);
        // Evaluated as STRING, so a missing Result element gives an empty string rather than null.
        m_result = (String) xPathProvider.evaluate(ResultExpression, doc, XPathConstants.STRING);
        m_logMessage = (String) xPathProvider.evaluate(LogMessageExpression, doc, XPathConstants.STRING);
        // The node check separates an absent StateContext, which keeps the default "1", from a
        // present one, whose text replaces the default even when empty.
        if (xPathProvider.evaluate(StateContextExpression, doc, XPathConstants.NODE) != null)
        {
            m_stateContext = (String) xPathProvider.evaluate(StateContextExpression, doc, XPathConstants.STRING);
        }
        m_postBackPath = (String) xPathProvider.evaluate(PostbackExpression, doc, XPathConstants.STRING);

        m_cancelPostbackPath = (String) xPathProvider.evaluate(CancelPostbackExpression, doc, XPathConstants.STRING);
        m_cancelButtonText = (String) xPathProvider.evaluate(CancelButtonTextExpression, doc, XPathConstants.STRING);

        // Trimming lets text such as " 30 " parse as 30; a missing element yields "", which the
        // trim keeps empty.
        String timeoutString = ((String) xPathProvider.evaluate(TimeoutExpression, doc, XPathConstants.STRING)).trim();
        try
        {
            // Empty text skips parsing and leaves m_timeoutSecs at 0. Otherwise Integer.parseInt
            // accepts signed decimals, so "-5" is stored as -5, while "30s" or a value beyond int
            // range throws NumberFormatException.
            if (!TextUtils.isEmpty(timeoutString))
            {
                m_timeoutSecs = Integer.parseInt(timeoutString);
            }
        }
        catch (NumberFormatException e)
        {
            // The format error becomes a protocol error, so a bad timeout aborts the whole parse
            // before any requirement is read.
            throw AuthManException.protocolError("The server sent a form with an invalid timeout");
        }

        //Parse any requirements
        NodeList requirements = (NodeList) xPathProvider.evaluate(RequirementsExpression, doc, XPathConstants.NODESET);
        // An empty node set has length 0, which leaves m_formRequirements empty.
        for (int i = 0; i < requirements.getLength(); i++)
        {
            GenericFormsRequirement rq = new GenericFormsRequirement();
            //Parse this requirement
            Node nd = requirements.item(i);
            // All three builders receive the same Requirement node. An exception from any of them
            // propagates out of createFromDocument, so no partly parsed instance reaches the
            // caller.
            rq.credential = createCredentialFromNode(nd, xPathProvider);
            // input is null when the Requirement has none of the recognised Input children.
            rq.input = createInputFromNode(nd, xPathProvider);
            rq.label = createLabelFromNode(nd, xPathProvider);
            m_formRequirements.add(rq);
        }
    }

    private static GenericFormsLabel createLabelFromNode(Node parent, XPath xPathProvider)
            throws XPathExpressionException, AuthManException
    {
        GenericFormsLabel label = new GenericFormsLabel();
        // Text and Type are read as strings, so a Requirement without a Label still gets a label
        // object whose text and type are empty strings.
        label.text = (String) xPathProvider.evaluate(LabelTextExpression, parent, XPathConstants.STRING);
        label.type = (String) xPathProvider.evaluate(LabelTypeExpression, parent, XPathConstants.STRING);

        NodeList highlightIds = (NodeList) xPathProvider.evaluate(LabelHighlightFieldExpression, parent, XPathConstants.NODESET);
        // Sized to the match count, so a label with no highlight IDs gets an empty array, never
        // null.
        label.highlightFields = new String[highlightIds.getLength()];
        for (int i = 0; i < highlightIds.getLength(); i++)
        {
            Node idNode = highlightIds.item(i);
            // getTextContent joins all text beneath the CredentialID element, so any nested markup
            // contributes its text too.
            label.highlightFields[i] = idNode.getTextContent();
        }
        parseBinaryTag(label, xPathProvider, parent);

        return label;
    }

    private static void parseBinaryTag(GenericFormsLabel label, XPath xPathProvider, Node parent) throws XPathExpressionException, AuthManException
    {
        // The Binary element text is expected to be a base64 data URI; an absent or empty element
        // returns early and leaves the label's binary fields untouched.
        String binaryDataURIStr = (String) xPathProvider.evaluate(LabelBinaryExpression, parent, XPathConstants.STRING);

        if (TextUtils.isEmpty(binaryDataURIStr))
        {
            return;
        }

        // The helper reports validity through a flag in its result instead of throwing, so the
        // check below is what rejects bad input.
        Utils.ParseBase64DataURIResult result = Utils.parseBase64DataURI(binaryDataURIStr);

        if (!result.stringWasValidBase64DataURI)
        {
            // The offending string is included in the message, and the exception stops the whole
            // parse.
            throw AuthManException.protocolError("Failed to parse the binary Data URI string: %s", binaryDataURIStr);
        }

        label.binaryMediaType = result.mediaType;
        label.binaryMedia = result.binaryData;
    }

    private static GenericFormsInput createInputFromNode(Node parent, XPath xPathProvider) throws XPathExpressionException, AuthManException
    {
        // Stays null when no recognised input kind is present.
        GenericFormsInput input = null;

        // The kinds are tested in this fixed order and only the first match is built, so a
        // Requirement carrying both Text and CheckBox becomes a text input only.
        if (xPathProvider.evaluate(InputTextExpression, parent, XPathConstants.NODE) != null)
        {
            input = createTextInputFromNode(parent, xPathProvider);
        }
        else if (xPathProvider.evaluate(InputCheckBoxExpression, parent, XPathConstants.NODE) != null)
        {
            input = createCheckBoxInputFromNode(parent, xPathProvider);
        }
        else if (xPathProvider.evaluate(InputButtonExpression, parent, XPathConstants.NODE) != null)
        {
            input = createButtonInputFromNode(parent, xPathProvider);
        }
        else if (xPathProvider.evaluate(RadioButtonExpression, parent, XPathConstants.NODE) != null)
        {
            input = createReadioButtonInputFromNode(parent, xPathProvider);
        }
        else if (xPathProvider.evaluate(ComboBoxExpression, parent, XPathConstants.NODE) != null)
        {
            input = createComboBoxInputFromNode(parent, xPathProvider);
        }
        else if (xPathProvider.evaluate(MultiComboBoxExpression, parent, XPathConstants.NODE) != null)
        {
            input = createMultiComboBoxInputFromNode(parent, xPathProvider);
        }

        // Assistive text is read only when an input was built; when its element is absent the
        // field receives an empty string from the STRING evaluation.
        if (input != null)
        {
            // Assistive text is not required, so it may be null or empty.
            input.assistiveText = (String) xPathProvider.evaluate(InputAssistiveTextExpressoin, parent, XPathConstants.STRING);
        }

        return input;
    }

    private static GenericFormsButtonInput createButtonInputFromNode(Node parent, XPath xPathProvider)
            throws XPathExpressionException
    {
        GenericFormsButtonInput buttonInput = new GenericFormsButtonInput();
        // The string value of the Button element is its full text content, including the text of
        // any child elements.
        buttonInput.buton = (String) xPathProvider.evaluate(InputButtonExpression, parent, XPathConstants.STRING);
        return buttonInput;
    }

    private static GenericFormsCheckBoxInput createCheckBoxInputFromNode(Node parent, XPath xPathProvider)
            throws XPathExpressionException
    {
        GenericFormsCheckBoxInput checkBoxInput = new GenericFormsCheckBoxInput();

        String initialValueString = (String) xPathProvider.evaluate(InputCheckBoxInitialValueExpression, parent,
                XPathConstants.STRING);
        // A missing InitialValue evaluates to "", which toBoolean maps to false, so the checkbox
        // starts unchecked.
        checkBoxInput.initialValue = toBoolean(initialValueString);

        return checkBoxInput;
    }

    private static GenericFormsTextInput createTextInputFromNode(Node parent, XPath xPathProvider)
            throws XPathExpressionException
    {
        GenericFormsTextInput textInput = new GenericFormsTextInput();

        //Populate the input properties
        //ReadOnly (bool)
        String readOnlyString = (String) xPathProvider.evaluate(InputTextReadOnlyExpression, parent, XPathConstants.STRING);
        // A missing ReadOnly or Secret element gives "", and therefore false.
        textInput.bReadOnly = toBoolean(readOnlyString);

        //Secret (bool)
        String secretString = (String) xPathProvider.evaluate(InputTextSecretExpression, parent, XPathConstants.STRING);
        textInput.bSecret = toBoolean(secretString);

        // Constraint and InitialValue are copied verbatim; absent elements yield empty strings,
        // not null.
        textInput.constraint = (String) xPathProvider.evaluate(InputTextConstraintExpressoin, parent, XPathConstants.STRING);

        textInput.initialValue = (String) xPathProvider.evaluate(InputTextInitialValueExpression, parent, XPathConstants.STRING);

        return textInput;
    }

    private static GenericFormsRadioButtonInput createReadioButtonInputFromNode(Node parent, XPath xPathProvider)
            throws XPathExpressionException
    {

        GenericFormsRadioButtonInput radioButtonInput = new GenericFormsRadioButtonInput();
        // The initial selection is kept as raw text and is not matched against the display values
        // here.
        radioButtonInput.initialSelection = (String) xPathProvider.evaluate(RadioButtonInitialSelectionExpression, parent, XPathConstants.STRING);

        NodeList displayValuesList = (NodeList) xPathProvider.evaluate(RadioButtonDisplayValueExpression, parent, XPathConstants.NODESET);
        radioButtonInput.displayValues = createDisplayValuesFromNodes(displayValuesList, xPathProvider);
        return radioButtonInput;

    }

    private static GenericFormsComboBoxInput createComboBoxInputFromNode(Node parent, XPath xPathProvider)
            throws XPathExpressionException
    {

        GenericFormsComboBoxInput comboBoxInput = new GenericFormsComboBoxInput();
        comboBoxInput.initialSelection = (String) xPathProvider.evaluate(ComboBoxInitialSelectionExpression, parent,
                XPathConstants.STRING);

        // Same shape as the radio button path, differing only in the element names inside the
        // expressions.
        NodeList displayValuesList = (NodeList) xPathProvider.evaluate(ComboBoxDisplayValueExpression, parent, XPathConstants.NODESET);
        comboBoxInput.displayValues = createDisplayValuesFromNodes(displayValuesList, xPathProvider);
        return comboBoxInput;

    }

    private static GenericFormsMultiComboBoxInput createMultiComboBoxInputFromNode(Node parent, XPath xPathProvider)
            throws XPathExpressionException
    {

        GenericFormsMultiComboBoxInput multiComboBoxInput = new GenericFormsMultiComboBoxInput();
        // Unlike the radio and combo paths, each entry carries its own Select flag, so selection
        // is recorded per item rather than as one initial value.
        NodeList displayValuesList = (NodeList) xPathProvider.evaluate(MultiComboBoxDisplayValueSelectExpression, parent,
                XPathConstants.NODESET);

        multiComboBoxInput.displayValueSelects = new GenericFormsDisplayValueSelect[displayValuesList.getLength()];
        for (int i = 0; i < displayValuesList.getLength(); i++)
        {
            Node displayValueSelectNode = displayValuesList.item(i);
            GenericFormsDisplayValueSelect displayValueSelect = new GenericFormsDisplayValueSelect();
            displayValueSelect.display = (String) xPathProvider.evaluate(DisplayExpression, displayValueSelectNode,
                    XPathConstants.STRING);
            displayValueSelect.value = (String) xPathProvider.evaluate(ValueExpression, displayValueSelectNode, XPathConstants.STRING);
            String strSelect = (String) xPathProvider.evaluate(SelectExpression, displayValueSelectNode, XPathConstants.STRING);
            // Select must be exactly "true" to mark the item selected; a missing Select gives
            // false.
            displayValueSelect.select = toBoolean(strSelect);
            multiComboBoxInput.displayValueSelects[i] = displayValueSelect;
        }
        return multiComboBoxInput;
    }

    private static GenericFormsDisplayValue[] createDisplayValuesFromNodes(NodeList displayValueNodes,
            XPath xPathProvider) throws XPathExpressionException
    {
        // The array length equals the node count, so a list without DisplayValue nodes gives an
        // empty array.
        GenericFormsDisplayValue[] displayValues = new GenericFormsDisplayValue[displayValueNodes.getLength()];

        for (int i = 0; i < displayValueNodes.getLength(); i++)
        {
            Node displayValueNode = displayValueNodes.item(i);

            GenericFormsDisplayValue displayValue = new GenericFormsDisplayValue();

            // Display and Value are evaluated relative to each DisplayValue node, not the
            // Requirement.
            displayValue.display = (String) xPathProvider
                    .evaluate(DisplayExpression, displayValueNode, XPathConstants.STRING);
            displayValue.value = (String) xPathProvider.evaluate(ValueExpression, displayValueNode, XPathConstants.STRING);

            displayValues[i] = displayValue;
        }
        return displayValues;
    }

    private static boolean toBoolean(String valToEval)
    {
        // Comparison is written as constant.equals(value), so a null argument returns false
        // instead of throwing.
        if (FalseConstant.equals(valToEval))
        {
            return false;
        }
        else if (TrueConstant.equals(valToEval))
        {
            return true;
        }

        //Any other value is treated as false rather than throwing
        return false;
    }

    private static GenericFormsCredential createCredentialFromNode(Node parent, XPath xPathProvider)
            throws XPathExpressionException
    {
        //the first attempt is to parse it as a web view credential,
        //the next step tries an auto posting credential,
        //and otherwise a plain credential is built.
        GenericFormsWebViewCredential autoPostCredential = parseWebViewCredential(parent, xPathProvider);

        // A non-null result here means the type was exactly "webview"; that path wins even when an
        // fe:Value node is also present.
        if (autoPostCredential != null)
        {
            return autoPostCredential;
        }

        //then we try to parse it as a credential to be posted to the server automatically,
        //which is decided by looking at the fe:Value node.
        GenericFormsAutoPostCredential webViewCredential = parseAutoPostCredential(parent, xPathProvider);

        // Reached only for types other than "webview"; a non-null result means an fe:Value node
        // exists under Credential.
        if (webViewCredential != null)
        {
            return webViewCredential;
        }

        // Fallback for every other Requirement, including one with no Credential element, which
        // yields a credential whose type, id and saveId are all empty strings.
        GenericFormsCredential credential = new GenericFormsCredential();
        setCommonCredentialFields(credential, parent, xPathProvider);
        return credential;
    }

    private static void setCommonCredentialFields(GenericFormsCredential credential, Node parent, XPath xPathProvider)
            throws XPathExpressionException
    {
        // Shared by all three credential kinds; absent nodes give empty strings.
        credential.type = (String) xPathProvider.evaluate(CredentialTypeExpression, parent, XPathConstants.STRING);
        credential.id = (String) xPathProvider.evaluate(CredentialIdExpression, parent, XPathConstants.STRING);
        credential.saveId = (String) xPathProvider.evaluate(CredentialSaveIdExpression, parent, XPathConstants.STRING);
    }

    private static GenericFormsWebViewCredential parseWebViewCredential(Node parent, XPath xPathProvider)
            throws XPathExpressionException
    {
        // The type is read here only to choose the branch; setCommonCredentialFields reads it
        // again into the credential.
        String type = (String) xPathProvider.evaluate(CredentialTypeExpression, parent, XPathConstants.STRING);

        // The match is exact and case-sensitive, so "WebView" falls through to the other
        // credential paths.
        if (!TypeWebView.equals(type))
        {
            return null;
        }

        Node webViewCredentialNode = (Node) xPathProvider.evaluate(CredentialWebViewExpression, parent, XPathConstants.NODE);

        if (webViewCredentialNode == null)
        {
            // Missing structure for a webview type is reported as XPathExpressionException, which
            // createFromDocument passes on to its caller.
            throw new XPathExpressionException("The webView node could not be found for a 'webview' type credential.");
        }

        String startUrl = (String) xPathProvider
                .evaluate(CredentialWebViewStartUrlExpression, parent, XPathConstants.STRING);

        // Evaluated as STRING, so an absent StartUrl arrives as an empty string and is rejected by
        // the length check.
        if (startUrl == null || startUrl.length() == 0)
        {
            throw new XPathExpressionException("The webView starturl node could not be found for a 'webview' type credential.");
        }

        // For example "abc;;" becomes "abc;" before being stored.
        startUrl = trimEndSemiColons(startUrl);

        GenericFormsWebViewCredential webViewCredential = new GenericFormsWebViewCredential();
        webViewCredential.startUrl = startUrl;
        setCommonCredentialFields(webViewCredential, parent, xPathProvider);

        // The node check keeps postData from being assigned when PostData is absent; when present,
        // even empty, its text is copied.
        webViewCredentialNode = (Node) xPathProvider.evaluate(CredentialWebViewPostDataExpression, parent,
                XPathConstants.NODE);
        if (webViewCredentialNode != null)
        {
            webViewCredential.postData = (String) xPathProvider.evaluate(CredentialWebViewPostDataExpression, parent,
                    XPathConstants.STRING);
        }

        return webViewCredential;
    }

    /**
     * trims one trailing semicolon from the end of the url if it ends with two semicolons.
     *
     * @param startUrl server provided start url string.
     * @return trimmed start url suitable for the web view load.
     * */
    private static String trimEndSemiColons(String startUrl)
    {
        // Strings shorter than two characters cannot end in two semicolons, and this guard keeps
        // charAt(length - 2) in range.
        if (startUrl.length() < 2)
        {
            return startUrl;
        }
        char punct   = ';';
        // Only one character is removed, so "x;;" becomes "x;" and "x;;;" becomes "x;;", while
        // "x;" is returned unchanged.
        if (startUrl.charAt(startUrl.length()-1) == punct)
        {
            if(startUrl.charAt(startUrl.length()-2) == punct)
            {
                return startUrl.substring(0, startUrl.length() -1 );
            }
        }
        return startUrl;
    }

    private static GenericFormsAutoPostCredential parseAutoPostCredential(Node parent, XPath xPathProvider)
            throws XPathExpressionException
    {
        // The presence of the fe:Value node, not its text, selects this path; an empty Value
        // element still yields an auto-post credential with an empty value.
        Node autoPostCredentialNode = (Node) xPathProvider.evaluate(CredentialAutoPostValueExpression, parent,
                XPathConstants.NODE);

        if (autoPostCredentialNode == null)
        {
            return null;
        }

        //this node exists because we're automatically posting to forms
        String autoPostCredentialValue = (String) xPathProvider.evaluate(CredentialAutoPostValueExpression, parent,
                XPathConstants.STRING);

        //the credential type is expected to be none; it is only checked for troubleshooting
        String credentialType = (String) xPathProvider.evaluate(CredentialTypeExpression, parent, XPathConstants.STRING);

        // A missing Type evaluates to "", which is not "none", so it also triggers this warning.
        if (!GenericFormsParser.TypeNone.equals(credentialType))
        {
            Utils.amWarn("There appears to be an auto post credential with a Value set but that also has a credential type: "
                    + credentialType);
        }

        //the label type is expected to be none as well; a mismatch is only warned about
        String labelType = (String) xPathProvider.evaluate(LabelTypeExpression, parent, XPathConstants.STRING);

        // Read from the sibling Label rather than the Credential; a Requirement without a Label
        // yields "" and so logs this warning too.
        if (!GenericFormsParser.LabelTypeNone.equals(labelType))
        {
            Utils.amWarn("There appears to be an auto post credential with a Value set but that also has a label type: "
                    + labelType);
        }

        GenericFormsAutoPostCredential autoPostCredential = new GenericFormsAutoPostCredential();
        setCommonCredentialFields(autoPostCredential, parent, xPathProvider);

        // A missing or empty ID aborts the whole parse through XPathExpressionException, even
        // though the type and label mismatches above only warn.
        if (autoPostCredential.id == null || autoPostCredential.id.length() == 0)
        {
            throw new XPathExpressionException("The auto post credential appears to have no id value!?");
        }

        autoPostCredential.value = autoPostCredentialValue;

        return autoPostCredential;
    }

    /**
     * Every prefix the expressions use must be added here, each paired with its namespace URI.
     */
    private static NamespaceContext createFormsContextMap()
    {
        NamespaceContextMapperBuilder builder = new NamespaceContextMapperBuilder();
        builder.add(FormNameSpace, FormNameSpacePrefix);
        builder.add(WebViewNameSpace, WebViewNameSpacePrefix);
        builder.add(FormsExtensionNameSpace, FormsExtensionNameSpacePrefix);

        return builder.createNamespaceContext();
    }

    /**
     * Returns the internal list itself, so changes made by a caller are visible through later
     * calls.
     */
    public ArrayList<GenericFormsRequirement> getFormElements()
    {
        return m_formRequirements;
    }

    public String getStatus()
    {
        return m_status;
    }

    public String getResult()
    {
        return m_result;
    }

    public String getLogMessage()
    {
        return m_logMessage;
    }

    /**
     * Either the response's StateContext text or "1" when that element was absent.
     */
    public String getStateContext()
    {
        return m_stateContext;
    }

    /**
     * An empty string when the response has no PostBack element.
     */
    public String getPostbackPath()
    {
        return m_postBackPath;
    }

    public String getCancelPostbackPath()
    {
        return m_cancelPostbackPath;
    }

    public String getCancelButtonText()
    {
        return m_cancelButtonText;
    }

    /**
     * 0 when no timeout was sent; otherwise the value exactly as parsed, which may be negative.
     */
    public int getTimeoutSecs()
    {
        return m_timeoutSecs;
    }
}
