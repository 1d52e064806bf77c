package com.cisco.anyconnect.vpn.android.util;

/**
 * ByteUtils is a class containing some reusable functions used for converting bytes
 * array to a hex string form and back again.
 * The Hex string Format examples:
 * "1A" or "1A 2B 3C 4D"
 */
@SuppressWarnings("unused")
public class ByteUtils
{
   private static final String ENTITY_NAME = "ByteUtils";

   private ByteUtils()
   {
      throw new IllegalAccessError("ByteUtils class cannot be instantiated");
   }

   /**
    * Convert byte[] to hex string without separators.
    */
   public static String bytesToHexString(byte[] bytes)
   {
      return bytesToHexString(bytes, "");
   }

   /**
    * Convert byte[] to separator-separated hex string.
    */
   public static String bytesToHexString(byte[] bytes, String separator)
   {
      if (null == bytes)
         return null;

      int seplen = separator == null ? 0 : separator.length();
      // This is only an initial capacity. With no separator it is 0, and the buffer grows as
      // needed.
      StringBuffer sb = new StringBuffer(bytes.length * (2 * seplen));
      for (int i = 0; i < bytes.length; i++)
      {
         if (i != 0 && seplen != 0)
            sb.append(separator);
         // Masking with 0xFF stops negative bytes from sign-extending, e.g. (byte)-1 gives "FF"
         // rather than "FFFFFFFF".
         String byteStr = Integer.toHexString(bytes[i] & 0xFF).toUpperCase();
         // Pads single digits so every byte takes two characters, e.g. 0x0A gives "0A".
         if (byteStr.length() < 2)
            sb.append("0"); // add leading 0
         sb.append(byteStr);
      }
      return sb.toString();
   }

   /**
    * Convert hex string to byte[].
    * The hex string must consist of two-digit pairs without separators, example:
    * "1A2B"
    */
   public static byte[] hexStringToBytes(String hex)
   {
      if (null == hex)
         return null;

      // An odd length is rejected with null. Separated input such as "1A 2B" also ends as null,
      // either here or on parsing.
      if (hex.length()%2 != 0)
      {
         AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "uneven # of bytes");
         return null;
      }

      try
      {
         byte[] byteArray = new byte[hex.length()/2];
         for (int i=0; i < byteArray.length; i++)
         {
            // Each pair is parsed as base 16 and narrowed, e.g. "FF" gives 255 and then byte -1. A
            // non-hex pair throws and the method returns null.
            byteArray[i] = (byte) Integer.valueOf(hex.substring(i*2, i*2+2), 16).intValue();
         }
         return byteArray;
      }
      catch (Exception e)
      {
         AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "got exception parsing '" + hex + "': " + e.getMessage());
         return null;
      }
   }
}
