package com.cisco.anyconnect.vpn.jni;

/**
 * One tunnel protocol in VPNStats: its state, name, cipher and compression as text, and whether it
 * carries the traffic now.
 */
public class ProtocolInfo {
   public String state;
   public String protocol;
   public String cipher;
   public String compression;
   public boolean isActive;
}
