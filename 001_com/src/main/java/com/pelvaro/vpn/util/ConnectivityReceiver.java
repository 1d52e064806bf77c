/*
 * Relays Android connectivity-change broadcasts to Observable observers through one shared
 * instance and one static BroadcastReceiver. Each broadcast is logged, marks the instance changed
 * and passes the raw Intent to every observer. Callers register with a Context before any
 * notifications arrive, and unregister with the same Context when done.
 */
package com.pelvaro.vpn.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.pelvaro.vpn.log.VpnLogger;

import java.util.Observable;

public class ConnectivityReceiver extends Observable{
    private static final VpnLogger m_logger = VpnLogger.getLogger("Util");

    private static final ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver();
    private static final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing EXTRA_NO_CONNECTIVITY extra defaults to false, so such a broadcast is
            // logged as connected.
            boolean bLostConnection = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            m_logger.d("Network IS " +((bLostConnection)? "NOT" : "") + "connected");
            // Observable.notifyObservers delivers nothing unless setChanged was called first, so
            // this order is required.
            connectivityReceiver.setChanged();
            connectivityReceiver.notifyObservers(intent);
        }
    };
    private boolean bregistered;

    private ConnectivityReceiver() {
        bregistered = false;
    }

    public static ConnectivityReceiver getInstance() {
        return connectivityReceiver;
    }

    public synchronized void registerReceiver(Context appContext){
        bregistered = true;
        appContext.registerReceiver(broadcastReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * The flag makes unregistering idempotent, so repeated calls do not reach
     * Context.unregisterReceiver.
     */
    public synchronized void unregisterReceiver(Context appContext){
        if(bregistered){
            appContext.unregisterReceiver(broadcastReceiver);
            bregistered = false;
        }
    }
}
