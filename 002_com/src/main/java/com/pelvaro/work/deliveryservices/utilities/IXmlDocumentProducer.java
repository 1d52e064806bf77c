package com.pelvaro.work.deliveryservices.utilities;

import org.w3c.dom.Document;

import javax.xml.parsers.ParserConfigurationException;

/**
 * A request body that writes itself as an XML document (posted by the delivery-service clients).
 */
public interface IXmlDocumentProducer {
    Document getAsXmlDocument() throws IllegalStateException, ParserConfigurationException;
}
