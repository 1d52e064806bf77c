package com.pelvaro.auth.impl.messages;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

/**
 * A request message that is sent as an XML document.
 */
public interface XmlSerializable {

    Document getAsXmlDocument() throws ParserConfigurationException;
}
