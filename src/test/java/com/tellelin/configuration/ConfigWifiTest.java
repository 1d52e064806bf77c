package com.tellelin.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

/** M6: the server's Wi-Fi entry saved on the device. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConfigWifiTest {

    @Test
    public void aPeapNetworkWithOnlyIdentityAndPasswordIsSaved() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        WifiManager wifi = context.getSystemService(WifiManager.class);
        shadowOf(wifi).setScanResults(new ArrayList<>());
        // as the XML policy hands them over: three characteristic names, then the parms with their values
        ArrayList<String> items = new ArrayList<>(Arrays.asList("Wi-Fi", "AccessPoint", "CorpWifi",
                "Authentication", "EAPType", "AuthenticationPhase2", "Identity", "NetworkKey"));
        ArrayList<String> values = new ArrayList<>(Arrays.asList("8", "0", "3", "ann", "pw"));

        int id = new ConfigWifi().configure(items, values, wifi, false, context, 1, 5L);

        assertTrue("saved, got " + id, id >= 0);
        WifiConfiguration saved = wifi.getConfiguredNetworks().get(0);
        assertEquals("\"CorpWifi\"", saved.SSID);
        assertEquals(WifiEnterpriseConfig.Eap.PEAP, saved.enterpriseConfig.getEapMethod());
    }
}
