package com.pelvaro.vpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;


import com.pelvaro.vpn.commandprocessor.PushStage;
import com.pelvaro.vpn.commands.Command;
import com.pelvaro.vpn.commands.DataPacket;
import com.pelvaro.vpn.commands.UDPDatagram;
import com.pelvaro.vpn.commands.UDPPacket;
import com.pelvaro.vpn.config.GetConfiguration;
import com.pelvaro.vpn.config.VPNConfigCommandV16;
import com.pelvaro.vpn.gateway.GatewayStandIn;
import com.pelvaro.vpn.http.ConnectionFactory;
import com.pelvaro.vpn.mux.MuxHeader;
import com.pelvaro.vpn.service.ConnectionParameters;
import com.pelvaro.vpn.stackdriver.AppDriver;
import com.pelvaro.vpn.stackdriver.ConnectionStack;
import com.pelvaro.vpn.stackdriver.DNSDataConnection;
import com.pelvaro.vpn.util.FileUtils;
import com.pelvaro.vpn.util.RouteHelper;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The engine's gateway protocol against the gateway stand-in on 127.0.0.1: the configuration
 * download, a TCP flow through /cs, UDP through the /cs mux, and a name through /dns.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class VpnGatewayTest {
    private static final String COOKIE = "NSC_AAAC=session";

    private GatewayStandIn gateway;
    private byte[] config;

    @BeforeClass
    public static void startStacks() throws Exception {
        // Done once for all tests, before any getConnectionStack call.
        ConnectionStack.Initialize();
    }

    @AfterClass
    public static void stopStacks() throws Exception {
        ConnectionStack.shutDown();
    }

    @Before
    public void setUp() throws Exception {
        config = VPNConfigCommandV16.getNgsDefaultConfig("127.0.0.1").getConfigByteArray();
        gateway = new GatewayStandIn(config, COOKIE);
    }

    @After
    public void tearDown() throws Exception {
        gateway.close();
    }

    private ConnectionParameters params(String cookie) {
        return new ConnectionParameters("127.0.0.1", "127.0.0.1", Integer.toString(gateway.getPort()), "http",
                cookie, "test-agent");
    }

    @Test
    public void configurationIsDownloadedParsedAndSaved() throws Exception {
        Context context = RuntimeEnvironment.getApplication();

        String path = GetConfiguration.getConfigurationFile(context, "127.0.0.1", Integer.toString(gateway.getPort()),
                "http", COOKIE, "test-agent", "7");

        assertNotNull(path);
        byte[] saved = FileUtils.read(path);
        // The saved file must match the served bytes exactly and then parse as a configuration.
        assertArrayEquals(config, saved);
        assertTrue(new VPNConfigCommandV16(saved, "127.0.0.1").initConfig());
    }

    /**
     * With a stale cookie the download throws IOException; it does not return a null path.
     */
    @Test(expected = java.io.IOException.class)
    public void configurationWithAWrongCookieIsRefused() throws Exception {
        GetConfiguration.getConfigurationFile(RuntimeEnvironment.getApplication(), "127.0.0.1",
                Integer.toString(gateway.getPort()), "http", "NSC_AAAC=stale", "test-agent", "7");
    }

    /** A backend on 127.0.0.1 that answers one connection's first bytes with "echo:" and them. */
    public static ServerSocket echoBackend() throws java.io.IOException {
        // Port 0 picks a free port; a backlog of 1 is enough for the single connection served.
        final ServerSocket backend = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Thread echo = new Thread(new Runnable() {
            @Override
            public void run() {
                try (Socket s = backend.accept()) {
                    byte[] buf = new byte[64];
                    // A single read of up to 64 bytes, so the echo covers only what arrived in
                    // that read; any failure is swallowed and shows as a missing answer.
                    int n = s.getInputStream().read(buf);
                    s.getOutputStream().write(("echo:" + new String(buf, 0, n, "UTF-8")).getBytes("UTF-8"));
                } catch (Exception e) {
                    // the test fails on the answer
                }
            }
        });
        echo.start();
        return backend;
    }

    @Test
    public void tcpFlowReachesTheBackendThroughTheGatewayAndBack() throws Exception {
        ServerSocket backend = echoBackend();

        ConnectionStack stack = ConnectionStack.getConnectionStack(ConnectionStack.ConnectionType.TCP, params(COOKIE),
                (int) RouteHelper.ipToLong("127.0.0.1"), "40000", Integer.toString(backend.getLocalPort()));
        // A stack comes back only when the backend accepts; the next test shows null for a closed
        // port.
        assertNotNull(stack);
        final BlockingQueue<String> received = new ArrayBlockingQueue<String>(4);
        // The same driver sits at both ends of the stack: consumeData gets the backend's bytes as
        // text, and writeData passes app bytes to gWriteStream toward the gateway.
        AppDriver app = new AppDriver(true) {
            @Override
            public void consumeData(DataPacket data) throws Exception {
                received.put(new String(data.getData(), data.getOffset(), data.getLength(), "UTF-8"));
            }

            @Override
            public void writeData(DataPacket data) throws Exception {
                gWriteStream.writeData(data);
            }
        };
        stack.attachToUpDriver(app);
        stack.attachToDownDriver(app);
        stack.start();

        DataPacket dp = new DataPacket();
        byte[] hello = "hello".getBytes("UTF-8");
        dp.setData(hello, 0, hello.length, DataPacket.DATA_UNCOMP);
        app.writeData(dp);

        // Waits up to 10 s; if nothing arrives, poll returns null and the equality fails.
        assertEquals("echo:hello", received.poll(10, TimeUnit.SECONDS));
        backend.close();
    }

    @Test
    public void tcpFlowToAnUnreachableBackendGetsNoStack() throws Exception {
        // Binding and then closing leaves a free port with no listener, so the connection through
        // the gateway is refused.
        ServerSocket unused = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        int port = unused.getLocalPort();
        unused.close();

        // An unreachable backend yields null, not an exception.
        assertNull(ConnectionStack.getConnectionStack(ConnectionStack.ConnectionType.TCP, params(COOKIE),
                (int) RouteHelper.ipToLong("127.0.0.1"), "40001", Integer.toString(port)));
    }

    @Test
    public void internalNameIsResolvedThroughTheGateway() throws Exception {
        gateway.addName("intranet.corp", "10.1.2.3");

        DNSDataConnection known = new DNSDataConnection(new ConnectionFactory(), params(COOKIE), "intranet.corp");
        known.connect();
        known.getDNS();
        assertEquals("10.1.2.3", known.getCSIP());
        known.cancel();

        DNSDataConnection unknown = new DNSDataConnection(new ConnectionFactory(), params(COOKIE), "nowhere.corp");
        unknown.connect();
        unknown.getDNS();
        // A name the gateway cannot resolve comes back as 0.0.0.0.
        assertEquals("0.0.0.0", unknown.getCSIP());
        unknown.cancel();
    }

    /** A UDP backend on 127.0.0.1 that answers one datagram with "pong:" and its bytes. */
    public static DatagramSocket udpEchoBackend() throws java.io.IOException {
        final DatagramSocket echo = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        Thread echoThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Receives one datagram of up to 512 bytes and answers to the sender's own
                    // address and port.
                    byte[] buf = new byte[512];
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    echo.receive(p);
                    byte[] answer = ("pong:" + new String(buf, 0, p.getLength(), "UTF-8")).getBytes("UTF-8");
                    echo.send(new DatagramPacket(answer, answer.length, p.getAddress(), p.getPort()));
                } catch (Exception e) {
                    // the test fails on the answer
                }
            }
        });
        echoThread.start();
        return echo;
    }

    @Test
    public void udpDatagramGoesThroughTheMuxAndTheAnswerComesBackToTheTunnel() throws Exception {
        DatagramSocket echo = udpEchoBackend();
        int echoPort = echo.getLocalPort();
        int tunIp = (int) RouteHelper.ipToLong("169.254.1.1");
        final BlockingQueue<Command> toTunnel = new ArrayBlockingQueue<Command>(4);
        // The mux is built for the tunnel address; the stage passed to attach1 collects what it
        // sends toward the tunnel.
        MuxHeader mux = new MuxHeader(tunIp, params(COOKIE));
        mux.attach1(new PushStage() {
            @Override
            public void putA(Command cmd) {
                toTunnel.add(cmd);
            }
        });
        mux.activate();

        byte[] ping = "ping".getBytes("UTF-8");
        UDPPacket packet = new UDPPacket();
        // From the tunnel address, port 5353, to the UDP echo on 127.0.0.1.
        packet.initUDPPacket(tunIp, (int) RouteHelper.ipToLong("127.0.0.1"), 5353, echoPort, ping.length);
        packet.setData(ByteBuffer.wrap(ping), 0, ping.length);
        UDPDatagram datagram = new UDPDatagram();
        datagram.add(packet);
        mux.putA(datagram);

        // Waits up to 10 s; the mux and socket are closed before the asserts, so cleanup runs even
        // when no answer came.
        UDPPacket answer = (UDPPacket) toTunnel.poll(10, TimeUnit.SECONDS);
        mux.shutDown();
        echo.close();
        assertNotNull(answer);
        assertEquals(tunIp, answer.getDestIPAddress());
        // Masking with 0xffff compares the port as 0 to 65535, whatever sign the getter returns.
        assertEquals(5353, answer.getDestPort() & 0xffff);
        assertEquals(echoPort, answer.getSourcePort() & 0xffff);
        // The UDP length counts the 8-byte header, so "pong:ping" (9 bytes) gives a length of 17.
        assertEquals("pong:ping", new String(answer.getData(), answer.getUdpDataoffset(),
                answer.getUDPPacketByteLength() - 8, "UTF-8"));
        // The checksum carried in the packet must equal the one recomputed over it.
        int checksum = answer.getChecksum() & 0xffff;
        assertEquals(checksum, answer.computeUDPChecksum(false));
    }
}
