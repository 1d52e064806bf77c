package com.pelvaro.vpn.service;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.pelvaro.vpn.stackdriver.ConnectionStack;
import com.pelvaro.vpn.tcphandler.TcpListener;
import com.pelvaro.vpn.util.ConnectivityReceiver;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * The device's part around the VPN engine for tests that start it from the app: the network it
 * runs on, and the stop of the engine short of the process exit that its own shutDown makes (the
 * service runs in a process of its own on a device). Use with PerAppVpnStartTest's shadows.
 */
public final class VpnEngineHost {

    private VpnEngineHost() {
    }

    /** The device on a Wi-Fi network whose DNS server is 127.0.0.1. */
    public static void connectWifi(Context context) {
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.dns1 = 0x0100007f;
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
    }

    /** The apps let into the tunnel that the engine built last. */
    public static List<String> tunnelApps() {
        return new ArrayList<String>(PerAppVpnStartTest.ShadowTunBuilder.allowedApps);
    }

    /** Stops the stages, threads and receiver of the engine that the wrapper started, if any. */
    public static void stopEngine(CitrixVpnServiceWrapper vpn) throws Exception {
        PerAppVpnStartTest.ShadowTunBuilder.addresses.clear();
        PerAppVpnStartTest.ShadowTunBuilder.allowedApps.clear();
        Object service = vpn != null ? ReflectionHelpers.getField(vpn, "mVpnServiceImpl") : null;
        if (service == null) {
            return;
        }
        for (String stage : new String[]{"udph", "mux", "listener", "producer", "packetWriter", "appDetector", "tcphandler"}) {
            Object s = ReflectionHelpers.getField(service, stage);
            // the listener has no socket when its address (a link-local one) could not be bound
            if (s != null && !(s instanceof TcpListener
                    && ReflectionHelpers.getStaticField(TcpListener.class, "listnerSocket") == null)) {
                ReflectionHelpers.callInstanceMethod(s, "shutDown");
            }
        }
        ((ExecutorService) ReflectionHelpers.getField(service, "exec")).shutdownNow();
        ConnectivityReceiver.getInstance().deleteObservers();
        ConnectivityReceiver.getInstance().unregisterReceiver(RuntimeEnvironment.getApplication());
        ReflectionHelpers.setStaticField(CitrixVpnService.class, "vpnService", null);
        if (ReflectionHelpers.getField(service, "listener") != null) {
            ConnectionStack.shutDown();
        }
    }
}
