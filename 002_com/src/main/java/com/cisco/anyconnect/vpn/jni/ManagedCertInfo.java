package com.cisco.anyconnect.vpn.jni;

/**
 * A certificate in one of the native VPN API's stores (IVpnApi.EnumerateCertificates): its DER bytes,
 * its id (hash), the store group it sits in ("SYS/...", "AC/..."), its type and property flags.
 */
public class ManagedCertInfo {
   public byte[] derBlob;
   public String id;
   public String group;
   public int certType;
   public int certProperty;
}
