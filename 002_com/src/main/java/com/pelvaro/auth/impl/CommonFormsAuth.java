/*
 * Runs a form-based authentication exchange over HTTP. Starting from a response the caller already
 * has, it parses each authenticate-response form and gathers credentials from the fulfiller,
 * through web views or app prompts. It then posts the form back and repeats until a success form
 * or a response with the caller's terminal MIME type arrives. execute owns the loop,
 * http200Received acts on each form's status and result, and processFormRequirements and postForm
 * build the credential map and replace m_serverResponse with the server's reply. The
 * saved-credentials manager is told when each form is received, when it is posted and when
 * authentication succeeds.
 */
package com.pelvaro.auth.impl;

import android.text.TextUtils;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.AuthRequirements;
import com.pelvaro.auth.AuthRequirementsFulfiller;
import com.pelvaro.auth.CredentialMap;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.exceptions.SessionExpiredException;
import com.pelvaro.auth.genericforms.GenericFormsAutoPostCredential;
import com.pelvaro.auth.genericforms.GenericFormsRequirement;
import com.pelvaro.auth.genericforms.GenericFormsTextInput;
import com.pelvaro.auth.genericforms.GenericFormsUtils;
import com.pelvaro.auth.genericforms.GenericFormsWebViewCredential;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicHeader;

/**
 * The completion flag and the form counter only move forward and are never reset, so one instance
 * serves one authentication run.
 */
public class CommonFormsAuth {

    /**
     * Holds the response under examination; each form post replaces it, and it is set to null once
     * it has been consumed.
     */
    private HttpResponse m_serverResponse;
    private AuthRequirementsFulfiller m_authRequirementsFulfiller;
    private SavedCredentialsManager m_savedCredentialsManager;
    /**
     * A 200 response with this content type ends authentication; when null or empty, only a
     * success form ends it.
     */
    private String m_terminalMimeType;
    private boolean m_formsAuthComplete = false;
    /**
     * The last parsed form; its postback URL, requirements and state context drive the next post.
     */
    private ChimeraForm m_currentForm;
    private AMUrl m_currentRequestUrl;

    private final String m_protocol;
    private final List<Header> m_extraFormPostHeaders;
    private InternalRequestParams m_requestParams;

    /**
     * The limit applies only to the ExplicitForms protocol: the counter rises once per loop
     * iteration, so with 10 the eleventh iteration that is still incomplete throws.
     */
    private final int MAX_FORM_COUNT = 10;
    private int m_FormsCount = 0;


    public CommonFormsAuth(String protocol, InternalRequestParams requestParams,
                           AuthRequirementsFulfiller authRequirementsFulfiller,
                           List<Header> extraFormPostHeaders) {
        m_protocol = protocol;
        m_requestParams = requestParams;
        m_authRequirementsFulfiller = authRequirementsFulfiller;
        // The manager is built on the same fulfiller that answers prompts.
        m_savedCredentialsManager = new SavedCredentialsManager(authRequirementsFulfiller);
        m_extraFormPostHeaders = extraFormPostHeaders;
    }

    /**
     * Returns the final response with its body left unread for the caller. Every failure leaves as
     * an AuthManException that carries the initial URL, and any exit without completion consumes
     * the pending response.
     */
    public HttpResponse execute(AMUrl url, HttpResponse response, String terminalMimeType) throws AuthManException {
        try {
            m_currentRequestUrl = url;
            m_terminalMimeType = terminalMimeType;
            m_serverResponse = response;
            while (!m_formsAuthComplete) {
                // Checked before each response is handled, so an aborted request stops between
                // form round trips.
                m_requestParams.throwIfRequestAborted();
                // Either marks completion, throws, or posts a form whose reply becomes the next
                // m_serverResponse.
                processServerResponse();
                throwIfFormCountExceeded();
            }
            return m_serverResponse;
        } catch (AuthManException authEx) {
            authEx.addInfo("During CommonFormsAuth.execute; initial url='%s'", url);

            throw authEx;
        } catch (Throwable t) {
            final AuthManException systemError = AuthManException.systemError(t, "CommonFormsAuth.execute caught Throwable.");
            systemError.addInfo("During CommonFormsAuth.execute; initial url='%s'", url);
            throw systemError;
        } finally {
            // A completed run keeps its response unconsumed because execute returns it.
            if (!m_formsAuthComplete) {
                consumeResponse();
            }
        }
    }

