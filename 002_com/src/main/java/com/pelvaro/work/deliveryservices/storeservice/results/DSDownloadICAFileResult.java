/*
 * Parses the XML response to a launch request and keeps what it finds on the instance.
 * parseICAInputStream reads the stream with XmlUtils, takes the status attribute of the first
 * launch element and the type attribute of launch/result, then branches on that type. Type "ica"
 * stores the text of the ica element in icaFileStr. Any other type is logged and thrown as an
 * unexpected-response error. Call parseICAInputStream before reading icaFileStr or
 * getLaunchStatus, because both keep their defaults until a parse sets them.
 */
package com.pelvaro.work.deliveryservices.storeservice.results;

import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.util.XMLReadResult;
import com.pelvaro.work.util.XmlUtils;

import java.io.InputStream;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class DSDownloadICAFileResult {

	private static final String LAUNCH_EXP = "//launch";
	private static final String STATUS_EXP = "status";
	private static final String RESULT_EXP = "//launch/result";
	private static final String TYPE_EXP = "type";
	private static final String ICA = "ica";
	private static final String ERROR = "error";
	private static final String ERROR_EXP = "//launch/result/error/id";
	private static final String ICA_EXP = "//launch/result/ica";

	/**
	 * These default to empty strings so the comparisons at the branch never see null. If the
	 * result element or its type attribute is missing, resultType stays "" and the parse ends in
	 * the generic failure branch.
	 */
	private String launchStatus = "";
	private String resultType = "";
	private String errorId = "";

	/**
	 * Stays null until a parse finds type "ica". XPath STRING evaluation gives the text of the
	 * first ica element, or "" when there is none.
	 */
	public String icaFileStr = null;

	public DSDownloadICAFileResult() {
	}

	/**
	 * Parse the response InputStream returned by the server for the
	 * requestLaunch request.
	 * 
	 * @param serverResponse
	 *            - InputStream representation of the xml response from the
	 *            server.
	 * @return false once the ICA file has been read
	 * @throws DeliveryServicesException
	 */
	
	public boolean parseICAInputStream(InputStream serverResponse) throws DeliveryServicesException {

        // get the xml document
        XMLReadResult result = XmlUtils.readXml(serverResponse);
        // A failed read is wrapped together with its read result, so nothing below ever runs on a
        // null document.
        if (!result.isSuccess()) {
        	throw new DeliveryServicesException(result);
        }

        try {
            Document xmlDoc = result.getDocument();
            XPathFactory xpFactory = XPathFactory.newInstance();
            XPath xPath = xpFactory.newXPath();
            
            // NODE evaluation returns the first launch element in document order, or null if there
            // is none. In that case launchStatus keeps its previous value.
            Node launchNode = (Node)xPath.evaluate(LAUNCH_EXP, xmlDoc, XPathConstants.NODE);

            if (launchNode != null &&
                    launchNode.getAttributes() != null) {
            	
            	NamedNodeMap launchAttributes = launchNode.getAttributes();
            	if (launchAttributes.getNamedItem(STATUS_EXP) != null) {
            		setLaunchStatus(launchAttributes.getNamedItem(STATUS_EXP).getNodeValue());
            	}
            }

            Node resultNode = (Node)xPath.evaluate(RESULT_EXP, xmlDoc, XPathConstants.NODE);
            if (resultNode != null && resultNode.getAttributes() != null) {
            	
            		NamedNodeMap resultAttributes = resultNode.getAttributes();

            		// get the type attribute
            		if (resultAttributes.getNamedItem(TYPE_EXP) != null) {
            			this.resultType = resultAttributes.getNamedItem(TYPE_EXP).getNodeValue();
            		}
            }

            // The "ica" test ignores case, but "error" is compared case-sensitively. A type of
            // "ERROR" therefore takes the generic branch and its error id is not read.
            if (this.resultType.equalsIgnoreCase(ICA)) {
            	Logger.d("parseICAInputStream", "Successfully obtained ICA file");
            	this.icaFileStr = (String)xPath.evaluate(ICA_EXP, xmlDoc, XPathConstants.STRING);
            }
            else {
            	if (this.resultType.equals(ERROR)) {
            		// errorId is only logged here. No getter exposes it.
            		this.errorId = (String)xPath.evaluate(ERROR_EXP, xmlDoc, XPathConstants.STRING);
            		Logger.e("parseICAInputStream", "launch failed with error id = " + this.errorId);
            		throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedICAFileResponse);
            	}
            	else {
                	Logger.e("parseICAInputStream", "Launch failed with result " + this.resultType);
                    throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedICAFileResponse);
                    }
                }
               // Returning false is the only way out that does not throw, so the return value
               // carries no information beyond success.
               return false;
            } catch (XPathExpressionException e) {
            	// XPath failures reach the caller as the same exception type as every other parse
            	// failure.
            	throw new DeliveryServicesException(e);
            }
        }

	public String getLaunchStatus() {
		return launchStatus;
	}

	public void setLaunchStatus(String launchStatus) {
		this.launchStatus = launchStatus;
	}
}
