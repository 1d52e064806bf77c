/*
 * Holds display, client address and client name, and serializes them as a DOM Document through
 * IXmlDocumentProducer. Each call to getAsXmlDocument builds a fresh document with a launchparams
 * root carrying the namespace as an xmlns attribute. It then appends one child element per
 * non-null value, always in the order clientName, clientAddress, display. For example, name "pc1",
 * address null and display "0" give a root with clientName "pc1" followed by display "0".
 */
package com.pelvaro.work.deliveryservices.storeservice;

import com.pelvaro.work.deliveryservices.utilities.IXmlDocumentProducer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class LaunchParametersDto implements IXmlDocumentProducer {

	public static final String RootElementName = "launchparams";
	public static final String Namespace = "http://pelvaro.com/delivery-services/1-0/launchparams";

	public static final String ClientNameElementName = "clientName";
	public static final String ClientAddressElementName = "clientAddress";
	public static final String DisplayElementName = "display";
	
	private String m_display;
	private String m_clientAddress;
	private String m_clientName;
	
	public LaunchParametersDto(String display, String clientAddress, String clientName) {
		
		m_display = display;
		m_clientAddress = clientAddress;
		m_clientName = clientName;
	}
	
	public String getDisplay() {
		return m_display;
	}

	public String getClientAddress() {
		return m_clientAddress;
	}
	
	public String getClientName() {
		return m_clientName;
	}

	@Override
	public Document getAsXmlDocument() throws IllegalStateException, ParserConfigurationException {		
		
		// A new factory and builder are created on each call, so no parser state is shared between
		// calls.
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
		Document doc = dBuilder.newDocument();
		Element rootElement = doc.createElement(RootElementName);
		// createElement makes elements without a namespace URI, so the namespace exists only as a
		// plain attribute that appears when the document is serialized.
		rootElement.setAttribute("xmlns", Namespace);
		doc.appendChild(rootElement);
		
		// Null values are left out, while an empty string still produces an empty element.
		if (m_clientName != null)
		{			
			Element clientNameElement = doc.createElement(ClientNameElementName);
			rootElement.appendChild(clientNameElement);
			// Values go in as text nodes, so characters such as < are escaped when the document is
			// serialized.
			clientNameElement.appendChild(doc.createTextNode(m_clientName));
		}
		
		if (m_clientAddress != null)
		{			
			Element clientAddressElement = doc.createElement(ClientAddressElementName);
			rootElement.appendChild(clientAddressElement);
			clientAddressElement.appendChild(doc.createTextNode(m_clientAddress));
		}
		
		if (m_display != null) 			
		{
			Element displayElement = doc.createElement(DisplayElementName);
			rootElement.appendChild(displayElement);
			displayElement.appendChild(doc.createTextNode(m_display));
		}
		
        return doc;					
	}
}
