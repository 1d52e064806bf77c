/*
 * Declares the native client's calls: lifecycle (Init, Attach, Detach, Destroy), connecting and
 * disconnecting, answering prompts, and managing profiles, certificates, preferences and locales.
 * SetBannerResponse, SetCertBannerResponse and UserSubmit carry the user's answers to the
 * IVpnApiCB events BannerCB, CertBannerCB and UserPromptCB.
 */
package com.cisco.anyconnect.vpn.jni;

import java.util.ArrayList;
import java.util.List;

/**
 * The VPN API over the native client (VpnApiImpl): one instance is created by Init and released by
 * Destroy; its events come back through the IVpnApiCB given to Init.
 */
public interface IVpnApi {
   boolean Init(IVpnApiCB cb);
   boolean Attach();
   void Detach();
   void Destroy();
   boolean IsConnected();
   boolean IsVpnServiceAvailable();
   boolean SetFipsMode(boolean enable);
   ArrayList<String> GetHostnames();
   HostEntry[] GetHosts();
   String GetDefaultHostname();
   /**
    * VpnConnection.GetHostEntry builds this host from a saved connection, with the certificate
    * hash as hex text.
    */
   boolean Connect(HostEntry host, JniHashMap values);
   void Disconnect();
   void SetBannerResponse(boolean accept);
   void SetCertBannerResponse(boolean accept, boolean alwaysTrust);
   void UserSubmit(ConnectPromptInfo prompt);
   PreferenceInfo GetPreferences();
   boolean SavePreferences(PreferenceInfo info);
   void ProcessEvents();
   void SetNewTunnelGroup(String tunnelGroup);
   boolean GetClientCertificates();
   boolean RequestImportPKCS12(byte[] pkcs12Data);
   byte[] ImportPKCS12WithPassword(byte[] pkcs12Data, String password);
   boolean DeleteProfileByName(String profileName);
   String GetProfileContents(String profileName);
   boolean ImportProfile(String filename, String profileData);
   List<ManagedCertInfo> EnumerateCertificates(int type);
   boolean DeleteCertificates(int type, List<String> hashList);
   IACLogger GetACLogger();
   IACImporter CreateACImporter(IACImporter.IACImporterCB cb);
   boolean IsOperatingMode(OperatingMode mode);
   List<String> GetAvailableLocales();
   String GetActiveLocale();
}
