package com.pelvaro.auth.impl.messages;

import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.impl.NamespaceContextMapperBuilder;

import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;

/**
 * Represents the data we need from the "destroy token" response.
 */
public class DestroyResponse {
	/**
	 * Destroy response content type.
	 */
	public static final String ContentType = "application/vnd.citrix.destroytokenresponse+xml";

	/**
	 * Destroy response namespace.
	 */
	private static final String DestroyTokenResponseNamespace = "http://pelvaro.com/delivery-services/1-0/auth/destroytokenresponse";

	/**
	 * Destroy response namespace prefix.
	 */
	private static final String DestroyTokenResponseNamespacePrefix = "p";

	/**
	 * Query used to find the status of the operation.
	 */
	private static final String statusQuery = "//p:destroytokenresponse/p:status";

	/**
	 * The namespace context mapper.
	 */
	private static final NamespaceContext s_ContextMapper;

	/**
	 * Whether or not the destroy token operation was successful.
	 */
	public String m_status;


	/**
	 * Initializes the context mapper.
	 */
	static {
		// The "p" prefix used in statusQuery must be bound to the destroy response namespace
		// before evaluation.
		NamespaceContextMapperBuilder namespaceContextMapperBuilder = new NamespaceContextMapperBuilder();
		namespaceContextMapperBuilder.add(DestroyTokenResponseNamespace, DestroyTokenResponseNamespacePrefix);
		s_ContextMapper = namespaceContextMapperBuilder.createNamespaceContext();
	}

	/**
	 * Creates a new instance from a given XML document.
	 * @param document The XML document from which to create the DestroyResponse instance. 
	 * @return The instance corresponding to the supplied document.
	 * @throws AuthManException
	 */
	public static DestroyResponse createFromXmlDocument(Document document) throws AuthManException {
		try {
			DestroyResponse destroyResponse = new DestroyResponse();

			XPath xpath = XPathFactory.newInstance().newXPath();
			xpath.setNamespaceContext(s_ContextMapper);
			// The status is the element text, or "" when the element is absent. Unlike
			// TokenResponse, no field is validated, so an empty status is not an error here.
			destroyResponse.m_status = (String) xpath.evaluate(statusQuery, document, XPathConstants.STRING);

			return destroyResponse;
		}
		catch (XPathExpressionException ex) {
			// Only XPath errors are converted here. The document was already parsed by the caller.
			throw AuthManException.formatError(ex, "The destroy response could not be parsed");
		}
	}
}
