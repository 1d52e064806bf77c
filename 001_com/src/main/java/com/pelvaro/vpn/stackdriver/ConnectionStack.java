/*
 * Builds and runs a layered connection: getConnectionStack opens one of four kinds of
 * DataConnection, wraps it in a TunnelTransportDriver and, based on the tunnel type the connection
 * reports, attaches compression drivers on the receive (up) side, the send (down) side or both.
 * Received data flows from the transport driver through the up chain in attach order, while
 * outgoing data enters the driver at the front of the down list. Initialize must run before start,
 * which submits tasks to a static shared executor; shutDown releases it so Initialize can run
 * again.
 */
package com.pelvaro.vpn.stackdriver;

import com.pelvaro.vpn.compress.MixMode;
import com.pelvaro.vpn.http.ConnectionFactory;
import com.pelvaro.vpn.log.VpnLogger;
import com.pelvaro.vpn.service.ConnectionParameters;
import com.pelvaro.vpn.util.ConnectivityReceiver;

import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class ConnectionStack {
    private static final VpnLogger m_logger = VpnLogger.getLogger("ConnectionStack");
    
    /**
     * One factory is shared by all gateway connections opened here.
     */
    private static final ConnectionFactory factory = new ConnectionFactory();
    static ExecutorService exec = null;
    /**
     * Holds the most recent MUX connection; each connectMUX call replaces it.
     */
    private static MuxDataConnection muxConn = null;
    
    public enum ConnectionType {
        MUX, TCP, DIRECTTCP, DIRECTUDP
    }

    private List<ProtocolDriver> upDrivers, downDrivers;
    private TransportDriver transportDriver;
    
    private ConnectionStack(List<ProtocolDriver> upDrivers, List<ProtocolDriver> downDrivers,
            TransportDriver transportDriver) {
        this.upDrivers = upDrivers;
        this.downDrivers = downDrivers;
        this.transportDriver = transportDriver;
    }

    /**
     * Appends to the receive chain: the last up driver, or the transport driver when none is
     * attached, now feeds the new driver. Example: attaching mix then gzip gives transport, then
     * mix, then gzip.
     */
    public void attachToUpDriver(ProtocolDriver driver) {
        m_logger.d("attachToUpDriver" + System.currentTimeMillis());
        if (this.upDrivers != null && this.upDrivers.size() > 0) {
            upDrivers.get(upDrivers.size() - 1).setDataConsumer(driver);
        } else {
            transportDriver.setDataConsumer(driver);
        }
        if (this.upDrivers != null) {
            this.upDrivers.add(driver);
        }
    }

    /**
     * The new driver writes to the element at the end of downDrivers, or to the transport driver
     * when the list is empty, and is inserted at index 0, so get(0) is always the latest driver.
     * Example: attaching A then B makes B write to A and A write to the transport.
     */
    public void attachToDownDriver(ProtocolDriver driver) {
        if (downDrivers != null && downDrivers.size() > 0) {
            driver.setWriteStream(downDrivers.get(downDrivers.size() - 1));
        } else {
            driver.setWriteStream(transportDriver);
        }
        if (downDrivers != null) {
            this.downDrivers.add(0, driver);
        }
    }
    
    private static final DataConnection connectTCP(ConnectionParameters connParams, int destIP, String srcPort, String destPort) throws IOException {
        m_logger.d("connectTCP : " + System.currentTimeMillis());
        TCPDataConnection conn = new TCPDataConnection(factory, connParams, destIP, srcPort, destPort);
        conn.connect();
        return conn;
    }
    
    private static final DataConnection connectMUX(ConnectionParameters connParams) throws IOException {
        muxConn = new MuxDataConnection(factory, connParams, ConnectivityReceiver.getInstance());
        muxConn.connect();
        return muxConn;
    }
    
    private static final DataConnection connectDirectTCP(int destIP, String destPort) throws IOException, UnknownHostException {
        m_logger.d("connectDirectTCP");
        VPNProtectedDataConnection conn = new VPNProtectedDataConnection(destIP, destPort);
        conn.connect();
        return conn;
    }
    
    private static final DataConnection connectDirectUDP(String srcPort, int destIP, String destPort) throws SocketException, UnknownHostException {
        m_logger.d("connectDirectUDP");
        VPNProtectedUdpDataConnection conn = new VPNProtectedUdpDataConnection(srcPort, destIP, destPort);
        conn.connect();
        return conn;
    }
    
    /**
     * Returns null when opening the connection throws an IOException or the tunnel type is
     * unrecognised, so callers must check. Any type other than TCP, MUX or DIRECTTCP is opened as
     * a direct UDP connection.
     */
    public static ConnectionStack getConnectionStack(
            ConnectionType type,
            ConnectionParameters connParameters,
            int destIP,
            String srcPort,
            String destPort) {
        DataConnection conn = null;
        m_logger.d("getConnectionStack");
        try {
            if (type == ConnectionType.TCP) {
                m_logger.d("getConnectionStack : TCP");
                conn = connectTCP(connParameters, destIP, srcPort, destPort);
            } else if (type == ConnectionType.MUX) {
                m_logger.d("getConnectionStack : MUX Port : " + srcPort);
                conn = connectMUX(connParameters);
            } else if (type == ConnectionType.DIRECTTCP){
                m_logger.d("getConnectionStack : DirectTCP - srcport : " + srcPort);
                conn = connectDirectTCP(destIP, destPort);
            } else {
                m_logger.d("getConnectionStack : DirectUdp - srcPort :" + srcPort);
                conn = connectDirectUDP(srcPort, destIP, destPort);
            }
        } catch (IOException ie) {
            m_logger.i("Connection Error " + ie.getMessage());
            return null;
        }
        TransportDriver transportDriver = new TunnelTransportDriver(conn);
        ConnectionStack connStack = new ConnectionStack(new LinkedList<ProtocolDriver>(),
                new LinkedList<ProtocolDriver>(), transportDriver);
        String tunnelType = conn.getTunnelType();
        m_logger.d("TunnelType: " + tunnelType);
        // A null or nocmp tunnel type leaves both chains empty, so data passes straight to and
        // from the transport driver.
        if (tunnelType == null || tunnelType.equals("nocmp")) {
        } else if (tunnelType.equals("mix")) {
            // MixMode sits on both sides; a GZipDriver in MIX_MODE follows it on the receive side
            // only, where it decompresses each packet without buffering.
            MixMode mix = new MixMode(true);
            GZipDriver gzipDriver = new GZipDriver(true, GZipDriver.MIX_MODE);
            connStack.attachToUpDriver(mix);
            connStack.attachToUpDriver(gzipDriver);
            connStack.attachToDownDriver(mix);
        } else if (tunnelType.equals("clt_gzip")) {
            GZipDriver gzipDriver = new GZipDriver(true, GZipDriver.GZIP_CLT);
            connStack.attachToDownDriver(gzipDriver);
        } else if (tunnelType.equals("ns_gzip")) {
            GZipDriver gzipDriver = new GZipDriver(true, GZipDriver.GZIP_NS);
            connStack.attachToUpDriver(gzipDriver);
        } else if (tunnelType.equals("gzip")) {
            GZipDriver gzipDriver = new GZipDriver(true, GZipDriver.GZIP);
            connStack.attachToUpDriver(gzipDriver);
            connStack.attachToDownDriver(gzipDriver);
        } else {
            // An unrecognised tunnel type cancels the already opened connection, ignoring any
            // failure, before null is returned.
            try {
                conn.cancel();
            } catch (IOException ie2) {
                // Ignore
            }
            connStack = null;
        }
        return connStack;
    }

    /**
     * Requires Initialize to have run, since exec is null otherwise, and at least one down driver,
     * since get(0) on an empty list throws.
     */
    public void start() {
        exec.submit(transportDriver);
        // The most recently attached down driver may be an app driver that needs its own task
        if (downDrivers.get(0) instanceof AppDriver) {
            exec.submit((AppDriver) downDrivers.get(0));
        }
    }

    public static void Initialize() throws Exception {
        if (exec != null) {
            throw new Exception("Already initialized");
        }

        // Each started stack submits one or two tasks to this single executor.
        exec = CancellingExecutor.newFixedThreadPool(300);
    }

    public static void shutDown() throws Exception {
        if (exec == null) {
            throw new Exception("Already uninitialized");
        }
        // Clearing exec after shutdown lets Initialize succeed again; until then start cannot be
        // used.
        exec.shutdown();
        exec = null;
    }
}