    public boolean getPasswordUsed() {
        // AGForms always reports true; other protocols rely on the manager's own tracking.
        return  m_protocol.equals("AGForms") ?
                true : m_savedCredentialsManager.getPasswordUsed();

    }

    private void throwIfFormCountExceeded()  throws AuthManException {
        // The counter also rises on the completing iteration, but the completion check keeps that
        // iteration from throwing.
        m_FormsCount ++;
        if("ExplicitForms".equals(m_protocol) &&
                m_formsAuthComplete == false &&
                m_FormsCount > MAX_FORM_COUNT)
        {
            throw AuthManException.protocolError("The maximum number of form post-receive iterations has been exceeded: " + Integer.toString(MAX_FORM_COUNT));
        }
    }

    private void processServerResponse() throws AuthManException {
        int statusCode = m_serverResponse.getStatusLine().getStatusCode();
        // Only 200 is handled; any other status, such as a redirect or 401, ends the run with a
        // protocol error.
        if (statusCode == HttpStatus.SC_OK) {
            http200Received();
        } else {
            throw AuthManException.protocolError("HTTP response status %d", statusCode);
        }
    }

    /**
     * The terminal type is checked before the form type, so a response matching both completes the
     * run; a response matching neither is a protocol error.
     */
    private void http200Received() throws AuthManException {
        Utils.amLog("CommonFormsAuth.http200Received");
        if (receivedTerminalMimeType()) {
            Utils.amLog("Terminal mime type received.");
            formsAuthSucceeded();
        }
        else if (AuthHttpUtils.responseContainsContentType(m_serverResponse, AUTHENTICATE_RESPONSE_MIME_TYPE)) {
            m_currentForm = ChimeraForm.fromHttpResponse(m_currentRequestUrl, m_serverResponse);
            // Checked before processStatus so that an expired session surfaces as
            // SessionExpiredException rather than as a generic status failure.
            if (m_currentForm.getStatus().equalsIgnoreCase("error-sessionid-expired")) {
                formsAuthFailed(SessionExpiredException.sessionExpired("Session Expired."));
            } else {
                // The manager sees every parsed form, whatever its status or result.
                m_savedCredentialsManager.onFormReceived(m_currentForm);
                if (!processStatus()) {
                    formsAuthFailed(AuthManException.authServiceError("A form was received with status %s", m_currentForm.getStatus()));
                }
                else {
                    switch (m_currentForm.getResult()) {
                        case success:
                            formsAuthSucceeded();
                            break;
                        case more_info:
                        case update_credentials:
                            // The current body is consumed before posting because postForm
                            // overwrites m_serverResponse with the reply.
                            consumeResponse();
                            processFormRequirements();
                            break;
                        case cancelled:
                            formsAuthFailed(AuthManException.protocolError("The server responded with a cancellation form when none was requested"));
                            break;
                        case fail:
                            formsAuthFailed(AuthManException.authServiceError("The authentication server reported a problem during authentication; the message was: '%s'. While accessing '%s'.",
                                    m_currentForm.getLogMessage(),
                                    m_currentForm.getRequestUrl()
                            ));
                            break;
                        default:
                            formsAuthFailed(AuthManException.protocolError("The server sent a form with an unrecognized result"));
                            break;
                    }
                }
            }
        }
        else {
            throw AuthManException.protocolError("Unexpected response content type %s", AuthHttpUtils.getResponseContentType(m_serverResponse));
        }
    }

    /**
     * "success" passes and a license error throws immediately; any other status returns false,
     * which the caller turns into an auth-service error. The match is case-sensitive, unlike the
     * session-expired check.
     */
    private boolean processStatus() throws AuthManException {
        Utils.amLog("processStatus");
        String status = m_currentForm.getStatus();
        Utils.amLog("status=%s", status);
        if ("success".equals(status)) {
            return true;
        }
        else if ("error-license-error".equals(status)) {
            throw AuthManException.outOfLicenses();
        }
        else {
            Utils.amLog("The server sent a form with status code '%s'. While accessing '%s'.", status, m_currentForm.getRequestUrl());
            return false;
        }
    }

    private boolean receivedTerminalMimeType() {
        // With no terminal type set, no response counts as terminal.
        if (TextUtils.isEmpty(m_terminalMimeType)) {
            return false;
        }
        return AuthHttpUtils.responseContainsContentType(m_serverResponse, m_terminalMimeType);
    }

