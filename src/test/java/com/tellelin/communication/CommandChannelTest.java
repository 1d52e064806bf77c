package com.tellelin.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.melveren.npcommon.DynamicDataHandler;
import com.melveren.npcommon.Packet;
import com.melveren.npcommon.om.impl.RegistryValueImpl;
import com.melveren.npcommon.services.CommandAndKey;
import com.melveren.npcommon.services.ConfigCommandHandler;
import com.melveren.npcommon.services.RegistryCommand;
import com.melveren.npcommon.services.SessionServiceHandler;
import com.pelvaro.work.authmanager.AuthResultMessage;
import com.tellelin.certificate.Cert;
import com.tellelin.start.HostKeyStores;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import standin.mdm.ManagementServerStandIn;

/**
 * M1/M2: the command channel to the management server stand-in, driven as KernelService's communication
 * thread drives it (one thread owns the SHTP; each received service packet goes to ProcessPacketService):
 * connect with the enrollment's parameters, a server command and its reply, a resume after a dropped
 * connection, and the client-certificate renewal (CSR request, CSR, certificate installed).
 * KernelService's own connect, with the user read from the secret vault, is KernelServiceConnectTest's.
 */
@RunWith(RobolectricTestRunner.class)
public class CommandChannelTest {

    private static final String ROOT = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Melveren\\NPC";

    private final ExecutorService comm = Executors.newSingleThreadExecutor();
    private ManagementServerStandIn server;
    private SHTP shtp;

    private HostKeyStores keyStores;

    @After
    public void stop() throws Exception {
        keyStores.restore();
        if (shtp != null) {
            onComm(shtp::disconnect);
        }
        comm.shutdownNow();
        if (server != null) {
            server.close();
        }
    }

    private <T> T onComm(Callable<T> call) throws Exception {
        return comm.submit(call).get(60, TimeUnit.SECONDS);
    }

    /** What the communication thread does with one packet from the server. */
    private boolean receiveAndProcess(Context ctx) throws Exception {
        return onComm(() -> {
            Packet p = shtp.receive(true);
            DynamicDataHandler ddh = (DynamicDataHandler) p.getDataHandler();
            return ProcessPacketService.processService(ctx, shtp, ddh.getServiceId(), ddh);
        });
    }

    @Test
    public void channelCarriesCommandReplyResumeAndCertificateRenewal() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        keyStores = HostKeyStores.useDeviceKeyStoreType();
        server = new ManagementServerStandIn(0, "zdm", "alice", "secret");
        // the server address enrollment stores from what the user typed (127.0.0.1:<port>/zdm, SSL off)
        ctx.getSharedPreferences("FileConn", Context.MODE_PRIVATE).edit()
                .putString("ip", "127.0.0.1").putInt("port", server.getPort()).putString("path", "/zdm")
                .putBoolean("usePortSSL", false).putBoolean("useCert", false).commit();

        KernelService kernel = Robolectric.buildService(KernelService.class).create().get();
        Intent enroll = new Intent().putExtra("pass", "secret").putExtra("up", true);
        ConnectionParameters cp = kernel.getConnectionParameters(ctx, enroll, true, true, false);
        cp.user = "alice"; // what the communication thread reads from the secret vault
        ServletDef sd = ServletDef.fromSharedPrefence(ctx);

        shtp = onComm(() -> new SHTP(ctx));
        assertEquals(0L, (long) onComm(() -> shtp.connect(sd, cp)));
        Map<String, String> connect = server.channelRequests.poll(10, TimeUnit.SECONDS);
        assertEquals("3", connect.get("v"));
        assertEquals("alice", connect.get("u"));
        assertEquals("secret", connect.get("p"));
        assertEquals(cp.deviceId, connect.get("s"));
        assertNull(connect.get("r"));

        // a server command comes in over the channel, its handler runs and the reply goes back
        RegistryValueImpl ping = new RegistryValueImpl("pingDelay");
        ping.setDWORD(30);
        List<CommandAndKey> cmds = new ArrayList<>();
        cmds.add(new CommandAndKey(CommandAndKey.ADD_VALUE, ROOT, ping));
        server.send(new ConfigCommandHandler(new RegistryCommand(cmds)));
        assertTrue(receiveAndProcess(ctx));
        assertEquals(30, ctx.getSharedPreferences("FileConfig", Context.MODE_PRIVATE).getInt("pingDelay", -1));
        DynamicDataHandler reply = server.received.poll(10, TimeUnit.SECONDS);
        RegistryCommand answer = ((ConfigCommandHandler) reply.getDataHandler()).getCommand();
        assertEquals(CommandAndKey.CONFIGURATION_ACCEPTED, answer.getCommandList().iterator().next().getCommandCode());

        // the connection drops: the next read resumes with r=R and the counters agree
        server.dropChannel();
        assertNull(onComm(() -> shtp.receive(true)));
        Map<String, String> resume = server.channelRequests.poll(10, TimeUnit.SECONDS);
        assertEquals("R", resume.get("r"));

        // certificate renewal: CSR request, the agent's CSR, the signed certificate installed
        Cert.deleteCerts(ctx); // a device without the agent's certificate, whatever an earlier test left
        KernelService.enrollPendingQueueWithStatus.clear();
        SessionServiceHandler ask = new SessionServiceHandler();
        ask.setCSRRequest("");
        server.send(ask);
        assertTrue(receiveAndProcess(ctx));
        String issued = server.issued.poll(30, TimeUnit.SECONDS);
        assertNotNull("the server signed the agent's CSR", issued);
        assertFalse("the install asks for a reconnect", receiveAndProcess(ctx));
        assertTrue(Cert.haveCerts(ctx));
        AuthResultMessage installed = KernelService.enrollPendingQueueWithStatus.poll(10, TimeUnit.SECONDS);
        assertTrue("enrollment hears the certificate is installed", installed.isSucceed());
        assertEquals(200, installed.getStatuscode());
        assertTrue(shtp.bReconnectNow);
    }
}
