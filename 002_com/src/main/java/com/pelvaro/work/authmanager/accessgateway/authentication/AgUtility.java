/*
 * Answers VPN questions from the gateway auth data of the store that is active at call time. Each
 * public method fetches that data afresh through getGatewayAuthData. If no record is found, or the
 * gateway is not VPN-capable, the methods return null or false rather than throwing.
 */
package com.pelvaro.work.authmanager.accessgateway.authentication;

import android.content.Context;
import android.text.TextUtils;

import com.pelvaro.vpn.config.IVPNConfiguration;
import com.pelvaro.vpn.service.CitrixVpnServiceWrapper;
import com.pelvaro.work.authcontroller.AuthManagerSingleton;
import com.pelvaro.work.authcontroller.AuthManagerUtility;
import com.pelvaro.work.authcontroller.AuthManagerUtility.GatewayAuthData;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.util.FileUtils;

public class AgUtility {
private static final Logger m_logger = Logger.getLogger(AgUtility.class);

	public static IVPNConfiguration getVpnConfig(Context context)
	{
		GatewayAuthData authData = getGatewayAuthData();
		if (authData == null || !authData.isVpnCapable() )
			return null;

		String configFile = authData.getVpnConfigFileLocation();
		IVPNConfiguration config = null;
		// A null or empty location skips the file read, so a VPN-capable gateway with no config
		// path still yields null.
		if (!TextUtils.isEmpty(configFile))
		{
			byte[] vpnConfig = FileUtils.read(configFile);
			// The whole file is read into memory, and its bytes go to the VPN wrapper with a null
			// third argument to build the configuration.
			config = CitrixVpnServiceWrapper.getConfig(context, vpnConfig, null);
		}

		return config;
	}

	public static boolean vpnCapable()
	{
		GatewayAuthData authData = getGatewayAuthData();
		if (authData != null)
			return authData.isVpnCapable();
		return false;
	}

    public static String getVPNConfigFileLocation()
    {

		GatewayAuthData authData = getGatewayAuthData();
		if (authData == null || !authData.isVpnCapable() )
            return null;

		return authData.getVpnConfigFileLocation();
    }
    public static GatewayAuthData getGatewayAuthData() {
    	String activeStoreId;
		activeStoreId = AuthManagerSingleton.getActiveStoreId();
		// The two false flags are passed unchanged; the lookup is keyed only by the active store
		// id, which may change between calls.
		return  AuthManagerUtility.getAgAuthDataForStore(activeStoreId, false, false);
	}
	
}
