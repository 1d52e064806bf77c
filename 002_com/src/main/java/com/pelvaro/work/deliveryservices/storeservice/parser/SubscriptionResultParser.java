/*
 * Parses a subscription result XML stream into a DOM document and reads the subscription id,
 * resource id and status with three XPath string queries into the public fields of a new instance.
 * Checked parsing and XPath failures are printed and swallowed, so the caller still gets an
 * instance, with fields not yet read left empty.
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

public class SubscriptionResultParser
{
    /**
     * Content type under which this XML is delivered; it is not checked in this class.
     */
    public static final String SubscriptionResultContentType = "application/vnd.citrix.subscriptionresult+xml";

    /**
     * Each query matches a subscriptionResult element anywhere in the document. An XPath string
     * result takes the first match in document order, or "" when nothing matches.
     */
    private static final String subscriptionIdQueryString = "//subscriptionResult/subscriptionid";
    private static final String resourceIdQueryString = "//subscriptionResult/resourceid";
    private static final String statusQueryString = "//subscriptionResult/status";

    /**
     * Start as empty strings, so a failed parse leaves "" rather than null.
     */
    public String subscriptionId = new String();
    public String resourceId = new String();
    public String status = new String();


    public static SubscriptionResultParser createFromStream(InputStream inputStream) {
        SubscriptionResultParser SubscriptionResultParser = new SubscriptionResultParser();
        try {
            Document document = XmlUtils.readXml(inputStream, false);

            XPath xPath = XPathFactory.newInstance().newXPath();

            SubscriptionResultParser.subscriptionId = (String) xPath.evaluate(
                    subscriptionIdQueryString, document, XPathConstants.STRING);

            SubscriptionResultParser.resourceId = (String) xPath.evaluate(
                    resourceIdQueryString, document, XPathConstants.STRING);

            SubscriptionResultParser.status= (String) xPath.evaluate(
                    statusQueryString, document, XPathConstants.STRING);

            Logger.d("SubscriptionResultParser", "subsciptionId = " + SubscriptionResultParser.subscriptionId + " resourceId = " + SubscriptionResultParser.resourceId
                    + " status = " + SubscriptionResultParser.status);


        } catch ( XPathExpressionException e) {
            // The stack trace goes to standard error, and the instance keeps whatever fields were
            // set before the failure.
            e.printStackTrace();
        } catch ( SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }


        return SubscriptionResultParser;
    }

}
