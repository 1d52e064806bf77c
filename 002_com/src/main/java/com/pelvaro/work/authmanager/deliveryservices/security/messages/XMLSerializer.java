package com.pelvaro.work.authmanager.deliveryservices.security.messages;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

/** A message that the client sends to the store as an XML document. */
public interface XMLSerializer {
    Document getAsXmlDocument() throws IllegalStateException, ParserConfigurationException;
}
