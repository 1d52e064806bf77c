package com.tellelin.sonymdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;

import com.tellelin.communication.KernelService;
import com.tellelin.communication.RecordingShtp;
import com.tellelin.configuration.AdminFunction;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import standin.oem.SimulatedDevice;

/**
 * O6: the server's SD card encryption on a Sony device: started through the maker's API when the agent
 * is the device's admin, refused as unsupported when it is not; either way the server gets one answer.
 */
@RunWith(RobolectricTestRunner.class)
public class SonySdCardEncryptionTest {

    @After
    public void plainDeviceAgain() {
        // the probe keeps its answer while the agent stays admin
        ReflectionHelpers.setStaticField(Check.class, "mdmCheckDone", false);
        ReflectionHelpers.setStaticField(Check.class, "haveMDM", false);
    }

    /** A Sony device whose agent runs, what it sends the server recorded. */
    static RecordingShtp agentOnASonyDevice(Application app) {
        ShadowBuild.setManufacturer("Sony");
        SimulatedDevice.clear();
        Robolectric.buildService(KernelService.class).create();
        RecordingShtp shtp = new RecordingShtp(app);
        KernelService.shtp = shtp;
        return shtp;
    }

    @Test
    public void theCardIsEncryptedOnlyWhenTheAgentIsAdminAndTheServerToldOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        RecordingShtp shtp = agentOnASonyDevice(app);
        String policy = "<wap-provisioningdoc><characteristic type=\"sonyEncryption\">"
                + "<parm name=\"external\" value=\"1\"/></characteristic></wap-provisioningdoc>";

        shtp.xmlConfig(policy);
        assertEquals(1, shtp.sent.size());
        assertEquals(6, shtp.lastXmlConfigStatus());
        assertFalse(SecureSD.isEncrypted(app));

        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(new ComponentName(app, AdminFunction.class));
        shtp.xmlConfig(policy);
        assertEquals(2, shtp.sent.size());
        assertEquals(0, shtp.lastXmlConfigStatus());
        assertTrue(SimulatedDevice.calls().get(0).startsWith("SecureStorage.setSdcardEncryption["));
        assertTrue(SecureSD.isEncrypted(app));
    }
}
