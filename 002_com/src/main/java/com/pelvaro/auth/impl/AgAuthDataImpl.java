/*
 * Carries the outcome of a successful authentication through AuthMan.AgAuthData: gateway info,
 * session cookie, an optional auth token, VPN capability and config file location, and the legacy
 * set-client response body. The session-based constructors copy each value out of an AgSession
 * once, when the object is built. The other two constructors leave every field null or false,
 * except that one of them sets the gateway info.
 */
package com.pelvaro.auth.impl;

import com.pelvaro.auth.AuthMan;
import com.pelvaro.auth.GatewayInfo;

/*
 * Class to convey authentication data on
 * successful authentication attempts
 */
public class AgAuthDataImpl implements AuthMan.AgAuthData
{
	private final GatewayInfo m_GatewayInfo;
	private final String m_SessionCookie;
	private final String m_authToken;
	private final boolean m_isVpnCapable;
	private final String m_VpnConfigFileLocation;
	private final String m_legacySetClientResponseBody;
	
	/**
	 * Empty result: every reference is null and VPN capability is false.
	 */
	public
	AgAuthDataImpl()
	{
		m_GatewayInfo			= null;
		m_SessionCookie			= null;
		m_authToken 			= null;
		m_isVpnCapable			= false;
		m_VpnConfigFileLocation	= null;
		m_legacySetClientResponseBody = null;
	}
	
	public
	AgAuthDataImpl(GatewayInfo info)
	{
		// A null argument is rejected at once, so objects built this way never return null from
		// getGatewayInfo; all session-derived fields stay empty.
		if (info == null) {
			throw new NullPointerException("AgAuthDataImpl was given a null GatewayInfo");
		}
		
		m_GatewayInfo 			= info;
		m_SessionCookie			= null;
		m_authToken 			= null;
		m_isVpnCapable			= false;
		m_VpnConfigFileLocation	= null;
		m_legacySetClientResponseBody = null;
	}
	
	public
	AgAuthDataImpl(AgSession session)
	{
		if (session == null) {
			throw new NullPointerException("AgAuthDataImpl was given a null AgSession");
		}
		
		// The gateway info comes from the session's derived session gateway, not from the index
		// gateway the credentials were sent to.
		m_GatewayInfo 			= session.getSessionGateway().getGatewayInfo();
		m_SessionCookie			= session.getCookies();
		// The token stays null here; only the two-argument constructor sets it.
		m_authToken 			= null;
		m_isVpnCapable			= session.isVpnCapable();
		m_VpnConfigFileLocation	= session.getVpnConfigFileLocation();
		m_legacySetClientResponseBody = session.getLegacyModeSetClientResponseBody();
	}
	
	public
	AgAuthDataImpl(AgSession session, String authToken)
	{
		if (session == null) {
			throw new NullPointerException("AgAuthDataImpl was given a null AgSession");
		}
		
		m_GatewayInfo 			= session.getSessionGateway().getGatewayInfo();
		m_SessionCookie			= session.getCookies();
		// The token is stored as given, null included, while every other field is copied from the
		// session exactly as in the one-argument constructor.
		m_authToken 			= authToken;
		m_isVpnCapable			= session.isVpnCapable();
		m_VpnConfigFileLocation	= session.getVpnConfigFileLocation();
		m_legacySetClientResponseBody = session.getLegacyModeSetClientResponseBody();
	}

	@Override
	public GatewayInfo getGatewayInfo() {return m_GatewayInfo;}

	@Override
	public String getSessionCookie() {return m_SessionCookie;}

	@Override
	public String getAuthToken() {return m_authToken;}

	@Override
	public boolean isVpnCapable()
	{
		return m_isVpnCapable;
	}

	@Override
	public String getVpnConfigFileLocation()
	{
		return m_VpnConfigFileLocation;
	}
	
	@Override
	public String getLegacySetClientResponseBody()
	{
		return m_legacySetClientResponseBody;
	}
}
