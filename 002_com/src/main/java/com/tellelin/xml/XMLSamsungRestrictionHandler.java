/*
 * SAX handler that turns restriction XML into two parallel lists of names and values. Each parm
 * element adds its name and value attributes. Each AppToDisable element adds its own tag name and,
 * as its value, its text content. The in_innertag flag is raised only inside AppToDisable and
 * cleared by every end tag, so only that element's text is collected.
 */
package com.tellelin.xml;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class XMLSamsungRestrictionHandler extends XMLHandler {
    public static final String DISABLE_APP = "AppToDisable";

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        if (localName.equals("characteristic")) {
            in_innertag = false;
        } else if (localName.equals("parm")) {
            in_innertag = false;
            attrValue.add(attributes.getValue("name"));
            stringValue.add(attributes.getValue("value"));
        } else if (localName.equals(XMLSamsungRestrictionHandler.DISABLE_APP)) {
            in_innertag = true;
            attrValue.add(localName);
            // This empty placeholder is the value slot that characters() fills in, so the name and
            // value lists keep the same length.
            stringValue.add("");
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        in_innertag = false;
    }

    public void characters( char ch[], int start, int length) {
        if (in_innertag) {
            String str = new String (ch, start, length);
            // SAX may deliver one text node in several chunks, so each chunk is appended to the
            // last value instead of replacing it.
            stringValue.set (stringValue.size() - 1, stringValue.get (stringValue.size() - 1) + str);
        }
    }
}
