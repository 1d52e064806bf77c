package com.pelvaro.auth.impl.messages;

import com.pelvaro.auth.AMUrl;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A request for a new token.
 */
public class TokenRequest implements XmlSerializable {
	/**
	 * Token request content type.
	 */
	public static final String ContentType = "application/vnd.citrix.requesttoken+xml";

	/**
	 * Token request namespace.
	 */
	public static final String Namespace = "http://pelvaro.com/delivery-services/1-0/auth/requesttoken";

	/**
	 * The token request root element name.
	 */
	public static final String RootElementName = "requesttoken";

	/**
	 * The requested lifetime element name.
	 * 
	 */
	public static final String RequestLifetimeElementName = "requested-lifetime";

	/**
	 * The element name for a specific service ID.
	 * 
	 */
	public static final String ForServiceIdElementName = "for-service";

	/**
	 * The element name for a specific service URL.
	 * 
	 */
	public static final String ForServiceUrlElementName = "for-service-url";

	/**
	 * The element name for a specific requested token template,
	 * 
	 */
	public static final String RequiredTokenTemplateElementName = "reqtokentemplate";

	/**
	 * A 16 hour lifetime.
	 */
	public static final long SIXTEENHOURLIFETIME = 57600;

	/**
	 * A 24 hour lifetime.
	 */
	public static final long TWENTY_FOUR_HOURLIFETIME = 86400;

	/**
	 * The lifetime requested.
	 */
	private String m_requestedLifeTime;

	/**
	 * The service realm for which the token was requested.
	 */
	private String m_forServiceRealm;

	/**
	 * The service URL for which the token was requested.
	 */
	private AMUrl m_forServiceUrl;

	/**
	 * The requested Token Template.
	 */
	private String m_requestedTokenTemplate;

	/**
	 * Initializes the object
	 * 
	 * @param challenge
	 *            The auth challenge being processed.
	 * @param lifetime
	 *            The lifetime being requested.
	 */
	public TokenRequest(AuthChallenge challenge, String lifetime) {
		// Values are copied from the challenge at construction. A later
		// patchRealmWithAthenaAuthDomain call on the challenge does not change this request, so
		// the realm must be patched first.
		m_requestedLifeTime = lifetime;
		m_requestedTokenTemplate = challenge.getRtt();
		m_forServiceRealm = challenge.getServiceRealm();
		m_forServiceUrl = challenge.getServiceUrl();
	}

	/* (non-Javadoc)
	 * @see com.pelvaro.auth.impl.messages.XmlSerializable#getAsXmlDocument()
	 */
	@Override
    public Document getAsXmlDocument() throws ParserConfigurationException {
		// Child order is fixed: for-service, for-service-url, reqtokentemplate, then
		// requested-lifetime.
		DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = domFactory.newDocumentBuilder();
		Document doc = db.newDocument();

		Element rootElement = doc.createElement(RootElementName);
		rootElement.setAttribute("xmlns", Namespace);
		doc.appendChild(rootElement);

		Element forService = doc.createElement(ForServiceIdElementName);
		rootElement.appendChild(forService);
		forService.appendChild(doc.createTextNode(m_forServiceRealm));

		Element forServiceUrl = doc.createElement(ForServiceUrlElementName);
		rootElement.appendChild(forServiceUrl);
		// The challenge's service URL must be non-null, because its canonical form is always
		// written.
		forServiceUrl.appendChild(doc.createTextNode(m_forServiceUrl.getCanonicalURL()));

		Element reqtokentemplate = doc.createElement(RequiredTokenTemplateElementName);
		rootElement.appendChild(reqtokentemplate);
		// The template is written as the challenge gave it, usually empty. Null is written as ""
		// as well.
		reqtokentemplate.appendChild(doc.createTextNode(m_requestedTokenTemplate == null ? "" : m_requestedTokenTemplate));

		Element lifetime = doc.createElement(RequestLifetimeElementName);
		rootElement.appendChild(lifetime);
		// The lifetime is written as given, in seconds. For example, "57600" is 16 × 3600 and
		// "86400" is 24 × 3600.
		lifetime.appendChild(doc.createTextNode(m_requestedLifeTime));

		return doc;
	}
}
