package com.tellelin.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.melveren.npcommon.DynamicDataHandler;
import com.melveren.npcommon.services.SessionServiceHandler;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.enrollment.DefaultEnrollment;
import com.tellelin.certificate.Cert;
import com.tellelin.start.DeviceVaults;
import com.tellelin.start.HostKeyStores;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import standin.mdm.ManagementServerStandIn;

/**
 * U14: when MDM enrollment completes on a server that pushes the required apps itself, the agent
 * reports the device's status to the management server, with the device certificate that the
 * server issued over the command channel (loaded from the agent's key store file, whose passwords
 * come from the device's id).
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceStatusReportTest {
    private final ExecutorService comm = Executors.newSingleThreadExecutor();
    private HostKeyStores keyStores;
    private ManagementServerStandIn server;
    private SHTP shtp;

    @After
    public void stop() throws Exception {
        keyStores.restore();
        if (shtp != null) {
            onComm(shtp::disconnect);
        }
        comm.shutdownNow();
        server.close();
        KernelService.enrollPendingQueueWithStatus.clear();
    }

    private <T> T onComm(Callable<T> call) throws Exception {
        return comm.submit(call).get(60, TimeUnit.SECONDS);
    }

    private void receiveAndProcess(Context ctx) throws Exception {
        onComm(() -> {
            DynamicDataHandler ddh = (DynamicDataHandler) shtp.receive(true).getDataHandler();
            return ProcessPacketService.processService(ctx, shtp, ddh.getServiceId(), ddh);
        });
    }

    @Test
    public void enrollmentDoneIsReportedWithTheDeviceCertificate() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        keyStores = HostKeyStores.useDeviceKeyStoreType();
        server = new ManagementServerStandIn(0, "zdm", "alice", "secret");
        ctx.getSharedPreferences("FileConn", Context.MODE_PRIVATE).edit()
                .putString("ip", "127.0.0.1").putInt("port", server.getPort()).putString("path", "/zdm")
                .putBoolean("usePortSSL", false).putBoolean("useCert", false).commit();
        // the server's settings: MDM mode, required apps pushed by the server
        WorkUtils.setServerMode(ctx, "MDM");
        WorkUtils.setForcePushRequiredApps(ctx, true);

        // the device certificate, as the server issues it over the command channel (its passwords
        // are derived from the device's id)
        DeviceVaults.setDeviceId(ctx);
        Cert.deleteCerts(ctx);
        KernelService kernel = Robolectric.buildService(KernelService.class).create().get();
        ConnectionParameters cp = kernel.getConnectionParameters(ctx,
                new Intent().putExtra("pass", "secret").putExtra("up", true), true, true, false);
        cp.user = "alice";
        ServletDef sd = ServletDef.fromSharedPrefence(ctx);
        // the connection that KernelService's communication thread owns
        shtp = onComm(() -> new SHTP(ctx));
        KernelService.shtp = shtp;
        assertEquals(0L, (long) onComm(() -> shtp.connect(sd, cp)));
        SessionServiceHandler ask = new SessionServiceHandler();
        ask.setCSRRequest("");
        server.send(ask);
        receiveAndProcess(ctx);
        assertNotNull(server.issued.poll(30, TimeUnit.SECONDS));
        receiveAndProcess(ctx);
        assertTrue(Cert.haveCerts(ctx));

        // the report's client reads the host's own trust store, the JDK's file (a device reads its
        // CA store instead)
        keyStores.useHostTrustStore();
        new DefaultEnrollment(null).onMDMComplete(ctx);

        String id = "5f3a9c2e81d4b607"; // the device's id
        long end = System.currentTimeMillis() + 30000;
        while (server.deviceStatus.get(id) == null && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertEquals("FULL_ENROLL_DONE PUSH_ALL MDM", server.deviceStatus.get(id));
    }
}
