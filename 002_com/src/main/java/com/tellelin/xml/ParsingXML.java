package com.tellelin.xml;

import android.content.Context;

import com.pelvaro.work.log.Logger;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Parses an XML document with an XMLHandler and gives its names (getNom) and values (getValeur)
 * as two parallel lists. A parse error is logged and leaves the lists with what was read before
 * it; an instance made without a document reads nothing and keeps both lists empty.
 */
public class ParsingXML {
	private static final Logger logger = Logger.getLogger(ParsingXML.class.getSimpleName());

	private final String xml;
	private ArrayList<String> nom = new ArrayList<String>();
	private ArrayList<String> valeur = new ArrayList<String>();

	public ParsingXML() {
		this(null);
	}

	public ParsingXML(String xml) {
		this.xml = xml;
	}

	/**
	 * Parses the document given to the constructor with a fresh XMLHandler.
	 */
	public void read(Context context) {
		if (xml == null) {
			logger.d("no document to parse");
			return;
		}
		XMLHandler handler = new XMLHandler();
		read(xml, handler);
		nom = new ArrayList<String>(handler.getNameList());
		valeur = new ArrayList<String>(handler.getValueList());
	}

	/**
	 * Parses the given document into the given handler, with namespaces on so that the handler
	 * sees local names.
	 */
	public void read(String document, XMLHandler handler) {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			SAXParser parser = factory.newSAXParser();
			XMLReader reader = parser.getXMLReader();
			reader.setContentHandler(handler);
			reader.parse(new InputSource(new StringReader(document)));
		} catch (Exception e) {
			logger.e("cannot parse the document", e);
		}
	}

	public ArrayList<String> getNom() {
		return nom;
	}

	public ArrayList<String> getValeur() {
		return valeur;
	}
}
