package com.tellelin.samsungmdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.net.apn.ApnSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** O5: the server's APN policy, on a Samsung device, through the device's APN settings. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ApnPolicyTest {
    private Context context;

    @Before
    public void samsungDevice() {
        ShadowBuild.setManufacturer("samsung");
        context = RuntimeEnvironment.getApplication();
        TelephonyManager tm = context.getSystemService(TelephonyManager.class);
        org.robolectric.Shadows.shadowOf(tm).setSimOperator("310260");
    }

    // keys and values as the XML policy hands them over: the name at index 1, the values aligned
    // with the keys that stay once the name and the CM_GPRSentries marker are taken out
    private Apn policy(String user, String port) {
        ArrayList<String> keys = new ArrayList<>(Arrays.asList("CM_GPRSentries", "CorpNet", "Enabled",
                "GPRSInfoAccessPointName", "UserName", "Password", "AuthType", "ProxyPort", "Proxy", "Server"));
        ArrayList<String> values = new ArrayList<>(Arrays.asList("1", "corp.apn", user, "secret", "1", port,
                "proxy.local", "srv"));
        return new Apn(keys, values, context);
    }

    @Test
    public void anApnIsCreatedOnceAndThenUpdatedByItsAccessPointName() {
        assertTrue(policy("alice", "").createApn());
        assertTrue(policy("bob", "8080").createApn());

        List<ApnSettings> apns = EnterpriseDeviceManager.getInstance(context).getApnSettingsPolicy().getApnList();
        assertEquals(1, apns.size());
        ApnSettings apn = apns.get(0);
        assertEquals("corp.apn", apn.apn);
        assertEquals("CorpNet", apn.name);
        assertEquals("bob", apn.user);
        assertEquals(8080, apn.port);
        assertEquals("310", apn.mcc);
        assertEquals("260", apn.mnc);
        assertEquals(1, apn.authType);
    }
}
