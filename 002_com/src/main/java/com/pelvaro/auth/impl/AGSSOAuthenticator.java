package com.pelvaro.auth.impl;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.exceptions.PrimaryAuthException;
import com.pelvaro.auth.impl.messages.TokenRequest;
import com.pelvaro.auth.impl.messages.TokenResponse;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicHeader;

/**
 * Authenticator which performs a "gateway single sign-on" logon operation.
 */
public class AGSSOAuthenticator implements PrimaryAuthenticator {

	/**
	 * The single sign-on mode used for the gateway logon.
	 */
	enum SsoMode {
		/**
		 * Credentials with a password are used
		 */
		Password,
		/**
		 * No password is used, e.g. certificate based authentication
		 */
		NoPassword
	}

	// ----------------------------------
	// Data members
	// ----------------------------------

	private final InternalRequestParams m_requestParams;
	private SsoMode m_ssoMode;
	private AMUrl m_directUrl;
	private AMUrl m_actualUrl;
	/**
	 * Kept as a field so the finally block in authenticate can consume it even after an exception.
	 */
	private HttpResponse m_httpResponse;

	// ----------------------------------
	// Implementation
	// ----------------------------------

	public AGSSOAuthenticator(InternalRequestParams requestParams, SsoMode ssoMode) {
		m_requestParams = requestParams;
		m_ssoMode = ssoMode;
	}

	/**
	 * Posts the token request through the gateway session and returns the parsed token response;
	 * agSession must be non-null.
	 */
	@Override
	public TokenResponse authenticate(AMUrl startUrl, TokenRequest tokenRequest, AgSession agSession)
			throws AuthManException {
		TraceTimer timer = new TraceTimer("AGSSOAuthenticator::authenticate");

		Utils.amLog("AGSSOAuthenticator.authenticate");

		Utils.amAssert(agSession != null, "AGSSO logon must be via a gateway");

		// Stored first so failure logging can report it even if authenticateImpl throws early.
		m_directUrl = startUrl;

		try {

			// Abort is checked before any network request is made.
			m_requestParams.throwIfRequestAborted();

			return authenticateImpl(startUrl, tokenRequest, agSession);
		} catch (AuthManException e) {
			// The same exception is rethrown with the start URL added as context.
			e.addInfo("During AGSSOAuthenticator.authenticate startUrl='%s'", startUrl);
			throw e;
		} finally {
			// Make sure the response entity is consumed
			AuthHttpUtils.consumeResponse(m_httpResponse);
			timer.endTimer();
		}
	}

