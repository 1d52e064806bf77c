/*
 * Builds the XML body that asks the delivery service for a token for one service. The constructor
 * stores four strings without checks, and getAsXmlDocument refuses to build until isValid passes.
 * It then writes a root element carrying a default-namespace attribute, followed by four child
 * text elements in fixed order: service id, service URL, token template, requested lifetime.
 */
package com.pelvaro.work.authmanager.deliveryservices.security.messages;

import android.text.TextUtils;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RequestToken implements XMLSerializer
{
    /**
     * MIME type to send along with the serialized body of this message.
     */
    public static final String ContentType = "application/vnd.citrix.requesttoken+xml";
    public static final String Namespace = "http://pelvaro.com/delivery-services/1-0/auth/requesttoken";
    public static final String RootElementName = "requesttoken";
    public static final String ForServiceIdElementName = "for-service";
    public static final String RequiredUniqueIdTemplateElementName = "reqtokentemplate";
    public static final String RequestLifetimeElementName = "requested-lifetime";
    public static final String ForServiceUrlElementName = "for-service-url";

    private String m_requestedLifeTime;
    private String m_requestedTokenTemplate;
    private String m_serviceId;
    private String m_serviceUrl;

    /**
     * The second argument fills the token template element; it is not a token value itself.
     */
    public RequestToken(String requestedLifeTime, String requestToken, String serviceId, String serviceUrl)
    {
        m_requestedLifeTime = requestedLifeTime;
        m_requestedTokenTemplate = requestToken;
        m_serviceId = serviceId;
        m_serviceUrl = serviceUrl;
    }

    public boolean isValid()
    {
        // Service id and URL must be non-empty, while an empty template passes; the lifetime is
        // not checked here.
        return (!TextUtils.isEmpty(m_serviceId) && !TextUtils.isEmpty(m_serviceUrl) && m_requestedTokenTemplate != null);
    }

    @Override
    public Document getAsXmlDocument() throws IllegalStateException, ParserConfigurationException
    {
        if (this.isValid() == false)
            throw new IllegalStateException("Invalid");

        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element rootElement = doc.createElement(RootElementName);

        // Namespace is added as a plain xmlns attribute, so unprefixed children fall under it once
        // the document is serialized.
        rootElement.setAttribute("xmlns", Namespace);
        doc.appendChild(rootElement);

        Element serviceElement = doc.createElement(ForServiceIdElementName);
        rootElement.appendChild(serviceElement);
        serviceElement.appendChild(doc.createTextNode(m_serviceId));

        Element serviceUrlElement = doc.createElement(ForServiceUrlElementName);
        rootElement.appendChild(serviceUrlElement);
        serviceUrlElement.appendChild(doc.createTextNode(m_serviceUrl));

        Element reqTokenElement = doc.createElement(RequiredUniqueIdTemplateElementName);
        rootElement.appendChild(reqTokenElement);
        // Because isValid already rejects a null template, this substitution only matters if the
        // validity check changes.
        String template = m_requestedTokenTemplate == null ? "" : m_requestedTokenTemplate;
        reqTokenElement.appendChild(doc.createTextNode(template));

        Element lifetimeElement = doc.createElement(RequestLifetimeElementName);
        rootElement.appendChild(lifetimeElement);
        lifetimeElement.appendChild(doc.createTextNode(m_requestedLifeTime));


        return doc;
    }
}
