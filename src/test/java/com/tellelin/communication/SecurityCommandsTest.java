package com.tellelin.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.UserManager;

import com.melveren.npcommon.services.InventoryCommand;
import com.melveren.npcommon.services.InventoryServiceHandler;
import com.melveren.npcommon.services.SecurityCommand;
import com.melveren.npcommon.services.SecurityServiceHandler;
import com.pelvaro.work.shareddevice.SharedDevice;
import com.tellelin.certificate.Cert;
import com.tellelin.configuration.AdminFunction;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import standin.auth.Certificates;

import java.io.File;
import java.security.KeyPair;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Arrays;

/**
 * M2: security commands the device cannot carry out, the shared-device status, and what runs while the
 * device is still locked after a reboot (direct boot), each handed to ProcessPacketService as KernelService's
 * communication thread hands it over.
 */
@RunWith(RobolectricTestRunner.class)
public class SecurityCommandsTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final RecordingShtp shtp = new RecordingShtp(ctx);
    private final boolean configChanged = KernelService.configChanged;

    @After
    public void agentStopped() {
        KernelService.configChanged = configChanged;
    }


    private static SecurityServiceHandler command(int code, int options, String data) {
        SecurityCommand c = new SecurityCommand(code);
        c.setOptions(options);
        c.setData(data);
        return new SecurityServiceHandler(c);
    }

    private SecurityCommand answer(int i) throws Exception {
        return ((SecurityServiceHandler) shtp.sentToServer(i).getDataHandler()).getCmdList().get(0);
    }

    @Test
    public void containerCommandsWithoutKnoxAndSdCardWipeAreAnsweredFailed() throws Exception {
        int[][] requestAndAnswer = {
            {SecurityServiceHandler.CONTAINER_LOCK_REQUEST, SecurityServiceHandler.CONTAINER_LOCK_ANSWER},
            {SecurityServiceHandler.CONTAINER_UNLOCK_REQUEST, SecurityServiceHandler.CONTAINER_UNLOCK_ANSWER},
            {SecurityServiceHandler.CONTAINER_PWDRESET_REQUEST, SecurityServiceHandler.CONTAINER_PWDRESET_ANSWER},
            // a work-profile (COPE) container lock on a device that has no such profile
            {SecurityServiceHandler.COPE_CONTAINER_LOCK_REQUEST, SecurityServiceHandler.COPE_CONTAINER_LOCK_ANSWER},
        };
        for (int i = 0; i < requestAndAnswer.length; i++) {
            assertTrue(shtp.process(command(requestAndAnswer[i][0], 0, "")));
            assertEquals(requestAndAnswer[i][1], answer(i).getCommandCode());
            assertEquals(SecurityServiceHandler.CONTAINER_LOCK_ERROR_NO_API, answer(i).getReturnCode());
        }

        // the SD card is never wiped: the answer is the SD card wipe's, whatever the device
        assertTrue(shtp.process(new SecurityServiceHandler(new SecurityCommand(SecurityServiceHandler.SD_CARD_WIPE_REQUEST))));
        assertEquals(SecurityServiceHandler.SD_CARD_WIPE_ANSWER, answer(4).getCommandCode());
        assertEquals(5, shtp.sent.size());
    }

    @Test
    public void sharedDeviceStatusIsKeptAsTheServerSendsIt() throws Exception {
        try {
            assertTrue(shtp.process(command(SecurityServiceHandler.SHARED_DEVICE_STATUS, 1, "")));
            assertEquals(1, SharedDevice.getStatus(ctx));
            assertTrue("nothing to answer", shtp.sent.isEmpty());
        } finally {
            // back to a device that is not shared, as enrollment sets it for a user without shared mode
            SharedDevice.setStatus(ctx, 0);
        }
    }

    @Test
    public void emailAttachmentCertificateIsStoredOnlyWithItsSecret() throws Exception {
        KeyPair keys = Certificates.keys();
        X509Certificate cert = Certificates.ca("CN=Mail Attachments", keys);
        // the store's path is kept for the process, from the first test that set it
        Cert.setPaths(ctx);
        java.lang.reflect.Field path = Cert.class.getDeclaredField("ZSA_STORE");
        path.setAccessible(true);
        File store = new File((String) path.get(null));
        store.delete();
        // the platform's PKCS12 (the host JVM's refuses the app's key passwords)
        Provider bc = Security.getProvider("BC");
        int position = Arrays.asList(Security.getProviders()).indexOf(bc) + 1;
        Security.removeProvider("BC");
        Security.insertProviderAt(bc != null ? bc : new BouncyCastleProvider(), 1);
        try {
            // the store as the server makes it
            String p12 = java.util.Base64.getEncoder().encodeToString(
                    Certificates.pkcs12("mail", keys.getPrivate(), "s3cret".toCharArray(), cert));
            // the data must carry both "data" and "secret"; without the secret nothing is stored
            assertTrue(shtp.process(command(SecurityServiceHandler.ZSA_CERTIFICATE, 0, "{\"data\":\"" + p12 + "\"}")));
            assertFalse(Cert.hasZsaPolicy(ctx));

            assertTrue(shtp.process(command(SecurityServiceHandler.ZSA_CERTIFICATE, 0,
                    "{\"data\":\"" + p12 + "\",\"secret\":\"s3cret\"}")));
            assertTrue("the certificate is kept for mail attachments", Cert.hasZsaPolicy(ctx));
            assertTrue("nothing to answer", shtp.sent.isEmpty());
        } finally {
            store.delete();
            Security.removeProvider("BC");
            if (position > 0) {
                Security.insertProviderAt(bc, position);
            }
        }
    }

    @Test
    public void whileLockedAfterARebootOnlyTheLockRuns() throws Exception {
        DevicePolicyManager dpm = (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
        UserManager users = (UserManager) ctx.getSystemService(Context.USER_SERVICE);
        KeyguardManager keyguard = (KeyguardManager) ctx.getSystemService(Context.KEYGUARD_SERVICE);
        Shadows.shadowOf(dpm).setActiveAdmin(new ComponentName(ctx, AdminFunction.class));
        int encryption = dpm.getStorageEncryptionStatus();
        // file-based encryption, and the user has not unlocked since the reboot
        Shadows.shadowOf(dpm).setStorageEncryptionStatus(DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_PER_USER);
        Shadows.shadowOf(users).setUserUnlocked(false);
        try {
            KernelService.configChanged = false;
            assertTrue(shtp.process(new InventoryServiceHandler(new InventoryCommand(InventoryServiceHandler.CMD_DEVINFO))));
            assertTrue("the inventory waits for the unlock", shtp.sent.isEmpty());
            assertTrue("the configuration is read again later", KernelService.configChanged);

            // a full wipe is not run while locked
            assertTrue(shtp.process(command(SecurityServiceHandler.WIPE_REQUEST, 0, null)));
            assertTrue(shtp.sent.isEmpty());
            assertFalse(ctx.getSharedPreferences("FileConfig", Context.MODE_PRIVATE).getBoolean("wipe", false));

            SecurityCommand lock = new SecurityCommand(SecurityServiceHandler.LOCK_REQUEST);
            lock.setData("");
            assertTrue(shtp.process(new SecurityServiceHandler(lock)));
            assertTrue(keyguard.isKeyguardLocked());
            assertEquals(SecurityServiceHandler.LOCK_ANSWER, answer(0).getCommandCode());
            assertEquals(0, answer(0).getReturnCode());
        } finally {
            Shadows.shadowOf(users).setUserUnlocked(true);
            Shadows.shadowOf(dpm).setStorageEncryptionStatus(encryption);
        }
    }
}
