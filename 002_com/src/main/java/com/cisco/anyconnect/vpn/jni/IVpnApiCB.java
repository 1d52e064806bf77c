/*
 * Events that the native client delivers to the service; the user's answers to BannerCB,
 * CertBannerCB and UserPromptCB go back through IVpnApi's SetBannerResponse, SetCertBannerResponse
 * and UserSubmit.
 */
package com.cisco.anyconnect.vpn.jni;

/**
 * The events of the native VPN API (IVpnApi.Init), implemented by the VPN service.
 */
public interface IVpnApiCB {
   void BannerCB(String banner);
   void CertBannerCB(String certBanner, byte[] cert, String[] reasons, boolean canImport);
   void UserPromptCB(ConnectPromptInfo prompt);
   void DeliverWebLaunchHostCB(String hostAddr);
   void WMHintCB(WMHint hint, WMHintReason reason);
   void ExitNoticeCB(String msg, int code);
   void NoticeCB(String msg, MessageType type);
   void ServiceReadyCB();
   void StateCB(VPNState state, String msg);
   void StatsCB(VPNStats stats);
   void EventAvailable();
   /**
    * Each inner array is one certificate's DER bytes, the form VpnCertificate's constructor
    * parses.
    */
   void ClientCertificateCB(byte[][] certs);
   void AgentDetachedCB();
   void ImportPKCS12ResultCB(byte[] result, String certName);
   void SCEPEnrollStartCB();
   void SCEPEnrollExitCB();
}
