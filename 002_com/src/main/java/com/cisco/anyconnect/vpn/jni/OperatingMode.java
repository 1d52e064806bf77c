package com.cisco.anyconnect.vpn.jni;

/**
 * An operating mode that the native VPN API can be asked about (IVpnApi.IsOperatingMode). It crosses
 * binders as its ordinal (OperatingModeParcel).
 */
public enum OperatingMode {
   FIPS,
   StartBeforeLogon,
   TrustedNetworkDetection,
   AlwaysOn,
   CaptivePortalRemediation
}
