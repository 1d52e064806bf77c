/*
 * Routes VPN DNS through a dedicated netd virtual network by calling hidden
 * INetworkManagementService methods via reflection. The constructor resolves the service binder
 * and every needed Method once, and throws if any lookup fails. setDns creates the network with a
 * fixed id and assigns its DNS servers and search domain. It then attaches one UidRange per device
 * user and records each in mVpnUidRanges. restoreDns detaches exactly the recorded ranges and then
 * removes the network, so it depends on the list left by the latest setDns.
 */
package com.cisco.anyconnect.vpn.android.util;

import android.content.Context;
import android.os.IBinder;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class Android50DnsSetter extends DnsSetter
{
   private static final int AC_VPN_NETID = 5995;
   /**
    * Holds the ranges attached by the latest setDns; restoreVpnUidRanges walks this list to detach
    * them and then empties it.
    */
   private final List<Object> mVpnUidRanges = new ArrayList<>();

   // cached reflection objects
   private final Object mNmsStub;
   private final Class mUidRangeClass;
   private final Method mCreateForUserMethod;
   private final Method mCreateVirtualNetworkMethod;
   private final Method mRemoveNetworkMethod;
   private final Method mSetDnsServersForNetworkMethod;
   private final Method mAddVpnUidRangeMethod;
   private final Method mRemoveVpnUidRangeMethod;

   private final static String ENTITY_NAME="Android50DnsSetter";

   public Android50DnsSetter(Context context)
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
         mUidRangeClass = Class.forName("android.net.UidRange");

         mCreateForUserMethod = mUidRangeClass.getMethod("createForUser", int.class);
         mCreateVirtualNetworkMethod = mNmsStub.getClass().getMethod("createVirtualNetwork", int.class, boolean.class, boolean.class);
         mRemoveNetworkMethod = mNmsStub.getClass().getMethod("removeNetwork", int.class);
         mSetDnsServersForNetworkMethod = mNmsStub.getClass().getMethod("setDnsServersForNetwork", int.class, String[].class, String.class);
         // The UidRange[] parameter type is named by its JVM descriptor because the class is only
         // reachable through reflection.
         Class uidRangeArrayClass = Class.forName("[Landroid.net.UidRange;");
         mAddVpnUidRangeMethod = mNmsStub.getClass().getMethod("addVpnUidRanges", int.class, uidRangeArrayClass);
         mRemoveVpnUidRangeMethod = mNmsStub.getClass().getMethod("removeVpnUidRanges", int.class, uidRangeArrayClass);
      }
      catch (Exception e)
      {
         // Any failed lookup aborts construction, so an instance never has null Method fields.
         throw new RuntimeException ("Failed to initialize " + ENTITY_NAME + ": " + e);
      }
   }

   @Override
   public boolean setDns(String tunName, String searchDomain, List<String> dnsServers)
   {
      try
      {
         mVpnUidRanges.clear();
         try
         {
            // A failure here is only logged; the DNS call below still runs and decides success.
            mCreateVirtualNetworkMethod.invoke(mNmsStub, AC_VPN_NETID, true, true);
         }
         catch (Exception e)
         {
            AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME, "Failed to create virtual network.");
         }
         // An empty server list is passed as an empty array, not skipped.
         mSetDnsServersForNetworkMethod.invoke(mNmsStub, AC_VPN_NETID, dnsServers.toArray(new String[dnsServers.size()]), searchDomain);

         // add existing uid ranges to vpn
         Object uidRange = mCreateForUserMethod.invoke(null, MultiUserUtils.myUserId());
         // The calling user's range goes first; getAdditionalUserIds leaves out user 0 and returns
         // an empty list on error.
         mVpnUidRanges.add(uidRange);
         for (Integer userId : MultiUserUtils.getAdditionalUserIds(mContext))
         {
            uidRange = mCreateForUserMethod.invoke(null, userId.intValue());
            mVpnUidRanges.add(uidRange);
         }
         // If an add fails partway, the exception reaches the catch below and setDns returns
         // false, but every range stays in the list so restoreDns can still try to detach them.
         applyVpnUidRanges();
      }
      catch (Exception e)
      {
         AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "setDns failed", e);
         return false;
      }

      return true;
   }

   /**
    * Sends each range as its own one-element UidRange[] and logs it after success; the first
    * failing call propagates to setDns, and later ranges are not applied.
    */
   private void applyVpnUidRanges() throws Exception
   {
      for (Object uidRange : mVpnUidRanges)
      {
         Object uidRangeArray = Array.newInstance(mUidRangeClass, 1);
         Array.set(uidRangeArray, 0, uidRange);
         mAddVpnUidRangeMethod.invoke(mNmsStub, AC_VPN_NETID, uidRangeArray);
         AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "applied dns uid range=" + uidRange);
      }
   }

   /**
    * Failures are logged per range so the loop still tries the rest, and the list is cleared
    * whatever the outcome.
    */
   private void restoreVpnUidRanges()
   {
      for (Object uidRange : mVpnUidRanges)
      {
         try
         {
            Object uidRangeArray = Array.newInstance(mUidRangeClass, 1);
            Array.set(uidRangeArray, 0, uidRange);
            mRemoveVpnUidRangeMethod.invoke(mNmsStub, AC_VPN_NETID, uidRangeArray);
            AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "restored dns uid range=" + uidRange);
         }
         catch (Exception e)
         {
            AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME, "Failed to restore uid range:" + uidRange);
         }
      }
      mVpnUidRanges.clear();
   }

   @Override
   public boolean restoreDns(String tunName)
   {
      try
      {
         restoreVpnUidRanges();
         // The network is removed only after its ranges are detached; a failure here makes
         // restoreDns return false.
         mRemoveNetworkMethod.invoke(mNmsStub, AC_VPN_NETID);
      }
      catch (Exception e)
      {
         AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "restoreDns failed", e);
         return false;
      }
      return true;
   }

}
