package com.pelvaro.auth.impl;

/**
 * How resources are reached through a gateway session: SG mode takes https://gw:port/path, ENTCVPN mode
 * rewrites to https://gw:port/cvpn/scheme/host:port/path.
 */
public enum GatewayProxyMode
{
  SG,
  ENTCVPN
}
