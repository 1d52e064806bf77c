/*
 * Keeps the Resource last reported by the parser in a public field; each later report replaces it.
 */
package com.pelvaro.work.deliveryservices.storeservice.parser;

import org.xml.sax.SAXException;

public class SingleResourceParserCallback implements IResourceParserCallback
{
	public Resource m_Resource = null;

	@Override
	public void onResourceParsed(Resource resource) throws SAXException
	{
		m_Resource = resource;
	}

}
