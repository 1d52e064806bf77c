package com.pelvaro.vpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;


import com.pelvaro.vpn.commands.DataPacket;
import com.pelvaro.vpn.config.GetConfiguration;
import com.pelvaro.vpn.config.VPNConfigCommandV16;
import com.pelvaro.vpn.gateway.GatewayStandIn;
import com.pelvaro.vpn.http.ConnectionFactory;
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
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The engine's gateway protocol against the gateway stand-in on 127.0.0.1: the configuration
 * download, a TCP flow through /cs, and a name through /dns.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class VpnGatewayTest {
    private static final String COOKIE = "NSC_AAAC=session";

    private GatewayStandIn gateway;
    private byte[] config;

    @BeforeClass
    public static void startStacks() throws Exception {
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
        assertArrayEquals(config, saved);
        assertTrue(new VPNConfigCommandV16(saved, "127.0.0.1").initConfig());
    }

    @Test(expected = java.io.IOException.class)
    public void configurationWithAWrongCookieIsRefused() throws Exception {
        GetConfiguration.getConfigurationFile(RuntimeEnvironment.getApplication(), "127.0.0.1",
                Integer.toString(gateway.getPort()), "http", "NSC_AAAC=stale", "test-agent", "7");
    }

    @Test
    public void tcpFlowReachesTheBackendThroughTheGatewayAndBack() throws Exception {
        final ServerSocket backend = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Thread echo = new Thread(new Runnable() {
            @Override
            public void run() {
                try (Socket s = backend.accept()) {
                    byte[] buf = new byte[64];
                    int n = s.getInputStream().read(buf);
                    s.getOutputStream().write(("echo:" + new String(buf, 0, n, "UTF-8")).getBytes("UTF-8"));
                } catch (Exception e) {
                    // test fails on the read below
                }
            }
        });
        echo.start();

        ConnectionStack stack = ConnectionStack.getConnectionStack(ConnectionStack.ConnectionType.TCP, params(COOKIE),
                (int) RouteHelper.ipToLong("127.0.0.1"), "40000", Integer.toString(backend.getLocalPort()));
        assertNotNull(stack);
        final BlockingQueue<String> received = new ArrayBlockingQueue<String>(4);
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

        assertEquals("echo:hello", received.poll(10, TimeUnit.SECONDS));
        backend.close();
    }

    @Test
    public void tcpFlowToAnUnreachableBackendGetsNoStack() throws Exception {
        ServerSocket unused = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        int port = unused.getLocalPort();
        unused.close();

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
        assertEquals("0.0.0.0", unknown.getCSIP());
        unknown.cancel();
    }
}
