package com.cisco.anyconnect.vpn.jni;

public class ACEnv {

   static {
      // The shared C++ runtime is loaded before acenv, so the dependency is already present when
      // acenv loads.
      System.loadLibrary("stlport_shared");
      System.loadLibrary("acenv");
   }   
      
   /**
    * Same as calling SetEnv(key, value, true).
    */
   public static void SetEnv( String key, String value ) throws Exception {
      /* Calls the native SetEnv with overwrite true */
      nativeSetEnv( key, value, true );
   }
   public static void SetEnv( String key, String value, boolean overwrite ) throws Exception {
      /* Calls the native SetEnv with the overwrite passed in */
      nativeSetEnv( key, value, overwrite );
   }
      
   private static native void nativeSetEnv( String key, String value, boolean overwrite );
}