    private void formsAuthSucceeded() {
        m_savedCredentialsManager.onAuthSucceeded();
        // Setting the flag ends execute's loop and stops its finally block from consuming the
        // response that is being returned.
        m_formsAuthComplete = true;
    }

    /**
     * Always throws; the flag stays false, so execute's finally block consumes the pending
     * response.
     */
    private void formsAuthFailed(AuthManException exception) throws AuthManException {
        throw exception;
    }

    /**
     * When a form has only save-credential and auto-post requirements, nothing is asked of the
     * fulfiller and the form is posted with fixed values alone.
     */
    private void processFormRequirements() throws AuthManException {
        CredentialMap credentialMap = new CredentialMap();
        GenericFormsRequirement[] nonSaveCredentialsRequirements = getRequirementsForFulfiller();
        if(nonSaveCredentialsRequirements.length > 0) {
            getWebViewRequirements(credentialMap, nonSaveCredentialsRequirements);
            getRequirementsFromApp(credentialMap, nonSaveCredentialsRequirements);
        }
        postForm(credentialMap);
    }

    private void getWebViewRequirements(CredentialMap credentialMap, GenericFormsRequirement[] nonSaveCredentialsRequirements) throws AuthManException {
        final GenericFormsRequirement[] webViewRequirements =
                GenericFormsUtils.filterForWebViewRequirements(nonSaveCredentialsRequirements);
        // Each web-view requirement is fulfilled in turn, and its returned assertion is stored
        // under that credential's id.
        for (GenericFormsRequirement requirement : webViewRequirements) {
            final GenericFormsWebViewCredential webViewCredential = (GenericFormsWebViewCredential) requirement.credential;
            String assertion = m_authRequirementsFulfiller.fulfillWebViewRequirement(
                        webViewCredential.startUrl,
                        webViewCredential.postData,
                        m_currentForm.getParser().getCancelButtonText());
            credentialMap.setSingleValue(webViewCredential.id, assertion);
        }
    }

    private void getRequirementsFromApp(CredentialMap credentialMap, GenericFormsRequirement[] nonSaveCredentialsRequirements) throws AuthManException {
        final GenericFormsRequirement[] appRequirements =
                GenericFormsUtils.filterForNonWebViewRequirements(nonSaveCredentialsRequirements);
        // All remaining requirements go to the fulfiller in a single call with the form's cancel
        // text, and the returned sets are copied, so a key with several values keeps them all.
        if(appRequirements.length > 0) {
            AuthRequirements authRequirements = new AuthRequirements(
                    appRequirements,
                    m_currentForm.getParser().getCancelButtonText(),
                    false);
            CredentialMap returnedMap = m_authRequirementsFulfiller.fulfillAuthRequirements(authRequirements);
            for (String key : returnedMap.keySet()) {
                credentialMap.setMultipleValue(key, returnedMap.getStringSetValueOrNull(key));
            }
        }
    }

    /**
     * Save-credential and auto-post requirements are left out because postForm fills them without
     * prompting.
     */
    private GenericFormsRequirement[] getRequirementsForFulfiller()
    {
        final List<GenericFormsRequirement> requirementList = new ArrayList<GenericFormsRequirement>();
        final GenericFormsRequirement[] allRequirements = m_currentForm.getRequirements();

        for (final GenericFormsRequirement requirement : allRequirements) {
            if(!"savecredentials".equals(requirement.credential.type)) {
                if(!(requirement.credential instanceof GenericFormsAutoPostCredential)){
                    requirementList.add(requirement);
                }
            }
        }
        return requirementList.toArray(new GenericFormsRequirement[requirementList.size()]);
    }

    /**
     * Auto-post credentials carry values supplied by the server, which are posted without asking
     * the user.
     */
    private void addAutoPostCredentialValuesToMap(final CredentialMap credentialMap)
    {
        final GenericFormsRequirement[] allRequirements = m_currentForm.getRequirements();
        for (final GenericFormsRequirement requirement : allRequirements) {
            if (requirement.credential instanceof GenericFormsAutoPostCredential) {
                credentialMap.setSingleValue(requirement.credential.id, ((GenericFormsAutoPostCredential)requirement.credential).value);
            }
        }
    }

