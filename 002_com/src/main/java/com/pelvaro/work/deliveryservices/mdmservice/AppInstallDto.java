package com.pelvaro.work.deliveryservices.mdmservice;

import com.pelvaro.work.deliveryservices.utilities.IXmlDocumentProducer;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Data object for App Install service call.
 */
public class AppInstallDto implements IXmlDocumentProducer {

    /**
     * Content type of the content.
     */
    public static final String CONTENT_TYPE = "application/xml";

    /**
     * Resource ID element name.
     */
    private static final String RES_ID_ELEMENT_NAME = "resId";

    /**
     * Resource Type element name.
     */
    private static final String RES_TYPE_ELEMENT_NAME = "resType";

    /**
     * Root element name.
     */
    private static final String ROOT_ELEMENT_NAME = "appInstall";

    /**
     * Resource ID.
     */
    private String m_resId;

    /**
     * Resource type.
     */
    private String m_resType;

    /**
     * Instantantiates new instance of this class.
     * 
     * @param resType
     *            resource type
     * @param appId
     *            resource ID
     */
    public AppInstallDto(String resType, String appId) {
        // The constructor takes the resource type first and the ID second, the reverse of the
        // order the elements are written.
        m_resId = appId;
        m_resType = resType;
    }

    /**
     * Builds a fresh document on each call, e.g.
     * <appInstall><resId>42</resId><resType>app</resType></appInstall>. A field left null produces
     * no element.
     */
    @Override
    public Document getAsXmlDocument() throws IllegalStateException, ParserConfigurationException {
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .newDocument();

        Element rootElement = document.createElement(ROOT_ELEMENT_NAME);
        document.appendChild(rootElement);

        addElement(document, rootElement, RES_ID_ELEMENT_NAME, m_resId);
        addElement(document, rootElement, RES_TYPE_ELEMENT_NAME, m_resType);

        return document;
    }

    /**
     * Null values are skipped, so the element is left out rather than sent empty. An empty string
     * still produces an element.
     */
    private static void addElement(Document doc, Element rootElement, String tagName, String value) {
        if (value != null) {
            Element element = doc.createElement(tagName);
            element.appendChild(doc.createTextNode(value));
            rootElement.appendChild(element);
        }
    }

}
