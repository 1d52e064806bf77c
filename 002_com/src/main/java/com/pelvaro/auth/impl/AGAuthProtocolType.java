package com.pelvaro.auth.impl;

/**
 * The gateway logon protocol that made a session: the legacy form post or the forms (nFactor) protocol.
 */
public enum AGAuthProtocolType
{
  Legacy,
  Forms
}
