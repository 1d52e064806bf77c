/*
 * Integer codes for the gateway edition and for how users sign in to it. Auth codes run from 1 to
 * 6 with no 0, and -1 marks an unused type or an unknown auth method.
 */
package com.pelvaro.work.authmanager.accessgateway;

public class AccessGatewaySupport {
	public static final int GATEWAY_TYPE_UNUSED = -1;
	public static final int GATEWAY_TYPE_STANDARD = 0;
	public static final int GATEWAY_TYPE_ADVANCED = 1;
	public static final int GATEWAY_TYPE_ENTERPRISE = 2;	

	public static final int GATEWAY_AUTH_TYPE_UNKNOWN					= -1;
	public static final int GATEWAY_AUTH_TYPE_DOMAIN					= 1;
	public static final int GATEWAY_AUTH_TYPE_RSA_SECURID_ONLY			= 2;
	public static final int GATEWAY_AUTH_TYPE_DOMAIN_AND_RSA_SECURID	= 3;
	public static final int GATEWAY_AUTH_TYPE_CERT_ONLY					= 4;
	public static final int GATEWAY_AUTH_TYPE_CERT_DOMAIN				= 5;
	public static final int GATEWAY_AUTH_TYPE_CERT_RSA					= 6;
}
