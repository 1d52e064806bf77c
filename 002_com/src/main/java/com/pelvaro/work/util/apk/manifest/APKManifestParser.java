/*
 * Builds device-requirement records from an XML stream by acting as a SAX content handler. Each
 * start tag is dispatched on its local name: a filter element starts a fresh ApkManifest, and
 * uses-feature, supports-screens, uses-configuration and uses-library elements add entries to
 * whichever manifest is current. When a filter element closes, the current manifest is handed to
 * the callback, so a consumer receives one manifest per filter in document order. Character data
 * is buffered between start tags, but nothing here reads it.
 */
package com.pelvaro.work.util.apk.manifest;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class APKManifestParser implements ContentHandler {

	private static final String APP_FILTER = "filter";

	/**
	 * Replaced at each filter start tag. The object passed to the callback is this same instance,
	 * and no later element writes to it once the next filter begins.
	 */
	private ApkManifest m_apkmanifest;

	/**
	 * Stays null when the no-argument constructor is used, and then endElement never reports
	 * anything.
	 */
	private IAPKManifestParserCallback m_filterParserCallback;

	/**
	 * Filled by characters and emptied at the end of every startElement.
	 */
	private StringBuilder m_element;

	private static final int ALLOC_SIZE = 256;

	public APKManifestParser() {
		m_element = new StringBuilder(ALLOC_SIZE);
		m_apkmanifest = new ApkManifest();
	}

	/**
	 * A null callback is rejected here, so an instance built with this constructor reports every
	 * closing filter element.
	 */
	public APKManifestParser(IAPKManifestParserCallback filterParserCallback) {
		this();
		if (filterParserCallback == null) {
			throw new IllegalArgumentException("callback");
		}
		m_filterParserCallback = filterParserCallback;
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// SAX may deliver one text run over several calls, so text is appended rather than
		// assigned.
		m_element.append(ch, start, length);
	}

	@Override
	public void endDocument() throws SAXException {

	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// The name match is case-sensitive here but case-insensitive in startElement, so only a
		// closing tag named exactly "filter" triggers the callback.
		if (APP_FILTER.equals(localName) && m_filterParserCallback != null) {
			m_filterParserCallback.onApkManifestParsed(m_apkmanifest);
		}
	}

	@Override
	public void endPrefixMapping(String prefix) throws SAXException {

	}

	@Override
	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {

	}

	@Override
	public void processingInstruction(String target, String data) throws SAXException {

	}

	@Override
	public void setDocumentLocator(Locator locator) {

	}

	@Override
	public void skippedEntity(String name) throws SAXException {

	}

	@Override
	public void startDocument() throws SAXException {

	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {

		// A new manifest is started at each filter element. The branches below write into it;
		// elements before the first filter element go into a manifest that is never reported.
		if (APP_FILTER.equalsIgnoreCase(localName)) {

			m_apkmanifest = new ApkManifest();
		} else if (ApkManifestConstants.MANIFEST_USES_FEATURE.equalsIgnoreCase(localName)) {

			ApkManifest.ManifestUsesFeature feature = new ApkManifest.ManifestUsesFeature();
			// getIndex returns -1 when the attribute is absent; the value is still checked for
			// null before use.
			int index = atts.getIndex(ApkManifestConstants.QNAME_ATTR_NAME);

			if (index != -1) {

				String attsName = atts.getValue(ApkManifestConstants.QNAME_ATTR_NAME);
				if (attsName != null) {

					// Found the attribute, and it is there
					feature.m_attsName = attsName;
				}
			}

			index = atts.getIndex(ApkManifestConstants.QNAME_ATTR_REQUIRED);

			if (index != -1) {

				String attsRequired = atts.getValue(ApkManifestConstants.QNAME_ATTR_REQUIRED);
				// Boolean.valueOf yields true only for "true" in any letter case: "TRUE" gives
				// true, while "yes" or "1" give false.
				if (attsRequired != null) {

					// Found the attribute, and it is there
					feature.m_bRequired = Boolean.valueOf(attsRequired);
				}
			}

			index = atts.getIndex(ApkManifestConstants.QNAME_ATTR_GLESVERSION);

			if (index != -1) {

				String attsGlEsVersion = atts.getValue(ApkManifestConstants.QNAME_ATTR_GLESVERSION);
				if (attsGlEsVersion != null) {
					// Found the attribute, and it is there
					try {
						// Only a plain decimal integer parses. A value such as "2.0" throws, the
						// exception is swallowed, and the field keeps its initial value.
						feature.m_attsGlEsVersion = Integer.parseInt(attsGlEsVersion);
					} catch (NumberFormatException e) {
					}
				}
			}

			// The feature is added even when none of its attributes were found.
			m_apkmanifest.getUsesFeatureList().add(feature);

		} else if (ApkManifestConstants.MANIFEST_SUPPORTS_SCREENS.equalsIgnoreCase(localName)) {

			// Every attribute whose value is not "true" (ignoring case) is listed by local name as
			// unsupported. For example, smallScreens="false" adds "smallScreens", while
			// largeScreens="true" adds nothing.
			for (int x = 0; x < atts.getLength(); x++ ) {
				if (!Boolean.valueOf(atts.getValue(x))) {
					m_apkmanifest.getNotSupportedScreenList().add(atts.getLocalName(x));
				}
			}
		} else if (ApkManifestConstants.MANIFEST_USES_CONFIGURATION.equalsIgnoreCase(localName)) {

			int index = atts.getIndex(ApkManifestConstants.QNAME_ATTR_FIVEWAYNAV);
			if (index != -1) {

				String attsFiveWayNav = atts.getValue(ApkManifestConstants.QNAME_ATTR_FIVEWAYNAV);

				if (attsFiveWayNav != null) {
					// The two boolean settings are recorded by bare attribute name, and only when
					// their value is "true".
					if (Boolean.valueOf(attsFiveWayNav)) {
						// Found the attribute set to true
						m_apkmanifest.getconfigurationList().add(ApkManifestConstants.QNAME_ATTR_FIVEWAYNAV);
					} 
				}
			}

			index = atts.getIndex(ApkManifestConstants.QNAME_ATTR_HARDKEYBOARD);
			if (index != -1) {

				String attsHardKeyboard = atts.getValue(ApkManifestConstants.QNAME_ATTR_HARDKEYBOARD);

				if (attsHardKeyboard != null) {
					if (Boolean.valueOf(attsHardKeyboard)) {
						// Found the attribute set to true
						m_apkmanifest.getconfigurationList().add(ApkManifestConstants.QNAME_ATTR_HARDKEYBOARD);
					} 
				}
			}

			// The valued settings are recorded as attribute name, delimiter and raw value, with no
			// check of the value.
			index = atts.getIndex(ApkManifestConstants.QNAME_ATTR_KEYBOARDTYPE);
			if (index != -1) {

				String attsKeyboardType = atts.getValue(ApkManifestConstants.QNAME_ATTR_KEYBOARDTYPE);

				if (attsKeyboardType != null) {

					// Found the attribute
					m_apkmanifest.getconfigurationList().add(ApkManifestConstants.QNAME_ATTR_KEYBOARDTYPE + ApkManifestConstants.MANIFEST_ELE_DELIMITER + attsKeyboardType);
				}
			}

			index = atts.getIndex(ApkManifestConstants.QNAME_ATTR_NAVIGATION);
			if (index != -1) {

				String attsNavigation = atts.getValue(ApkManifestConstants.QNAME_ATTR_NAVIGATION);

				if (attsNavigation != null) {

					// Found the attribute
					m_apkmanifest.getconfigurationList().add(ApkManifestConstants.QNAME_ATTR_NAVIGATION + ApkManifestConstants.MANIFEST_ELE_DELIMITER + attsNavigation);
				}
			}

			index = atts.getIndex(ApkManifestConstants.QNAME_ATTR_TOUCHSCREEN);
			if (index != -1) {

				String attsTouchScreen = atts.getValue(ApkManifestConstants.QNAME_ATTR_TOUCHSCREEN);

				if (attsTouchScreen != null) {

					// Found the attribute
					m_apkmanifest.getconfigurationList().add(ApkManifestConstants.QNAME_ATTR_TOUCHSCREEN + ApkManifestConstants.MANIFEST_ELE_DELIMITER + attsTouchScreen);
				}
			}

		} else if (ApkManifestConstants.MANIFEST_USES_LIBRARY.equalsIgnoreCase(localName)) {

			int indexReq = atts.getIndex(ApkManifestConstants.QNAME_ATTR_REQUIRED);
			int indexAtts = atts.getIndex(ApkManifestConstants.QNAME_ATTR_NAME);

			// Net effect: the library name is added when required is absent or "true" (ignoring
			// case). A required value of "false" or anything else skips the library.
			if (indexReq != -1) {
				String attsReq = atts.getValue(ApkManifestConstants.QNAME_ATTR_REQUIRED);
				if (attsReq != null) {

					// Found the attribute, and it is there
					if (Boolean.valueOf(attsReq) && indexAtts != -1) {

						String attsName = atts.getValue(ApkManifestConstants.QNAME_ATTR_NAME);
						if (attsName != null) {
							m_apkmanifest.getUsesLibraryList().add(attsName);
						}
					} 
				} else if (indexReq == -1 && indexAtts != -1) {

					String attsName = atts.getValue(ApkManifestConstants.QNAME_ATTR_NAME);
					if (attsName != null) {
						m_apkmanifest.getUsesLibraryList().add(attsName);
					}

				}
			} else if (atts.getIndex(ApkManifestConstants.QNAME_ATTR_NAME) != -1) {

				String attsName = atts.getValue(ApkManifestConstants.QNAME_ATTR_NAME);
				if (attsName != null) {

					// Found the attribute, and it is there
					m_apkmanifest.getUsesLibraryList().add(attsName);
				}
			}
		}

		// Reset the collected character data
		m_element.setLength(0);
	}

	@Override
	public void startPrefixMapping(String prefix, String uri) throws SAXException {
	}

	/**
	 * If the implementation throws SAXException, the exception propagates out of endElement and
	 * ends the parse.
	 */
	public interface IAPKManifestParserCallback {
		void onApkManifestParsed(ApkManifest apkManifestParser) throws SAXException;
	}
}
