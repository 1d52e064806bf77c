package com.pelvaro.work.EMM.AndroidWork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;

import com.tellelin.certificate.CertificateInventory;
import com.tellelin.certificate.CertificateInventoryEntry;
import com.tellelin.communication.KernelService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDevicePolicyManager;

import java.io.InputStream;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.HashSet;
import java.util.Set;

/** The server's client certificate installed as a key pair of the device, and removed again. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AwCredentialTest.ShadowKeyPairs.class)
public class AwCredentialTest extends EnterpriseAgentTest {

    /** the device's key pairs, by alias */
    @Implements(DevicePolicyManager.class)
    public static class ShadowKeyPairs extends ShadowDevicePolicyManager {
        final Set<String> aliases = new HashSet<>();

        @Implementation
        protected boolean installKeyPair(ComponentName admin, PrivateKey privKey, Certificate[] certs, String alias, boolean requestAccess) {
            return aliases.add(alias);
        }

        @Implementation
        protected boolean removeKeyPair(ComponentName admin, String alias) {
            return aliases.remove(alias);
        }
    }

    @Test
    public void aKeyPairInstalledUnderItsOwnAliasIsRemovedWithAllUserCertificates() throws Exception {
        Robolectric.buildService(KernelService.class).create();
        String p12;
        try (InputStream in = getClass().getResourceAsStream("/anyconnect/client.p12.b64")) {
            p12 = new String(in.readAllBytes()).replaceAll("\\s", "");
        }
        ShadowKeyPairs keyPairs = (ShadowKeyPairs) org.robolectric.shadow.api.Shadow.extract(dpm);
        assertTrue(new AwCredential(app, p12, "alice").installUserCertificate("secret12", "wifi-key"));
        assertEquals(Set.of("wifi-key"), keyPairs.aliases);

        assertTrue(new AwCredential(app).uninstallAllUserCertificates());
        assertTrue(keyPairs.aliases.isEmpty());
        assertTrue(CertificateInventory.readAll(app, CertificateInventoryEntry.CERT_USER).isEmpty());
    }
}
