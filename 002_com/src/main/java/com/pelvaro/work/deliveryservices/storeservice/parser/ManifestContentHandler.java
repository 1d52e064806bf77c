package com.pelvaro.work.deliveryservices.storeservice.parser;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a wrapped app's manifest into a ManifestMAM and hands it to the callback at the end of the
 * document. A value is either an element with "name" and "value" attributes, or an element with
 * text and no child elements, named by its local name (for example
 * &lt;PublicKeyHash&gt;12345&lt;/PublicKeyHash&gt;). Names are kept as written; text is trimmed.
 */
public class ManifestContentHandler extends DefaultHandler {

    private final IManifestParserCallback m_callback;
    private final ManifestMAM m_manifest = new ManifestMAM();
    private final StringBuilder m_text = new StringBuilder();
    private boolean m_hasChild;

    public ManifestContentHandler(IManifestParserCallback callback) {
        m_callback = callback;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        String name = attributes.getValue("name");
        String value = attributes.getValue("value");
        if (name != null && value != null) {
            m_manifest.m_map.put(name, value);
        }
        m_text.setLength(0);
        m_hasChild = false;
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        m_text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        String name = (localName == null || localName.isEmpty()) ? qName : localName;
        int colon = name.indexOf(':');
        if (colon >= 0) {
            name = name.substring(colon + 1);
        }
        String text = m_text.toString().trim();
        if (!m_hasChild && !text.isEmpty()) {
            m_manifest.m_map.put(name, text);
        }
        m_text.setLength(0);
        m_hasChild = true;
    }

    @Override
    public void endDocument() {
        if (m_callback != null) {
            m_callback.onManifestParsed(m_manifest);
        }
    }
}
