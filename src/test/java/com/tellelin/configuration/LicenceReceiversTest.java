package com.tellelin.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.melveren.npcommon.DynamicDataHandler;
import com.melveren.npcommon.Packet;
import com.melveren.npcommon.services.XmlConfigCommand;
import com.melveren.npcommon.services.XmlConfigServiceHandler;
import com.pelvaro.work.common.TellelinHelper;
import com.tellelin.communication.SHTP;
import com.tellelin.samsungmdm.AttestationCheck;
import com.tellelin.samsungmdm.License;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;

/** M10: the device maker's licence service answers by broadcast; the receivers pass its verdict on. */
@RunWith(RobolectricTestRunner.class)
public class LicenceReceiversTest {
    private Context context;

    @Before
    public void samsungDevice() {
        ShadowBuild.setManufacturer("samsung");
        // the agent's side of the packet codec, as KernelService sets it
        com.melveren.npcommon.services.ServiceDataHandler.isClient = true;
        context = RuntimeEnvironment.getApplication();
    }

    private static XmlConfigCommand reply(ByteBuffer packet) throws Exception {
        byte[] bytes = new byte[packet.remaining()];
        packet.get(bytes);
        DynamicDataHandler ddh = new DynamicDataHandler();
        new Packet(ddh).read(new ByteArrayInputStream(bytes));
        return ((XmlConfigServiceHandler) ddh.getDataHandler()).getCommand();
    }

    @Test
    public void theServersLicenceKeysAreRefusedAndTheRefusalGoesBack() throws Exception {
        for (String key : new String[] {"ELM-0000-TEST", "KLM09-TEST-KEY"}) {
            SHTP shtp = new SHTP(context);
            TellelinHelper.returnSharedActivityLock();
            License.configure(shtp, context, key, 42L);
            ShadowLooper.idleMainLooper();

            ByteBuffer packet = shtp.getPendingPacket();
            assertNotNull(key, packet);
            XmlConfigCommand answer = reply(packet);
            assertEquals(key, 201, answer.getStatus());
            assertNull(shtp.getPendingPacket());
        }
    }

    @Test
    public void attestationResultRecordsWhetherTheDeviceCanAttest() {
        AttestationCheck.startAttestation(context, "00", false);
        attestationResult("com.samsung.android.knox.intent", 0);
        assertTrue(AttestationCheck.canDo(context));
        attestationResult("com.sec.enterprise.knox.intent", -3);
        assertFalse(AttestationCheck.canDo(context));
    }

    @Test
    public void anOlderBuildsKnoxRefusalEndsAnActiveLicenceOnlyWhereTheServiceIs() {
        // the Knox licence was active; the older builds' licence service now answers a refusal
        ReadConfig.setValidKLMS(context, true);
        Intent refused = new Intent("edm.intent.action.knox_license.status")
                .putExtra("edm.intent.extra.knox_license.status", "fail")
                .putExtra("edm.intent.extra.knox_license.errorcode", 201);

        // a device without the licence service: the broadcast changes nothing
        ShadowBuild.setManufacturer("Google");
        context.sendBroadcast(refused);
        ShadowLooper.idleMainLooper();
        assertTrue(ReadConfig.isValidKLMS(context));

        ShadowBuild.setManufacturer("samsung");
        context.sendBroadcast(refused);
        ShadowLooper.idleMainLooper();
        assertFalse(ReadConfig.isValidKLMS(context));
    }

    private void attestationResult(String prefix, int result) {
        context.sendBroadcast(new Intent(prefix + ".action.KNOX_ATTESTATION_RESULT")
                .setPackage(context.getPackageName())
                .putExtra(prefix + ".extra.RESULT", result));
        ShadowLooper.idleMainLooper();
    }
}
