/*
 * Sends one HTTP POST to the auth service and classifies the reply into a Result. A subclass fills
 * in the request in setUpRequest and names itself in getOperationType. Callers first set the HTTP
 * resolver and, as needed, the authorization token, gateway session, protection scope and extra
 * headers, then call perform. performImpl adds headers, routes the URL through the gateway session
 * when one is set, sends the request and parses the body into a token, choices, destroy or
 * challenge result. The parsed object is stored and read back through the getter that matches the
 * returned Result.
 */
package com.pelvaro.auth.impl;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.impl.messages.AuthChallenge;
import com.pelvaro.auth.impl.messages.ChoicesResponse;
import com.pelvaro.auth.impl.messages.DestroyResponse;
import com.pelvaro.auth.impl.messages.TokenResponse;

import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;

public abstract class TokenOperation {
    /**
     * None means no reply has been classified yet; performImpl throws rather than return it.
     */
    public enum Result {None, Challenge, Choices, Token, Destroyed, InvalidAgSession}

    private AMUrl m_directUrl;
    private AgSession m_agSession;
    private HttpObjectResolver m_httpClientResolver;
    private Result m_result = Result.None;
    private AMUrl m_actualUrl;
    private TokenData m_authorizationToken;
    private TokenData m_tokenResult;
    private ChoicesResponse m_choicesResult;
    private DestroyResponse m_destroyResult;
    private AuthChallenge m_authChallengeResult;
    private Map<String, String> m_extraHeaders;  // These headers get added unconditionally to the request.
    private HttpResponse m_response;

    void setHttpClienResolver(HttpObjectResolver resolver) {
        m_httpClientResolver = resolver;
    }

    void setExtraHeaders(Map<String,String> extraHeaders) {
        m_extraHeaders = extraHeaders;
    }

    void setAuthorizationToken(TokenData authorizationToken) {
        Utils.amLog("TokenOperation.setAuthorizationToken authorizationToken=(%s)", authorizationToken);
        // The token must pass TokenData.isValid, meaning it carries an id, both families, a value
        // and a scope.
        Utils.amAssert(authorizationToken.isValid(), "Authorization token not valid");
        m_authorizationToken = authorizationToken;
    }

    private ProtScope m_protScope;

    void setAgSession(AgSession agSession) {
        Utils.msg("TokenOperation.setAgSession agSession=(%s)", agSession);
        m_agSession = agSession;
    }

    void setProtScope(ProtScope protScope) {
        m_protScope = protScope;
    }

    protected TokenData getAuthorizationToken() {
        return m_authorizationToken;
    }

    protected void setDirectUrl(AMUrl directUrl) {
        m_directUrl = directUrl;
    }

    protected AMUrl getDirectUrl() {
        return m_directUrl;
    }

    /**
     * Any AuthManException leaves with the operation type, direct URL and authorization token
     * added as context. The finally block consumes the stored response on every exit path.
     */
    Result perform() throws AuthManException {
        Utils.amLog("TokenOperation.perform started for operation %s", getOperationType());
        try {
            return performImpl();
        }
        catch (AuthManException e) {
            e.addInfo("During TokenOperation.perform type='%s' directUrl='%s' authorization='%s'",
                    getOperationType(), m_directUrl, m_authorizationToken);
            throw e;
        }
        finally {
            Utils.amLog("TokenOperation.perform in finally");
            AuthHttpUtils.consumeResponse(m_response);
        }
    }

    protected abstract void setUpRequest(final HttpPost request)
                                           throws AuthManException;

    protected abstract String getOperationType();