	private TokenResponse authenticateImpl(AMUrl startUrl, TokenRequest tokenRequest, AgSession agSession)
			throws AuthManException {
		Utils.amLog("AGSSOAuthenticator.authenticateImpl");

		Utils.amAssert(agSession != null, "AGSSO logon must be via a gateway");

		// Rewrite the URL to point to access gateway
		m_actualUrl = agSession.translateUrl(m_directUrl);

		Utils.amLog("AGSSO Logon URL is '%s'", m_actualUrl);

		// Create an HTTP POST request and set it up
		//
		HttpPost postRequest = new HttpPost();
		postRequest.setURI(m_actualUrl.toURI());

		// Apply the session access headers
		AuthHttpUtils.applyHeadersToRequest(postRequest, agSession.getProxyAccessHeaders());

		// Set the content type to the one we expect to send via AGSSO
		postRequest.setHeader(new BasicHeader("Content-Type", "application/vnd.citrix.requesttoken+xml"));
		// Set the content type we expect to receive
		postRequest.setHeader(new BasicHeader("Accept", "application/vnd.citrix.requesttokenresponse+xml"));

		AuthHttpUtils.addHeaderMapToRequest(m_requestParams.getExtraHeadersForAuthRequests(), postRequest);

		// Send request and get response
		HttpEntity postEntity = AuthHttpUtils.createEntityFromXML(tokenRequest);
		postRequest.setEntity(postEntity);
		m_httpResponse = HttpClientWrapper.executeRequest(m_requestParams, postRequest,
				Utils.format("IOException during AGSSOAuthenticator.authenticate startUrl='%s'", startUrl));

		// Check for badness
		if (AgSession.doesHttpResultIndicateInvalidSession(agSession, m_httpResponse)) {
			// Checked before the status code, so an invalid session is reported as such whatever
			// the status.
			throw AuthManException.primaryAuthError(PrimaryAuthException.ErrorCode.InvalidGatewaySession);
		}

		int statusCode = m_httpResponse.getStatusLine().getStatusCode();
		Utils.msg("statusCode=%d", statusCode);
		// Placing default first does not change matching; only 200 continues to the content type
		// check.
		switch (statusCode) {
		default:
			throw AuthManException.protocolError("An unexpected HTTP status was received from the server: %d", statusCode);

		case HttpStatus.SC_FORBIDDEN:
			String responseValue = AuthHttpUtils.getHeaderValueOrNull(m_httpResponse, "X-Citrix-SSOFailure-Reason");

			// Only the exact, case-sensitive value counts; a missing header gives null and ends in
			// the generic auth service error.
			boolean isFailureBadCredentials = "BadCredentials".equals(responseValue);

			logSsoFailureWarning(responseValue, isFailureBadCredentials);

			if (isFailureBadCredentials) {
				Utils.msg("The server indicated the credentials cached in the AG session were not valid; returning BadGatewaySessionCredentials so the session will be trashed");
				// This tells the caller a new session is needed
				throw AuthManException.primaryAuthError(PrimaryAuthException.ErrorCode.BadGatewaySessionCredentials);
			}

			throw AuthManException.authServiceError("AGSSO failed");

		case HttpStatus.SC_OK:
			break;

		case HttpStatus.SC_UNAUTHORIZED:
			// The server did not accept this way of authenticating; tell the caller to use a different protocol
			throw AuthManException.primaryAuthError(PrimaryAuthException.ErrorCode.UnsuitableProtocol);
		}

		// A 200 with any other content type is a protocol error.
		if (!AuthHttpUtils.responseContainsContentType(m_httpResponse, "application/vnd.citrix.requesttokenresponse+xml")) {
			throw AuthManException.protocolError("An unexpected content type was received from the server: %s",
					AuthHttpUtils.getResponseContentType(m_httpResponse));
		}

		// Wrap the XML response up into a TokenResponse object
		TokenResponse tokenResponseObj = TokenResponse.createFromXmlDocument(XmlUtils.parseXmlResponseUsingNamespaces(m_httpResponse));
		Utils.msg("Authentication succeeded");

		return tokenResponseObj;
	}

	private void logSsoFailureWarning(String authServerFailureReason, boolean isFailureBadCredentials) {
		// Log a warning message including the failure reason and the
		// client authentication mode
		//
		String logonTypeMessage = "";
		// The hint is added only for bad credentials in NoPassword mode; otherwise the last part
		// of the warning is empty.
		if (isFailureBadCredentials && m_ssoMode == SsoMode.NoPassword) {
			// Special case useful for a common configuration issue
			StringBuilder messageBuilder = new StringBuilder();
			messageBuilder.append("This failure typically occurs with certificate based authentication when ");
			messageBuilder.append("the StoreFront authentication service rejects the user name which");
			messageBuilder.append(" Access Gateway extracted from the ");
			messageBuilder.append("client certificate. Check that the User Name Field of the Access Gateway");
			messageBuilder.append(" authentication server/request profile ");
			messageBuilder.append("is set to 'SubjectAltName:PrincipalName'.");
			logonTypeMessage = messageBuilder.toString();
		}

		Utils.amWarn(Utils.format("A logon using gateway single sign-on failed; the reason provided by the server was %s. %s. %s",
				authServerFailureReason, getContextInfoForLogging(), logonTypeMessage));
	}

	private String getContextInfoForLogging() {
		return Utils.format("During AGSSO; direct url='%s'; actual url='%s'; SSO mode='%s'", m_directUrl, m_actualUrl, m_ssoMode);
	}
}
