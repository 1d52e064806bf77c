package com.cisco.anyconnect.vpn.android.ui.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.cisco.anyconnect.vpn.android.service.VpnService;
import com.cisco.anyconnect.vpn.android.util.AppLog;

/**
 * Enabled by the VPN service while trusted network detection is on: when the device's network
 * changes, it starts the VPN service so that the policy for the new network is applied.
 */
public class NetworkChangeReceiver extends BroadcastReceiver
{
    private static final String ENTITY_NAME = "NetworkChangeReceiver";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()))
        {
            return;
        }
        AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "network changed, starting the VPN service");
        context.startService(new Intent(context, VpnService.class));
    }
}