    /**
     * By default a token reply is rejected as a protocol error; a subclass that expects a token
     * overrides this to build the TokenData.
     */
    protected TokenData generateToken(final TokenResponse response, final ProtScope protScope)
            throws AuthManException {
        throw AuthManException.protocolError("An unexpected token response was received from the server");
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    // Common implementation

    private Result performImpl() throws AuthManException {

        HttpPost request = new HttpPost();
        // setUpRequest runs before the URL is chosen, so a subclass may call setDirectUrl there.
        // The direct URL must be set before the steps below read it.
        setUpRequest(request);

        if (m_authorizationToken != null) {
            TokenValue tokenValue = m_authorizationToken.getTokenValue();
            // The header carries the raw token string of the authorization token after a fixed
            // scheme prefix.
            request.setHeader("Authorization", "CitrixAuth " + tokenValue.getTokenString());
        }

        if (m_agSession == null) {
            m_actualUrl = m_directUrl;
        }
        else {
            // With a gateway session, the session rewrites the direct URL and its proxy access
            // headers are applied. Without one, the request goes straight to the direct URL.
            m_actualUrl = m_agSession.translateUrl(m_directUrl);

            AuthHttpUtils.applyHeadersToRequest(request, m_agSession.getProxyAccessHeaders());
        }


        if (m_extraHeaders != null) {
            // Extra headers are added after any session headers, whether or not a session exists.
            AuthHttpUtils.addHeaderMapToRequest(m_extraHeaders, request);
        }

        request.setURI(m_actualUrl.toURI());

        // The message names the direct URL even when the request went to the session-translated
        // URL.
        String commentIfIOException =   Utils.format("IOException during %s to url '%s'", getOperationType(), m_directUrl);

        m_response = HttpClientWrapper.executeRequest(m_httpClientResolver, request, commentIfIOException);

        int http_statusCode = m_response.getStatusLine().getStatusCode();
        Utils.amLog("TokenOperation result was HTTP code %s", http_statusCode);

        // The invalid-session check comes first, so a response the session flags as invalid yields
        // InvalidAgSession even when its status is 401 or 200.
        if (AgSession.doesHttpResultIndicateInvalidSession(m_agSession, m_response)) {
            Utils.amLog("TokenOperation result indicates invalid session");
            // Report the invalid session to the caller.
            m_result = Result.InvalidAgSession;
        }
        else if (http_statusCode == HttpStatus.SC_UNAUTHORIZED) {
            // The client needs to be challenged
            m_result = Result.Challenge;
            // A 401 counts as a challenge only if a challenge header can be extracted; otherwise
            // it is a protocol error.
            m_authChallengeResult = AuthChallenge.extractAuthChallengeIfPresent(m_response.getAllHeaders(), m_directUrl);
            if (m_authChallengeResult == null) {
                throw AuthManException.protocolError("TokenOperation - there was no Citrix Auth challenge header in the 401 response");
            }
        }
        else if ((http_statusCode == HttpStatus.SC_OK) && AuthHttpUtils.responseContainsContentType(m_response, "application/vnd.citrix.requesttokenresponse+xml")) {
            // A 200 is a token reply only with the request-token-response content type. A 200 with
            // the destroy type is handled below, and any other 200 falls through to the error.
            m_result = Result.Token;
            TokenResponse tokenResponse = TokenResponse.createFromXmlDocument(XmlUtils.parseXmlResponseUsingNamespaces(m_response));
            // The body is parsed before the scope check, so a token reply that arrives with no
            // scope set fails after parsing.
            if (m_protScope == null) {
                throw AuthManException.protocolError("An unexpected token response was received from the server");
            }
            m_tokenResult = generateToken(tokenResponse, m_protScope);
        }
        else if ((http_statusCode == HttpStatus.SC_MULTIPLE_CHOICES) && AuthHttpUtils.responseContainsContentType(m_response, "application/vnd.citrix.requesttokenchoices+xml")) {
            // Status 300 with the choices content type is parsed into a ChoicesResponse.
            m_result = Result.Choices;
            m_choicesResult = ChoicesResponse.createFromXmlDocument(XmlUtils.parseXmlResponseUsingNamespaces(m_response));
        }
        else if ((http_statusCode == HttpStatus.SC_OK) && AuthHttpUtils.responseContainsContentType(m_response, "application/vnd.citrix.destroytokenresponse+xml")) {
            m_result = Result.Destroyed;
            m_destroyResult = DestroyResponse.createFromXmlDocument(XmlUtils.parseXmlResponseUsingNamespaces(m_response));
        }

        // If the result is still None, no branch matched, for example a 404 or a 200 with an
        // unknown content type; the error reports the status and content type.
        if (m_result == Result.None) {
            throw AuthManException.protocolError("An unexpected server response was received status='%d' contentType='%s'",
                    http_statusCode, AuthHttpUtils.getResponseContentType(m_response));
        }
        return m_result;
    }



    TokenData getTokenResult() {
        // Each result getter asserts that the last perform produced its kind, so read only the
        // getter that matches the Result perform returned.
        Utils.amAssert(m_result == Result.Token, "TokenOperation.getTokenResult called for different result type");
        return m_tokenResult;
    }

    ChoicesResponse getChoicesResult() {
        Utils.amAssert(m_result == Result.Choices, "TokenOperation.getChoicesResult called for different result type");
        return m_choicesResult;
    }

    DestroyResponse getDestroyResult() {
        Utils.amAssert( m_result ==  Result.Destroyed, "TokenOperation.getDestroyResult called for different result type");
        return m_destroyResult;
    }

    AuthChallenge getChallengeResult() {
        Utils.amAssert( m_result ==  Result.Challenge, "TokenOperation.getChallengeResult called for different result type");
        return m_authChallengeResult;
    }
}
