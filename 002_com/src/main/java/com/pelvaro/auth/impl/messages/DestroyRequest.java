package com.pelvaro.auth.impl.messages;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Represents the "destroy token" request; which is used to log off a token. 
 */
public class DestroyRequest implements XmlSerializable {
    /**
     * Destroy request content type.
     */
    public static final String ContentType = "application/vnd.citrix.destroytoken+xml";

    /**
     * Destroy request namespace.
     */
    public static final String Namespace = "http://pelvaro.com/delivery-services/1-0/auth/destroytoken";

    /**
     * The root element name.
     */
    public static final String RootElementName = "destroytoken";

    /**
     * The element where the token is stored.
     */
    public static final String TokenElementName = "token";

    /**
     * The token to be destroyed.
     */
    private String m_token;


    /**
     * Initializes a new instance of the class.
     *
     * @param token The token to be destroyed.
     */
    public DestroyRequest(String token) {
        m_token = token;
    }

	/* (non-Javadoc)
	 * @see com.pelvaro.auth.impl.messages.XmlSerializable#getAsXmlDocument()
	 */
    @Override
    public Document getAsXmlDocument() throws ParserConfigurationException {
        // This builds <destroytoken xmlns="..."><token>value</token></destroytoken>.
        DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder db = domFactory.newDocumentBuilder();
        Document doc = db.newDocument();

        Element rootElement = doc.createElement(RootElementName);
        // The namespace is added as a plain xmlns attribute on an element created without a
        // namespace. It appears when the document is serialized, and the child element inherits it
        // textually.
        rootElement.setAttribute("xmlns", Namespace);
        doc.appendChild(rootElement);

        Element tokenElement = doc.createElement(TokenElementName);
        rootElement.appendChild(tokenElement);
        // The token is added as a text node, so characters such as "<" and "&" are escaped on
        // serialization.
        tokenElement.appendChild(doc.createTextNode(m_token));

        return doc;
    }
}
