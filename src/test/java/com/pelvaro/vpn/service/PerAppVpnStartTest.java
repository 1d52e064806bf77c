package com.pelvaro.vpn.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;

import com.pelvaro.mdx.agent.vpn.VPNServiceMessageHandler;
import com.pelvaro.mdx.agent.vpn.VpnServiceMessenger;
import com.pelvaro.vpn.VpnGatewayTest;
import com.pelvaro.vpn.appdetector.AllowedApp;
import com.pelvaro.vpn.config.VPNConfigCommandV16;
import com.pelvaro.vpn.gateway.GatewayStandIn;
import com.pelvaro.vpn.log.WiresharkTrace;
import com.pelvaro.vpn.nativeinterface.JNIInterface;
import com.pelvaro.vpn.stackdriver.ConnectionStack;
import com.pelvaro.vpn.tcphandler.PortMap;
import com.pelvaro.vpn.tcphandler.TcpListener;
import com.pelvaro.vpn.util.ConnectivityReceiver;
import com.pelvaro.vpn.util.FileUtils;
import com.pelvaro.vpn.util.RouteHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * N1: the per-app VPN started as the app starts it, against the gateway stand-in on 127.0.0.1:
 * the configuration comes from /cfg, the tunnel is built, 5001 comes back on the Messenger, and a
 * DNS query that an app writes into the tunnel is answered through /dns, an app's TCP connection reaches a
 * backend through the listener and /cs, UDP goes through the /cs mux; its error paths (refused backend,
 * ended session, bad configuration), the exclude list, a connectivity change on the same network; apps
 * added to and removed from the running VPN (6002, 6003); the app's stop (6001), whose exit of the VPN
 * process is refused here. A change of network (6005) also ends the process; no test here takes it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, shadows = {PerAppVpnStartTest.ShadowTunBuilder.class,
        PerAppVpnStartTest.ShadowTunFd.class, PerAppVpnStartTest.ShadowVpnProtect.class})
public class PerAppVpnStartTest {
    private static final String COOKIE = "NSC_AAAC=session";

    /**
     * The platform's builder, whose address checks use Android-only calls, and the tunnel device:
     * the engine reads what the test writes, the test reads what the engine writes.
     */
    @Implements(VpnService.Builder.class)
    public static class ShadowTunBuilder {
        static PipedOutputStream toEngine;
        static FileInputStream fromEngine;
        static final List<String> addresses = new ArrayList<String>();
        static final List<String> allowedApps = new ArrayList<String>();

        @RealObject
        private VpnService.Builder real;

        @Implementation
        protected VpnService.Builder addRoute(String address, int prefix) {
            return real;
        }

        @Implementation
        protected VpnService.Builder addRoute(InetAddress address, int prefix) {
            return addRoute(address.getHostAddress(), prefix);
        }

        @Implementation
        protected VpnService.Builder addAddress(InetAddress address, int prefix) {
            addresses.add(address.getHostAddress() + "/" + prefix);
            return real;
        }

        @Implementation
        protected VpnService.Builder addDnsServer(InetAddress address) {
            return real;
        }

        @Implementation
        protected VpnService.Builder addAllowedApplication(String packageName)
                throws PackageManager.NameNotFoundException {
            RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
            allowedApps.add(packageName);
            return real;
        }

        @Implementation
        protected ParcelFileDescriptor establish() throws IOException {
            ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
            PipedInputStream in = new PipedInputStream(1 << 16);
            toEngine = new PipedOutputStream(in);
            JNIInterface.register(pipe[1].getFd(), in);
            fromEngine = new ParcelFileDescriptor.AutoCloseInputStream(pipe[0]);
            return pipe[1];
        }
    }

    /**
     * The platform's protection of a datagram socket from the tunnel, whose descriptor call is
     * Android-only; a socket here never enters the test's tunnel anyway.
     */
    @Implements(VpnService.class)
    public static class ShadowVpnProtect extends ShadowVpnService {
        @Implementation
        protected boolean protect(DatagramSocket socket) {
            return true;
        }
    }

    /** A descriptor number, and its close, without reaching into java.io.FileDescriptor. */
    @Implements(ParcelFileDescriptor.class)
    public static class ShadowTunFd extends ShadowParcelFileDescriptor {
        @RealObject
        private ParcelFileDescriptor realFd;

