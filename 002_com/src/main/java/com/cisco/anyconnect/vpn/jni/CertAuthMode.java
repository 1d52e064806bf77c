/*
 * Lists certificate authentication modes and caches their names in declaration order, so index 0
 * gives "Automatic" and 2 gives "Manual". getStringValue returns null for an index of 3 or more.
 */
package com.cisco.anyconnect.vpn.jni;

public enum CertAuthMode {

   Automatic,
   Disabled,
   Manual,
   ;
   
   private static String[] mModes = null;

   private CertAuthMode() {
   }

   static {
      mModes = new String[values().length];
      int i = 0;
      for (CertAuthMode m : values()) {
         mModes[i++] = m.name();
      }
   }
   
   public static String[] getStringValues() {
      return mModes;
   }
   
   public static String getStringValue(int index) {
      String[] strs = CertAuthMode.getStringValues();

      if (strs.length > index) {
         return strs[index];
      }
      
      return null;
   }
}
