package com.tellelin.samsungmdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.pelvaro.work.common.WorkUtils;
import com.tellelin.communication.KernelService;
import com.tellelin.communication.RecordingShtp;
import com.tellelin.configuration.AdminFunction;
import com.tellelin.configuration.ReadConfig;
import com.tellelin.manager.ManagerXmlConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.Collections;

import standin.oem.SimulatedDevice;

/**
 * O5: the server's Samsung licence keys. A device without the maker's licence service refuses them; on a
 * Samsung device a Knox key goes to the Knox licence service, whose refusal is the server's answer, and a
 * refused key is sent to the service again the next time rather than taken as active. Without a licence
 * the maker's SDK refuses the server's Samsung policies: nothing is applied and the server is told so; the
 * VPN framework's bind result then meets the same refusal.
 */
@RunWith(RobolectricTestRunner.class)
public class SamsungLicencePolicyTest {
    private Application app;
    private RecordingShtp shtp;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        SimulatedDevice.clear();
        Check.resetState();
        WorkUtils.setFtuComplete(app, true);
        Robolectric.buildService(KernelService.class).create();
        shtp = new RecordingShtp(app);
        KernelService.shtp = shtp;
    }

    @After
    public void plainDeviceAgain() {
        Check.resetState();
        WorkUtils.setFtuCompleteforDirectBoot(false);
    }

    private void samsungDeviceWithTheAppAsAdmin() {
        ShadowBuild.setManufacturer("samsung");
        shadowOf(app).setSystemService(Check.ENTERPRISE_POLICY, new Object());
        shadowOf(app).setSystemService(Check.KNOX_ENTERPRISE_POLICY, new Object());
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(new ComponentName(app, AdminFunction.class));
    }

    private static String licenceKey(String key) {
        return "<wap-provisioningdoc><characteristic type=\"samsungMDMLicenseKey\">"
                + "<parm name=\"licenseKey\" value=\"" + key + "\"/></characteristic></wap-provisioningdoc>";
    }

    /** the policy from the server, then the licence service's answer, which the device broadcasts */
    private long fromServer(String xml) throws Exception {
        shtp.xmlConfig(xml);
        shadowOf(Looper.getMainLooper()).idle();
        return shtp.lastXmlConfigStatus();
    }

    @Test
    public void aDeviceWithoutTheLicenceServiceRefusesTheKeyAsUnsupported() throws Exception {
        assertEquals(8, fromServer(licenceKey("KLM09-TEST")));
        assertEquals(0, SimulatedDevice.calls().size());
    }

    @Test
    public void aRefusedKnoxKeyIsAnsweredWithTheServicesErrorAndSentAgainNextTime() throws Exception {
        samsungDeviceWithTheAppAsAdmin();
        String key = "KLM09-TEST";

        assertEquals(201, fromServer(licenceKey(key)));
        assertFalse(ReadConfig.isValidKLMS(app));

        assertEquals(201, fromServer(licenceKey(key)));
        assertEquals(2, SimulatedDevice.calls().stream()
                .filter(c -> c.equals("KnoxEnterpriseLicenseManager.activateLicense[" + key + "]")).count());
    }

    @Test
    public void aKnoxPlatformKeyIsTakenFromItsPayload() throws Exception {
        samsungDeviceWithTheAppAsAdmin();
        String payload = "{&quot;kpeLicenseKey&quot;:&quot;KLM09-PLATFORM&quot;}";
        assertEquals(201, fromServer("<wap-provisioningdoc><characteristic type=\"knox_platform_key\">"
                + "<parm name=\"KPE_payload\" value=\"" + payload + "\"/></characteristic></wap-provisioningdoc>"));
        assertEquals("KnoxEnterpriseLicenseManager.activateLicense[KLM09-PLATFORM]", SimulatedDevice.calls().get(0));
    }

    @Test
    public void withoutALicenceTheServersSamsungRestrictionsAreRefusedAsNotAllowed() throws Exception {
        samsungDeviceWithTheAppAsAdmin();
        assertEquals(201, fromServer(licenceKey("KLM09-TEST")));
        assertEquals(ManagerXmlConfig.ERROR_NOT_ALLOWED, fromServer("<wap-provisioningdoc><characteristic type=\"samsungRestrictions\">"
                + "<parm name=\"allowCamera\" value=\"0\"/></characteristic></wap-provisioningdoc>"));
        assertEquals(Collections.singletonList("KnoxEnterpriseLicenseManager.activateLicense[KLM09-TEST]"), SimulatedDevice.calls());
    }

    @Test
    public void withoutALicenceTheServersVpnIsNotSupportedAndItsBindResultMeetsTheSdksRefusal() throws Exception {
        samsungDeviceWithTheAppAsAdmin();
        assertEquals(ManagerXmlConfig.ERROR_NOT_SUPPORTED, fromServer("<wap-provisioningdoc><characteristic type=\"samsungGenericVPN\">"
                + "<parm name=\"name\" value=\"Work VPN\"/><parm name=\"packageNameVpn\" value=\"com.example.vpnclient\"/>"
                + "</characteristic></wap-provisioningdoc>"));
        int answers = shtp.sent.size();
        app.sendBroadcast(new Intent(VPNBindReciever.ACTION_BIND_RESULT).setPackage(app.getPackageName())
                .putExtra(VPNBindReciever.BIND_VENDOR, "com.example.vpnclient").putExtra(VPNBindReciever.BIND_STATUS, true));
        // the receiver does not handle the refusal: it leaves onReceive, which ends the app's process on a device
        assertThrows(SecurityException.class, () -> shadowOf(Looper.getMainLooper()).idle());
        assertEquals(answers, shtp.sent.size());
        assertTrue(app.getSharedPreferences(Vpn.PREFS_VPN_PROFILE, 0).getAll().isEmpty());
    }
}
