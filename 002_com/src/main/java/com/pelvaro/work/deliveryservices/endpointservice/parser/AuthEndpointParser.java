package com.pelvaro.work.deliveryservices.endpointservice.parser;

import com.pelvaro.work.deliveryservices.endpointservice.DSServiceEndpoints;
import com.pelvaro.work.deliveryservices.endpointservice.Endpoint;

import java.net.MalformedURLException;
import java.util.ArrayList;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * An {@link BaseEndpointParser} for authentication endpoints.
 */
public class AuthEndpointParser extends BaseEndpointParser {
    /**
     * XPath expressions for obtaining the unique Id token service endpoint.
     */
    public static final String UniqueIdServiceExpression = "//*[local-name()='endpoint'][@id='TokenService']";

    /**
     * XPath expressions for obtaining the unique Id token validation endpoint.
     */
    public static final String UniqueIdValidationServiceExpression = "//*[local-name()='endpoint'][@id='TokenValidationService']";

    /**
     * XPath expressions for obtaining the client certificate service endpoint.
     */
    public static final String ClientCertificateServiceExpression = "//*[local-name()='endpoint'][@id='CertificateService']";

    /**
     * Looks up the certificate, token validation and token service endpoints independently. Any
     * that is absent is simply not set, so the result may hold none of them. No lookup depends on
     * another, so their order carries no meaning.
     */
    @Override
    public DSServiceEndpoints parseEndpointDocument(final Document document)
            throws XPathExpressionException, MalformedURLException {
        // A new XPath is built on every call because XPath objects are not thread-safe. The paths
        // here use local-name(), so endpoint elements match whatever namespace they sit in, unlike
        // the plain //endpoint paths in EndpointParser.
        DSServiceEndpoints serviceEndpoints = new DSServiceEndpoints();

        // Obtain the list of endpoints from the Endpoints service XML document.
        XPath xPath = XPathFactory.newInstance().newXPath();

        // Parse XML document for the client certificate service endpoint.
        Node clientCertServiceNode = (Node) xPath.evaluate(ClientCertificateServiceExpression, document, XPathConstants.NODE);
        // XPathConstants.NODE yields the first matching element in document order, or null when
        // there is none. A later element with the same id is ignored.
        if (clientCertServiceNode != null) {
            // A STRING evaluation of "url" gives the text of the first url child, or an empty
            // string if there is none, so the Endpoint may receive "".
            String url = (String) xPath.evaluate(UrlElement, clientCertServiceNode, XPathConstants.STRING);
            ArrayList<String> capabilities = getCapabilities(xPath, clientCertServiceNode);

            serviceEndpoints.setClientCertServiceEndpoint(new Endpoint(url, capabilities));
        }

        // Parse XML document for the token validation service endpoint.
        Node validatedUniqueIdServiceNode = (Node) xPath.evaluate(UniqueIdValidationServiceExpression, document, XPathConstants.NODE);
        if (validatedUniqueIdServiceNode != null) {
            String url = (String) xPath.evaluate(UrlElement, validatedUniqueIdServiceNode, XPathConstants.STRING);
            ArrayList<String> capabilities = getCapabilities(xPath, validatedUniqueIdServiceNode);

            serviceEndpoints.setTokenValidationServiceEndpoint(new Endpoint(url, capabilities));
        }

        // Parse XML document for the token service endpoint.
        Node uniqueIdServiceNode = (Node) xPath.evaluate(UniqueIdServiceExpression, document, XPathConstants.NODE);
        if (uniqueIdServiceNode != null) {
            String url = (String) xPath.evaluate(UrlElement, uniqueIdServiceNode, XPathConstants.STRING);
            ArrayList<String> capabilities = getCapabilities(xPath, uniqueIdServiceNode);

            serviceEndpoints.setTokenServiceEndpoint(new Endpoint(url, capabilities));
        }

        return serviceEndpoints;
    }
}