    /**
     * A read-only text input that is still absent from the map is posted with its initial value.
     * Requirements whose id is null or empty, that are already in the map, or that are not text
     * inputs are skipped.
     */
    private void ensureReadOnlyCredentialsAreInMap(final CredentialMap credentialMap)
    {
        final GenericFormsRequirement[] allRequirements = m_currentForm.getRequirements();
        for (final GenericFormsRequirement requirement : allRequirements) {
            if (requirement.credential.id != null &&
                    requirement.credential.id.length() > 0 &&
                    !credentialMap.contains(requirement.credential.id) &&
                    requirement.input != null &&
                    requirement.input instanceof GenericFormsTextInput) {

                final GenericFormsTextInput textInput = (GenericFormsTextInput)requirement.input;
                if(textInput.bReadOnly){
                    credentialMap.setSingleValue(requirement.credential.id, textInput.initialValue);
                }
            }
        }
    }

    /**
     * Collects the ids of savecredentials requirements, the same ones getRequirementsForFulfiller
     * leaves out.
     */
    private List<String> getSaveCredentialIds()
    {
        final List<String> resultList = new ArrayList<String>();
        final GenericFormsRequirement[] allRequirements = m_currentForm.getRequirements();

        for (final GenericFormsRequirement requirement : allRequirements) {
            if("savecredentials".equals(requirement.credential.type)) {
                resultList.add(requirement.credential.id);
            }
        }
        return resultList;
    }

    private void postForm(CredentialMap credentialMap) throws AuthManException {
        Utils.amLog("CFormsSubProtocol::PostForm");
        // all save credentials are posted as false.
        List<String> idList = getSaveCredentialIds();
        for(String id : idList) {
            credentialMap.setSingleValue(id, "false");
        }
        // Read-only defaults come last so that their contains check skips ids already filled by
        // the fulfiller or by auto-post values.
        addAutoPostCredentialValuesToMap(credentialMap);
        ensureReadOnlyCredentialsAreInMap(credentialMap);

        // Final field on each form - the state context, received from the server.
        credentialMap.setSingleValue("StateContext", m_currentForm.getStateContext());
        // The manager receives the full map before the request is sent.
        m_savedCredentialsManager.onFormPosted(m_currentForm, credentialMap);

        // From here on the postback URL is the current URL, so the next form is parsed against it.
        m_currentRequestUrl = m_currentForm.getPostBackUrl();
        HttpPost request = new HttpPost();
        request.setURI(m_currentRequestUrl.toURI());
        request.setHeader(new BasicHeader("Content-Type", HTTP_URL_ENCODED_TYPE));
        // For example, with a terminal type of application/json the header lists the form MIME
        // type, then ", application/json".
        request.setHeader(new BasicHeader("Accept", getAcceptedMimeTypes()));
        request.setHeader(AuthHttpUtils.getAcceptLanguageHeader()); // control language
        // Per-request extra headers go on first, then the headers given to the constructor.
        AuthHttpUtils.addHeaderMapToRequest(m_requestParams.getExtraHeadersForAuthRequests(), request);
        AuthHttpUtils.applyHeadersToRequest(request, m_extraFormPostHeaders);
        HttpEntity formEntity = credentialMap.toEntity();
        request.setEntity(formEntity);
        // The reply is examined on the next loop iteration.
        m_serverResponse = HttpClientWrapper.executeRequest(m_requestParams, request,
                "IOException during CommonFormsAuth while posting a form");
    }

    private String getAcceptedMimeTypes() {
        if (!TextUtils.isEmpty(m_terminalMimeType)) {
            return AUTHENTICATE_RESPONSE_MIME_TYPE + ", " + m_terminalMimeType;
        }
        else {
            return AUTHENTICATE_RESPONSE_MIME_TYPE;
        }
    }

    private void consumeResponse() {
        AuthHttpUtils.consumeResponse(m_serverResponse);
        // Cleared so that a consumed response is never read again.
        m_serverResponse = null;
    }

    private static final String HTTP_URL_ENCODED_TYPE = "application/x-www-form-urlencoded";

    /**
     * Responses with this content type are parsed as forms, and it always comes first in the
     * Accept header.
     */
    private static final String AUTHENTICATE_RESPONSE_MIME_TYPE = "application/vnd.citrix.authenticateresponse-1+xml";

}
