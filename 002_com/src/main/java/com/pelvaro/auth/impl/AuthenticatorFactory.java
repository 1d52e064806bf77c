/*
 * Maps a protocol name to the PrimaryAuthenticator that carries it out, giving every authenticator
 * it creates the same request parameters.
 */
package com.pelvaro.auth.impl;

import com.pelvaro.auth.exceptions.AuthManException;

public class AuthenticatorFactory {

	private final InternalRequestParams m_requestParams;
	
	public AuthenticatorFactory(InternalRequestParams requestParams) {
		m_requestParams = requestParams;
	}

	public PrimaryAuthenticator createAuthenticator(String protocolName) throws AuthManException {
		
		// Names match exactly and case-sensitively. The two named forms protocols are tested
		// before the forms-variant check, and all three branches build a FormsAuthenticator that
		// keeps the name.
		if ("ExplicitForms".equals(protocolName)) {
			return new FormsAuthenticator(protocolName, m_requestParams);
		} else if ("CustomForms".equals(protocolName)) {
			return new FormsAuthenticator(protocolName, m_requestParams);
		} else if (ProtocolSelector.isFormsVariantProtocolName(protocolName)) {
			return new FormsAuthenticator(protocolName, m_requestParams);
		} else if ("Certificate".equals(protocolName)) {
			return new ClientCertificateAuthenticator(m_requestParams);
		} else if ("CitrixAGBasic".equals(protocolName)) {
			return new AGSSOAuthenticator(m_requestParams, AGSSOAuthenticator.SsoMode.Password);
		} else if ("CitrixAGBasicNoPassword".equals(protocolName)) {
			return new AGSSOAuthenticator(m_requestParams, AGSSOAuthenticator.SsoMode.NoPassword);
		} else {
			// Any name not matched above, such as "certificate" in lower case, ends here as a
			// system error.
			throw AuthManException.systemError("createAuthenticator called for unknown protocol '%s'", protocolName);
		}
	}

}
