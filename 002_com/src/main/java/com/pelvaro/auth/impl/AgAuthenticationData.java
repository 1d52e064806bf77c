package com.pelvaro.auth.impl;

import com.pelvaro.auth.AMUrl;

/**
 * What a gateway logon produced, filled in by the logon implementations (legacy, forms, NGS) and turned into
 * an AgSession.
 */
public class AgAuthenticationData
{
  AGAuthProtocolType m_agProtocolType;
  /** The session cookies as a Cookie header value. */
  String m_sessionCookies;
  /** The gateway address that keeps the session. */
  AMUrl m_sessionGateway;
  GatewayProxyMode m_proxyMode;
  boolean m_passwordLogon;
  boolean m_anonLogon;
  boolean m_vpnCapable;
  String m_vpnConfigFileLocation;
  String m_secureBrowsePrefix;
  /** Forms logon only: the URL that ends the session. */
  AMUrl m_formsLogoffUrl;
  /** Legacy logon only: the body of the setclient answer. */
  String m_legacySetClientResponseBody;
}
