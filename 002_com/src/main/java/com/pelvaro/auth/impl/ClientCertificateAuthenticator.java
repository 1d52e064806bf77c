/*
 * Posts an XML token request to a store using request parameters that must include a KeyManager,
 * and parses the XML reply into a TokenResponse. The AuthRequirementsFulfiller is told when online
 * authentication starts, succeeds or fails, and is told on every exit that it finished. Every
 * failure leaves as an AuthManException that carries the store URL.
 */
package com.pelvaro.auth.impl;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.AuthRequirementsFulfiller;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.impl.messages.TokenRequest;
import com.pelvaro.auth.impl.messages.TokenResponse;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicHeader;
import org.w3c.dom.Document;

public class ClientCertificateAuthenticator implements PrimaryAuthenticator {

	private final InternalRequestParams m_requestParams;

	public ClientCertificateAuthenticator(InternalRequestParams requestParams) {
		m_requestParams = requestParams;
	}
	
	@Override
	public TokenResponse authenticate(AMUrl storeUrl, TokenRequest tokenRequest, AgSession agSession)
			throws AuthManException {
		
		TraceTimer timer = new TraceTimer("ClientCertificateAuthenticator::authenticate");
		Utils.amLog("ClientCertificateAuthenticator.authenticate");
		
		// These checks state the preconditions: a KeyManager must be configured, and no gateway
		// session may be passed in.
		Utils.amAssert(m_requestParams.hasAKeyManager(),
							"Client certificate auth is occurring to a store but the store does not seem to have a KeyManager!");
		Utils.amAssert(agSession == null, "Client certificate logon via a gateway is not supported");
		
		HttpResponse response = null;
		AuthRequirementsFulfiller onlineAuthFulfiller = m_requestParams.getAuthRequirementsFulfiller();
		try {
			// An abort detected here skips onlineAuthStarting but still reaches onlineAuthFailed
			// and onlineAuthFinished through the handlers below.
			m_requestParams.throwIfRequestAborted();
			onlineAuthFulfiller.onlineAuthStarting();
			HttpPost sendTokenRequest = new HttpPost(storeUrl.toURI());
			sendTokenRequest.setHeader(new BasicHeader("Content-Type", "application/vnd.citrix.requesttoken+xml"));
			sendTokenRequest.setHeader(new BasicHeader("Accept", "application/vnd.citrix.requesttokenresponse+xml"));
			sendTokenRequest.setHeader(AuthHttpUtils.getAcceptLanguageHeader());
			sendTokenRequest.setEntity(AuthHttpUtils.createEntityFromXML(tokenRequest));
			response = HttpClientWrapper.executeRequest(m_requestParams,
															   sendTokenRequest,
															   Utils.format("IOException during ClientCertificateAuthenticator.authenticate startUrl='%s'",
																								storeUrl));
			Document responseDocument = XmlUtils.parseXmlResponseUsingNamespaces(response);
			TokenResponse tokenResponse = TokenResponse.createFromXmlDocument(responseDocument);
			// Success is reported before the finally block consumes the response and signals
			// onlineAuthFinished.
			onlineAuthFulfiller.onlineAuthSucceeded(null, null);
			return tokenResponse;				

		} catch (AuthManException authException) {
			authException.addInfo("During ClientCertificateAuthenticator.authenticate startUrl='%s'", storeUrl);
			onlineAuthFulfiller.onlineAuthFailed(authException);
			throw authException;
		} catch (Throwable systemException) {
			AuthManException ex = AuthManException.systemError(systemException, "During ClientCertificateAuthenticator.authenticate");
			ex.addInfo("During ClientCertificateAuthenticator.authenticate startUrl='%s'", storeUrl);
			onlineAuthFulfiller.onlineAuthFailed(ex);
			throw ex;
		} finally {
			// Runs on every exit, so the response is consumed and the finish callback fires
			// whether authentication succeeded or failed.
			AuthHttpUtils.consumeResponse(response);
			onlineAuthFulfiller.onlineAuthFinished();
			timer.endTimer();
		}
	}
}
