package com.tellelin.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.util.Base64;

import com.cisco.anyconnect.vpn.android.service.IVpnService;
import com.tellelin.certificate.CertificateInventory;
import com.tellelin.certificate.CertificateInventoryEntry;
import com.tellelin.communication.KernelService;
import com.tellelin.communication.RecordingShtp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.List;

import standin.anyconnect.VpnClientAppService;

/** C1: an AnyConnectProfile policy configures the outside VPN client app: profile, PKCS#12 and inventory. */
@RunWith(RobolectricTestRunner.class)
public class AnyConnectProfilePolicyTest {

    private Application app;
    private RecordingShtp shtp;
    private VpnClientAppService vpnApp;

    private void setUp() {
        setUp(new VpnClientAppService());
    }

    /** The agent running; the VPN client app installed with the given service, or none when null. */
    private void setUp(VpnClientAppService service) {
        app = RuntimeEnvironment.getApplication();
        Robolectric.buildService(KernelService.class).create();
        shtp = new RecordingShtp(app);
        KernelService.shtp = shtp;
        ShadowSettings.setCanDrawOverlays(true);
        vpnApp = service;
        if (service == null) {
            return;
        }
        ComponentName component = new ComponentName(VpnClientAppService.PACKAGE, "VpnService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(component);
        shadowOf(app.getPackageManager()).addIntentFilterForService(component, new IntentFilter(IVpnService.class.getName()));
        shadowOf(app).setComponentNameAndServiceForBindService(component, vpnApp);
    }

    /** A client certificate and its key (PKCS#12, password secret12), kept as Base64 text. */
    private static byte[] clientP12() throws Exception {
        try (InputStream in = AnyConnectProfilePolicyTest.class.getResourceAsStream("/anyconnect/client.p12.b64")) {
            return Base64.decode(in.readAllBytes(), Base64.DEFAULT);
        }
    }

    private static String policy(byte[] p12, String password) {
        return "<wap-provisioningdoc><characteristic type=\"AnyConnectProfile\">"
                + "<parm name=\"certId\" value=\"cert-17\"/>"
                + "<parm name=\"clientCert\" value=\"" + Base64.encodeToString(p12, Base64.NO_WRAP) + "\"/>"
                + "<parm name=\"clientCertPwd\" value=\"" + password + "\"/>"
                + "</characteristic></wap-provisioningdoc>";
    }

    /** The policy from the server, then the configuration screen it starts, run as Android would. */
    private ActivityController<ConfigVpnAnyConnect> push(String xml) throws Exception {
        shtp.xmlConfig(xml);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ConfigVpnAnyConnect.class.getName(), started.getComponent().getClassName());
        ActivityController<ConfigVpnAnyConnect> controller = Robolectric.buildActivity(ConfigVpnAnyConnect.class, started).create();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().isFinishing());
        return controller;
    }

    @Test
    public void profileAndCertificateAreImportedAndTheCertificateInventoried() throws Exception {
        setUp();
        byte[] p12 = clientP12();
        push(policy(p12, "secret12"));

        assertEquals(0, shtp.lastXmlConfigStatus());
        assertEquals(1, shtp.sent.size());
        assertTrue(vpnApp.profiles.get("ConfigCitrix").contains("AnyConnectProfile"));
        assertEquals(1, vpnApp.certificates.size());

        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(new java.io.ByteArrayInputStream(p12), "secret12".toCharArray());
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(store.getCertificate("client").getEncoded());
        List<CertificateInventoryEntry> inventory = CertificateInventory.readAll(app, CertificateInventoryEntry.CERT_ANYCONNECT);
        assertEquals(1, inventory.size());
        assertEquals("cert-17", inventory.get(0).getCertName());
        assertEquals(Base64.encodeToString(digest, Base64.NO_WRAP), inventory.get(0).getCertSignature());
    }

    @Test
    public void aCertificateTheVpnAppCannotOpenIsAnsweredAsFailedOnce() throws Exception {
        setUp();
        push(policy(clientP12(), "wrong"));

        assertEquals(1, shtp.lastXmlConfigStatus());
        assertEquals(1, shtp.sent.size());
        assertTrue(CertificateInventory.readAll(app, CertificateInventoryEntry.CERT_ANYCONNECT).isEmpty());
    }

    @Test
    public void aProfileWithoutCertificateIsImportedAndAnsweredDone() throws Exception {
        setUp();
        push("<wap-provisioningdoc><characteristic type=\"AnyConnectProfile\"><parm name=\"certId\" value=\"\"/>"
                + "</characteristic></wap-provisioningdoc>");

        assertEquals(0, shtp.lastXmlConfigStatus());
        assertEquals(1, shtp.sent.size());
        assertTrue(vpnApp.profiles.get("ConfigCitrix").contains("AnyConnectProfile"));
        assertTrue(vpnApp.certificates.isEmpty());
    }

    @Test
    public void theFinishedScreenLetsTheVpnAppsServiceGoWhenDestroyed() throws Exception {
        setUp();
        ActivityController<ConfigVpnAnyConnect> screen = push("<wap-provisioningdoc><characteristic type=\"AnyConnectProfile\">"
                + "<parm name=\"certId\" value=\"\"/></characteristic></wap-provisioningdoc>");
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());

        screen.destroy();
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    /** No VPN client app on the device, or one that refuses the connection listener: answered failed, once, nothing imported. */
    @Test
    public void withoutTheVpnAppOrWhenItRefusesTheListenerThePolicyIsAnsweredFailedOnce() throws Exception {
        setUp(null);
        push(policy(clientP12(), "secret12"));
        assertEquals(1, shtp.lastXmlConfigStatus());
        assertEquals(1, shtp.sent.size());

        VpnClientAppService refusing = new VpnClientAppService();
        refusing.acceptConnectionListener = false;
        setUp(refusing);
        push(policy(clientP12(), "secret12"));
        assertEquals(1, shtp.lastXmlConfigStatus());
        assertEquals(1, shtp.sent.size());
        assertTrue(refusing.profiles.isEmpty());
        assertTrue(CertificateInventory.readAll(app, CertificateInventoryEntry.CERT_ANYCONNECT).isEmpty());
    }
}
