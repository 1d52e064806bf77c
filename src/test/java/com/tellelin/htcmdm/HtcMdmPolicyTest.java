package com.tellelin.htcmdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;

import com.tellelin.Util;
import com.tellelin.communication.KernelService;
import com.tellelin.communication.RecordingShtp;
import com.tellelin.configuration.AdminFunction;
import com.tellelin.htcmdm.v2.HtcExchangeAccountTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.concurrent.atomic.AtomicReference;

/**
 * O6: on an HTC device the server's Exchange and SD card policies run as operations of the first HTC interface;
 * the Exchange result comes back by the device's broadcast to the device-admin receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class HtcMdmPolicyTest {
    private Application app;
    private RecordingShtp shtp;

    // the loader and the probe keep their first answer for the process; each test is a device of its own
    private static void forgetTheDevice() {
        synchronized (HtcMdmExecutorLoader.syncObj) {
            HtcMdmExecutorLoader.checkDone = false;
            HtcMdmExecutorLoader.htcMdmExecutor = null;
            HtcMdmExecutorLoader.htcMdmVersion = null;
            HtcMdmExecutorLoader.haveFullHtcMdmIfaceAvailable = false;
        }
        HtcMdmApiCheck.checkDone = false;
        HtcMdmApiCheck.haveFullHtcMdmIfaceAvailable = false;
    }

    @Before
    public void htcDevice() {
        app = RuntimeEnvironment.getApplication();
        ShadowBuild.setManufacturer("HTC");
        forgetTheDevice();
        Robolectric.buildService(KernelService.class).create();
        shtp = new RecordingShtp(app);
        KernelService.shtp = shtp;
    }

    @After
    public void plainDeviceAgain() {
        forgetTheDevice();
    }

    // the operation waits for the device's broadcast, which the main thread delivers
    private void fromServer(String xml) throws Exception {
        Throwable failure = HtcExchangeAccountTest.onWorker(() -> {
            try {
                shtp.xmlConfig(xml);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        if (failure != null) {
            throw new AssertionError(failure);
        }
    }

    private static String emailPolicy(String email) {
        return "<wap-provisioningdoc><characteristic type=\"htcMdmEmailConfig\">"
                + "<parm name=\"email\" value=\"" + email + "\"/>"
                + "<parm name=\"userId\" value=\"alice\"/><parm name=\"password\" value=\"pw\"/>"
                + "<parm name=\"domaine\" value=\"CORP\"/><parm name=\"server\" value=\"127.0.0.1\"/>"
                + "<parm name=\"useSSL\" value=\"1\"/><parm name=\"htcMdmConfigDisplayName\" value=\"Corporate mail\"/>"
                + "</characteristic></wap-provisioningdoc>";
    }

    @Test
    public void theAccountIsAddedRememberedAndReportedAndAnAccountTheDeviceHasCountsAsAdded() throws Exception {
        fromServer(emailPolicy("alice@corp.example"));
        assertEquals(0, shtp.lastXmlConfigStatus());
        assertTrue(app.getSharedPreferences(ZpHtcMdmExecutor.PREFS_EAS_ACCOUNTS, 0)
                .getStringSet(ZpHtcMdmExecutor.KEY_EAS_ACCOUNTS, null).contains("alice@corp.example"));

        // the device answers -202 for an account it has already, which the agent takes as added
        fromServer(emailPolicy("alice@corp.example"));
        assertEquals(0, shtp.lastXmlConfigStatus());

        // without the device's interface the policy is refused as unsupported (6)
        ShadowBuild.setManufacturer("unknown");
        forgetTheDevice();
        fromServer(emailPolicy("bob@corp.example"));
        assertEquals(6, shtp.lastXmlConfigStatus());
    }

    @Test
    public void sdCardsAreEncryptedOnceTheDeviceHasAScreenLock() throws Exception {
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(new ComponentName(app, AdminFunction.class));
        String policy = "<wap-provisioningdoc><characteristic type=\"htcMdmEncryptSdCards\">"
                + "<parm name=\"encrypt\" value=\"1\"/></characteristic></wap-provisioningdoc>";
        fromServer(policy);
        assertEquals(1, shtp.lastXmlConfigStatus());

        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        fromServer(policy);
        assertEquals(0, shtp.lastXmlConfigStatus());
    }

    @Test
    public void theDevicesActiveSyncIdComesByBroadcastAndIsKept() throws Exception {
        AtomicReference<String> id = new AtomicReference<>();
        assertEquals(null, HtcExchangeAccountTest.onWorker(() -> id.set(Util.getActiveSyncId(app))));
        assertTrue(String.valueOf(id.get()), id.get().startsWith("HTC"));
        assertEquals(id.get(), app.getSharedPreferences("FileConfig", 0).getString("ActiveSyncId", null));
    }
}
