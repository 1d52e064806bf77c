/*
 * Constants shared by the proxy: context attribute keys through which HttpHandler and the
 * interceptors pass the connection, worker, mode flag and remote address, header names for
 * PK-operation authentication, connection-mode names, ports, timeouts and storage keys. Also holds
 * one shared trust-manager array that getTrustAllManager returns.
 */
package com.pelvaro.MAM.Android.AuthSSO.MITM;

import com.pelvaro.mdx.plugins.Logging;

import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * This class holds the http related constants
 */
public class HttpConstants {
    public static final String HTTP_PORT_STRING = "80";
    public static final String HTTPS_PORT_STRING = "443";
    public static final String  USERAGENT = "User-Agent";
    /**
     * Unlike most fields here these are not final, so any code can reassign them at runtime.
     */
    public static String SB_PREFIX = "SecureBrowse";
    public static String SB_PREFIX_URL = "/SecureBrowse/";

    // http
    public static final String HTTP = "http";
    // https
    public static final String HTTPS = "https";
    // Gateway header
    public static final String AG_HEADER = "X-Citrix-Gateway";

	/**
	 * Milliseconds (30 seconds); HttpHandler applies it as the socket read timeout.
	 */
	public static final int HTTP_SO_TIMEOUT = 30000;
	/**
	 * Bytes; HttpHandler applies it as the socket buffer size.
	 */
	public static final int HTTP_SOCKET_BUFFER_SIZE = 8192;
	public static final int HTTPS_PORT = 443;
	public static final int HTTP_PORT = 80;
	// thread pool related
	public static final int HTTP_THREAD_POOL_CORE_SIZE = 40;
	
	public static final String HTTP_CTX_REQUEST = "CtxRequest";
	public static final String HTTP_WORKER = "worker";
	
	/**
	 * Stored as a Boolean; CtxKerberosInterceptor reads it together with HTTP_WRAPPEDSOCKET to
	 * decide on the fallback.
	 */
	public static final String HTTP_MODESWITCHING = "modeSwitching";
	/**
	 * Holds the incoming client Socket; HttpHandler.createConnection reads it only for logging,
	 * but it must be present.
	 */
	public static final String HTTP_CONN_MITMSOCKET = "mitmsocket";
	public static final String HTTP_CONN_KEEPALIVE = "keepalive";
	/**
	 * Holds a Connection object rather than a raw socket; HttpHandler reuses it while it is open.
	 */
	public static final String HTTP_WRAPPEDSOCKET = "wrappedSocket";
	/**
	 * The host is a String, and the port under HTTP_REMOTEPORT is an Integer that HttpHandler
	 * replaces with HTTP_PORT when absent.
	 */
	public static final String HTTP_REMOTEHOST = "remoteHost";
	public static final String HTTP_REMOTEPORT = "remotePort";
	// commonly used strings
	public static final String COLON = ":";
	public static final String SLASH = "/";
	public static final String QUESTION = "?";
	public static final String HASH = "#";
	/**
	 * Regular expression matching one or more whitespace characters, for use with String.split.
	 */
	public static final String SPACE_EXPRESSION = "\\s+";
	
	// Connection modes
	public static final String CONNMODE_DIRECT = "direct";
	/**
	 * Mode that HttpHandler asks the worker to switch to after a KerberosAuthException.
	 */
	public static final String CONNMODE_AG = "AG";

	public static final String PKCS_IMPORTED = "PKCS_CERT_IMPORTED";
	public static final String NUM_PINNED_KEYS = "NUM_PINNED_KEYS";
	public static final String PINNED_KEY = "PINNED_KEY";
	public static final String PINNED_HOST = "PINNED_HOST";
	public static final String KEY_TRANSLATED_URL = "translatedurl";
	
    // keystore name for user accepted ssl certificates
    public static final String USER_ACCEPTED_CERTS_KEY_STORE = "USER_ACCEPTED_CERTS_KEY_STORE";

    // keystore password for user accepted ssl certificates
    public static final String USER_ACCEPTED_CERTS_KEY_STORE_PASSWORD = "USER_ACCEPTED_CERTS_KEY_STORE_PASSWORD";
	
	public static final String TRUE = "true";
	public static final String FALSE = "false";
	
	public static final String SCHEME = "SCHEME";
	public static final String ADDRESS = "ADDRESS";
	public static final String PORT = "PORT";
	public static final String COOKIE = "COOKIE";
	
	// Httpclient redirect handling parameter name
	public static final String REDIRECTS = "http.protocol.handle-redirects";

    // trust manager that accepts every certificate
    private static final TrustManager[] TRUST_ALL_MANAGER = new TrustManager[] { 

        new X509TrustManager() {     

            public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                Logging.getPlugin().Debug10(TAG, "Citrix getAcceptedIssuers");
                // Returns an empty array, so no issuers are advertised.
                return new X509Certificate[0];
            }

            public void checkClientTrusted(java.security.cert.X509Certificate[] chain,String authType) {
                Logging.getPlugin().Debug10(TAG, "Citrix checkClientTrusted");
            } 

            public void checkServerTrusted(java.security.cert.X509Certificate[] chain,String authType) {
                // Only logs; it returns without throwing for whatever chain is passed.
                Logging.getPlugin().Debug10(TAG, "Citrix checkServerTrusted");
            } 

        } 

    };

    
    /**
     * As a compile-time constant, it is usable in the trust manager above even though it is
     * declared later.
     */
    private static final String TAG = "MDX-MITM-Constants";
    
    public static TrustManager[] getTrustAllManager()
    {
        // Returns the same shared array on every call, not a copy.
        return TRUST_ALL_MANAGER;
    }
    
	/**
	 * Scheme word that HttpHandler puts before the challenge answer in the Authorization header,
	 * separated by one space.
	 */
	public static final String PKOP_AUTH_HEADER = "CitrixPKOp";
	
	/**
	 * Header that CtxKerberosInterceptor adds to carry the answer; HttpHandler strips nothing but
	 * loops while it is present.
	 */
	public static final String CTX_PKOP = "CustomPKOpChallengeResponse";
	
	public static final String HTTP_URL_REWRITTEN = "UrlRewritten";
    
	// http schema authority separater ://
	public static final String SCHEME_AUTHORITY_SEPARATER = "://";
    
	public static final int LOGIN_EXCEED = 480;

}
