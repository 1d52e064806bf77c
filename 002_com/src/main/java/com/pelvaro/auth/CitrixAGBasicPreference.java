package com.pelvaro.auth;

/**
 * When the store offers both gateway-basic logon protocols, says which one to take: the one that asks for the
 * password as well, or the one without it.
 */
public enum CitrixAGBasicPreference
{
  PreferCitrixAGBasicWithPassword,
  PreferCitrixAGBasicNoPassword
}
