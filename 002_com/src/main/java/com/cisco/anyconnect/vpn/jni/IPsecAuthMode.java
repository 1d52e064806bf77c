/*
 * Enumerates authentication methods and builds two static string tables once, when the enum loads.
 * mModes holds every constant's display label in declaration order. mAvailableModes holds the five
 * labels offered for selection.
 */
package com.cisco.anyconnect.vpn.jni;

public enum IPsecAuthMode {
   
   USER_AUTH_UNKNOWN,
   USER_AUTH_SSL_MACHINE_STORE_CERT,
   USER_AUTH_IKE_PSK, 
   USER_AUTH_IKE_RSA, 
   USER_AUTH_IKE_EAP_MD5,
   USER_AUTH_IKE_EAP_MSCHAPv2,
   USER_AUTH_IKE_EAP_GTC,
   USER_AUTH_IKE_EAP_ANYCONNECT;
   
   private static String[] mModes = null;
   private static String[] mAvailableModes = null;

   private IPsecAuthMode() {
   }
   
   static {
      mAvailableModes = new String[] {
         USER_AUTH_IKE_EAP_ANYCONNECT.toString(), 
         USER_AUTH_IKE_RSA.toString(), 
         USER_AUTH_IKE_EAP_GTC.toString(), 
         USER_AUTH_IKE_EAP_MD5.toString(),
         USER_AUTH_IKE_EAP_MSCHAPv2.toString()
      };
      
      mModes = new String[values().length];
      int i=0;
      for (IPsecAuthMode m : values()) {
         mModes[i++] = m.toString();
      }
   }
   
   /**
    * USER_AUTH_UNKNOWN, USER_AUTH_SSL_MACHINE_STORE_CERT and USER_AUTH_IKE_PSK have no label and
    * return the empty string, so indexes 0, 1 and 2 of mModes all read as empty.
    */
   public String toString() {
      if (USER_AUTH_IKE_EAP_ANYCONNECT == this) {
         return "EAP-AnyConnect";
      } else if (USER_AUTH_IKE_RSA == this) {
         return "IKE-RSA";
      } else if (USER_AUTH_IKE_EAP_GTC == this) {
         return "EAP-GTC";
      } else if (USER_AUTH_IKE_EAP_MD5 == this) {
         return "EAP-MD5";
      } else if (USER_AUTH_IKE_EAP_MSCHAPv2 == this) {
         return "EAP-MSCHAPv2";
      } else {
         return "";
      }
   }
   
   public static String[] getStringValues() {
      return mModes;
   }
   
   public static String[] getAvailableStringValues() {
      return mAvailableModes;
   }
   
   /**
    * Index follows declaration order, so 3 gives "IKE-RSA" and 8 or more gives null.
    */
   public static String getStringValue( int index ) {
      String[] strs = IPsecAuthMode.getStringValues();
      
      if ( strs.length > index ) {
         return strs[index];
      }
      
      return null;
   }
}
