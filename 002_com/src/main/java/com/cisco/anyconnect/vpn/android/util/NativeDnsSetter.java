/*
 * Sets VPN DNS by running ndc resolver commands through ProcessUtils.runCmd, treating any nonzero
 * exit status or launch failure as failure. setDns runs setifdns and then setdefaultif, stopping
 * at the first failure. restoreDns runs only setdefaultif with the given interface name.
 */
package com.cisco.anyconnect.vpn.android.util;

import android.content.Context;

import com.cisco.anyconnect.vpn.android.process.ProcessUtils;

import java.util.List;

public class NativeDnsSetter extends DnsSetter
{
   private final static String ENTITY_NAME = "NativeDnsSetter";

   public NativeDnsSetter(Context context)
   {
      super(context);
   }

   private static String shellQuote(String arg)
   {
      // Each embedded single quote becomes '\'' (close, escaped quote, reopen), so a'b becomes
      // 'a'\''b'; a null argument becomes 'null'.
      return "'" + String.valueOf(arg).replace("'", "'\\''") + "'";
   }

   @Override
   public boolean setDns(String tunName, String searchDomain, List<String> dnsServers)
   {
      try
      {
         String ndcCmd = "ndc netd resolver setifdns " + shellQuote(tunName) + " " + (null != searchDomain ? shellQuote(searchDomain) : "\"\"");
         if (dnsServers.isEmpty())
         {
            // With no servers, one empty argument is appended in their place.
            ndcCmd += " \"\"";
         }
         else
         {
            for (String serverIp : dnsServers)
               ndcCmd += " " + shellQuote(serverIp);
         }

         int status = ProcessUtils.runCmd(ndcCmd, new StringBuilder(), true);
         if (status != 0)
         {
            AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "setDns failed: stat=" + status + " cmd=" + ndcCmd);
            return false;
         }

         // Runs only after setifdns exits with status 0.
         ndcCmd = "ndc netd resolver setdefaultif " + shellQuote(tunName);
         status = ProcessUtils.runCmd(ndcCmd, new StringBuilder(), true);
         if (status != 0)
         {
            AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "setDns failed: stat=" + status + " cmd=" + ndcCmd);
            return false;
         }
      }
      catch (ProcessUtils.ProcessLaunchException e)
      {
         AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "exception in setDns", e);
         return false;
      }

      return true;
   }

   @Override
   public boolean restoreDns(String tunName)
   {
      try
      {
         String ndcCmd = "ndc netd resolver setdefaultif " + shellQuote(tunName);
         int status = ProcessUtils.runCmd(ndcCmd, new StringBuilder(), true);
         if (status != 0)
         {
            AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "setDns failed: stat=" + status + " cmd=" + ndcCmd);
            return false;
         }
      }
      catch (ProcessUtils.ProcessLaunchException e)
      {
         AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "exception in restoreDns", e);
         return false;
      }

      return true;
   }
}
