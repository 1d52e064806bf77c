/*
 * Static checks, made through the platform ConnectivityManager, of whether the device currently
 * has a network connection.
 */
package com.pelvaro.work.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityUtils {

	/**
	 * Tries Wi-Fi, then mobile, then Ethernet, and stops at the first connected one. A null
	 * context, or a type with no NetworkInfo, counts as not connected.
	 */
	public static boolean isNetworkConnected(Context mContext) {
		boolean isNetworkConnected = false;

		if (mContext != null) {
			ConnectivityManager connManager = (ConnectivityManager) mContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mWifi = connManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo mMobile = connManager
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo mEtherNet = connManager
					.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);

			
			if (mWifi != null)
				isNetworkConnected = mWifi.isConnected();

			if (!isNetworkConnected && mMobile != null)
				isNetworkConnected = mMobile.isConnected();

			if (!isNetworkConnected && mEtherNet != null)
				isNetworkConnected = mEtherNet.isConnected();		
		}

		return isNetworkConnected;
	}
	
	/**
	 * Unlike isNetworkConnected, this looks only at the active network and also accepts one that
	 * is still connecting; the context must not be null.
	 */
	public static boolean isOnline(Context c) {
	    ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    if (netInfo != null && netInfo.isConnectedOrConnecting()) {
	        return true;
	    }
	    return false;
	}
	

}
