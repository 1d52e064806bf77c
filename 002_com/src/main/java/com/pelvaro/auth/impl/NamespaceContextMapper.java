package com.pelvaro.auth.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

/**
 * NamespaceContext backed by a map from namespace URI to prefixes; the xml and xmlns bindings are
 * always present.
 */
public class NamespaceContextMapper implements NamespaceContext {
	
	
	private final Map<String, List<String>> m_UriToNnamespaces;
	
	public NamespaceContextMapper(Map<String, List<String>> map) {
		m_UriToNnamespaces = addConstants(map);
	}

	// Search sequentially thru map values to find a prefix which matches the
	// specified prefix parameter.
	@Override
	public String getNamespaceURI(String prefix) {
		// A null prefix throws IllegalArgumentException. The search is linear; if a prefix is
		// bound to several URIs, the first URI in sorted order wins.
		if (verifyNotNull(prefix) != null) {
			for (String uri : m_UriToNnamespaces.keySet()) {
				for (String pfx : m_UriToNnamespaces.get(uri)) {
					if (pfx.equals(prefix)) {
						return uri;
					}
				}
			}
		}
		return null;
	}

	// Get a specified prefix corresponding to Namespace uri. If multiple
	// prefixes have the same uri key, only prefix corresponding to the
	// first is returned.
	@Override
	public String getPrefix(String uri) {
		if (verifyNotNull(uri) != null) {
			List<String> prefixes = getPrefixesForURI(uri);
			// A URI with no prefixes, or with an empty list, gives null.
			if (prefixes != null && prefixes.size() > 0) {
				return prefixes.get(0);
			}
		}
		return null;
	}

	// returns an iterator over all prefixes for the specified uri.
	@Override
	public Iterator getPrefixes(String uri) {
		// An unknown URI gives an empty iterator, not null.
		verifyNotNull(uri);
		List<String> list = getPrefixesForURI(uri);
		if (list != null) {
			return list.iterator();
		}
		return new ArrayList<String>().iterator();
	}

	private String verifyNotNull(String val) {
		if (val == null) {
			throw new IllegalArgumentException();
		}
		return val;
	}

	private List<String> getPrefixesForURI(String uri) {
		return m_UriToNnamespaces.get(uri);
	}
	
	/**
	 * Caller bindings for the xml or xmlns URIs are kept as given; the standard prefix is added
	 * only when the URI is absent.
	 */
	private Map<String, List<String>> addConstants(Map<String, List<String>> map) {
		// make a copy since we don't want to modify the callers map.
		Map<String, List<String>> copy = cloneMap (map);
		if (!copy.containsKey(XMLConstants.XML_NS_URI)) {
			List<String> list = new ArrayList<String>();
			list.add(XMLConstants.XML_NS_PREFIX);
			copy.put(XMLConstants.XML_NS_URI, list);
		}
		if (!copy.containsKey(XMLConstants.XMLNS_ATTRIBUTE_NS_URI)) {
			List<String> list = new ArrayList<String>();
			list.add(XMLConstants.XMLNS_ATTRIBUTE);
			copy.put(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, list);
		}
		return Collections.unmodifiableMap(copy);
	}
	
	private Map<String, List<String>> cloneMap(Map<String, List<String>> map) {
		Map<String, List<String>> clone = new TreeMap<String, List<String>>();
		for (String uri : map.keySet()) {
			List<String> newList = new ArrayList<String>(); 
			for (String pfx : map.get(uri)) {
				newList.add(pfx);
			}
			clone.put(uri, newList);
		}
		return clone; 
	}

}
