/*
 * Lists three kinds of importable item, with a case-insensitive name check that returns false for
 * an unknown or null name.
 */
package com.cisco.anyconnect.vpn.android.service.helpers.uri;

public enum ImportTypes {
	pkcs12,
	profile,
	localization;

	public static boolean isValid(String testValue) {
		
		boolean validScheme = false;
		ImportTypes[] importValues = values();
		for(ImportTypes value : importValues) {
			if(value.toString().equalsIgnoreCase(testValue)) {
				validScheme = true;
				break;
			}
		}
		return validScheme;
	}
}
