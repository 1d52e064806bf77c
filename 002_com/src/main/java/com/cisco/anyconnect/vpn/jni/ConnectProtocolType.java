/*
 * Names the tunnel protocol types and keeps those names in a static array built in declaration
 * order, so index 0 gives "Unknown", 1 "Ssl" and 2 "Ipsec". An index of 3 or more gives null.
 */
package com.cisco.anyconnect.vpn.jni;

public enum ConnectProtocolType {
   Unknown,
   Ssl,
   Ipsec,
   ;
   
   private static String[] mTypes = null;
   
   private ConnectProtocolType() {
   }
   
   static {
      mTypes = new String[values().length];
      int i=0;
      for ( ConnectProtocolType c : values() ) {
         mTypes[i++] = c.name();
      }
   }
   
   public static String[] getStringValues() {
      return mTypes;
   }
   
   public static String getStringValue( int index ) {
      String[] strs = ConnectProtocolType.getStringValues();
      
      if ( strs.length > index ) {
         return strs[index];
      }
      
      return null;
   }
}
