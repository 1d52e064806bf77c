/*
 * Pulls the identity name out of a parsed claims principal document and returns it in a
 * ClaimsPrincipal, or fails with an invalid claims identity status.
 */
package com.pelvaro.work.deliveryservices.tokenvalidationservice.parser;

import com.pelvaro.work.deliveryservices.tokenvalidationservice.ClaimsPrincipal;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class ClaimsPrincipalParser {

    private static final String IDENTITY_EXP = "//claimsPrincipal/identity";
    private static final String NAME_IDENTITY_EXP = "name";

    public static ClaimsPrincipal getClaimsPrincipal(Document document)
            throws DeliveryServicesException {
        ClaimsPrincipal cp = new ClaimsPrincipal();
        // Stays true unless both the identity element and its name attribute are found, so either
        // gap ends in the same exception.
        boolean failed = true;
        try {
            XPath xPath = XPathFactory.newInstance().newXPath();
            // NODE yields only the first matching identity element in document order, under a
            // claimsPrincipal element at any depth; null means there was no match.
            Node node = (Node) xPath.evaluate(IDENTITY_EXP, document, XPathConstants.NODE);
            if (node != null) {
                NamedNodeMap attributes = node.getAttributes();
                Node nameAttribute = attributes.getNamedItem(NAME_IDENTITY_EXP);
                if (nameAttribute != null) {
                    // An empty attribute value is accepted here; the token validation client
                    // rejects it afterwards.
                    cp.setIdentityName(nameAttribute.getNodeValue());
                    failed = false;
                }
            }
            if (failed) {
                throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorInvalidClaimsIdentity);
            }
            return cp;
        } catch (XPathExpressionException xpe) {
            throw new DeliveryServicesException(xpe);
        }
    }

}
