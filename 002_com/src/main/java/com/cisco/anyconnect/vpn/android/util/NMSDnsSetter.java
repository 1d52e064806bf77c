/*
 * Sets VPN DNS through the per-interface INetworkManagementService methods, reached by reflection.
 * The constructor resolves the service and both Methods once and throws if either is missing.
 * setDns puts the servers and search domain on the tunnel interface, then makes that interface the
 * default for DNS. restoreDns calls setDefaultInterfaceForDns again with the name it is given.
 */
package com.cisco.anyconnect.vpn.android.util;

import android.content.Context;
import android.os.IBinder;

import java.lang.reflect.Method;
import java.util.List;

public class NMSDnsSetter extends DnsSetter
{
   // cached reflection objects
   private final Object mNmsStub;
   private final Method mSetIfDnsMethod;
   private final Method mSetDefaultIfMethod;

   private final static String ENTITY_NAME="NMSDnsSetter";

   public NMSDnsSetter(Context context)
   {
      super(context);

      try
      {
         final Class serviceManager = Class.forName("android.os.ServiceManager");
         final Method mGetService = serviceManager.getMethod("getService", String.class);
         Object mNMSObj = mGetService.invoke(null, "network_management");

         final Class stubClass = Class.forName("android.os.INetworkManagementService$Stub");
         final Method mAsInterface = stubClass.getMethod("asInterface", IBinder.class);
         mNmsStub = mAsInterface.invoke(null, mNMSObj);

         mSetIfDnsMethod = mNmsStub.getClass().getMethod("setDnsServersForInterface", String.class, String[].class, String.class);
         mSetDefaultIfMethod = mNmsStub.getClass().getMethod("setDefaultInterfaceForDns", String.class);
      }
      catch (Exception e)
      {
         // Construction fails outright, so the cached Methods are never null.
         throw new RuntimeException ("Failed to initialize " + ENTITY_NAME + ": " + e);
      }
   }

   @Override
   public boolean setDns(String tunName, String searchDomain, List<String> dnsServers)
   {
      try
      {
         // Set the DNS server on the VPN interface.
         if (!dnsServers.isEmpty())
         {
            // An empty list skips this call with a warning, but the default-interface change still
            // happens; a null list throws inside the try and yields false.
            mSetIfDnsMethod.invoke(mNmsStub, tunName, dnsServers.toArray(new String[dnsServers.size()]), searchDomain);
         }
         else
         {
            AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME, "No DNS servers configured.");
         }

         // Change default interface.
         mSetDefaultIfMethod.invoke(mNmsStub, tunName);
      }
      catch (Exception e)
      {
         // Nothing set earlier in this call is undone before returning false.
         AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "setDns failed", e);
         return false;
      }

      return true;
   }

   @Override
   public boolean restoreDns(String tunName)
   {
      try
      {
         // Any exception from the reflective call, including one wrapping a service error, gives
         // false.
         mSetDefaultIfMethod.invoke(mNmsStub, tunName);
      }
      catch (Exception e)
      {
         AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "restoreDns failed", e);
         return false;
      }
      return true;
   }

}
