/*
 * Each test turns name/value pairs into a provisioning XML document, passes it to the
 * RecordingShtp that stands as KernelService's connection, and checks the status recorded for it
 * together with the policy calls logged by SimulatedDevice. Setup runs in a fixed order: the build
 * reports the maker Amazon, the call log is emptied, the probe is answered, the app becomes an
 * active device admin, KernelService is created, and only then is the recording connection
 * assigned. The probe's answer is set again after every test because it lasts for the whole
 * process.
 */
package com.tellelin.amazonmdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;

import com.tellelin.communication.KernelService;
import com.tellelin.communication.RecordingShtp;
import com.tellelin.configuration.AdminFunction;
import com.tellelin.start.MakerProbe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.List;
import java.util.stream.Collectors;

import standin.oem.SimulatedDevice;

/**
 * O6: the server's Fire OS policies: mobile data denied is switched off and locked, allowed again only
 * unlocked; a VPN is configured only once the device's password policy holds.
 */
@RunWith(RobolectricTestRunner.class)
public class AmazonServerPolicyTest {
    private Application app;
    private RecordingShtp shtp;

    @Before
    public void fireOsDeviceWithTheAppAsAdmin() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowBuild.setManufacturer("Amazon");
        SimulatedDevice.clear();
        // the probe keeps its answer for the process: this device asks it again
        MakerProbe.answer(Check.class, false, false);
        // The same ComponentName from admin() is later given the password quality in the VPN test.
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(admin());
        Robolectric.buildService(KernelService.class).create();
        shtp = new RecordingShtp(app);
        KernelService.shtp = shtp;
    }

    @After
    public void plainDeviceAgain() throws Exception {
        // Later tests in the same process would otherwise see this test's probe answer.
        MakerProbe.answer(Check.class, false, false);
    }

    private ComponentName admin() {
        return new ComponentName(app, AdminFunction.class);
    }

    /**
     * Parameters are read in pairs, so an odd count fails on parms[i + 1]; for example
     * ("amazonRestrictions", "allowCellularData", "0") builds one characteristic holding a single
     * parm whose name is allowCellularData and whose value is 0. Values are inserted without
     * escaping.
     */
    private long fromServer(String type, String... parms) throws Exception {
        StringBuilder xml = new StringBuilder("<wap-provisioningdoc><characteristic type=\"" + type + "\">");
        for (int i = 0; i < parms.length; i += 2) {
            xml.append("<parm name=\"").append(parms[i]).append("\" value=\"").append(parms[i + 1]).append("\"/>");
        }
        shtp.xmlConfig(xml.append("</characteristic></wap-provisioningdoc>").toString());
        return shtp.lastXmlConfigStatus();
    }

    /**
     * Matching is by substring, and the list keeps the log's order, so get(0) is the first such
     * policy sent and get(1) the second.
     */
    private static List<String> policiesSet(String name) {
        return SimulatedDevice.calls().stream().filter(c -> c.startsWith("AmazonPolicyManager.setPolicy") && c.contains(name))
                .collect(Collectors.toList());
    }

    @Test
    public void mobileDataDeniedIsSwitchedOffAndLockedAndAllowedAgainOnlyUnlocked() throws Exception {
        assertEquals(0, fromServer("amazonRestrictions", "allowCellularData", "0", "allowRoamingData", "1",
                "allowTeleportation", "0"));
        // Denied cellular data gives ENABLE_MOBILE_DATA=false with its state change locked, while
        // the allowed roaming keeps DISABLE_ROAMING_DATA_STATE_CHANGE=false.
        assertTrue(policiesSet("POLICY_WAN").get(0).endsWith(
                "POLICY_WAN[ENABLE_MOBILE_DATA=false, DISABLE_MOBILE_DATA_STATE_CHANGE=true, DISABLE_ROAMING_DATA_STATE_CHANGE=false]]"));

        assertEquals(0, fromServer("amazonRestrictions", "allowCellularData", "1"));
        // Allowing cellular data again sends only the unlock and never ENABLE_MOBILE_DATA=true, so
        // the data stays off until the user turns it on.
        assertTrue(policiesSet("POLICY_WAN").get(1).endsWith("POLICY_WAN[DISABLE_MOBILE_DATA_STATE_CHANGE=false]]"));

        // off a Fire OS device the policy is refused as unsupported
        ShadowBuild.setManufacturer("Example Devices");
        // The probe is answered again so that the changed maker is taken into account.
        MakerProbe.answer(Check.class, false, false);
        assertEquals(6, fromServer("amazonRestrictions", "allowCellularData", "0"));
        // The count is still 2, which shows the refused request sent no WAN policy.
        assertEquals(2, policiesSet("POLICY_WAN").size());
    }

    /**
     * The same VPN is requested each time, so the first and second calls differ only in the
     * device's password state.
     */
    private long workVpn() throws Exception {
        return fromServer("amazonVPN", "name", "Work VPN", "type", "L2TP_IPSEC_PSK", "host", "127.0.0.1",
                "user", "alice", "password", "pw", "ipSecPreSharedKey", "s3cret");
    }

    @Test
    public void aVpnIsConfiguredOnlyOnceThePasswordPolicyHolds() throws Exception {
        // the configuration's refusal is the server's answer: an exception (7)
        assertEquals(7, workVpn());
        assertTrue(policiesSet("POLICY_VPN").isEmpty());

        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        dpm.setPasswordQuality(admin(), DevicePolicyManager.PASSWORD_QUALITY_NUMERIC);
        shadowOf(dpm).setActivePasswordSufficient(true);
        // With a numeric quality set and the active password reported as sufficient, the identical
        // request now succeeds.
        assertEquals(0, workVpn());
        String vpn = policiesSet("POLICY_VPN").get(0);
        // The type L2TP_IPSEC_PSK is sent as vpn.type=1 and the pre-shared key as
        // vpn.ipsec.secret.
        assertTrue(vpn, vpn.contains("CONFIGURE_PROFILE") && vpn.contains("vpn.type=1") && vpn.contains("vpn.ipsec.secret=s3cret"));
        // kept so that the selective wipe removes it
        assertTrue(app.getSharedPreferences(Vpn.PREFS_MANAGED, 0).contains("Work VPN"));
    }
}
