/*
 * Builds bare IPv4/TCP packets by hand, feeds them to one TcpHandler, and checks how each packet's
 * addresses, ports and checksum are rewritten and what PortMap records for the flow. PortMap is
 * reached through instance() and keyed by the app's source port, so both tests share one map. Each
 * test's handler is shut down afterwards.
 */
package com.pelvaro.vpn.tcphandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.pelvaro.vpn.commands.Command;
import com.pelvaro.vpn.commands.TCPPacket;
import com.pelvaro.vpn.util.RouteHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.ByteBuffer;

/**
 * The TCP rewrite between the apps and the local listener on port 3128, and the life of a flow's
 * record in the port map.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TcpHandlerTest {
    /**
     * A link-local address, which is also where the rewritten packets put the listener, as the
     * last check of the first test shows.
     */
    private static final int APP_IP = (int) RouteHelper.ipToLong("169.254.1.1");
    private static final int SERVER_IP = (int) RouteHelper.ipToLong("10.20.30.40");
    private static final short APP_PORT = (short) 40000;
    private static final short LISTENER_PORT = 3128;

    private final TcpHandler handler = new TcpHandler(null);

    @After
    public void tearDown() {
        handler.shutDown();
    }

    private static TCPPacket packet(int src, int dst, short sport, short dport, int flags) {
        ByteBuffer b = ByteBuffer.allocate(40);
        // 40 bytes with no payload: version 4 with a 20-byte IP header, total length 40, TTL 64,
        // protocol 6 (TCP), the two addresses at 12 and 16, the ports at 20 and 22, a 20-byte TCP
        // header (0x50 at 32), the flags at 33 and the window at 34. The checksums are left at
        // zero.
        b.put(0, (byte) 0x45).putShort(2, (short) 40).put(8, (byte) 64).put(9, (byte) 6)
                .putInt(12, src).putInt(16, dst)
                .putShort(20, sport).putShort(22, dport).put(32, (byte) 0x50).put(33, (byte) flags)
                .putShort(34, (short) 65535);
        return new TCPPacket(b);
    }

    @Test
    public void newConnectionIsSentToTheAppDetectorThenRewrittenBothWays() {
        Command syn = handler.process(packet(APP_IP, SERVER_IP, APP_PORT, (short) 80, TcpHandler._TCP_SYN), 1);
        // An app's SYN to port 80 goes out on port 2 rather than back to the app, and its original
        // destination port is kept under the app's port for the way back.
        assertTrue(syn.isOutport(2));
        assertEquals(80, PortMap.instance().getOrgDestPort(APP_PORT));

        TCPPacket fromListener = packet(APP_IP, SERVER_IP, LISTENER_PORT, APP_PORT,
                TcpHandler._TCP_SYN | TcpHandler._TCP_ACK);
        // The listener's SYN-ACK to the app's port is looked up by that destination port.
        Command toApp = handler.process(fromListener, 1);

        assertNotNull(toApp);
        assertTrue(toApp.isOutport(1));
        // The listener's port 3128 is replaced by the saved port 80, so the app sees the server it
        // dialled. The checksum that was zero is recomputed to match the new header.
        assertEquals(80, fromListener.getSourcePort());
        assertEquals(SERVER_IP, fromListener.getSourceIPAddress());
        assertEquals(APP_IP, fromListener.getDestIPAddress());
        assertEquals(fromListener.getChecksum() & 0xffff, fromListener.computeTCPChecksum(false));

        TCPPacket fromApp = packet(APP_IP, SERVER_IP, APP_PORT, (short) 80, TcpHandler._TCP_ACK);
        handler.process(fromApp, 1);
        // The app's next segment is turned the other way: port 80 becomes 3128, and the
        // destination address becomes the app's own link-local one.
        assertEquals(LISTENER_PORT, fromApp.getDestPort());
        assertEquals(APP_IP, fromApp.getDestIPAddress());
        assertEquals(APP_PORT, fromApp.getSourcePort());
    }

    @Test
    public void finFromBothSidesThenAckEndsTheRecordAndResetEndsItAtOnce() {
        // The record is put in directly and marked ESTABLISHED, so the teardown starts without a
        // handshake.
        PortMap.instance().put(new PortMapObj(APP_IP, SERVER_IP, APP_PORT, (short) 80, null, true));
        PortMap.instance().setConnectionState(APP_PORT, PortMapObj.ESTABLISHED);

        handler.process(packet(APP_IP, SERVER_IP, APP_PORT, (short) 80, TcpHandler._TCP_FIN | TcpHandler._TCP_ACK), 1);
        // The first FIN comes from the app's side, keyed by its source port; the listener's FIN is
        // keyed by its destination port, which is the same app port.
        assertEquals(PortMapObj.FIN_WAIT_1, PortMap.instance().getConnectionState(APP_PORT));
        handler.process(packet(APP_IP, SERVER_IP, LISTENER_PORT, APP_PORT, TcpHandler._TCP_FIN | TcpHandler._TCP_ACK), 1);
        assertEquals(PortMapObj.FIN_WAIT_2, PortMap.instance().getConnectionState(APP_PORT));
        handler.process(packet(APP_IP, SERVER_IP, APP_PORT, (short) 80, TcpHandler._TCP_ACK), 1);
        // The last ACK after both FINs removes the record rather than leaving a closed state
        // behind.
        assertFalse(PortMap.instance().contains(APP_PORT));

        PortMap.instance().put(new PortMapObj(APP_IP, SERVER_IP, APP_PORT, (short) 80, null, true));
        // The new record was never marked ESTABLISHED, yet a reset still removes it straight away.
        handler.process(packet(APP_IP, SERVER_IP, APP_PORT, (short) 80, TcpHandler._TCP_RST), 1);
        assertFalse(PortMap.instance().contains(APP_PORT));
    }
}
