/*
 * Flattens a String-to-String map into a Mapping array, the form VpnApiImpl.Connect passes to
 * native code. The converting constructor throws JniHashMapCreateException for a null or empty map
 * and for any null key or value. The no-argument constructor leaves map null.
 */
package com.cisco.anyconnect.vpn.jni;

import java.util.Map;

public class JniHashMap {

   public static class Mapping {
      public Mapping(String name, String value) {
         this.name = name;
         this.value = value;
         if (name == null || value == null) {
            throw new IllegalArgumentException("Mapping cannot have null names/values");
         }
      }
      public String name;
      public String value;
   }
   
   public static class JniHashMapCreateException extends Exception {
      private static final long serialVersionUID = 1L;
      public JniHashMapCreateException() { super(); }
      public JniHashMapCreateException(String str){ super(str); }
   }
   
   public JniHashMap(Map<String,String> map) throws JniHashMapCreateException {
      if (map == null || map.size() < 1) { 
         throw new JniHashMapCreateException("Mapping passed in was null or empty");
      }
      
      // The array is sized from the key count, which equals the entry count, so the loop fills
      // every slot in the map's iteration order.
      this.map = new Mapping[map.keySet().size()];
      int i=0;
      for (Map.Entry<String, String> entry : map.entrySet()) {
         if ((entry.getKey() == null) || (entry.getValue() == null)) {
            throw new JniHashMapCreateException("mapping contained invalid data");
         }
         this.map[i] = new Mapping(entry.getKey(), entry.getValue());
         i++;
      }
      
   }
   public JniHashMap() {
      
   }
   public Mapping[] map;
}
