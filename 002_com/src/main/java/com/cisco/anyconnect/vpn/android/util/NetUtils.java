/*
 * Reads Android network details by calling ConnectivityManager and LinkProperties methods through
 * reflection. The two DNS lookups walk every reported network type to find the LinkProperties
 * whose interface name matches the given one, then read its DNS servers or search domains,
 * rethrowing any failure as UnsupportedOperationException. getActiveIface and usingNat464 ask for
 * the active link's properties instead, log any failure and fall back to null or false. No state
 * is kept between calls.
 */
package com.cisco.anyconnect.vpn.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Utility class to wrap calls to "hidden" or not directly supported API functions.
 *
 */
public class NetUtils
{
    private static final String ENTITY_NAME = "NetUtils";

    public static List<String> getDnsServers(Context context, String ifc) throws
            UnsupportedOperationException {
        try {
            List<String> dnsServers = new ArrayList<String>();
            Object objLinkProperties = getLinkPropertiesForIface(context, ifc);
            if (null == objLinkProperties) {
                return dnsServers;
            }

            // LinkProperties.getDnses()
            Method method = objLinkProperties.getClass().getMethod("getDnses");
            @SuppressWarnings("unchecked")
            Collection<InetAddress> dnses = (Collection<InetAddress>)method.invoke(
                    objLinkProperties);
            // Each InetAddress is turned into its numeric string with getHostAddress, in the order
            // the collection yields them.
            Iterator<InetAddress> iterator = dnses.iterator();
            while (iterator.hasNext()) {
                dnsServers.add(iterator.next().getHostAddress());
            }

            return dnsServers;

        } catch (Exception e) {
            throw new UnsupportedOperationException(e);
        }
    }

    /**
     * Returns whatever getDomains yields, unchanged and possibly null, or "" when no network
     * reports interface ifc.
     */
    public static String getDnsSearch(Context context, String ifc) throws
            UnsupportedOperationException {
        try {
            Object objLinkProperties = getLinkPropertiesForIface(context, ifc);
            if (null == objLinkProperties) {
                return "";
            }

            // LinkProperties.getDomains()
            Method method = objLinkProperties.getClass().getMethod("getDomains");
            String domains = (String)method.invoke(objLinkProperties);
            return domains;

        } catch (Exception e) {
            throw new UnsupportedOperationException(e);
        }
    }

    /**
     * Passes each NetworkInfo's type to getLinkProperties(int) and returns the first result whose
     * interface name equals ifc, or null if none does. Exceptions are left to the callers, which
     * wrap them.
     */
    private static Object getLinkPropertiesForIface(Context context, String ifc)
            throws Exception {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(
                Context.CONNECTIVITY_SERVICE);

        // ConnectivityManager.getLinkProperties(int networkType)
        Method method = cm.getClass().getMethod("getLinkProperties", Integer.TYPE);

        // ConnectivityManager.getAllNetworkInfo()
        for (NetworkInfo info : cm.getAllNetworkInfo()) {

            // ConnectivityManager.getLinkProperties(int networkType)
            Object objLinkProperties = method.invoke(cm, info.getType());
            // Network types that have no link properties are skipped rather than ending the
            // search.
            if (objLinkProperties == null) {
                continue;
            }

            // LinkProperties.getInterfaceName()
            Method method2 = objLinkProperties.getClass().getMethod("getInterfaceName");
            String ifaceName = (String)method2.invoke(objLinkProperties);
            // The null check comes first because equals is called on ifaceName, so a link without
            // an interface name never matches.
            if (ifaceName != null && ifaceName.equals(ifc)) {
                return objLinkProperties;
            }
        }

        return null;
    }

    /**
     * Returns the interface name of the active link, or null when there is no active link or
     * reflection fails, in which case the failure is only logged.
     */
    public static String getActiveIface(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager)context.getSystemService(
                    Context.CONNECTIVITY_SERVICE);

            // ConnectivityManager.getActiveLinkProperties()
            Method method = cm.getClass().getMethod("getActiveLinkProperties");
            Object objLinkProperties = method.invoke(cm);
            if (objLinkProperties == null) {
                return null;
            }

            // LinkProperties.getInterfaceName()
            Method method2 = objLinkProperties.getClass().getMethod("getInterfaceName");
            String ifaceName = (String)method2.invoke(objLinkProperties);
            return ifaceName;

        } catch (Exception e) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "getActiveIface failed", e);
            return null;
        }
    }

    /**
     * True only when the active link has no IPv4 address. Returns false below JELLY_BEAN_MR2, with
     * no active link, or on any error.
     */
    public static boolean usingNat464(Context context) {
        boolean hasIPv4;

        try {
            if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 ) {
                return false;
            }

            ConnectivityManager cm = (ConnectivityManager)context.getSystemService(
                    Context.CONNECTIVITY_SERVICE);

            Method getActiveLinkProperties = cm.getClass().getMethod("getActiveLinkProperties");
            Object objLinkProperties = getActiveLinkProperties.invoke(cm);
            if (objLinkProperties == null) {
                return false;
            }

            Method hasIPv4Address =
                objLinkProperties.getClass().getMethod("hasIPv4Address");

            hasIPv4 = (Boolean)hasIPv4Address.invoke(objLinkProperties);

            // The warning is only logged; the result is still returned normally.
            if ( !hasIPv4 ) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Warning: running unsupported configuration (Nat464)");
            }

        } catch (Exception e) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "usingNat464 failed", e);
            return false;
        }

        // hasIPv4 is always assigned here, because every path that skips the assignment returns
        // early.
        return !hasIPv4;
    }

}
