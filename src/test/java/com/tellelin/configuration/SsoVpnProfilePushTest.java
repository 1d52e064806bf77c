/*
 * Pushes CitrixVPNConfig policies through a RecordingShtp and checks the profiles a bound
 * VPNService stores and what VpnUtil records. Each push sends the XML, runs the ConfigCitrixVpnApp
 * activity the policy starts until it finishes, and then reads the last XML config status. Setup
 * installs the VPN package, binds its service component to a live VPNService binder and clears the
 * static PROFILES map, so the assertions see only this test's profiles. The final unenroll step
 * reaches DefaultProvider by reflection and is followed by its own configuration screen.
 */
package com.tellelin.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.pelvaro.citrixvpn.mdm.VPNService;
import com.pelvaro.work.EMM.DefaultProvider;
import com.tellelin.certificate.CertificateInventory;
import com.tellelin.communication.KernelService;
import com.tellelin.communication.RecordingShtp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

/** N3: a CitrixVPNConfig policy pushes its profile to the SSO VPN app; unenroll removes them all. */
@RunWith(RobolectricTestRunner.class)
public class SsoVpnProfilePushTest {

    private static String policy(String profileName, String server) {
        // Every policy built here is named corp-vpn, so pushing a different profile name under the
        // same policy tests the rename path.
        return "<CitrixVPNConfig><PolicyName>corp-vpn</PolicyName>"
                + "<VpnProfile><ProfileName>" + profileName + "</ProfileName>"
                + "<ServerAddress>" + server + "</ServerAddress></VpnProfile></CitrixVPNConfig>";
    }

    /** The policy as the server sends it; the configuration screen it starts, run until it is done. */
    private static long push(Application app, RecordingShtp shtp, String xml) throws Exception {
        // The screen must run to completion before the status is read, since the status comes from
        // work the screen does.
        shtp.xmlConfig(xml);
        runConfigScreen(app);
        return shtp.lastXmlConfigStatus();
    }

    private static void runConfigScreen(Application app) throws Exception {
        Intent started = shadowOf(app).getNextStartedActivity();
        // Fails if the policy did not start the configuration screen.
        assertEquals(ConfigCitrixVpnApp.class.getName(), started.getComponent().getClassName());
        ConfigCitrixVpnApp screen = Robolectric.buildActivity(ConfigCitrixVpnApp.class, started).create().get();
        // Idling the main looper delivers the work queued during create, such as the service
        // binding.
        shadowOf(Looper.getMainLooper()).idle();
        // Polls up to 100 times at 50 ms, about five seconds, for the screen's work on other
        // threads to finish it.
        for (int i = 0; i < 100 && !screen.isFinishing(); i++) {
            Thread.sleep(50);
        }
        assertTrue(screen.isFinishing());
    }

    @Test
    public void profileIsAddedThenUpdatedAndRemovedOnUnenroll() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Creating the service first sets up KernelService's state before any policy runs.
        Robolectric.buildService(KernelService.class).create();
        RecordingShtp shtp = new RecordingShtp(app);
        KernelService.shtp = shtp;
        ShadowSettings.setCanDrawOverlays(true);
        PackageInfo ssoVpn = new PackageInfo();
        ssoVpn.packageName = "com.pelvaro.CitrixVPN";
        shadowOf(app.getPackageManager()).installPackage(ssoVpn);
        // PROFILES is static, so leftovers from another test would break the key-set check below.
        VPNService.PROFILES.clear();
        // Binding this component returns the binder of a real VPNService instance, so pushed
        // profiles land in PROFILES.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.pelvaro.CitrixVPN", "com.pelvaro.citrixvpn.mdm.VPNService"),
                Robolectric.buildService(VPNService.class).create().get().onBind(new Intent()));

        assertEquals(0, push(app, shtp, policy("Corp", "vpn1.example.test")));
        assertTrue(VPNService.PROFILES.get("Corp").contains("vpn1.example.test"));
        assertTrue(VpnUtil.isCitrixVpnConfigured(app));

        // the same profile again is an update; a renamed one replaces the old name
        assertEquals(0, push(app, shtp, policy("Corp", "vpn2.example.test")));
        assertTrue(VPNService.PROFILES.get("Corp").contains("vpn2.example.test"));
        assertEquals(0, push(app, shtp, policy("Corp2", "vpn2.example.test")));
        // Only Corp2 remains, so the old name was removed, and the policy now maps to Corp2.
        assertEquals("[Corp2]", VPNService.PROFILES.keySet().toString());
        assertEquals("Corp2", VpnUtil.getProfileByPolicy(app, "corp-vpn"));

        // a profile the SSO VPN app can't read is refused
        assertEquals(1, push(app, shtp, "<CitrixVPNConfig><PolicyName>bad</PolicyName></CitrixVPNConfig>"));

        // certificate sign-on: the cached alias of the policy's certificate goes into the profile; none cached, refused
        CertificateInventory.addAlias(app, "cn-7", "work-cert");
        // certId names cn-7 behind a user_ prefix, and the push succeeds because an alias was just
        // cached for cn-7.
        String certPolicy = "<CitrixVPNConfig><PolicyName>cert-vpn</PolicyName><authMethod>certificate</authMethod>"
                + "<parm name=\"certId\" value=\"user_cn-7\"/><VpnProfile><ProfileName>Cert</ProfileName>"
                + "<ServerAddress>vpn3.example.test</ServerAddress></VpnProfile></CitrixVPNConfig>";
        assertEquals(0, push(app, shtp, certPolicy));
        assertTrue(VPNService.PROFILES.get("Cert").contains(
                "</ServerAddress>\n<ClientCert type=\"alias\">\n<Value>work-cert</Value>\n</ClientCert>"));
        // With cn-8 no alias is cached, so the push answers 1.
        assertEquals(1, push(app, shtp, certPolicy.replace("cn-7", "cn-8")));

        // unenroll's step of the selective wipe, taken alone
        ReflectionHelpers.callInstanceMethod(DefaultProvider.getInstance(), "checkAndClearVpnConfig",
                ReflectionHelpers.ClassParameter.from(Context.class, app));
        // Clearing also goes through the configuration screen, which must finish before the
        // profiles are checked.
        runConfigScreen(app);
        assertTrue(VPNService.PROFILES.isEmpty());
        assertFalse(VpnUtil.isCitrixVpnConfigured(app));
    }
}
