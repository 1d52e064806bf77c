package com.tellelin.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import com.melveren.npcommon.services.InventoryCommand;
import com.melveren.npcommon.services.InventoryServiceHandler;
import com.tellelin.certificate.CertificateInventory;
import com.tellelin.certificate.CertificateInventoryEntry;
import com.tellelin.communication.RecordingShtp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * M2: the server asks for the certificates the agent installed (inventory command 7), handed to
 * ProcessPacketService as KernelService's communication thread hands it over: each is listed with its kind
 * and fingerprint.
 */
@RunWith(RobolectricTestRunner.class)
public class CertificateInventoryCommandTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final RecordingShtp shtp = new RecordingShtp(ctx);

    @After
    public void agentStopped() {
        CertificateInventory.clear(ctx, CertificateInventoryEntry.CERT_WIFI);
        CertificateInventory.clear(ctx, CertificateInventoryEntry.CERT_ROOT);
    }

    @Test
    public void installedCertificatesAreListedWithTheirKindAndFingerprint() throws Exception {
        // as the Wi-Fi and certificate policies record what they installed
        CertificateInventory.add(ctx, new CertificateInventoryEntry(CertificateInventoryEntry.CERT_WIFI, "wifi-17", "AQIDBA=="));
        CertificateInventory.add(ctx, new CertificateInventoryEntry(CertificateInventoryEntry.CERT_ROOT, "root-3", "BQY="));

        shtp.process(new InventoryServiceHandler(new InventoryCommand(InventoryServiceHandler.CMD_CERTIFICATES)));
        List<InventoryCommand> listed =
                ((InventoryServiceHandler) shtp.sentToServer(0).getDataHandler()).getCmdList();
        Map<String, InventoryCommand> byId = new HashMap<>();
        for (InventoryCommand c : listed) {
            assertEquals(InventoryServiceHandler.CMD_CERTIFICATES, c.getCommandCode());
            byId.put(c.getCertId(), c);
        }
        assertEquals(2, byId.size());
        assertEquals("Wi-Fi", 2, byId.get("wifi-17").getCertType());
        assertArrayEquals(new byte[] {1, 2, 3, 4}, byId.get("wifi-17").getCertFingerprint());
        assertEquals("root", 1, byId.get("root-3").getCertType());
        assertArrayEquals(new byte[] {5, 6}, byId.get("root-3").getCertFingerprint());
    }

    @Test
    public void wifiCertificateRemovedAfterItsNetworkFailedIsNoLongerListed() throws Exception {
        // as the Wi-Fi policy records a certificate with the network it is for
        CertificateInventoryEntry installed = new CertificateInventoryEntry(CertificateInventoryEntry.CERT_WIFI, "wifi-17", "AQIDBA==");
        installed.setCertNameWifi("CorpNet");
        CertificateInventory.add(ctx, installed);
        // the network could not be saved: the policy removes the certificates it recorded
        for (CertificateInventoryEntry cert : CertificateInventory.readAll(ctx, CertificateInventoryEntry.CERT_WIFI)) {
            CertificateInventory.remove(ctx, cert);
        }

        shtp.process(new InventoryServiceHandler(new InventoryCommand(InventoryServiceHandler.CMD_CERTIFICATES)));
        for (InventoryCommand c : ((InventoryServiceHandler) shtp.sentToServer(0).getDataHandler()).getCmdList()) {
            assertNotEquals("wifi-17", c.getCertId());
        }
    }
}
