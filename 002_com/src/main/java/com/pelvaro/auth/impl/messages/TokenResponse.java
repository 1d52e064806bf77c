package com.pelvaro.auth.impl.messages;

import android.text.TextUtils;

import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.impl.NamespaceContextMapperBuilder;

import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;

/**
 * Represents the data we need from the token response.
 */
public class TokenResponse {
	/**
	 * Token response content type.
	 */
	public static final String ContentType = "application/vnd.citrix.requesttokenresponse+xml";

	/**
	 * Token response namespace.
	 */
	private static final String TokenResponseNamespace = "http://pelvaro.com/delivery-services/1-0/auth/requesttokenresponse";

	/**
	 * Web log off namespace.
	 */
	private static final String WebLogOffNameSpace = "http://pelvaro.com/delivery-services/1-0/auth/weblogoff";

	/**
	 * Token response namespace prefix.
	 */
	private static final String TokenResponseNamespacePrefix = "p";

	/**
	 * Web log off namespace prefix.
	 */
	private static final String WebLogOffNamespacePrefix = "w";

	/**
	 * Query used to find the lifetime returned in the response.
	 */
	private static final String lifetimeQuery = "//p:requesttokenresponse/p:lifetime";

	/**
	 * Query used to find the service realm.
	 */
	private static final String forServiceQuery = "//p:requesttokenresponse/p:for-service";

	/**
	 * Query used to find the token.
	 */
	private static final String tokenQuery = "//p:requesttokenresponse/p:token";

	/**
	 * Query used to find the expriy date of the token.
	 */
	private static final String expiryDateQuery = "//p:requesttokenresponse/p:expiry";

	/**
	 * Query used to find the issued date of the token.
	 */
	private static final String issueDateQuery = "//p:requesttokenresponse/p:issued";

	/**
	 * Query used to find the web log off URL.
	 */
	private static final String webLogOffUrlQuery = "//p:requesttokenresponse/w:webLogoffUrl";

	/**
	 * The namespace context mapper.
	 */
	private static final NamespaceContext s_ContextMapper;

	/**
	 * The lifetime of the token.
	 */
	public String m_lifetime;

	/**
	 * The service realm for which the token was requested;
	 */
	public String m_forService;

	/**
	 * The token issued.
	 */
	public String m_token;

	/**
	 * The expiry date of the token.
	 */
	public String mTokenExpiry;

	/**
	 * The issue date of the token.
	 */
	public String mTokenIssueDate;

	/**
	 * The web log off URL if returned.
	 */
	public String mWebLogOffUrl;

	/**
	 * Initializes the context mapper.
	 */
	static {
		// Both prefixes are needed: webLogoffUrl is in the weblogoff namespace, while its parent
		// is in the token response namespace.
		NamespaceContextMapperBuilder namespaceContextMapperBuilder = new NamespaceContextMapperBuilder();
		namespaceContextMapperBuilder.add(TokenResponseNamespace, TokenResponseNamespacePrefix);
		namespaceContextMapperBuilder.add(WebLogOffNameSpace, WebLogOffNamespacePrefix);
		s_ContextMapper = namespaceContextMapperBuilder.createNamespaceContext();
	}

	/**
	 * Creates a new instance from a given XML document.
	 * 
	 * @param document
	 *            The XML document from which to create the TokenResponse instance.
	 * @return The instance corresponding to the supplied document.
	 * @throws AuthManException
	 */
	public static TokenResponse createFromXmlDocument(Document document) throws AuthManException {
		try {
			TokenResponse tokenResponse = new TokenResponse();

			XPath xpath = XPathFactory.newInstance().newXPath();
			xpath.setNamespaceContext(s_ContextMapper);
			// Each STRING query yields "" when its element is missing, or the text of the first
			// match when there are several.
			tokenResponse.m_lifetime = (String) xpath.evaluate(lifetimeQuery, document, XPathConstants.STRING);
			tokenResponse.m_forService = (String) xpath.evaluate(forServiceQuery, document, XPathConstants.STRING);
			tokenResponse.m_token = (String) xpath.evaluate(tokenQuery, document, XPathConstants.STRING);
			tokenResponse.mTokenExpiry = (String) xpath.evaluate(expiryDateQuery, document, XPathConstants.STRING);
			tokenResponse.mTokenIssueDate = (String) xpath.evaluate(issueDateQuery, document, XPathConstants.STRING);
			// Expiry, issued date and web log off URL are not checked by isValid. They stay ""
			// when absent.
			tokenResponse.mWebLogOffUrl = (String) xpath.evaluate(webLogOffUrlQuery, document, XPathConstants.STRING);

			// Only XPathExpressionException is caught below, so this AuthManException propagates
			// unchanged.
			if (!tokenResponse.isValid()) {
				throw AuthManException.formatError("Invalid TokenResponse");
			}
			return tokenResponse;
		}
		catch (XPathExpressionException ex) {
			throw AuthManException.formatError(ex, "The token response could not be parsed");
		}
	}

	/**
	 * Indicates whether or not the TokenResponse is valid.
	 * 
	 * @return True if the TokenResponse is valid; otherwise, false.
	 */
	private boolean isValid() {
		// A token response is valid only when lifetime, for-service and token are all non-empty.
		boolean isValid = true;
		if (TextUtils.isEmpty(m_lifetime)) {
			isValid = false;
		} else if (TextUtils.isEmpty(m_forService)) {
			isValid = false;
		} else if (TextUtils.isEmpty(m_token)) {
			isValid = false;
		}

		return isValid;
	}
}
