package com.pelvaro.work.util;

import com.pelvaro.work.deliveryservices.DeliveryServicesResult;

import org.w3c.dom.Document;

/**
 * The result of XmlUtils.readXml: the parsed document, or the status and exception of a failed
 * parse.
 */
public class XMLReadResult extends DeliveryServicesResult {
    private static final long serialVersionUID = 1L;

    private transient Document m_document;

    public Document getDocument() {
        return m_document;
    }

    public void setDocument(Document document) {
        m_document = document;
    }
}
