/*
 * Shared sentinel values, request codes, keywords and profile type codes. Several ids use -1 as
 * their "none" or "not checked" marker, so those constants compare equal to each other.
 */
package com.pelvaro.work.database.helpers;

public class Constants
{
	public static final int RESERVED_SHORTCUT_COOKIE_VALUE = -1;
	public static final String INVALID_PKG_ID = "invalid";
	public static final int INVALID_ROW_ID = -1;
	
	// If device is not checked for DM (for given user)
	public static final int DEVICE_NOT_CHECKED = -1;
	
	public static final int INVALID_DEVICE_MANAGEMENT_ID = -1;

	public static final int REQCODE_VPN_LAUNCH_ACTIVITY = 1001;

	public static final char SEPARATOR = ',';
	public static final String REQUIRED_KEYWORD = "REQUIRED";

	public static final String DO_NOT_SHOW_ON_SH_MY_APPS_KEYWORD = "DONOTSHOWONSHMYAPPS";

	/**
	 * Profile types are distinct integer codes from 0 to 5, so a stored value outside that range
	 * matches none of them.
	 */
	public static final int PROFILE_TYPE_PNA = 0;
	public static final int PROFILE_TYPE_WI = 1;
	public static final int PROFILE_TYPE_STOREFRONT = 2;
	public static final int PROFILE_TYPE_AGPNA = 3;
	public static final int PROFILE_TYPE_AGDS = 4;
	public static final int PROFILE_TYPE_ZDM = 5;
}
