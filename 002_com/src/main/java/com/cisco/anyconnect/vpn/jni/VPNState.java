package com.cisco.anyconnect.vpn.jni;

/**
 * The tunnel's state as the native VPN API reports it in IVpnApiCB.StateCB.
 */
public enum VPNState {
   CONNECTED,
   DISCONNECTED,
   CONNECTING,
   DISCONNECTING,
   RECONNECTING,
   PAUSING,
   OPENPAUSED
}
