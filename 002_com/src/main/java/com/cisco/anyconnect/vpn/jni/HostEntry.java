package com.cisco.anyconnect.vpn.jni;

/**
 * One host (server entry) of the VPN profile as the native VPN API lists it (IVpnApi.GetHosts), and the
 * host that a connection asks it to connect to (IVpnApi.Connect).
 */
public class HostEntry {
   /** The entry's display name in the profile. */
   public String hostName;
   /** The server's address (name or IP, optionally with a group path). */
   public String hostAddress;
   /** The profile file the entry came from. */
   public String profileName;
   /** Hash of the client certificate to authenticate with, "" for none. */
   public String certHash = "";
   public CertAuthMode certificateAuthMode = CertAuthMode.Automatic;
   public ConnectProtocolType connectProtocol = ConnectProtocolType.Ssl;
   public IPsecAuthMode ipsecAuthMode = IPsecAuthMode.USER_AUTH_IKE_EAP_ANYCONNECT;
   public String ikeIdentity = "";
   /** The profile asks that this entry become the active connection when it is imported. */
   public boolean activateOnImport;
}