        @Implementation
        protected int getFd() {
            return System.identityHashCode(this);
        }

        @Implementation
        protected void close() throws IOException {
            new FileOutputStream(realFd.getFileDescriptor()).close();
        }
    }

    private GatewayStandIn gateway;
    private CitrixVpnServiceWrapper vpn;
    private final BlockingQueue<Message> answers = new ArrayBlockingQueue<Message>(4);
    private final ArrayList<String> excludeList = new ArrayList<String>();
    private boolean debug;

    @After
    public void tearDown() throws Exception {
        gateway.close();
        if (debug) {
            // The trace is opened once a process; it is closed so that a later start opens its own.
            WiresharkTrace.setDebug(false, RuntimeEnvironment.getApplication());
            WiresharkTrace.close();
            ReflectionHelpers.setStaticField(WiresharkTrace.class, "initialized", false);
        }
        VpnEngineHost.stopEngine(vpn);
    }

    @Test
    public void vpnStartsAndAnInternalNameIsResolvedThroughTheGateway() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Message started = startVpnWithGatewayDns(context);
        assertNotNull(started.replyTo);
        int dnsIp = started.arg1;
        assertTrue(dnsIp != 0);
        assertTrue(ShadowTunBuilder.allowedApps.contains(context.getPackageName()));
        assertEquals(1, ShadowTunBuilder.addresses.size());

        int tunIp = (int) RouteHelper.ipToLong(ShadowTunBuilder.addresses.get(0).split("/")[0]);
        ShadowTunBuilder.toEngine.write(udpPacket(tunIp, dnsIp, 40000, 53, addressQuery("intranet.corp")));
        ShadowTunBuilder.toEngine.flush();

