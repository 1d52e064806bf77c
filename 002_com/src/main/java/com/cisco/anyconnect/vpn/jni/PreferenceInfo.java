/*
 * Holds a heading and its preferences; toString joins each preference as id:value followed by a
 * space.
 */
package com.cisco.anyconnect.vpn.jni;

public class PreferenceInfo {
   
   public String heading;
   public Preference[] prefs;

   @Override
   public String toString() {
     String retStr = "";
      
      for (Preference p : prefs) {
         retStr += p.id + ":" + p.promptEntry.value + " ";
      }
      
      return retStr;
   }
}
