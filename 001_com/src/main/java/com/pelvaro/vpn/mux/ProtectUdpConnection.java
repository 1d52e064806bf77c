/*
 * Driver for one UDP flow, keyed by its local source port. Construction registers it in a static
 * map that CheckUdpProtectedConnection queries, and either end event removes it. Data received
 * from the remote side is wrapped in a new UDPPacket from destIp:destPort to the tunnel address
 * and srcPort, checksummed and sent through the stage adapter. Outgoing data goes straight to the
 * inherited write stream.
 */
package com.pelvaro.vpn.mux;

import com.pelvaro.vpn.commandprocessor.StageAdapter;
import com.pelvaro.vpn.commands.DataPacket;
import com.pelvaro.vpn.commands.UDPPacket;
import com.pelvaro.vpn.log.VpnLogger;
import com.pelvaro.vpn.service.CitrixVpnService;
import com.pelvaro.vpn.stackdriver.AppDriver;
import com.pelvaro.vpn.util.RouteHelper;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentHashMap;

public class ProtectUdpConnection extends AppDriver {

    private static final VpnLogger         m_logger = VpnLogger.getLogger("Mux");
    private short                          srcPort;
    private int                            destIp;
    private short                          destPort;
    private InetAddress                    tunIp    = null;
    StageAdapter                           adapter  = null;
    private static ConcurrentHashMap<Integer, ProtectUdpConnection> udpMap  = new ConcurrentHashMap<Integer, ProtectUdpConnection>(10);

    public ProtectUdpConnection(final StageAdapter adapter, final short srcPort, final short destPort, final int destIp) {
        super(true);
        this.srcPort = srcPort;
        this.destIp = destIp;
        this.destPort = destPort;
        // A later connection on the same port replaces this entry.
        udpMap.put((int) srcPort, this);
        // The tunnel address is read once here and used as the destination of every packet
        // consumeData builds.
        tunIp = CitrixVpnService.iip;
        this.adapter = adapter;
    }

    @Override
    public void consumeData(DataPacket data) throws Exception {
        UDPPacket udpPacket = new UDPPacket();
        // Direction is reversed relative to the flow: the remote address and port become the
        // source.
        udpPacket.initUDPPacket(destIp, (int) RouteHelper.ipToLong(tunIp.getHostAddress()), destPort, srcPort, data.getLength());
        udpPacket.setData(ByteBuffer.wrap(data.getData()), 0, data.getLength());
        // The UDP checksum covers the payload, so it is computed after setData.
        udpPacket.computeUDPChecksum(true);
        udpPacket.computeIPChecksum(true);
        adapter.send(udpPacket);
    }

    @Override
    public void writeData(DataPacket data) throws Exception {
        gWriteStream.writeData(data);
    }

    public static ProtectUdpConnection CheckUdpProtectedConnection(int srcport) {
        return udpMap.get(srcport);
    }

    @Override
    public void endConsuming(int level, Throwable cause) {
        // Two-argument remove drops the entry only if it still maps to this instance, so ending an
        // older connection leaves a newer one on the same port registered.
        udpMap.remove((int) srcPort, this);
        super.endConsuming(level, cause);
        gConsumer.endConsuming(level, cause);
    }

    @Override
    public void endWriting(Throwable cause) {
        // Same guarded removal; running it after endConsuming already removed the entry changes
        // nothing.
        udpMap.remove((int) srcPort, this);
        super.endWriting(cause);
        gWriteStream.endWriting(cause);
    }

}
