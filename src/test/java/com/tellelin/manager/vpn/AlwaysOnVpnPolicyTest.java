package com.tellelin.manager.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.ServiceSpecificException;

import com.pelvaro.work.profile.persistence.RepositoryFactory;
import com.tellelin.communication.KernelService;
import com.tellelin.communication.RecordingShtp;
import com.tellelin.configuration.AdminFunction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/** N2: an AndroidWorkVpnConfig policy from the management server sets and removes the always-on VPN. */
@RunWith(RobolectricTestRunner.class)
public class AlwaysOnVpnPolicyTest {

    private static String policy(String alwaysOn) {
        return "<wap-provisioningdoc version=\"1.1\" name=\"hub:app-characteristic\">"
                + "<characteristic type=\"AndroidWorkVpnConfig\">"
                + "<parm name=\"vpnPackage\" value=\"com.example.vpn\"/>"
                + "<parm name=\"lockdownEnabled\" value=\"1\"/>"
                + "<parm name=\"isVpnAlwaysOn\" value=\"" + alwaysOn + "\"/>"
                + "<lockdownAllowList><package>com.example.mail</package><package>com.example.absent</package></lockdownAllowList>"
                + "</characteristic></wap-provisioningdoc>";
    }

    /**
     * The platform's device policy service, keeping the always-on VPN that admins set; a VPN app
     * that is not installed is refused (ERROR_VPN_PACKAGE_NOT_FOUND).
     */
    private static Map<String, Object> installPolicyService(Application app, DevicePolicyManager dpm) throws Exception {
        final Map<String, Object> vpn = new HashMap<>();
        Class<?> service = Class.forName("android.app.admin.IDevicePolicyManager");
        Object proxy = Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[] {service}, (p, m, args) -> {
            if (m.getName().equals("setAlwaysOnVpnPackage") && args[1] != null) {
                try {
                    app.getPackageManager().getPackageInfo((String) args[1], 0);
                } catch (PackageManager.NameNotFoundException e) {
                    throw new ServiceSpecificException(DevicePolicyManager.ERROR_VPN_PACKAGE_NOT_FOUND);
                }
            }
            if (m.getName().equals("setAlwaysOnVpnPackage")) {
                vpn.put("package", args[1]);
                vpn.put("lockdown", args[2]);
                vpn.put("allowList", args[3] == null ? null : new TreeSet<>((List<?>) args[3]));
                return true;
            }
            Class<?> r = m.getReturnType();
            return r == boolean.class ? Boolean.FALSE : r == int.class ? 0 : r == long.class ? 0L : null;
        });
        ReflectionHelpers.setField(dpm, "mService", proxy);
        return vpn;
    }

    private static int command(Application app, String xml) throws Exception {
        RecordingShtp shtp = new RecordingShtp(app);
        shtp.xmlConfig(xml);
        return (int) shtp.lastXmlConfigStatus();
    }

    @Test
    public void policySetsTheAlwaysOnVpnWithTheInstalledAllowListAndRemovesIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildService(KernelService.class).create();
        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        shadowOf(dpm).setDeviceOwner(new ComponentName(app, AdminFunction.class));
        Map<String, Object> vpn = installPolicyService(app, dpm);
        for (String pkg : new String[] {"com.example.vpn", "com.example.mail"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            shadowOf(app.getPackageManager()).installPackage(info);
        }

        // the server has not allowed the policy yet: nothing is set, and the answer says not allowed (6)
        assertEquals(6, command(app, policy("1")));
        assertNull(vpn.get("package"));

        Thread flags = new Thread(() -> RepositoryFactory.buildServerFlagsRepository()
                .updateFlags(Collections.singletonMap("afw.policy.vpn_always_on_lockdown", "ENABLED")));
        flags.start();
        flags.join();

        assertEquals(0, command(app, policy("1")));
        assertEquals("com.example.vpn", vpn.get("package"));
        assertEquals(Boolean.TRUE, vpn.get("lockdown"));
        assertEquals(new TreeSet<>(java.util.Arrays.asList("com.example.mail", "com.tellelin")), vpn.get("allowList"));

        assertEquals(0, command(app, policy("0")));
        assertNull(vpn.get("package"));
        assertEquals(Boolean.FALSE, vpn.get("lockdown"));

        // a policy document that can't be read is answered 1 and changes nothing
        assertEquals(0, command(app, policy("1")));
        assertEquals(1, command(app, "<wap-provisioningdoc><characteristic type=\"AndroidWorkVpnConfig\"><parm name=\"vpnPackage\"/>"
                + "</characteristic></wap-provisioningdoc>"));
        assertEquals("com.example.vpn", vpn.get("package"));

        // a VPN app that is not on the device is answered 22 and changes nothing
        assertEquals(22, command(app, policy("1").replace("com.example.vpn", "com.example.absentvpn")));
        assertEquals("com.example.vpn", vpn.get("package"));

        // a configuration without the policy removes the one applied
        command(app, "<wap-provisioningdoc><characteristic type=\"otherConfig\"/></wap-provisioningdoc>");
        assertNull(vpn.get("package"));

        // the policy is read after a characteristic of another type
        assertEquals(0, command(app, policy("1").replaceFirst("<characteristic type=\"AndroidWorkVpnConfig\">",
                "<characteristic type=\"otherConfig\"><parm name=\"a\" value=\"b\"/></characteristic>$0")));
        assertEquals("com.example.vpn", vpn.get("package"));
    }
}
