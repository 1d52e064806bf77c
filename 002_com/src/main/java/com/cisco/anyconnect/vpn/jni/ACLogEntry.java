package com.cisco.anyconnect.vpn.jni;

/**
 * One message of the native client's log (IACLogger): its source tag, severity, time (seconds and
 * milliseconds) and text. Severity crosses binders as its ordinal (ACLogEntryParcel).
 */
public class ACLogEntry {

   public enum Severity {
      Error,
      Warning,
      Info,
      Debug
   }

   public String tag;
   public Severity severity;
   public long time;
   public long timeMs;
   public String message;
}
