/*
 * Parses a URI through the base parser and exposes the value of its "ctfData" query parameter as
 * the token.
 */
package com.pelvaro.work.uriparsers;

import java.net.URISyntaxException;

public class ImportRSATokenUriParser extends CtxsUriParser
{
	public ImportRSATokenUriParser(String uri) throws URISyntaxException, NumberFormatException
	{
		super(uri);
	}

	public String getToken()
	{		
		return m_queryStringMap.get("ctfData");
	}	
}
