/*
 * Builds a description of a login form by parsing two documents with SAX: the configuration XML
 * from zdm and the HTML of the login page. The configuration step creates the custom fields and
 * records the user and password field names. The HTML step then copies matching input values into
 * those fields and records the form action. The constructor runs both handlers in that order on
 * one parser, and both handlers write into the enclosing instance's public fields.
 */
package com.tellelin.android.saml.forms;

import com.pelvaro.work.log.Logger;

import java.io.ByteArrayInputStream;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CustomForm {

	private static Logger logger = Logger.getLogger("CustomForm");
	public String userField;
	public String passwordField;
	public String action;
	public HashMap<String, CustomField> customFields;

	public class CustomField {
		public String name;
		public String value;
		public boolean isProvided;
		public String defaultValue;
	
		public String toString() {
			return name + "|" + value + "|" + isProvided + "|" + defaultValue;
		}
	}

	/**
	 * Reads the field metadata from the config pulled from zdm, then the
	 * field values and the form action from the html.
	 * 
	 * @param configXml
	 *            form and field metadata
	 * @param html
	 *            html received in a 200 response - hopefully it's a form.
	 */
	public CustomForm(String configXml,
			String html) {
		try {
			// Created before parsing because both handlers read and write this map, which is keyed
			// by field name.
			customFields = new HashMap<String, CustomField>();
			

			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

			SAXParser sp = spf.newSAXParser();
			DefaultHandler configXmlHandler = this.getConfigHandler();
			// The config must be parsed first: the form handler only fills fields that are already
			// in the map.
			sp.parse(new ByteArrayInputStream(configXml.getBytes("UTF-8")),
					configXmlHandler);
			DefaultHandler htmlHandler = this.getFormHandler();
			sp.parse(new ByteArrayInputStream(html.getBytes("UTF-8")),
					htmlHandler);
			// set any values that weren't found on form
			for (CustomField field : customFields.values()) {
				// This loop runs only if both parses succeed; the catch below skips it, so
				// defaults stay unapplied. The HTML is parsed as XML, so it must be well-formed.
				if (field.value == null)// set the default value of needed
					field.value = field.defaultValue;
			}

		} catch (Exception e) {
			logger.e("", e);
		}
	}

	private DefaultHandler getConfigHandler() {
		return new DefaultHandler() {
			String currentName;// current element that's getting parsed...
			CustomField currentCustomField;

			public void startElement(String url, String localName,
					String qName, Attributes attr) throws SAXException {
				this.currentName = qName;

				// Each customFields element starts a new field, and the fieldname, defaultvalue
				// and isprovided text that follows applies to it.
				if (qName.equals("customFields")) {
					// found new custom field section, create object and stash
					// instance
					currentCustomField = new CustomField();
				}
			}

			public void characters(char[] text, int start, int length)
					throws SAXException {

				String value = new String(text, start, length);
				// Reset to null by every end tag, so text between elements is dropped.
				if (currentName == null)
					return;
				if (currentName.equals("fieldname")) {
					currentCustomField.name = value;
					// The field is stored as soon as its name is read, so later properties still
					// reach the stored object. A repeated name replaces the earlier entry.
					customFields.put(value, currentCustomField);
				} else if (currentName.equals("defaultvalue")) {
					currentCustomField.defaultValue = value;
				} else if (currentName.equals("isprovided")) {
					// Only "true", in any case, gives true; any other text gives false.
					currentCustomField.isProvided = Boolean
							.parseBoolean(value);
				} else if (currentName.equals("passwordfield")) {
					passwordField = value;
				} else if (currentName.equals("usernamefield")) {
					userField = value;
				}

			}

			public void endElement(String uri, String localName, String qName)
					throws SAXException {
				this.currentName = null;
			}
			
		};
	}

	private DefaultHandler getFormHandler() {
		return new DefaultHandler() {
			CustomField currentCustomField = null;

			public void startElement(String url, String localName,
					String qName, Attributes attr) throws SAXException {
				if ("input".equals(qName)) {
					// Inputs whose name is not a configured field are ignored. An input with no
					// value attribute leaves the value null, so the default fills it later.
					currentCustomField = customFields.get(attr.getValue("name"));
					String value = attr.getValue("value");
					if (currentCustomField != null && value != null) {
							currentCustomField.value = value;
							logger.d("setting "
									+ currentCustomField.name
									+ " to "
									+ currentCustomField.value);
					}
					currentCustomField = null;
				} else if ("form".equals(qName)) {
					// Each form element overwrites action, so the last form in the page wins.
					for (int i = 0; i < attr.getLength(); i++) {
						if ("action".equals(attr.getQName(i))) {
							action = attr.getValue(i);
						}
					}
				}

			}

		};
	}
	
	public String toString() {

		StringBuilder s = new StringBuilder();
		for (CustomField f : customFields.values()) 
			s.append(f.name + "=" + f.value + "\r\n");
		
		s.append("user field is " + userField + "\r\n");
		s.append("password field is " + passwordField + "\r\n");
		s.append("action is " + action);
		
		return s.toString();
	}

}
