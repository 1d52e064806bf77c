package com.cisco.anyconnect.vpn.jni;

/**
 * One preference of the native client (PreferenceInfo), shown and edited through its prompt entry;
 * a preference may hold child preferences. The id crosses binders as its ordinal (PreferenceParcel).
 */
public class Preference {

   public enum PreferenceId {
      AutoConnectOnStart,
      AutoReconnect,
      LocalLanAccess,
      CertificateStore,
      BlockUntrustedServers,
      StartBeforeLogon,
      TrustedNetworkDetection,
      AlwaysOn,
      AllowManualHostInput,
      FipsMode
   }

   public PreferenceId id;
   public PromptEntry promptEntry;
   public Preference[] children;
}
