package com.pelvaro.work.util;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Builds a DOM from SAX events into the document given (XmlUtils parses with SAX so that its
 * parser's entity settings apply). Elements and attributes keep their namespace only when the
 * parser reports one; text is appended to the open element, and text outside the root is dropped.
 */
public class XMLDOMHandler extends DefaultHandler {

    private final Document m_document;
    private Node m_current;

    public XMLDOMHandler(Document document) {
        m_document = document;
        m_current = document;
    }

    public Document getDocument() {
        return m_document;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        String name = (qName == null || qName.isEmpty()) ? localName : qName;
        Element element = (uri == null || uri.isEmpty())
                ? m_document.createElement(name)
                : m_document.createElementNS(uri, name);
        for (int i = 0; i < attributes.getLength(); i++) {
            String attrUri = attributes.getURI(i);
            String attrName = attributes.getQName(i);
            if (attrName == null || attrName.isEmpty()) {
                attrName = attributes.getLocalName(i);
            }
            if (attrUri == null || attrUri.isEmpty()) {
                element.setAttribute(attrName, attributes.getValue(i));
            } else {
                element.setAttributeNS(attrUri, attrName, attributes.getValue(i));
            }
        }
        m_current.appendChild(element);
        m_current = element;
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        m_current = m_current.getParentNode();
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        if (m_current == m_document) {
            return;
        }
        String text = new String(ch, start, length);
        Node last = m_current.getLastChild();
        if (last != null && last.getNodeType() == Node.TEXT_NODE) {
            last.setNodeValue(last.getNodeValue() + text);
        } else {
            m_current.appendChild(m_document.createTextNode(text));
        }
    }
}
