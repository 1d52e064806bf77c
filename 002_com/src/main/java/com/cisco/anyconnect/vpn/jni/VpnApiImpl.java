/*
 * Implements IVpnApi by forwarding each call to a native method together with one opaque handle,
 * m_vpnHandle. The static block loads the native libraries, in the listed order, before any native
 * method here can run. Init creates the handle and Destroy deletes it and resets it to 0. Every
 * other method passes the stored handle through unchanged, so it reaches a live native object only
 * between those two calls. Native array results are wrapped as lists where the interface asks for
 * them.
 */
package com.cisco.anyconnect.vpn.jni;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VpnApiImpl  implements IVpnApi {

   static {
      System.loadLibrary("stlport_shared");
      System.loadLibrary("acciscocrypto");
      System.loadLibrary("acciscossl");
      System.loadLibrary("vpncommon");
      System.loadLibrary("vpncommoncrypt");
      System.loadLibrary("vpnapi");
      System.loadLibrary("vpnagentutilities");
      System.loadLibrary("acjni");
   }

   /**
    * 0 means no native object: the value before Init, after an Init that failed, and after
    * Destroy.
    */
   private long m_vpnHandle = 0;

   /**
    * Hands the callback object to native code and returns true only when vpnCreate yields a
    * nonzero handle.
    */
   public boolean Init(IVpnApiCB ivpnObjectcb) {
      m_vpnHandle = vpnCreate(ivpnObjectcb);
      return m_vpnHandle != 0;
   }

   public boolean Attach() {
      return vpnAttach(m_vpnHandle);
   }

   public void Detach() {
      vpnDetach(m_vpnHandle);
   }
   
   /**
    * Resets the handle after deletion so later calls pass 0 rather than the released value.
    */
   public void Destroy() {
      vpnDelete(m_vpnHandle);
      m_vpnHandle = 0;
   }

   public boolean IsConnected() {
      return  vpnIsConnected(m_vpnHandle);
   }
   
   public boolean IsVpnServiceAvailable() {
      return vpnIsServiceAvailable(m_vpnHandle);
   }

   public boolean SetFipsMode(boolean enable) {
      return vpnSetFipsMode(m_vpnHandle, enable);
   }

   /**
    * Copies into a new ArrayList because Arrays.asList returns a fixed-size view that rejects add
    * and remove.
    */
   public ArrayList<String> GetHostnames() {
      String[] names = vpnGetHostnames( m_vpnHandle );

      return new ArrayList<String>( Arrays.asList( names ) );
   }

   public HostEntry[] GetHosts() {
      HostEntry[] hosts = vpnGetHosts(m_vpnHandle);

      return hosts;
   }

   public String GetDefaultHostname() {
      String hostname = vpnGetDefaultHostname(m_vpnHandle);

      return hostname;
   }

   /**
    * The JniHashMap carries extra settings as a flat Mapping array, which is the form the native
    * side receives.
    */
   public boolean Connect(HostEntry host, JniHashMap values) {
      return vpnConnect(m_vpnHandle, host, values);
   }

   public void Disconnect() {
      vpnDisconnect(m_vpnHandle);
   }

   public void SetBannerResponse(boolean accept) {
      vpnSetBannerResponse(m_vpnHandle, accept);
   }

   public void SetCertBannerResponse(boolean accept, boolean alwaysTrust) {
      vpnSetCertBannerResponse(m_vpnHandle, accept, alwaysTrust);
   }

   public void UserSubmit(ConnectPromptInfo prompt) {
      vpnUserSubmit(m_vpnHandle, prompt);
   }

   public PreferenceInfo GetPreferences() {
      return vpnGetPreferences(m_vpnHandle);
   }

   public boolean SavePreferences( PreferenceInfo info ) {
      return vpnSavePreferences(m_vpnHandle, info);
   }

   public void ProcessEvents() {
      vpnProcessEvents(m_vpnHandle);
   }

   public void SetNewTunnelGroup(String tunnelGroup) {
      vpnSetNewTunnelGroup(m_vpnHandle, tunnelGroup);
   }

   public boolean GetClientCertificates() {
      return vpnGetClientCertificates(m_vpnHandle);
   }

   /**
    * Sends only the PKCS#12 bytes. ImportPKCS12WithPassword also sends the password and returns a
    * byte array from native code.
    */
   public boolean RequestImportPKCS12(byte[] pkcs12Data) {
      return vpnRequestImportPKCS12(m_vpnHandle, pkcs12Data);
   }

   public byte[] ImportPKCS12WithPassword( byte[] pkcs12Data, String password ) {
      return vpnImportPKCS12WithPassword(m_vpnHandle, pkcs12Data, password);
   }

   public boolean DeleteProfileByName( String profileName ) {
      return vpnDeleteProfileByName(m_vpnHandle, profileName);
   }

   public String GetProfileContents( String profileName ) {
      return vpnGetProfileContents(m_vpnHandle, profileName);
   }

   public boolean ImportProfile(String filename, String profileData) {
      return vpnImportProfile(m_vpnHandle, filename, profileData);
   }

   /**
    * Unlike GetHostnames, this returns the fixed-size Arrays.asList view over the native array, so
    * callers cannot add or remove elements.
    */
   public List<ManagedCertInfo> EnumerateCertificates(int type) {
      return Arrays.asList(vpnEnumerateCertificates(m_vpnHandle, type));
   }

   /**
    * Converts the hash list to an array because the native method takes String[]. An empty list
    * becomes an empty array.
    */
   public boolean DeleteCertificates(int type, List<String> hashList) {

      String[] hashArray = hashList.toArray(new String[hashList.size()]) ;
      return vpnDeleteCertificates(m_vpnHandle, type, hashArray);
   }

   /**
    * The returned logger holds its own native handle, which ACLoggerImpl.Invalidate releases.
    */
   public IACLogger GetACLogger() {
      return vpnGetLogger(m_vpnHandle);
   }

   public IACImporter CreateACImporter(IACImporter.IACImporterCB cb)
   {
      return vpnCreateImporter(m_vpnHandle, cb);
   }

   public boolean IsOperatingMode ( OperatingMode mode )
   {
      return vpnIsOperatingMode( m_vpnHandle, mode );
   }
   
   /**
    * Copied into an ArrayList for the same reason as GetHostnames.
    */
   public List<String> GetAvailableLocales() {
      String[] locales = vpnGetAvailableLocales(m_vpnHandle);

      return new ArrayList<String>(Arrays.asList(locales));
   }

   public String GetActiveLocale() {
      return vpnGetActiveLocale(m_vpnHandle);
   }


   private native boolean vpnIsServiceAvailable( long handle );
   private native boolean vpnIsConnected( long handle );
   private native long vpnCreate( IVpnApiCB ivpnCCB );
   private native void vpnDelete( long handle );
   private native void vpnDestroy();
   private native boolean vpnAttach( long handle );
   private native void vpnDetach( long handle );
   private native boolean vpnSetFipsMode( long handle, boolean enable );
   private native boolean vpnConnect( long handle, HostEntry selectedHost, JniHashMap governingEntries);
   private native void vpnDisconnect( long handle );
   private native void vpnSetBannerResponse( long handle, boolean accept );
   private native void vpnSetCertBannerResponse( long handle, boolean accept, boolean aAlwaysTrust );
   private native PreferenceInfo vpnGetPreferences( long handle );
   private native void vpnUserSubmit( long handle, ConnectPromptInfo prompt );
   private native boolean vpnSavePreferences( long handle,  PreferenceInfo pInfo );
   private native void vpnProcessEvents( long handle );
   private native void vpnSetNewTunnelGroup( long handle, String tunnelGroup );
   private native HostEntry[] vpnGetHosts( long handle );
   private native String vpnGetDefaultHostname( long handle );
   private native String[] vpnGetHostnames( long handle);
   private native boolean vpnRequestImportPKCS12( long handle, byte[] pkcs12Data );
   private native byte[] vpnImportPKCS12WithPassword( long handle, byte[] pkcs12Data, String pkcs12Password );
   private native boolean vpnDeleteProfileByName( long handle, String profileName );
   private native String vpnGetProfileContents( long handle, String profileName );
   private native boolean vpnGetClientCertificates( long handle );
   private native boolean vpnImportProfile( long handle, String profileName, String profileData );
   private native ManagedCertInfo[] vpnEnumerateCertificates(long handle, int type);
   private native boolean vpnDeleteCertificates(long handle, int type, String[] hashList);
   private native ACLoggerImpl vpnGetLogger(long handle);
   private native ACImporterImpl vpnCreateImporter(long handle, IACImporter.IACImporterCB cb);
   private native boolean vpnIsOperatingMode (long handle, OperatingMode mode);
   private native String[] vpnGetAvailableLocales(long handle);
   private native String  vpnGetActiveLocale(long handle);

}