        byte[] reply = readPacket(ShadowTunBuilder.fromEngine, 10000);
        assertNotNull(reply);
        ByteBuffer b = ByteBuffer.wrap(reply);
        int ihl = (b.get(0) & 0x0f) * 4;
        assertEquals(17, b.get(9));
        assertEquals(53, b.getShort(ihl) & 0xffff);
        assertEquals(40000, b.getShort(ihl + 2) & 0xffff);
        assertEquals("10.1.2.3", answeredAddress(reply));
    }

    /** An address query for name from a managed app. */
    private static byte[] addressQuery(String name) throws IOException {
        byte[] query = org.xbill.DNS.Message.newQuery(
                Record.newRecord(Name.fromString(name + "."), Type.A, DClass.IN)).toWire();
        query[2] |= 0x40; // from a managed app
        return query;
    }

    /** The address in the first answer of a DNS reply packet. */
    private static String answeredAddress(byte[] reply) throws IOException {
        int ihl = (reply[0] & 0x0f) * 4;
        byte[] dns = Arrays.copyOfRange(reply, ihl + 8, reply.length);
        Record[] records = new org.xbill.DNS.Message(dns).getSectionArray(Section.ANSWER);
        return ((ARecord) records[0]).getAddress().getHostAddress();
    }

    /**
     * A host on the exclude list is answered on the device and reached around the gateway, here
     * one whose session has ended.
     */
    @Test
    public void excludedHostIsResolvedAndReachedAroundTheGateway() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ServerSocket backend = VpnGatewayTest.echoBackend();
        excludeList.add("localhost");
        int dnsIp = startVpnWithGatewayDns(context).arg1;
        gateway.endSession();
        int tunIp = (int) RouteHelper.ipToLong(ShadowTunBuilder.addresses.get(0).split("/")[0]);

        ShadowTunBuilder.toEngine.write(udpPacket(tunIp, dnsIp, 40001, 53, addressQuery("localhost")));
        byte[] reply = readPacket(ShadowTunBuilder.fromEngine, 10000);
        ShadowTunBuilder.toEngine.write(tcpPacket(tunIp, (int) RouteHelper.ipToLong("127.0.0.1"), 41003,
                backend.getLocalPort(), 0x02, 1000, 0, new byte[0]));
        byte[] toListener = readPacket(ShadowTunBuilder.fromEngine, 10000);
        backend.close();
        DatagramSocket udpBackend = VpnGatewayTest.udpEchoBackend();
        ShadowTunBuilder.toEngine.write(udpPacket(tunIp, (int) RouteHelper.ipToLong("127.0.0.1"), 5354,
                udpBackend.getLocalPort(), "ping".getBytes("UTF-8")));
        byte[] pong = readPacket(ShadowTunBuilder.fromEngine, 10000);
        udpBackend.close();

        assertNotNull(reply);
        assertEquals("127.0.0.1", answeredAddress(reply));
        assertNotNull(toListener);
        assertEquals(41003, tcpPort(toListener, 0));
        assertEquals(3128, tcpPort(toListener, 2));
        assertNotNull(pong);
        assertEquals(5354, ByteBuffer.wrap(pong).getShort(22) & 0xffff);
        assertEquals("pong:ping", new String(pong, 28, pong.length - 28, "UTF-8"));
    }

    /**
     * An app's TCP connection through the running service: the engine turns the app's SYN into a
     * connection to its listener on the tunnel address, which the gateway relays through /cs to a
     * backend on 127.0.0.1. The test plays the app and the device's own TCP stack, which on a
     * device takes the packets the engine writes for its listener.
     */
    @Test
    public void tcpConnectionOfAnAppReachesTheBackendThroughTheGatewayAndTheAnswerComesBack() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ServerSocket backend = VpnGatewayTest.echoBackend();
        // The gateway hands the client an address of its pool, here one on the loopback net.
        byte[] tunAddress = {127, 77, (byte) (1 + new Random().nextInt(254)), (byte) (1 + new Random().nextInt(254))};
        byte[] config = VPNConfigCommandV16.getNgsDefaultConfig("127.0.0.1").getConfigByteArray();
        System.arraycopy(tunAddress, 0, config, 16, 4);
        gateway = new GatewayStandIn(config, COOKIE);
        connectWifi(context);
        startVpn(context);
        int tunIp = ByteBuffer.wrap(tunAddress).getInt();
        int backendIp = (int) RouteHelper.ipToLong("127.0.0.1");
        int backendPort = backend.getLocalPort();
        Socket stackSide = new Socket();
        stackSide.bind(new InetSocketAddress("127.0.0.1", 0));
        int appPort = stackSide.getLocalPort();

        ShadowTunBuilder.toEngine.write(tcpPacket(tunIp, backendIp, appPort, backendPort, 0x02, 1000, 0, new byte[0]));
        byte[] toListener = readPacket(ShadowTunBuilder.fromEngine, 10000);
        assertNotNull(toListener);
        assertEquals(3128, tcpPort(toListener, 2));
        assertEquals(appPort, tcpPort(toListener, 0));
        stackSide.connect(new InetSocketAddress(InetAddress.getByAddress(tunAddress), 3128), 5000);
        ShadowTunBuilder.toEngine.write(tcpPacket(tunIp, backendIp, 3128, appPort, 0x12, 5000, 1001, new byte[0]));
        byte[] synAck = readPacket(ShadowTunBuilder.fromEngine, 10000);
        assertNotNull(synAck);
        assertEquals(backendPort, tcpPort(synAck, 0));
        assertEquals(appPort, tcpPort(synAck, 2));
        assertEquals(0x12, synAck[33]);

        ShadowTunBuilder.toEngine.write(tcpPacket(tunIp, backendIp, appPort, backendPort, 0x18, 1001, 5001,
                "hello".getBytes("UTF-8")));
        stackSide.getOutputStream().write(tcpPayload(readPacket(ShadowTunBuilder.fromEngine, 10000)));
        stackSide.setSoTimeout(10000);
        byte[] buf = new byte[64];
        int n = stackSide.getInputStream().read(buf);
        ShadowTunBuilder.toEngine.write(tcpPacket(tunIp, backendIp, 3128, appPort, 0x18, 5001, 1006,
                Arrays.copyOf(buf, Math.max(n, 0))));
        byte[] answer = readPacket(ShadowTunBuilder.fromEngine, 10000);
        assertNotNull(answer);
        assertEquals(backendIp, ByteBuffer.wrap(answer).getInt(12));
        assertEquals(tunIp, ByteBuffer.wrap(answer).getInt(16));
        assertEquals(backendPort, tcpPort(answer, 0));
        assertEquals(appPort, tcpPort(answer, 2));
        assertEquals("echo:hello", new String(tcpPayload(answer), "UTF-8"));

        // The backend closes after its answer: the engine closes its listener's connection, whose FIN
        // reaches the app from the backend's port; the app's FIN and the last ACK end the flow's record.
        assertEquals(-1, stackSide.getInputStream().read(buf));
        ShadowTunBuilder.toEngine.write(tcpPacket(tunIp, backendIp, 3128, appPort, 0x11, 5001 + n, 1006, new byte[0]));
        byte[] fin = readPacket(ShadowTunBuilder.fromEngine, 10000);
        assertNotNull(fin);
        assertEquals(backendPort, tcpPort(fin, 0));
        assertEquals(0x11, fin[33]);
        ShadowTunBuilder.toEngine.write(tcpPacket(tunIp, backendIp, appPort, backendPort, 0x11, 1006, 5002 + n, new byte[0]));
        assertEquals(3128, tcpPort(readPacket(ShadowTunBuilder.fromEngine, 10000), 2));
        ShadowTunBuilder.toEngine.write(tcpPacket(tunIp, backendIp, 3128, appPort, 0x10, 5002 + n, 1007, new byte[0]));
        assertNotNull(readPacket(ShadowTunBuilder.fromEngine, 10000));
        assertFalse(PortMap.instance().contains((short) appPort));
        stackSide.close();
        backend.close();
    }

    /** A SYN to a backend the gateway can't reach gets no stack: nothing goes back and its record goes. */
    @Test
    public void tcpConnectionToARefusedBackendIsDropped() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        closed.close();
        ServerSocket backend = VpnGatewayTest.echoBackend();
        int tunIp = startVpnWithDefaultConfig(context);
        int backendIp = (int) RouteHelper.ipToLong("127.0.0.1");

        ShadowTunBuilder.toEngine.write(tcpPacket(tunIp, backendIp, 41000, closed.getLocalPort(), 0x02, 1000, 0, new byte[0]));
        ShadowTunBuilder.toEngine.write(tcpPacket(tunIp, backendIp, 41001, backend.getLocalPort(), 0x02, 2000, 0, new byte[0]));
        byte[] first = readPacket(ShadowTunBuilder.fromEngine, 10000);
        for (int i = 0; i < 100 && PortMap.instance().contains((short) 41000); i++) {
            Thread.sleep(50);
        }
        backend.close();

        assertNotNull(first);
        assertEquals(41001, tcpPort(first, 0));
        assertFalse(PortMap.instance().contains((short) 41000));
    }

    /** A datagram of an app to a port other than DNS goes through the gateway's /cs mux and back. */
    @Test
    public void udpDatagramOfAnAppReachesTheBackendThroughTheGatewayMuxAndTheAnswerComesBack() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DatagramSocket backend = VpnGatewayTest.udpEchoBackend();
        int tunIp = startVpnWithDefaultConfig(context);
        int backendIp = (int) RouteHelper.ipToLong("127.0.0.1");
        int backendPort = backend.getLocalPort();

        ShadowTunBuilder.toEngine.write(udpPacket(tunIp, backendIp, 5353, backendPort, "ping".getBytes("UTF-8")));
        byte[] answer = readPacket(ShadowTunBuilder.fromEngine, 10000);
        backend.close();

        assertNotNull(answer);
        ByteBuffer b = ByteBuffer.wrap(answer);
        assertEquals(17, b.get(9));
        assertEquals(backendIp, b.getInt(12));
        assertEquals(tunIp, b.getInt(16));
        assertEquals(backendPort, b.getShort(20) & 0xffff);
        assertEquals(5353, b.getShort(22) & 0xffff);
        assertEquals("pong:ping", new String(answer, 28, answer.length - 28, "UTF-8"));
    }

    /** A connection after the gateway ended the session gets 401 on /cs: the app hears 5003. */
    @Test
    public void connectionAfterTheGatewayEndedTheSessionTellsTheAppTheSessionTimedOut() throws Exception {
        int tunIp = startVpnWithDefaultConfig(RuntimeEnvironment.getApplication());
        gateway.endSession();

        ShadowTunBuilder.toEngine.write(tcpPacket(tunIp, (int) RouteHelper.ipToLong("127.0.0.1"), 41002, 80, 0x02, 1000, 0,
                new byte[0]));

        assertEquals(5003, nextMessage().what);
    }

    /** A configuration that does not parse ends the start with 7003, and the saved copy is deleted. */
    @Test
    public void configurationThatDoesNotParseEndsTheStartAndIsNotKept() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        byte[] config = VPNConfigCommandV16.getNgsDefaultConfig("127.0.0.1").getConfigByteArray();
        gateway = new GatewayStandIn(Arrays.copyOf(config, 44), COOKIE);
        connectWifi(context);

        launchVpn(context);

        assertEquals(7003, nextMessage().what);
        assertNull(FileUtils.getFilePath(context, "127.0.0.1", -1));
    }

    /**
     * A connectivity change that leaves the device on the same Wi-Fi keeps the VPN up (no 6005)
     * and makes it use the network's new DNS server.
     */
    @Test
    public void connectivityChangeOnTheSameNetworkKeepsTheVpnAndRefreshesTheRealDnsServer() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        startVpnWithDefaultConfig(context);
        CitrixVpnService service = CitrixVpnService.getInstance();
        assertEquals(0x7f000001, service.getRealDnsServer());
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.dns1 = 0x0200007f;
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);

        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0x7f000002, service.getRealDnsServer());
        assertNull(answers.poll());
    }

    /** Started with DEBUG, the service writes the packets into and out of the tunnel to a pcap trace. */
    @Test
    public void debugStartTracesTheTunnelsPacketsAsPcapRecords() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        debug = true;
        int dnsIp = startVpnWithGatewayDns(context).arg1;
        int tunIp = (int) RouteHelper.ipToLong(ShadowTunBuilder.addresses.get(0).split("/")[0]);

        byte[] query = udpPacket(tunIp, dnsIp, 40002, 53, addressQuery("intranet.corp"));
        ShadowTunBuilder.toEngine.write(query);
        byte[] reply = readPacket(ShadowTunBuilder.fromEngine, 10000);
        assertNotNull(reply);

        ByteBuffer trace = ByteBuffer.wrap(java.nio.file.Files.readAllBytes(
                new java.io.File(context.getDir("CtxLogs", Context.MODE_PRIVATE), "vpntrace.txt").toPath()));
        assertEquals(0xa1b2c3d4, trace.getInt(0));
        assertEquals(14 + query.length, trace.getInt(24 + 8));
        assertArrayEquals(query, Arrays.copyOfRange(trace.array(), 24 + 30, 24 + 30 + query.length));
        int second = 24 + 30 + query.length;
        assertEquals(14 + reply.length, trace.getInt(second + 8));
        assertArrayEquals(reply, Arrays.copyOfRange(trace.array(), second + 30, second + 30 + reply.length));
    }

    /** On a network that names no DNS server the tunnel is not built: the start ends with 7004. */
    @Test
    public void startOnANetworkWithoutDnsServerEndsWith7004() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        gateway = new GatewayStandIn(VPNConfigCommandV16.getNgsDefaultConfig("127.0.0.1").getConfigByteArray(), COOKIE);
        connectWifi(context);
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(new DhcpInfo());

        launchVpn(context);

        assertEquals(7004, nextMessage().what);
        assertNull(ReflectionHelpers.getField(ReflectionHelpers.getField(vpn, "mVpnServiceImpl"), "mInterface"));
    }

    /** Starts the VPN as the app does and waits for 5001. */
    private Message startVpn(Context context) throws Exception {
        launchVpn(context);
        Message started = nextMessage();
        assertEquals(5001, started.what);
        return started;
    }

    /** Starts the VPN service with the intent the app sends. */
    private void launchVpn(Context context) {
        Messenger receiver = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Message copy = new Message();
                copy.copyFrom(msg);
                answers.add(copy);
            }
        });
        vpn = Robolectric.buildService(CitrixVpnServiceWrapper.class, startIntent(context, receiver))
                .create().startCommand(0, 1).get();
    }

    /** The next message of the service to the app. */
    private Message nextMessage() throws Exception {
        Message next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            next = answers.poll(100, TimeUnit.MILLISECONDS);
        }
        assertNotNull(next);
        return next;
    }

    /** Starts the VPN against a gateway serving the default configuration; returns the tunnel address. */
    private int startVpnWithDefaultConfig(Context context) throws Exception {
        gateway = new GatewayStandIn(VPNConfigCommandV16.getNgsDefaultConfig("127.0.0.1").getConfigByteArray(), COOKIE);
        connectWifi(context);
        startVpn(context);
        return (int) RouteHelper.ipToLong(ShadowTunBuilder.addresses.get(0).split("/")[0]);
    }

    /** Starts the VPN against a gateway that resolves every name (split DNS remote) and knows intranet.corp. */
    private Message startVpnWithGatewayDns(Context context) throws Exception {
        byte[] config = VPNConfigCommandV16.getNgsDefaultConfig("127.0.0.1").getConfigByteArray();
        config[23] = 2; // split DNS: every name resolved by the gateway
        gateway = new GatewayStandIn(config, COOKIE);
        gateway.addName("intranet.corp", "10.1.2.3");
        connectWifi(context);
        return startVpn(context);
    }

    /** The device on a Wi-Fi network whose DNS server is 127.0.0.1. */
    private static void connectWifi(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf(cm).setActiveNetworkInfo(wifi);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.dns1 = 0x0100007f;
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
    }

    /** The start intent the app sends for its own package, with the gateway stand-in's address. */
    private Intent startIntent(Context context, Messenger receiver) {
        ArrayList<String> allowed = new ArrayList<String>();
        allowed.add(context.getPackageName());
        return new Intent(context, CitrixVpnServiceWrapper.class)
                .putExtra("ADDRESS", "http://127.0.0.1")
                .putExtra("PORT", Integer.toString(gateway.getPort()))
                .putExtra("COOKIE", COOKIE)
                .putExtra("USERAGENT", "test-agent")
                .putExtra("MESSENGER", receiver)
                .putExtra("NUM_PINNED_KEYS", -1)
                .putStringArrayListExtra("ALLOWED_APP_LIST", allowed)
                .putStringArrayListExtra("EXCLUDE_LIST", excludeList.isEmpty() ? null : excludeList)
                .putExtra("DEBUG", debug);
    }

    @Test
    public void appsAddedToAndRemovedFromTheRunningVpnAreLetInAndOut() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        gateway = new GatewayStandIn(VPNConfigCommandV16.getNgsDefaultConfig("127.0.0.1").getConfigByteArray(), COOKIE);
        connectWifi(context);
        PackageInfo mail = new PackageInfo();
        mail.packageName = "org.example.vpnmail";
        mail.applicationInfo = new ApplicationInfo();
        mail.applicationInfo.packageName = mail.packageName;
        mail.applicationInfo.uid = 10345;
        shadowOf(context.getPackageManager()).installPackage(mail);
        ArrayList<String> apps = new ArrayList<String>();
        apps.add("org.example.vpnmail");

        // the app's own receiver of the service's messages
        Messenger receiver = new Messenger(new VPNServiceMessageHandler(3));
        vpn = Robolectric.buildService(CitrixVpnServiceWrapper.class,
                startIntent(context, receiver)).create().startCommand(0, 1).get();
        VpnServiceMessenger client = VpnServiceMessenger.instance();
        for (int i = 0; i < 100 && !client.isConnected(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertTrue("5001 reached the app", client.isConnected());
        AllowedApp allowed = ReflectionHelpers.getField(ReflectionHelpers.getField(vpn, "mVpnServiceImpl"), "mAllowedApp");
        assertEquals(0, allowed.checkUid(10345));

        assertTrue(client.addAppsToAllowedList(apps));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, allowed.checkUid(10345));

        assertTrue(client.removeAppsFromAllowedList(apps));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, allowed.checkUid(10345));
        client.handleMessage(3, Message.obtain(null, 5002)); // the app's side forgets the service
    }

    /** Refuses the exit that ends the VPN's own process on a device; allows everything else. */
    private static final class NoExit extends SecurityManager {
        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkPermission(Permission perm, Object context) {
        }

        @Override
        public void checkExit(int status) {
            throw new SecurityException("exit " + status);
        }
    }

    /**
     * The app's stop (6001, as VpnServiceMessenger sends it) closes the tunnel, tells the app's
     * receiver and ends the VPN's process; here the exit is refused, since the process is the test's.
     */
    @Test
    public void stopFromTheAppClosesTheTunnelTellsTheReceiverAndEndsTheProcess() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        gateway = new GatewayStandIn(VPNConfigCommandV16.getNgsDefaultConfig("127.0.0.1").getConfigByteArray(), COOKIE);
        connectWifi(context);
        VpnServiceMessenger client = VpnServiceMessenger.instance();
        client.handleMessage(3, startVpn(context)); // 5001 reached the app: it holds the service's messenger
        Object service = ReflectionHelpers.getField(vpn, "mVpnServiceImpl");
        ParcelFileDescriptor tun = ReflectionHelpers.getField(service, "mInterface");

        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new NoExit());
        try {
            assertTrue(client.stopVPNService());
            shadowOf(Looper.getMainLooper()).idle();
            fail("the VPN's process did not exit");
        } catch (SecurityException exit) {
            assertEquals("exit 0", exit.getMessage());
        } finally {
            System.setSecurityManager(before);
            if (ReflectionHelpers.getField(service, "mInterface") == null) {
                // torn down by the service itself: only what the exit ends is left
                vpn = null;
                ((ExecutorService) ReflectionHelpers.getField(service, "exec")).shutdownNow();
                ReflectionHelpers.setStaticField(CitrixVpnService.class, "vpnService", null);
            }
        }

        assertEquals(6001, nextMessage().what);
        assertFalse(tun.getFileDescriptor().valid());
        assertFalse(client.isConnected());
        client.handleMessage(3, Message.obtain(null, 5002)); // the app's side forgets the service
    }

    private static ByteBuffer ipHeader(int length, int protocol, int src, int dst) {
        ByteBuffer p = ByteBuffer.allocate(length);
        p.put((byte) 0x45).put((byte) 0).putShort((short) p.capacity()).putShort((short) 1).putShort((short) 0)
                .put((byte) 64).put((byte) protocol).putShort((short) 0).putInt(src).putInt(dst);
        int sum = 0;
        for (int i = 0; i < 20; i += 2) {
            sum += p.getShort(i) & 0xffff;
        }
        sum = (sum >> 16) + (sum & 0xffff);
        p.putShort(10, (short) ~(sum + (sum >> 16)));
        return p;
    }

    private static byte[] udpPacket(int src, int dst, int sport, int dport, byte[] payload) {
        ByteBuffer p = ipHeader(28 + payload.length, 17, src, dst);
        p.putShort((short) sport).putShort((short) dport).putShort((short) (8 + payload.length)).putShort((short) 0);
        p.put(payload);
        return p.array();
    }

    private static byte[] tcpPacket(int src, int dst, int sport, int dport, int flags, int seq, int ack, byte[] payload) {
        ByteBuffer p = ipHeader(40 + payload.length, 6, src, dst);
        p.putShort((short) sport).putShort((short) dport).putInt(seq).putInt(ack).put((byte) 0x50).put((byte) flags)
                .putShort((short) 65535).putInt(0);
        p.put(payload);
        return p.array();
    }

    /** The TCP source (at 0) or destination (at 2) port of an IPv4 packet. */
    private static int tcpPort(byte[] packet, int at) {
        return ByteBuffer.wrap(packet).getShort((packet[0] & 0x0f) * 4 + at) & 0xffff;
    }

    private static byte[] tcpPayload(byte[] packet) {
        int start = (packet[0] & 0x0f) * 4 + ((packet[(packet[0] & 0x0f) * 4 + 12] >> 4) & 0x0f) * 4;
        return Arrays.copyOfRange(packet, start, packet.length);
    }

    private static byte[] readPacket(FileInputStream in, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        byte[] head = new byte[4];
        int got = 0;
        while (got < 4 && System.currentTimeMillis() < end) {
            int n = in.read(head, got, 4 - got);
            if (n > 0) {
                got += n;
            } else {
                Thread.sleep(10);
            }
        }
        if (got < 4) {
            return null;
        }
        int len = ((head[2] & 0xff) << 8) | (head[3] & 0xff);
        byte[] packet = new byte[len];
        System.arraycopy(head, 0, packet, 0, 4);
        while (got < len && System.currentTimeMillis() < end) {
            int n = in.read(packet, got, len - got);
            if (n > 0) {
                got += n;
            } else {
                Thread.sleep(10);
            }
        }
        return got == len ? packet : null;
    }
}
