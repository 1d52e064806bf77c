/*
 * Splits comma-separated key=value items, trims both sides and strips quotes. Items without "="
 * are skipped, later duplicate keys overwrite earlier ones, and only the first "=" separates, so
 * a=b=c maps a to b=c.
 */
package com.pelvaro.work.authmanager.storefront;

import java.util.Hashtable;
import java.util.Map;

class PairParser {
	public static Map<String,String> ParsePairs(String value)
	{	
		Hashtable<String,String> pairs = new Hashtable<String,String>();
		String[] items = value.split(",");
		for (String item : items) {
			String[] pair = item.split("=",2);
			if (pair.length == 2)
			{
				pair[0] = pair[0].trim();
				pair[1] = pair[1].trim();
	        	if (pair[1].contains("\""))
	        	{
	        		pair[1] = pair[1].replace("\"", "");
	        	} else if (pair[1].contains("\'")) {
	        		pair[1] = pair[1].replace("'", "");
	        	}
	        	
	        	pairs.put(pair[0], pair[1]);
	        }
		}
	
		return pairs;
	}
}
