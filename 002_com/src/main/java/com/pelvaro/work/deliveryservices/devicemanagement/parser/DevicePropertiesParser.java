/*
 * Reads the device name from a parsed XML document with an XPath query and holds it for
 * getDeviceName.
 */
package com.pelvaro.work.deliveryservices.devicemanagement.parser;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;

public class DevicePropertiesParser {

	public static final String NAME_EXP = "/Device/name";
	
	/**
	 * Stays null until parseDeviceProperties runs; after that it is never null.
	 */
	private String m_deviceName = null;

    /**
     * Parses at once, so a parser from this factory already has its name filled.
     */
    public static DevicePropertiesParser createFromDocument(Document document) throws XPathExpressionException
    {
        DevicePropertiesParser parser = new DevicePropertiesParser();
        parser.parseDeviceProperties(document);
        return parser;
    }

	///Input is an XML file of the following Format:
	///<Device>
	///	<name>device-name</name>
	///</Device>
	public void parseDeviceProperties(Document document) throws XPathExpressionException {

		XPath xPath = XPathFactory.newInstance().newXPath();

		// Evaluating as STRING returns an empty string, not null, when no /Device/name node
		// matches.
		String deviceName = (String) xPath.evaluate(NAME_EXP, document,
				XPathConstants.STRING);

		m_deviceName = deviceName;
	}
	
	public String getDeviceName()
    {
        return m_deviceName;
    }
}
