/*
 * Holds one parsed authentication form response: its request URL, a GenericFormsParser built over
 * the XML, the postback and cancel URLs, and the form's result. All parsing happens in the private
 * constructor. Three factories reach it, starting from an HTTP response, an XML string or an
 * already parsed Document. The getters afterwards return stored values or delegate to the parser.
 */
package com.pelvaro.auth.impl;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.genericforms.GenericFormsParser;
import com.pelvaro.auth.genericforms.GenericFormsRequirement;

import java.util.ArrayList;

import javax.xml.xpath.XPathExpressionException;

import org.apache.http.HttpResponse;
import org.w3c.dom.Document;

/*
 * This class represents the "application/vnd.citrix.authenticateresponse-1+xml" xml output by the
 * forms auth component.
 */
public class ChimeraForm {

	public static final String ContentType = "application/vnd.citrix.authenticateresponse-1+xml";
	/**
	 * Base for building the postback URLs; the HTTP factory passes the URL the response actually
	 * came from.
	 */
	private AMUrl m_requestUrl;
	private GenericFormsParser m_formsParser;
	private AMUrl m_postBackUrl;
	private AMUrl m_cancelPostBackUrl;
	private Result m_result;

	AMUrl getRequestUrl() {
		return m_requestUrl;
	}
	static ChimeraForm fromHttpResponse(AMUrl actualRequestUrl, HttpResponse response) throws AuthManException {
		Document responseDocument = XmlUtils.parseXmlResponseUsingNamespaces(response);
		return new ChimeraForm(actualRequestUrl, responseDocument);
	}
	public static ChimeraForm fromCannedData(String cannedRequirementsXml) throws AuthManException {
		Document responseDocument = XmlUtils.parseXmlStringUsingNamespaces(cannedRequirementsXml);
		return new ChimeraForm(new AMUrl("https://dummy"), responseDocument); // dummy m_requestUrl
	}
	
	public static ChimeraForm fromXmlDocument(AMUrl formUrl, Document formDocument) throws AuthManException {
		return new ChimeraForm(formUrl, formDocument);
	}

	private ChimeraForm(AMUrl actualRequestUrl, Document responseDocument) throws AuthManException {
		m_requestUrl = actualRequestUrl;
		try {
			m_formsParser = GenericFormsParser.createFromDocument(responseDocument);
		} catch (XPathExpressionException e) {
			throw AuthManException.formatError(e, "A form received from '%s' could not be parsed", m_requestUrl);
		}
		// Postback and cancel URLs are built from the form's paths with m_requestUrl as the base,
		// so they depend on where the form was requested from.
		m_postBackUrl = AuthHttpUtils.constructUrlFromHostRelativePath(m_requestUrl, m_formsParser.getPostbackPath());
		m_cancelPostBackUrl = AuthHttpUtils.constructUrlFromHostRelativePath(m_requestUrl, m_formsParser.getCancelPostbackPath());
		String result = m_formsParser.getResult();
		// The result string is compared exactly, so "Success", an empty string or a missing (null)
		// result all map to unknown.
		if ("success".equals(result)) {
			m_result = Result.success;
		} else if ("more-info".equals(result)) {
			m_result = Result.more_info;
		} else if ("cancelled".equals(result)) {
			m_result = Result.cancelled;
		} else if ("update-credentials".equals(result)) {
			m_result = Result.update_credentials;
		} else if ("fail".equals(result)) {
			m_result = Result.fail;
		} else {
			m_result = Result.unknown;
		}
	}

	public AMUrl getPostBackUrl() {
		return m_postBackUrl; // POST FORM DATA TO THIS URL
	}
	public AMUrl getCancelPostBackUrl() {
		return m_cancelPostBackUrl;
	}
	public Result getResult() {
		return m_result;
	}
	public String getLogMessage() {
		return m_formsParser.getLogMessage();
	}
	public String getStatus() {
		return m_formsParser.getStatus();
	}
	public GenericFormsRequirement[] getRequirements() {
		// Copies the parser's element list into an array of exactly its size, so changes to the
		// returned array do not touch that list.
		ArrayList<GenericFormsRequirement> formElements = m_formsParser.getFormElements();
		return formElements.toArray(new GenericFormsRequirement[formElements.size()]);
	}
	public String getStateContext() {
		return m_formsParser.getStateContext();
	}
	public String getCancelButtonText() {
		return m_formsParser.getCancelButtonText();
	}
	public int getTimeoutSecs() {
		return m_formsParser.getTimeoutSecs();
	}
	GenericFormsParser getParser() {
		return m_formsParser;
	}
	/*
	 * Result values of the form:
	 *
	 *   "more-info", "cancelled", "fail", "update-credentials", "success";
	 *   anything else maps to unknown.
	 */
	public enum Result {
		more_info,
		cancelled,
		fail,
		update_credentials,
		success,
		unknown
	}
}
