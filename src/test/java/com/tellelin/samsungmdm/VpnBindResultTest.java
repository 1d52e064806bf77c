package com.tellelin.samsungmdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.samsung.android.knox.net.vpn.GenericVpnPolicy;
import com.tellelin.certificate.CertificateInventory;
import com.tellelin.certificate.CertificateInventoryEntry;
import com.tellelin.communication.KernelService;
import com.tellelin.communication.RecordingShtp;
import com.tellelin.configuration.AdminFunction;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.Base64;

import standin.oem.SimulatedDevice;

/**
 * O5: a Samsung generic VPN that the server configures is created on the device when the device's VPN
 * framework tells the app, by its bind-result broadcast, that the VPN client is bound: the profile and
 * its CA certificate are set, the certificate is counted in the inventory, the profile is kept for its
 * VPN client and the server's configuration is answered as done; a second bind result keeps the profile.
 * A profile that the device refuses is answered as failed.
 */
@RunWith(RobolectricTestRunner.class)
public class VpnBindResultTest {

    private static final String VPN_CLIENT = "com.example.vpnclient";
    private static final byte[] CA = {0x30, 0x03, 0x02, 0x01, 0x07};

    private static String parm(String name, String value) {
        return "<parm name=\"" + name + "\" value=\"" + value + "\"/>";
    }

    @After
    public void plainDeviceAgain() {
        Check.resetState();
    }

    private static void bindResult(Application app) {
        app.sendBroadcast(new Intent(VPNBindReciever.ACTION_BIND_RESULT).setPackage(app.getPackageName())
                .putExtra(VPNBindReciever.BIND_VENDOR, VPN_CLIENT).putExtra(VPNBindReciever.BIND_STATUS, true));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A Samsung device with the app as admin and its communication service up, given the server's VPN. */
    private RecordingShtp configured(Application app, String splitTunnelType) throws Exception {
        ShadowBuild.setManufacturer("samsung");
        SimulatedDevice.clear();
        Check.resetState();
        shadowOf(app).setSystemService(Check.ENTERPRISE_POLICY, new Object());
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(new ComponentName(app, AdminFunction.class));
        Robolectric.buildService(KernelService.class).create();
        // no VPN profile kept yet
        app.getSharedPreferences(Vpn.PREFS_VPN_PROFILE, Context.MODE_PRIVATE).edit().clear().commit();
        java.util.Arrays.fill(KernelService.hashListVpn, 0);
        RecordingShtp shtp = new RecordingShtp(app);
        KernelService.shtp = shtp;

        shtp.xmlConfig("<wap-provisioningdoc><characteristic type=\"samsungGenericVPN\">"
                + parm("name", "Work VPN") + parm("typeVpn", "SSL") + parm("host", "vpn.example.com")
                + parm("username", "alice") + parm("password", "pw") + parm("splitTunnelType", splitTunnelType)
                + parm("isDefaultrouteEnabled", "0") + parm("isUserAuthEnabled", "1") + parm("ssl_algorithm", "0")
                + parm("packageNameVpn", VPN_CLIENT) + parm("caCertId", "work-ca")
                + parm("caCert", Base64.getEncoder().encodeToString(CA))
                + "</characteristic></wap-provisioningdoc>");
        assertEquals(0, shtp.lastXmlConfigStatus());
        return shtp;
    }

    @Test
    public void theServersVpnIsCreatedWhenItsClientIsBound() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        RecordingShtp shtp = configured(app, "0");
        int answers = shtp.sent.size();

        bindResult(app);
        GenericVpnPolicy vpn = SimulatedDevice.shared(GenericVpnPolicy.class);
        String profile = vpn.getVpnProfile("Work VPN");
        assertNotNull("the profile was not created", profile);
        JSONObject attributes = new JSONObject(profile).getJSONObject("KNOX_VPN_PARAMETERS").getJSONObject("profile_attribute");
        assertEquals("vpn.example.com", attributes.getString("host"));
        assertTrue(attributes.getBoolean("isUserAuthEnabled"));
        assertTrue(SimulatedDevice.calls().toString().contains("GenericVpnPolicy.setCACertificate[Work VPN"));
        CertificateInventoryEntry ca = CertificateInventory.readAll(app, CertificateInventoryEntry.CERT_SAMSUNG_VPN).get(0);
        assertEquals("work-ca", ca.getCertName());
        assertEquals(VPN_CLIENT, app.getSharedPreferences(Vpn.PREFS_VPN_PROFILE, Context.MODE_PRIVATE).getString("Work VPN", null));
        assertEquals(answers + 1, shtp.sent.size());
        assertEquals(0, shtp.lastXmlConfigStatus());

        // the client binds again: the known profile is kept as it is, and the server told so
        bindResult(app);
        assertEquals(1, SimulatedDevice.calls().stream().filter(c -> c.startsWith("GenericVpnPolicy.createVpnProfile")).count());
        assertEquals(answers + 2, shtp.sent.size());
        assertEquals(0, shtp.lastXmlConfigStatus());
    }

    @Test
    public void aProfileTheDeviceRefusesIsAnsweredAsFailed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        RecordingShtp shtp = configured(app, "not a number"); // makes the profile's JSON unreadable
        bindResult(app);
        assertEquals(null, SimulatedDevice.shared(GenericVpnPolicy.class).getVpnProfile("Work VPN"));
        assertEquals(1, shtp.lastXmlConfigStatus());
        assertEquals(null, app.getSharedPreferences(Vpn.PREFS_VPN_PROFILE, Context.MODE_PRIVATE).getString("Work VPN", null));
    }
}
