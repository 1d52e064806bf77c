package com.tellelin.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.melveren.npcommon.DynamicDataHandler;
import com.melveren.npcommon.ServicesEnumeration;
import com.melveren.npcommon.TunnelDataHandler;
import com.melveren.npcommon.TunnelRequestType;
import com.melveren.npcommon.TunnelStatusEnumeration;
import com.melveren.npcommon.services.ServiceDataHandler;
import com.melveren.npcommon.services.TunnelServiceHandler;
import com.tellelin.configuration.ReadConfig;
import com.tellelin.tunnel.TunnelDefinition;
import com.tellelin.tunnel.TunnelInstance;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;

/** N4: a server tunnel defined in FileConfig, opened by the server's TUNNEL_MANAGEMENT request, carries bytes both ways. */
@RunWith(RobolectricTestRunner.class)
public class PortForwardTunnelTest {

    /** The configuration ReadConfig read before the test, put back after it. */
    private Object readConfig;

    /** The agent's side of the protocol, as the running KernelService sets it. */
    @Before
    public void asClient() {
        ServiceDataHandler.isClient = true;
        readConfig = ReflectionHelpers.getStaticField(ReadConfig.class, "preference");
    }

    @After
    public void clearTunnels() {
        for (TunnelInstance t : KernelService.tunnelList) {
            if (t.getSocketTunnelCom() != null) {
                t.closeCommSocketChannel();
            }
        }
        KernelService.tunnelList = new ArrayList<TunnelInstance>();
        ServiceDataHandler.isClient = true;
        ReflectionHelpers.setStaticField(ReadConfig.class, "preference", readConfig);
    }

    private static void read(InputStream in, byte[] into) throws Exception {
        int n = 0;
        while (n < into.length) {
            n += in.read(into, n, into.length - n);
        }
    }

    private static int freeLoopbackPort() throws Exception {
        try (ServerSocket probe = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            return probe.getLocalPort();
        }
    }

    /** Defines a server tunnel as the registry command writes it and reads the config as KernelService does. */
    private static void defineServerTunnel(Context ctx, String name, int listenerPort) {
        defineTunnel(ctx, name, 0, listenerPort - 1024);
    }

    private static void defineTunnel(Context ctx, String name, int type, int port) {
        ctx.getSharedPreferences("FileConfig", Context.MODE_PRIVATE).edit()
                .putInt("Tunnels\\" + name + "\\Type", type)
                .putInt("Tunnels\\" + name + "\\Port", port)
                .commit();
        TunnelDefinition definition = new TunnelDefinition(ctx);
        definition.comparaisonTunnelList(KernelService.tunnelList);
        KernelService.tunnelList = definition.tunnelList;
    }

    private static TunnelServiceHandler askAuth(String name, int id) throws Exception {
        TunnelServiceHandler ask = new TunnelServiceHandler();
        ask.setRequestNewTunnelAuth(name, id, "support", "", false);
        return ask;
    }

    @Test
    public void openedTunnelCarriesBytesBothWays() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        ServerSocket listener = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        defineServerTunnel(ctx, "vnc", listener.getLocalPort());

        RecordingShtp shtp = new RecordingShtp(ctx);
        assertTrue(ProcessPacketService.processService(ctx, shtp, ServicesEnumeration.TUNNEL_MANAGEMENT,
                RecordingShtp.fromServer(askAuth("vnc", 7))));
        Socket local = listener.accept();

        TunnelServiceHandler answer = (TunnelServiceHandler) shtp.sentToServer(0).getDataHandler();
        assertEquals(TunnelRequestType.ASK_RESP, answer.getRequestType());
        assertEquals(7, answer.getId());

        // server to the local service
        DynamicDataHandler data = RecordingShtp.fromServer(new TunnelDataHandler(7, "hello".getBytes()));
        new CommunicationTunnel(KernelService.tunnelList, data).tunnelComVersAppli(data.getTunnelId(), shtp);
        byte[] got = new byte[5];
        InputStream in = local.getInputStream();
        read(in, got);
        assertEquals("hello", new String(got));

