package com.tellelin.zebramdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.pelvaro.work.MAM.MDXProviderTest;
import com.pelvaro.work.common.WorkUtils;
import com.tellelin.certificate.CertificateInventory;
import com.tellelin.certificate.CertificateInventoryEntry;
import com.tellelin.communication.KernelService;
import com.tellelin.communication.RecordingShtp;
import com.tellelin.configuration.AdminFunction;
import com.tellelin.configuration.PackageInstallation;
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

import standin.oem.SimulatedDevice;

/** O6: on a Zebra device the server's device profile goes to the device maker's profile manager. */
@RunWith(RobolectricTestRunner.class)
public class ZebraProfilePolicyTest {
    private RecordingShtp shtp;

    @Before
    public void zebraDeviceWithTheAppAsAdmin() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowBuild.setManufacturer("Zebra Technologies");
        SimulatedDevice.clear();
        // the EMDK's classes are part of the device's system image, which the test host loads before any test
        MakerProbe.answer(Check.class, false, false);
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(new ComponentName(app, AdminFunction.class));
        Robolectric.buildService(KernelService.class).create();
        shtp = new RecordingShtp(app);
        KernelService.shtp = shtp;
    }

    @After
    public void plainDeviceAgain() throws Exception {
        MakerProbe.answer(Check.class, true, false);
        WorkUtils.setFtuCompleteforDirectBoot(false);
    }

    private static final String PROFILE = "<wap-provisioningdoc><characteristic type=\"Profile\">"
            + "<parm name=\"ProfileName\" value=\"CitrixZebraProfile\"/>"
            + "<characteristic type=\"DisplayMgr\"><parm name=\"emdk_name\" value=\"screen timeout\"/>"
            + "<parm name=\"TimeoutInterval\" value=\"60\"/></characteristic>"
            + "</characteristic></wap-provisioningdoc>";

    @Test
    public void theProfileIsSetOnTheDeviceAndTheServerToldOfIt() throws Exception {
        shtp.xmlConfig(PROFILE);
        // the profile manager answers on its own thread
        for (int i = 0; i < 100 && shtp.sent.isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals(0, shtp.lastXmlConfigStatus());
        String applied = String.valueOf(SimulatedDevice.calls());
        assertTrue(applied, applied.contains("ProfileManager.processProfile[CitrixZebraProfile, SET, "));
        assertTrue(applied, applied.contains("<parm name=\"TimeoutInterval\" value=\"60\"/>"));
    }

    @Test
    public void aPlainDeviceAndAnAgentThatIsNoAdminRefuseTheProfile() throws Exception {
        MakerProbe.answer(Check.class, true, false);
        shtp.xmlConfig(PROFILE);
        assertEquals(8, shtp.lastXmlConfigStatus());

        Application app = RuntimeEnvironment.getApplication();
        app.getSystemService(DevicePolicyManager.class).removeActiveAdmin(new ComponentName(app, AdminFunction.class));
        shtp.xmlConfig(PROFILE);
        assertEquals(7, shtp.lastXmlConfigStatus());
        assertTrue(SimulatedDevice.calls().isEmpty());
    }

    @Test
    public void withTheAdminDisabledTheProfileIsResetAndTheManagedAppsUninstalled() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shtp.xmlConfig(PROFILE.replace("<characteristic type=\"DisplayMgr\">",
                "<characteristic type=\"UsbMgr\"><parm name=\"UsbADBUsage\" value=\"2\"/></characteristic>"
                        + "<characteristic type=\"DisplayMgr\">"));
        PackageInstallation.setManaged(app, "com.example.crm");

        // as Android tells the admin component
        app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED)
                .setComponent(new ComponentName(app, AdminFunction.class)));
        shadowOf(Looper.getMainLooper()).idle();
        // the policy's SET, then the wipe's GET, SET, the app's uninstall and its reset, on the EMDK's thread
        for (int i = 0; i < 100 && SimulatedDevice.calls().size() < 5; i++) {
            Thread.sleep(50);
        }
        List<String> calls = SimulatedDevice.calls();
        // the settings read back from the device, set again with USB debugging allowed (1)
        assertTrue(calls.get(2), calls.get(2).contains(", SET, ") && calls.get(2).contains("name=\"UsbADBUsage\" value=\"1\""));
        assertTrue(calls.get(3), calls.get(3).contains("<parm name=\"Package\" value=\"com.example.crm\"/>")
                && calls.get(3).contains("value=\"Uninstall\""));
        assertFalse(PackageInstallation.isManaged(app, "com.example.crm"));
    }

    @Test
    public void theServersCaCertificateIsInstalledByAProfileAndCounted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WorkUtils.setFtuComplete(app, true);
        byte[] ca = MDXProviderTest.signingCertificate("Corporate CA");
        shtp.xmlConfig("<wap-provisioningdoc><characteristic type=\"zdmCertificate\">"
                + "<parm name=\"certId\" value=\"corp-ca\"/><parm name=\"certType\" value=\"CA\"/>"
                + "<parm name=\"certContent\" value=\"" + java.util.Base64.getEncoder().encodeToString(ca) + "\"/>"
                + "</characteristic></wap-provisioningdoc>");
        // the profile manager answers on its own thread
        for (int i = 0; i < 100 && shtp.sent.isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals(0, shtp.lastXmlConfigStatus());
        String applied = SimulatedDevice.calls().get(0);
        assertTrue(applied, applied.contains("<parm name=\"CertAlias\" value=\"corp-ca\"/>")
                && applied.contains("<parm name=\"CertType\" value=\"5\"/>"));
        assertEquals("corp-ca", CertificateInventory.readAll(app, CertificateInventoryEntry.CERT_INSTALL).get(0).getCertName());
    }

    @Test
    public void theClientKeyStoreCopyIsDeletedOnceTheProfileIsApplied() throws Exception {
        WorkUtils.setFtuComplete(RuntimeEnvironment.getApplication(), true);
        byte[] p12;
        try (java.io.InputStream in = getClass().getResourceAsStream("/anyconnect/client.p12.b64")) {
            p12 = java.util.Base64.getMimeDecoder().decode(in.readAllBytes());
        }
        shtp.xmlConfig("<wap-provisioningdoc><characteristic type=\"zdmCertificate\">"
                + "<parm name=\"certId\" value=\"alice\"/><parm name=\"certType\" value=\"PKCS12\"/>"
                + "<parm name=\"clientCertPwd\" value=\"secret12\"/>"
                + "<parm name=\"certContent\" value=\"" + java.util.Base64.getEncoder().encodeToString(p12) + "\"/>"
                + "</characteristic></wap-provisioningdoc>");
        for (int i = 0; i < 100 && shtp.sent.isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals(0, shtp.lastXmlConfigStatus());
        String applied = SimulatedDevice.calls().get(0);
        String parm = "name=\"CertFileClient\" value=\"";
        int start = applied.indexOf(parm) + parm.length();
        java.io.File keyFile = new java.io.File(applied.substring(start, applied.indexOf('"', start)));
        assertTrue(applied, keyFile.getName().endsWith(".p12"));
        assertFalse(keyFile.getPath(), keyFile.exists());
    }
}
