package com.pelvaro.work.deliveryservices.storeservice;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The properties of a subscription update: each key with its values, in the order added.
 */
public class SubscriptionData {
	public LinkedHashMap<String, ArrayList<String>> m_propertyHashMap = new LinkedHashMap<String, ArrayList<String>>();

	/** Adds a value to the key's list. */
	public void addProperty(String key, String value) {
		ArrayList<String> values = m_propertyHashMap.get(key);
		if (values == null) {
			values = new ArrayList<String>();
			m_propertyHashMap.put(key, values);
		}
		values.add(value);
	}
}