        // the local service's answer to the server
        local.getOutputStream().write("world".getBytes());
        SocketChannel channel = KernelService.tunnelList.get(1).getSocketTunnelCom();
        Thread.sleep(200);
        assertTrue(new CommunicationTunnel(KernelService.tunnelList).tunnelComVersServ(channel, shtp));
        DynamicDataHandler back = shtp.sentToServer(1);
        assertEquals(7, back.getTunnelId());
        assertEquals("world", new String(back.getDataHandler().toByteArray()));

        // the server frees it: acknowledged, the local connection closed
        TunnelServiceHandler free = new TunnelServiceHandler();
        free.setRequestFreeTunnel(7, "vnc", TunnelStatusEnumeration.CONNECTION_LOST);
        ProcessPacketService.processService(ctx, shtp, ServicesEnumeration.TUNNEL_MANAGEMENT, RecordingShtp.fromServer(free));
        assertEquals(TunnelRequestType.FREE_RESP,
                ((TunnelServiceHandler) shtp.sentToServer(2).getDataHandler()).getRequestType());
        assertEquals(-1, in.read());
        assertEquals(1, KernelService.tunnelList.size());
        local.close();
        listener.close();
    }

    @Test
    public void tunnelToAPortNobodyListensOnIsRefusedAsConnectionFailed() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        defineServerTunnel(ctx, "ssh", freeLoopbackPort());

        RecordingShtp shtp = new RecordingShtp(ctx);
        ProcessPacketService.processService(ctx, shtp, ServicesEnumeration.TUNNEL_MANAGEMENT, RecordingShtp.fromServer(askAuth("ssh", 3)));

        TunnelServiceHandler answer = (TunnelServiceHandler) shtp.sentToServer(0).getDataHandler();
        assertEquals(TunnelRequestType.ASK_RESP_EXT, answer.getRequestType());
        assertEquals(-1, answer.getId());
        assertEquals(TunnelStatusEnumeration.CONNECTION_FAILED, answer.getReasonForClose());
        assertEquals(1, KernelService.tunnelList.size());
    }

    @Test
    public void clientTunnelListensOnLoopbackAndCarriesALocalAppsConnectionToTheServer() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        int port = freeLoopbackPort();
        TunnelInstance listening = clientTunnelWeb(ctx, port);
        assertEquals(TunnelInstance.TUNNEL_STATE_LISTEN, listening.getTunnelState());

        // a local app connects; KernelService accepts it and asks the server for a tunnel
        Socket app = new Socket("127.0.0.1", port);
        SocketChannel accepted = null;
        while (accepted == null) {
            accepted = listening.getSocketTunnelListen().accept();
        }
        accepted.configureBlocking(false);
        RecordingShtp shtp = new RecordingShtp(ctx);
        new CommunicationTunnel(KernelService.tunnelList, listening.getSocketTunnelListen(), ctx).connection(shtp, accepted);
        TunnelServiceHandler ask = (TunnelServiceHandler) shtp.sentToServer(0).getDataHandler();
        assertEquals(TunnelRequestType.ASK_REQ, ask.getRequestType());
        assertEquals("web", ask.getTunnelName());

        // the server grants it id 4: the app's bytes go to the server under that id
        serverAnswersWeb(ctx, shtp, 4);
        app.getOutputStream().write("GET /".getBytes());
        Thread.sleep(200);
        assertTrue(new CommunicationTunnel(KernelService.tunnelList).tunnelComVersServ(accepted, shtp));
        DynamicDataHandler data = shtp.sentToServer(1);
        assertEquals(4, data.getTunnelId());
        assertEquals("GET /", new String(data.getDataHandler().toByteArray()));

        // the app hangs up: the server is told the connection is lost
        app.close();
        Thread.sleep(200);
        new CommunicationTunnel(KernelService.tunnelList).tunnelComVersServ(accepted, shtp);
        TunnelServiceHandler lost = (TunnelServiceHandler) shtp.sentToServer(2).getDataHandler();
        assertEquals(TunnelRequestType.FREE_REQ, lost.getRequestType());
        assertEquals(4, lost.getId());
        assertEquals(TunnelStatusEnumeration.CONNECTION_LOST, lost.getReasonForClose());
        assertEquals(1, KernelService.tunnelList.size());
        listening.closeListenSocketChannel();
    }

    /** The device on a mobile (or Wi-Fi) network, roaming abroad or at home. */
    private static void onNetwork(Context ctx, int type, boolean roaming) {
        TelephonyManager phone = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(phone).setSimCountryIso("fr");
        shadowOf(phone).setNetworkCountryIso(roaming ? "de" : "fr");
        shadowOf(phone).setIsNetworkRoaming(roaming);
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static TunnelServiceHandler answerTo(Context ctx, String name, int id) throws Exception {
        RecordingShtp shtp = new RecordingShtp(ctx);
        ProcessPacketService.processService(ctx, shtp, ServicesEnumeration.TUNNEL_MANAGEMENT, RecordingShtp.fromServer(askAuth(name, id)));
        return (TunnelServiceHandler) shtp.sentToServer(0).getDataHandler();
    }

    /**
     * A tunnel that the configuration forbids while roaming (its own noRoaming, or the global
     * noRoamingTunnels) is refused on a roaming phone off Wi-Fi; on Wi-Fi, or once home, it opens.
     */
    @Test
    public void tunnelForbiddenWhileRoamingIsRefusedOnARoamingPhoneOffWifi() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        ServerSocket listener = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        ctx.getSharedPreferences("FileConfig", Context.MODE_PRIVATE).edit()
                .putInt("noRoamingTunnels", 0).putInt("Tunnels\\vnc\\noRoaming", 1).commit();
        defineServerTunnel(ctx, "vnc", listener.getLocalPort());
        defineServerTunnel(ctx, "ssh", listener.getLocalPort());
        new ReadConfig(ctx);

        onNetwork(ctx, ConnectivityManager.TYPE_MOBILE, true);
        TunnelServiceHandler refused = answerTo(ctx, "vnc", 7);
        assertEquals(TunnelRequestType.ASK_RESP_EXT, refused.getRequestType());
        assertEquals(-1, refused.getId());
        assertEquals(TunnelStatusEnumeration.ROAMING_FORBIDDEN, refused.getReasonForClose());
        assertEquals(2, KernelService.tunnelList.size());
        // a tunnel without the flag opens, until the server forbids every tunnel while roaming
        assertEquals(TunnelRequestType.ASK_RESP, answerTo(ctx, "ssh", 8).getRequestType());
        listener.accept().close();
        ctx.getSharedPreferences("FileConfig", Context.MODE_PRIVATE).edit().putInt("noRoamingTunnels", 1).commit();
        assertEquals(TunnelRequestType.ASK_RESP_EXT, answerTo(ctx, "ssh", 9).getRequestType());
        assertEquals(3, KernelService.tunnelList.size());

        onNetwork(ctx, ConnectivityManager.TYPE_WIFI, true);
        assertEquals(TunnelRequestType.ASK_RESP, answerTo(ctx, "vnc", 10).getRequestType());
        listener.accept().close();
        onNetwork(ctx, ConnectivityManager.TYPE_MOBILE, false);
        TunnelServiceHandler opened = answerTo(ctx, "vnc", 11);
        assertEquals(TunnelRequestType.ASK_RESP, opened.getRequestType());
        assertEquals(11, opened.getId());
        listener.accept().close();
        assertEquals(5, KernelService.tunnelList.size());
        listener.close();
    }

    /** Once every tunnel is deleted from the configuration, none stays listed or listening. */
    @Test
    public void tunnelsAllDeletedFromTheConfigurationStopListening() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        defineTunnel(ctx, "web", 1, freeLoopbackPort());
        defineTunnel(ctx, "mail", 1, freeLoopbackPort());
        ArrayList<TunnelInstance> listed = new ArrayList<TunnelInstance>(KernelService.tunnelList);
        assertEquals(2, listed.size());

        ctx.getSharedPreferences("FileConfig", Context.MODE_PRIVATE).edit()
                .remove("Tunnels\\web\\Type").remove("Tunnels\\web\\Port")
                .remove("Tunnels\\mail\\Type").remove("Tunnels\\mail\\Port").commit();
        TunnelDefinition definition = new TunnelDefinition(ctx);
        definition.comparaisonTunnelList(KernelService.tunnelList);
        KernelService.tunnelList = definition.tunnelList;

        assertTrue(KernelService.tunnelList.isEmpty());
        for (TunnelInstance tunnel : listed) {
            assertFalse(tunnel.getSocketTunnelListen().isOpen());
        }
    }

    /** The client tunnel "web" on the port, listening as KernelService sets it up. */
    private static TunnelInstance clientTunnelWeb(Context ctx, int port) {
        defineTunnel(ctx, "web", 1, port);
        return KernelService.tunnelList.get(0);
    }

    /** The server's answer to the agent's request for a "web" tunnel: the tunnel's id, or -1. */
    private static void serverAnswersWeb(Context ctx, RecordingShtp shtp, int id) throws Exception {
        TunnelServiceHandler answer = new TunnelServiceHandler();
        answer.setResponseNewTunnel(id);
        answer.setTunnelName("web");
        ProcessPacketService.processService(ctx, shtp, ServicesEnumeration.TUNNEL_MANAGEMENT, RecordingShtp.fromServer(answer));
    }

    /** A local app connects to a client tunnel; KernelService accepts it and hands it over as it does. */
    private static Socket localAppConnects(Context ctx, TunnelInstance listening, int port, RecordingShtp shtp) throws Exception {
        Socket app = new Socket("127.0.0.1", port);
        app.setSoTimeout(5000);
        SocketChannel accepted = null;
        while (accepted == null) {
            accepted = listening.getSocketTunnelListen().accept();
        }
        new CommunicationTunnel(KernelService.tunnelList, listening.getSocketTunnelListen(), ctx).connection(shtp, accepted);
        return app;
    }

    /**
     * A local app's connection to a client tunnel forbidden while roaming is hung up on a roaming
     * phone off Wi-Fi; the server is not asked for a tunnel.
     */
    @Test
    public void clientTunnelForbiddenWhileRoamingHangsUpOnTheLocalApp() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        int port = freeLoopbackPort();
        ctx.getSharedPreferences("FileConfig", Context.MODE_PRIVATE).edit()
                .putInt("noRoamingTunnels", 0).putInt("Tunnels\\web\\noRoaming", 1).commit();
        defineTunnel(ctx, "web", 1, port);
        new ReadConfig(ctx);
        onNetwork(ctx, ConnectivityManager.TYPE_MOBILE, true);
        TunnelInstance listening = KernelService.tunnelList.get(0);

        RecordingShtp shtp = new RecordingShtp(ctx);
        Socket app = localAppConnects(ctx, listening, port, shtp);

        assertEquals(-1, app.getInputStream().read());
        assertTrue(shtp.sent.isEmpty());
        assertEquals(1, KernelService.tunnelList.size());
        app.close();
        listening.closeListenSocketChannel();
    }

    /** The server refuses the tunnel a local app asked for (id -1): the app is hung up, its request dropped. */
    @Test
    public void clientTunnelRefusedByTheServerHangsUpOnTheLocalApp() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        int port = freeLoopbackPort();
        TunnelInstance listening = clientTunnelWeb(ctx, port);
        RecordingShtp shtp = new RecordingShtp(ctx);
        Socket app = localAppConnects(ctx, listening, port, shtp);
        assertEquals(2, KernelService.tunnelList.size());

        serverAnswersWeb(ctx, shtp, -1);

        assertEquals(-1, app.getInputStream().read());
        assertEquals(1, KernelService.tunnelList.size());
        app.close();
        listening.closeListenSocketChannel();
    }
}
