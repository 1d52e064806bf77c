package com.pelvaro.work.authmanager.deliveryservices.security.messages;

import android.text.TextUtils;

import java.io.Serializable;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;

public class RequestTokenResponse implements Serializable
{
    public static final String ContentType = "application/vnd.citrix.requesttokenresponse+xml";
    private static final long serialVersionUID = 1L;

    private static final String expiryQuery = "//requesttokenresponse/expiry";
    private static final String lifetimeQuery = "//requesttokenresponse/lifetime";
    private static final String issuedQuery = "//requesttokenresponse/issued";
    private static final String forServiceQuery = "//requesttokenresponse/for-service";
    private static final String uniqueIdTemplateQuery = "//requesttokenresponse/token-template";
    private static final String uniqueIdQuery = "//requesttokenresponse/token";
    private static final String forServiceUrlQuery = "//requesttokenresponse/for-service-url";

    private String m_expiry;
    private String m_lifetime;
    private String m_issued;
    /**
     * These empty defaults only show on an instance not built by createFromDocument, since every
     * query overwrites them.
     */
    private String m_serviceId = "";
    private String m_tokenTemplate = "";
    private String m_token;
    private String m_forServiceUrl;

    /**
     * Fills a response from a parsed token response document by running seven XPath queries, one
     * per field. Each is anchored under a requesttokenresponse element anywhere in the document
     * and evaluated as a string. A missing element therefore gives an empty string rather than
     * null, and isValid is left for the caller to run.
     */
    public static RequestTokenResponse createFromDocument(Document inputDocument) throws XPathExpressionException
    {
        RequestTokenResponse response = new RequestTokenResponse();

        XPath xPath = XPathFactory.newInstance().newXPath();
        // Text of the first matching node is taken, so a duplicate element after the first is
        // ignored.
        response.m_expiry = (String) xPath.evaluate(expiryQuery, inputDocument, XPathConstants.STRING);
        response.m_lifetime = (String) xPath.evaluate(lifetimeQuery, inputDocument, XPathConstants.STRING);
        response.m_issued = (String) xPath.evaluate(issuedQuery, inputDocument, XPathConstants.STRING);
        response.m_serviceId = (String) xPath.evaluate(forServiceQuery, inputDocument, XPathConstants.STRING);
        response.m_tokenTemplate = (String) xPath.evaluate(uniqueIdTemplateQuery, inputDocument, XPathConstants.STRING);
        response.m_token = (String) xPath.evaluate(uniqueIdQuery, inputDocument, XPathConstants.STRING);
        response.m_forServiceUrl = (String) xPath.evaluate(forServiceUrlQuery, inputDocument, XPathConstants.STRING);

        return response;
    }

    public boolean isValid()
    {
        // Lifetime, expiry, issued time, service id and token must be non-empty; the template may
        // be empty, and the service URL is not checked. Dates are kept as raw strings and never
        // parsed here.
        return !TextUtils.isEmpty(m_serviceId) && !TextUtils.isEmpty(m_token) &&
               m_tokenTemplate != null && !TextUtils.isEmpty(m_expiry) &&
               !TextUtils.isEmpty(m_issued) && !TextUtils.isEmpty(m_lifetime);
    }

    /**
     * After createFromDocument this is never null, but it is empty when the token element is
     * missing.
     */
    public String getToken()
    {
        return m_token;
    }

    public String getExpiry()
    {
        return m_expiry;
    }
}
