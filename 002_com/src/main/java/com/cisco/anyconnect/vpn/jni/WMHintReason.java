package com.cisco.anyconnect.vpn.jni;

/**
 * Why the native VPN API sent a WMHint.
 */
public enum WMHintReason {
   NO_REASON,
   CONNECT_REQUESTED,
   PROFILE_UPDATED,
   SERVICE_STOPPING,
   USER_REQUESTED
}
