package com.pelvaro.work.uriparsers;

import android.net.Uri;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of the parsers for the app's own URIs: checks the URI's syntax and keeps its query
 * parameters (decoded) in m_queryStringMap for the subclass's getters.
 */
public class CtxsUriParser
{
	protected final Map<String, String> m_queryStringMap = new HashMap<String, String>();

	public CtxsUriParser(String uri) throws URISyntaxException, NumberFormatException
	{
		if (uri == null)
		{
			throw new URISyntaxException("null", "no URI");
		}
		// Validates the syntax; throws URISyntaxException on a malformed URI.
		new URI(uri);
		Uri parsed = Uri.parse(uri);
		for (String name : parsed.getQueryParameterNames())
		{
			m_queryStringMap.put(name, parsed.getQueryParameter(name));
		}
	}
}
