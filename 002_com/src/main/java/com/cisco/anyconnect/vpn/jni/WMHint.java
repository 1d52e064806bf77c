package com.cisco.anyconnect.vpn.jni;

/**
 * A hint from the native VPN API to the window manager side (IVpnApiCB.WMHintCB): QUIT asks the
 * service to shut down.
 */
public enum WMHint {
   MINIMIZE,
   OPEN,
   QUIT,
   SHOW_CONNECT,
   SHOW_STATS,
   SHOW_ABOUT,
   SHOW_PREFERENCES
}
