package com.pelvaro.work.deliveryservices.endpointservice.parser;

import com.pelvaro.work.deliveryservices.endpointservice.DSServiceEndpoints;

import java.net.MalformedURLException;
import java.util.ArrayList;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An {@link BaseEndpointParser} for obtaining endpoints for authentication or on-premises use cases.
 */
public abstract class BaseEndpointParser {
    /**
     * XPath expression to obtain a list of capabilities under an endpoint.
     */
    public static final String CapabilitiesQuery = "capabilities//capability";

    /**
     * The XPath expression to obtain the url of an endpoint.
     */
    public static final String UrlElement = "url";

    /**
     * Obtain the list of capabilities under the given DOM node.
     * @param xPath The XPath instance to use.
     * @param node The DOM node containing a list of capabilities.
     * @return The list of capabilities of the DOM Node.
     * @throws XPathExpressionException Exception evaluating XPath for the capabilities.
     */
    public ArrayList<String> getCapabilities(final XPath xPath, final Node node)
            throws XPathExpressionException {
        // The query is relative to node and matches capability elements at any depth under its
        // capabilities children, in document order. No match gives an empty NodeList rather than
        // null.
        NodeList capabilitiesElement = (NodeList) xPath.evaluate(CapabilitiesQuery, node, XPathConstants.NODESET);
        ArrayList<String> capabilities = new ArrayList<>();
        for (int index = 0; index < capabilitiesElement.getLength(); index++) {
            // getTextContent joins all descendant text without trimming, so whitespace around a
            // value in the XML is kept.
            capabilities.add(capabilitiesElement.item(index).getTextContent());
        }

        // The list is empty when the endpoint has no capabilities, and duplicates are kept.
        return capabilities;
    }

    /**
     * Parse an XML document and return the corresponding {@link DSServiceEndpoints} object.
     * @param document An XML DOM document to parse.
     * @return Object populated with service endpoints.
     * @throws XPathExpressionException Exception thrown from evaluating an XPath expression.
     * @throws MalformedURLException Exception thrown from parsing endpoints from the XML document.
     */
    public abstract DSServiceEndpoints parseEndpointDocument(final Document document)
            throws XPathExpressionException, MalformedURLException;
}
