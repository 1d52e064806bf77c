/*
 * Parses a subscription-conflict XML body into three public string fields: it reads the stream
 * into a DOM document and evaluates one XPath query per field. createFromStream is the only entry
 * point. It builds an instance, fills subscriptionId, resourceId and status in that order, logs
 * them, and catches any parse or XPath error with a log entry instead of passing it on.
 * DSSubscriptionResult holds the resulting instance as its conflictResponse.
 */
package com.pelvaro.work.deliveryservices.storeservice.parser;

import com.pelvaro.work.log.Logger;
import com.pelvaro.work.util.XmlUtils;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Reads an application/vnd.citrix.subscriptionconflict+xml answer: the subscription already held
 * for the resource, laid out as the subscription result.
 */
public class SubscriptionConflictParser
{
    public static final String SubscriptionConflictContentType = "application/vnd.citrix.subscriptionconflict+xml";

    /**
     * The leading "//" finds the subscriptionConflict element at any depth. Evaluating to STRING
     * gives the text of the first matching node, or an empty string when no node matches.
     */
    private static final String subscriptionIdQueryString = "//subscriptionConflict/subscriptionid";
    private static final String resourceIdQueryString = "//subscriptionConflict/resourceid";
    private static final String statusQueryString = "//subscriptionConflict/status";

    /**
     * These start empty rather than null, and a failed parse leaves them that way.
     */
    public String subscriptionId = "";
    public String resourceId = "";
    public String status = "";

    /**
     * Never returns null; fields not read because of a parse error keep their empty defaults.
     */
    public static SubscriptionConflictParser createFromStream(InputStream inputStream) {
        SubscriptionConflictParser parser = new SubscriptionConflictParser();
        try {
            Document document = XmlUtils.readXml(inputStream, false);
            XPath xPath = XPathFactory.newInstance().newXPath();
            // Fields are assigned one at a time. An XPath error on a later query leaves the
            // earlier fields filled and the rest empty.
            parser.subscriptionId = (String) xPath.evaluate(subscriptionIdQueryString, document, XPathConstants.STRING);
            parser.resourceId = (String) xPath.evaluate(resourceIdQueryString, document, XPathConstants.STRING);
            parser.status = (String) xPath.evaluate(statusQueryString, document, XPathConstants.STRING);
            Logger.d("SubscriptionConflictParser", "subscriptionId = " + parser.subscriptionId
                    + " resourceId = " + parser.resourceId + " status = " + parser.status);
        } catch (XPathExpressionException | SAXException | IOException | ParserConfigurationException e) {
            // Every listed exception is only logged here, so a malformed body never reaches the
            // caller as an exception.
            Logger.e("SubscriptionConflictParser", "Could not parse the subscription conflict", e);
        }
        return parser;
    }
}
