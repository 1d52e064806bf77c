/*
 * Holds shared constants for the VPN service: string keys for configuration and connection values,
 * integer message codes for receiver registration, callbacks, internal service commands and
 * errors, tunnel-mode values and DNS defaults. Other classes refer to them by name; for example
 * the gateway connection passes MSG_SESSION_TIMEOUT or MSG_STOP_VPN_SERVICE when the gateway
 * rejects a request.
 */
package com.pelvaro.vpn.service;

public class VpnConstants {
	public static final String MDM_URL = "MDM_URL";
	public static final String VPN_CONFIG_FILE_LOCATION = "VPN_CONFIG_FILE_LOCATION";
	public static final String CERTALIAS = "CERTALIAS";
	/**
	 * The key string is CERTFILELOCATION without underscores, so it does not match the constant's
	 * name; code that reads and code that writes this value must both use the constant.
	 */
	public static final String CERT_FILE_LOCATION = "CERTFILELOCATION";
	public static final String CERT_PASSWORD = "CERTPASSWORD";
	//Receiver registration messages
    public static final int MSG_REGISTER_RECEIVER = 1;
    public static final int MSG_UNREGISTER_RECEIVER = 2;
    
    //For callback
    public static final int MSG_VPN_ESTABLISHED = 5001;
    public static final int MSG_VPN_DISCONNECTED = 5002;
    public static final int MSG_SESSION_TIMEOUT = 5003;
    
    //Internal service commands
    public static final int MSG_STOP_VPN_SERVICE = 6001;
    public static final int MSG_ADD_APP = 6002;
    public static final int MSG_DELETE_APP = 6003;
    public static final int MSG_RESTART_VPN_SERVICE = 6005;
    
    public static final String ADDRESS = "ADDRESS";
    public static final String PORT = "PORT";
    public static final String COOKIE = "COOKIE";
    public static final String EXCLUDE_LIST = "EXCLUDE_LIST";
    public static final String CERT_TYPE = "CERT_TYPE";
    public static final String CERT_TYPE_KEY_CHAIN = "CERT_TYPE_KEY_CHAIN";
    public static final String CERT_TYPE_ON_FILE_SYSTEM = "CERT_TYPE_ON_FILE_SYSTEM";
    public static final String MESSENGER = "MESSENGER";
    public static final String VPN_BUILD_VERSION = "1.0";
    public static final String DEBUG = "DEBUG";
    public static final String USERAGENT = "USERAGENT";
    
    public static final String USER_ACCEPTED_CERTS_KEY_STORE = "USER_ACCEPTED_CERTS_KEY_STORE";
    public static final String USER_ACCEPTED_CERTS_KEY_STORE_PASSWORD = "USER_ACCEPTED_CERTS_KEY_STORE_PASSWORD";
    
    public static final String DNS_FAIL = "0.0.0.0";
    public static final short DNS_PORT = 53;
    public static final String ALLOWED_APP_LIST = "ALLOWED_APP_LIST";
    public static final String BLOCK_DNS_FROM_UNMANAGED_APPS_IN_FULL_VPN = "BLOCK_DNS_FROM_UNMANAGED_APPS_IN_FULL_VPN";


    /**
     * Error codes run from 7000 to 7008, with 7000 as the unknown-error code.
     */
    public static final int MSG_ERROR_UNKNOWN = 7000;
    public static final int MSG_ERROR_INVALID_COOKIE = 7001;
    public static final int MSG_ERROR_GETCONFIG = 7002;
    public static final int MSG_ERROR_INVALIDCONFIG = 7003;
    public static final int MSG_ERROR_DNS = 7004;
    public static final int MSG_ERROR_SSLEXCEPTION = 7005;
    public static final int MSG_ERROR_INTERFACE_CREATION = 7006;
    public static final int MSG_ERROR_INVALID_PARAMS = 7007;
    public static final int MSG_ERROR_UNEXPECTED = 7008;
    
    //Different VPN mode
    public static final int TUNNEL_TO_AG = 1;
    public static final int TUNNEL_DIRECTLY = 0;
    public static final int TUNNEL_BOTH = 2;
    
    //Pinned Keys parameters
    public static final String PINNED_KEY = "PINNED_KEY";
    public static final String PINNED_HOST = "PINNED_HOST";
    public static final String NUM_PINNED_KEYS = "NUM_PINNED_KEYS";
    
    public static final String PROFILE_ID = "PROFILE_ID";
}
