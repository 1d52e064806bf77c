/*
 * Forwards AppLog messages to android.util.Log under one fixed tag, mapping DBG_TRACE to debug
 * level and the other severities to their matching level.
 */
package com.cisco.anyconnect.vpn.android.util;

import android.util.Log;

public class AndroidLogger implements AppLog.ILogger
{
   private final static String LOGTAG = "AnyConnect";

   @Override
   public void log(AppLog.Severity severity, String message, Throwable tr)
   {
      switch (severity)
      {
         case DBG_ERROR:
            Log.e(LOGTAG, message, tr);
            break;
         case DBG_INFO:
            Log.i(LOGTAG, message, tr);
            break;
         case DBG_WARN:
            Log.w(LOGTAG, message, tr);
            break;
         case DBG_TRACE:
            Log.d(LOGTAG, message, tr);
            break;
         // Unreachable with the four current constants; a new constant would be dropped silently.
         default:
            break;
      }
   }
}
