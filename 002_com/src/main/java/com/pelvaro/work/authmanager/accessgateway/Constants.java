/*
 * Logout paths placed on the gateway host, used first to second when a session is cleared.
 */
package com.pelvaro.work.authmanager.accessgateway;

public class Constants {
	public static final String EE_NFUSE_LOGOUT =  "/Citrix/PNAgent/logout.aspx?NFuse_Token=b58df682464f30c85881134ca1d176";
	public static final String EE_VPN_LOGOUT = "/cgi/logout";
}
