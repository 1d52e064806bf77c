/*
 * Compile-time flags marking this as an official, non-debug build, plus a fixed build label
 * string.
 */
package com.cisco.anyconnect.vpn.android.service;

public class BuildStamp {
	public static final boolean OFFICIAL_BUILD = true;
	
	public static final boolean DEBUG_BUILD = false;
	
	public static final String BUILDSTAMP = "Built at Tue Apr 14 14:37:14 EDT 2015";
}
