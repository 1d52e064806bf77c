/*
 * Static logging front end: each logDebugMessage prefixes the entity name and passes the text to
 * the single ILogger installed by setLogger. dt and the logDebugBuild methods have empty bodies
 * and drop their input.
 */
package com.cisco.anyconnect.vpn.android.util;

public class AppLog
{
   public interface ILogger
   {
      void log (Severity severity, String message, Throwable tr);
   }

   public enum Severity
   {
      DBG_ERROR(),
      DBG_WARN(),
      DBG_INFO(),
      DBG_TRACE();

      Severity()
      {
      }
   }
   public static final String GLOBAL_LOG_TAG = "AnyConnect";
   /**
    * Null until setLogger runs; both logDebugMessage overloads dereference it unchecked, so
    * setLogger must be called first.
    */
   private static ILogger sLogger;

   private AppLog() {}

   public static void setLogger(ILogger mReceiver)
   {
      sLogger = mReceiver;
   }

   public static void logDebugMessage(Severity severity, String entityName, String message, Throwable tr)
   {
      // For entity "NMSDnsSetter" and message "setDns failed" the logger receives "NMSDnsSetter:
      // setDns failed".
      String tempMessage = entityName + ": " + message;
      sLogger.log(severity, tempMessage, tr);
   }

   public static void logDebugMessage(Severity severity, String entityName, String message)
   {
      String tempMessage = entityName + ": " + message;
      sLogger.log(severity, tempMessage, null);
   }

   public static void dt(@SuppressWarnings("unused")String message)
   {
   }

   public static void logDebugBuildDebugMessage(@SuppressWarnings("unused")Severity severity, @SuppressWarnings("unused")String entityName, @SuppressWarnings("unused")String message)
   {
   }

   @SuppressWarnings("unused")
   public static void logDebugBuildFunctionEntry (String entityName, String functionName)
   {
   }

   @SuppressWarnings("unused")
   public static void logDebugBuildFunctionExit (String entityName, String functionName)
   {
   }
}
