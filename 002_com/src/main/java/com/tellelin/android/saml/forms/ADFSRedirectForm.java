package com.tellelin.android.saml.forms;

import com.pelvaro.work.log.Logger;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The auto-posting form that the federation server returns after sign-in: the form's action and
 * the value of its SAMLResponse input, read from the html as CustomForm reads its form.
 */
public class ADFSRedirectForm {

	private static Logger logger = Logger.getLogger("ADFSRedirectForm");
	private String action;
	private String samlResponse;

	public ADFSRedirectForm(String html) {
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser sp = spf.newSAXParser();
			sp.parse(new ByteArrayInputStream(html.getBytes("UTF-8")), new DefaultHandler() {
				public void startElement(String url, String localName, String qName, Attributes attr)
						throws SAXException {
					if ("form".equalsIgnoreCase(qName) && action == null) {
						action = attr.getValue("action");
					} else if ("input".equalsIgnoreCase(qName) && "SAMLResponse".equals(attr.getValue("name"))) {
						samlResponse = attr.getValue("value");
					}
				}
			});
		} catch (Exception e) {
			logger.e("", e);
		}
	}

	public String getAction() {
		return action;
	}

	public String getSAMLResponse() {
		return samlResponse;
	}
}
