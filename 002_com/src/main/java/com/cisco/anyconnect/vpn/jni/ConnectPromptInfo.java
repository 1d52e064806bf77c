/*
 * Carries one connection prompt between native code and the UI: its kind, message, button labels,
 * state flags and the entries to fill in. toString writes the type, message and both enrollment-CA
 * flags, then appends each entry's own text.
 */
package com.cisco.anyconnect.vpn.jni;

public class ConnectPromptInfo {
   
   /**
    * Distinct ids for the negative, positive and neutral buttons.
    */
   public static final int  NEGATIVE_BUTTON_ID  = 1;
   public static final int  POSITIVE_BUTTON_ID  = 2;
   public static final int  NEUTRAL_BUTTON_ID   = 3;

   public enum ConnectPromptType {
      CERTIFICATE,
      CREDENTIALS,
      PROXY,
      MANUAL_IMPORT_PKCS12,
      STATUS,
      USER_AGREEMENT,
      MDM_DEVICE_LIST
   };
   
   public ConnectPromptType type;
   public String message;
   public String submitButtonName;
   public String cancelButtonLabel;
   public String neutralButtonLabel;
   public String neutralButtonName;
   public boolean isEmpty;
   public boolean isCancelled;
   public boolean hasEnrollmentCA;
   public boolean useEnrollmentCA;
   public boolean hasAuthenticationError;
   public PromptEntry[] entries;

   @Override
   public String toString(){
      String retVal = "ConnectPromptInfo:\n";
      retVal += "type: "+type+"\n";
      retVal += "message: "+message+"\n";
      retVal += "hasEnrollmentCA: "+hasEnrollmentCA+"\n";
      retVal += "useEnrollmentCA: "+useEnrollmentCA;
      for(int i = 0; i < entries.length; i++)
         retVal += entries[i].toString();
      return retVal;
   }
}
