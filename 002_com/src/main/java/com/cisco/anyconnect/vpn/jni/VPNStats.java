/*
 * Carries one snapshot of tunnel statistics and settings. Every counter, address and mode is held
 * as a string, and the route, protocol and per-app lists are held as arrays.
 */
package com.cisco.anyconnect.vpn.jni;

public class VPNStats {
   public String bytesSent;
   public String bytesReceived;
   public String packetsSent;
   public String packetsReceived;
   public String encryptedPacketsSent;
   public String encryptedPacketsReceived;
   public String encryptedBytesSent;
   public String encryptedBytesReceived;
   public String compressedPacketsSent;
   public String compressedPacketsReceived;
   public String compressedBytesSent;
   public String compressedBytesReceived;
   public String controlPacketsSent;
   public String controlPacketsReceived;
   public String controlBytesSent;
   public String controlBytesReceived;
   public String clientAddress;
   public String clientAddressV6;
   public String serverAddress;
   public String serverAddressV6;
   public String timeConnected;
   public String state;
   public String tunnelingMode;
   public String trustedNetworkDetectionMode;
   public String enable;
   public String disable;
   public String proxyHostName;
   public String proxyAddress;
   public String proxyPort;
   public String serverHostName;
   public String inboundDiscarded;
   public String outboundDiscarded;
   public String inboundBypassed;
   public String outboundBypassed;
   public String fipsMode;

   public RouteInfo[] secureRoutes;
   public RouteInfo[] nonSecureRoutes;

   public ProtocolInfo[] protocolInfo;

   public String[] blockedApps;
   public String[] tunneledApps;

   public String unconfirmed;

   /**
    * True only when protocolInfo is non-null and has at least one element, so callers can read
    * index 0 without separate null and length checks.
    */
   public boolean hasProtocolInfo() {
      return ((protocolInfo != null) && (protocolInfo.length != 0));
   }
}
