/*
 * Collects namespace URI to prefix bindings in a URI-sorted map, ignoring repeated prefixes for a
 * URI, then builds a NamespaceContextMapper, which also adds the standard xml and xmlns bindings
 * when absent.
 */
package com.pelvaro.auth.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.namespace.NamespaceContext;

public class NamespaceContextMapperBuilder {
	Map<String, List<String>> m_map;
	public NamespaceContextMapperBuilder() {
		reset();
	}
	public void add (String uri, String prefix) {
		List<String> prefixList = m_map.get(uri);
		if (prefixList == null) {
			prefixList = new ArrayList<String>();
			m_map.put(uri, prefixList);
		}
		if (!prefixList.contains(prefix)) {
			prefixList.add(prefix);
		}
	}
	
	public void reset() {
		m_map = new TreeMap<String, List<String>>();
	}
	
	/**
	 * The mapper copies the map, so later add or reset calls leave contexts already created
	 * unchanged.
	 */
	public NamespaceContext createNamespaceContext() {
		return new NamespaceContextMapper(m_map);
	}
	
}
