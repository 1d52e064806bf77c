package com.pelvaro.work.deliveryservices.storeservice.parser;

import org.xml.sax.SAXException;

/**
 * Called by ResourcesContentHandler for each resource element parsed; throwing stops the parse.
 */
public interface IResourceParserCallback
{
	void onResourceParsed(Resource resource) throws SAXException;
}
