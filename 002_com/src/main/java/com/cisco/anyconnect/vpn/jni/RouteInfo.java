package com.cisco.anyconnect.vpn.jni;

/**
 * One route of the tunnel (secured or not) in VPNStats: a network and its subnet mask, as text.
 */
public class RouteInfo {
   public String network;
   public String subnet;
}
