/*
 * Answers connectivity questions from Android's ConnectivityManager: whether a wifi, mobile or
 * ethernet network is connected, whether the active network is up or coming up, whether it is a
 * mobile type, and an int fingerprint of the active interface. The fingerprint and the mobile test
 * both read the active network through getActiveNetwork, and the fingerprint also folds in the
 * wifi network id. Nothing is cached, so each call queries the system services again.
 */
package com.pelvaro.auth.impl.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class ConnectivityUtils
{
    /**
     * Tries wifi, then mobile, then ethernet, and stops at the first one that is connected; a null
     * context gives false.
     */
    public static boolean isNetworkConnected(Context context)
    {
        boolean connected = false;

        if (context != null)
        {
            ConnectivityManager conMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifiNetworkInfo = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobileNetworkInfo = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo ethernetNetworkInfo = conMgr.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);

            // Index 0 for Mobile and Index 1 for Wifi
            if (wifiNetworkInfo != null)
            {
                connected = wifiNetworkInfo.isConnected();
            }
            // The guard keeps an earlier positive result from being overwritten by a later type
            // that is disconnected.
            if (!connected && mobileNetworkInfo != null)
            {
                connected = mobileNetworkInfo.isConnected();
            }
            if (!connected && ethernetNetworkInfo != null)
            {
                connected = ethernetNetworkInfo.isConnected();
            }
        }
        return connected;
    }

    // Returns whether the phone is online or offline
    public static boolean isOnline(Context context)
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // Unlike the other checks here, a network that is still connecting already counts as
        // online.
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    // Get a "hash code" for the active interface, for later comparison -
    // will produce a different number if the interface changes.
    public static int getActiveInterfaceHash(Context ctx)
    {
        NetworkInfo ni = getActiveNetwork(ctx);
        if (ni != null && ni.isConnected())
        {
            int type = ni.getType();
            String typeName = ni.getTypeName();
            if (ConnectivityManager.TYPE_WIFI == type)
            {
                // For example, a wifi network with id 3 hashes the type name followed by "3", so
                // moving to another wifi network changes the value; other types hash only their
                // type name.
                String idString = typeName + Integer.toString(getWifiNetworkId(ctx), 10);
                return idString.hashCode();
            }
            return typeName.hashCode();
        }
        // NetworkLocationManagerImpl treats -1 as "no interface hash stored", so a disconnected
        // device looks the same as one never checked.
        return -1;
    }

    // "Mobile" is a bit general in Android. We consider the default mobile connection
    // as well as the MMS, SUPL, DUN and HIPRI mobile connections to be mobile
    public static boolean isConnectedOnMobileNetwork(Context ctx)
    {
        NetworkInfo ni = getActiveNetwork(ctx);
        if (ni != null && ni.isConnected())
        {
            int t = ni.getType();
            if (t == ConnectivityManager.TYPE_MOBILE ||
                t == ConnectivityManager.TYPE_MOBILE_MMS ||
                t == ConnectivityManager.TYPE_MOBILE_SUPL ||
                t == ConnectivityManager.TYPE_MOBILE_DUN ||
                t == ConnectivityManager.TYPE_MOBILE_HIPRI)
                return true;
        }
        return false;
    }

    private static NetworkInfo getActiveNetwork(Context ctx)
    {
        ConnectivityManager conMgr = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        return conMgr.getActiveNetworkInfo();
    }

    private static int getWifiNetworkId(Context ctx)
    {
        WifiManager wm = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
        if (wm != null)
        {
            WifiInfo wi = wm.getConnectionInfo();
            if (wi != null)
                return wi.getNetworkId();
        }
        // This -1 is still appended to the id string above, so wifi without connection info hashes
        // as network "-1".
        return -1;
    }
}
