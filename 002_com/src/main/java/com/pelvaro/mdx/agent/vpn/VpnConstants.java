/*
 * Holds the shared values used when exchanging data with the VPN service: integer message codes
 * grouped by range and string keys for named parameters. The 5xxx codes are state changes, 6xxx
 * are commands, and 7xxx are errors. The keys cover the profile id, address, cookie, pinned keys,
 * app lists and the accepted-certificate key store. Sender and receiver must use identical values,
 * so changing a number or key string breaks the match between them.
 */
package com.pelvaro.mdx.agent.vpn;

public class VpnConstants {

/**
 * Each range is kept apart (5001 upward, 6001 upward, 7000 upward), so a message's what value
 * alone tells which group it belongs to.
 */
public static final int MSG_VPN_ESTABLISHED 	= 5001;
public static final int MSG_VPN_DISCONNECTED 	= 5002;
public static final int MSG_SESSION_TIMEOUT 	= 5003;

public static final int MSG_STOP_VPN_SERVICE 	= 6001;
public static final int MSG_ADD_APP 	 		= 6002;
public static final int MSG_DELETE_APP 	 		= 6003;
public static final int MSG_RECONNECT	 		= 6004;
public static final int MSG_RESTART_VPN_SERVICE	 = 6005;

/**
 * 7000 is the generic error and 7001 through 7008 are specific ones. A new error code needs an
 * unused 7xxx value to avoid colliding with these.
 */
public static final int MSG_ERROR_UNKNOWN 		= 7000;
public static final int MSG_ERROR_INVALID_COOKIE = 7001;
public static final int MSG_ERROR_GETCONFIG 	= 7002;
public static final int MSG_ERROR_INVALIDCONFIG = 7003;
public static final int MSG_ERROR_DNS 			= 7004;
public static final int MSG_ERROR_SSLEXCEPTION 	= 7005;
public static final int MSG_ERROR_INTERFACE_CREATION = 7006;
public static final int MSG_ERROR_INVALID_PARAMS = 7007;
public static final int MSG_ERROR_UNEXPECTED = 7008;

/**
 * 1001 lies outside all three message ranges, so it cannot be confused with any of the codes
 * above.
 */
public static final int VPN_LAUNCH_ACTIVITY = 1001;

public static final String PROFILE_ID = "PROFILE_ID";
public static final String PORT = "PORT";
public static final String ADDRESS = "ADDRESS";
public static final String USERAGENT = "USERAGENT";
public static final String COOKIE = "COOKIE";
public static final String VPN_CONFIG_FILE_LOCATION = "VPN_CONFIG_FILE_LOCATION"; 
public static final String SCHEME = "SCHEME";
public static final String MDM_URL ="MDM_URL";
public static final String MESSENGER = "MESSENGER";

public static final String PINNED_HOST = "PINNED_HOST";
public static final String PINNED_KEY = "PINNED_KEY";
public static final String NUM_PINNED_KEYS = "NUM_PINNED_KEYS";
public static final String EXCLUDE_LIST = "EXCLUDE_LIST"; // The list of apps to be excluded from the VPN connection
public static final String ALLOWED_APP_LIST = "ALLOWED_APP_LIST"; // The list of apps that are part of the app tunnelling
public static final String BLOCK_DNS_FROM_UNMANAGED_APPS_IN_FULL_VPN  = "BLOCK_DNS_FROM_UNMANAGED_APPS_IN_FULL_VPN";

public static final String USER_ACCEPTED_CERTS_KEY_STORE= "USER_ACCEPTED_CERTS_KEY_STORE";
public static final String USER_ACCEPTED_CERTS_KEY_STORE_PASSWORD = "USER_ACCEPTED_CERTS_KEY_STORE_PASSWORD";

/**
 * Unlike the other keys, this value is lowercase rather than matching its constant name, so
 * lookups must use exactly "fips".
 */
public static final String FIPS_MODE = "fips"; 


public static final int TIME_FOR_NEW_DNS_TO_RESOLVE = 10000;
public static final String DEBUG = "DEBUG";

public static final String VPN_BUILD_VERSION = "1.0";

}
