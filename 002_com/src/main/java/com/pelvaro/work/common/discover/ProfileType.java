/*
 * Device profile kinds, each holding a string equal to its constant name.
 */
package com.pelvaro.work.common.discover;

public enum ProfileType {
	FULLY_MANAGED("FULLY_MANAGED"),
	COPE("COPE"),
	COSU("COSU"),
	WP("WP"),
	LEGACY("LEGACY");
	private String profileType;

	private ProfileType(String profileType)
	{
		this.profileType = profileType;
	}
	
}
