/*
 * Command-processor stage that carries UDP traffic over the gateway's mux channel. activate opens
 * a MUX connection stack and attaches an AppLayerUdpDriver to it; until that succeeds, udpDriver
 * is null and outgoing datagrams are ignored. Outgoing UDP datagrams get a 20-byte header built by
 * tobyte and are written to the driver. Packets the driver decodes come back through
 * CommandStageAdapter, which tags them with output port 1 and posts them from this stage.
 * Instances made with the no-arg constructor serve only to hold per-packet header values.
 */
package com.pelvaro.vpn.mux;

import com.pelvaro.vpn.commandprocessor.DISOCommandProcessor;
import com.pelvaro.vpn.commandprocessor.StageAdapter;
import com.pelvaro.vpn.commands.Command;
import com.pelvaro.vpn.commands.CommandAdapter;
import com.pelvaro.vpn.commands.DataPacket;
import com.pelvaro.vpn.commands.ICMPPacket;
import com.pelvaro.vpn.commands.UDPDatagram;
import com.pelvaro.vpn.commands.UDPPacket;
import com.pelvaro.vpn.log.VpnLogger;
import com.pelvaro.vpn.service.ConnectionParameters;
import com.pelvaro.vpn.service.VpnConstants;
import com.pelvaro.vpn.stackdriver.ConnectionStack;

import java.nio.ByteBuffer;
import java.util.Iterator;

public class MuxHeader extends DISOCommandProcessor {

    private static final VpnLogger m_logger          = VpnLogger.getLogger("Mux");

    /**
     * The second header byte holds the type in its high nibble and the protocol in its low nibble;
     * e.g. 0x12 is a non-fragmented UDP record.
     */
    public static final byte       UMH_TYP_MASK      = (byte) 0xf0; // mask
                                                                    // type
                                                                    // from
                                                                    // mode
    public static final byte       UMH_PRO_MASK      = (byte) 0xf; // mask
                                                                    // protocol
                                                                    // from
                                                                    // mode
    public static final byte       UMH_TYP_NOFRAG    = (byte) 0x10; // no
                                                                    // fragment
    public static final byte       UMH_TYP_FRAG      = (byte) 0x20; // fragment
    public static final byte       UMH_TYP_ENDFRAG   = (byte) 0x30; // end
                                                                    // fragmet
    public static final byte       UMH_TYP_CSECQ     = (byte) 0x70;
    /**
     * Values with the high bit set, such as this one and UMH_TYP_LOGOUT (0xA0 as a byte), are
     * negative bytes, which matters when they are compared with masked values.
     */
    public static final byte       UMH_TYP_ERROR     = (byte) 0x90; // error in
                                                                    // last mux
    public static final byte       UMH_TYP_LOGOUT    = (byte) -96; // logout
                                                                    // due to
                                                                    // session
                                                                    // timeout

    public static final byte       UMH_PRO_TCP       = (byte) 1;
    public static final byte       UMH_PRO_UDP       = (byte) 2;
    public static final byte       UMH_PRO_ICMP      = (byte) 3;
    public static final byte       UMH_PRO_WINS      = (byte) 4;
    public static final byte       UMH_PRO_DNS       = (byte) 5;
    public static final byte       UMH_PRO_LOGOUT    = (byte) 10; // Logout
                                                                    // port

    public static final byte       muxSize           = 20;
    /**
     * Header fields, written by tobyte at byte offsets 0, 1, 2, 4, 8, 12, 14, 16 and 18.
     */
    byte                           ver;
    byte                           typpro;
    short                          len;
    int                            sip;
    int                            cip;
    short                          sport;
    short                          cport;
    short                          ipid;
    short                          padding;
    byte[]                         data              = null;
    private ConnectionStack        udpConnStack      = null;
    /**
     * Set only by activate; null means no mux connection is available.
     */
    private AppLayerUdpDriver      udpDriver;
    private final CommandAdapter   adapter;
    private ConnectionParameters   connParams;
    private int                    tunIpInt;

    /**
     * Version 1 is the only version AppLayerUdpDriver accepts on the receiving side.
     */
    public MuxHeader() {
        ver = 1;
        padding = 0;
        adapter = new MuxHeaderCommandAdapter();
    }

    /**
     * Leaves the header fields at zero; this instance acts as the stage, while headers come from
     * the no-arg constructor.
     */
    public MuxHeader(int tunIp, ConnectionParameters connParams) {
        this.tunIpInt = tunIp;
        this.connParams = connParams;
        adapter = new MuxHeaderCommandAdapter();
    }

    /**
     * Handle UDP packet sent to GVCS
     * 
     * @param cmd
     *            UDP datagram
     * @return Null processed UDP datagram and no exception
     */
    Command processUDP(UDPDatagram cmd) {
        if (udpDriver != null) {
            UDPPacket pkt;
            MuxHeader muxh = new MuxHeader();
            pkt = (UDPPacket) cmd.get(0);
            // cport and cip take the packet's source side, sport and sip its destination side.
            muxh.cport = pkt.getSourcePort();
            muxh.sport = pkt.getDestPort();
            muxh.sip = pkt.getDestIPAddress();
            muxh.cip = pkt.getSourceIPAddress();
            muxh.ipid = 0;
            // Payload length without the 8-byte UDP header, counted for the whole datagram even
            // when it spans several packets; a UDP length of 108 gives 100.
            muxh.len = (short) (pkt.getUDPPacketByteLength() - 8);

            // Traffic to the DNS port is marked with the DNS protocol instead of UDP.
            if (muxh.sport != VpnConstants.DNS_PORT) {// UDP ports
                muxh.typpro = MuxHeader.UMH_TYP_NOFRAG | MuxHeader.UMH_PRO_UDP;
            }
            else // DNS ports
            {
                muxh.typpro = MuxHeader.UMH_TYP_NOFRAG | MuxHeader.UMH_PRO_DNS;
            }

            DataPacket dp = new DataPacket();
            // handle first packet
            int udpOffset = pkt.getUdpDataoffset();
            // Only the first packet's payload follows the header in this write.
            int dataLen = pkt.getIPPacketLength() - udpOffset;

            // Returns a buffer of 20 + dataLen bytes with the header filled in and the rest zero,
            // ready for the payload copy.
            byte send[] = muxh.tobyte(dataLen);
            System.arraycopy(pkt.getData(), udpOffset, send, MuxHeader.muxSize, dataLen);

            dp.setData(send, 0, MuxHeader.muxSize + dataLen, DataPacket.DATA_UNCOMP);
            try {
                // Write failures are printed, and the remaining packets are still written.
                udpDriver.writeData(dp);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Skips the first packet, which was already sent with the header.
            Iterator<Command> it = cmd.createIterator();
            if (it.hasNext()) {
                it.next();
            }
            while (it.hasNext()) { // handle remaining packet in case of
                // jumbo datagram
                pkt = (UDPPacket) it.next();
                try {
                    // reuse dp rather than allocating a DataPacket per packet
                    dp.setData(pkt.getData(), pkt.getUdpDataoffset(), pkt.getIPPacketLength() - pkt.getUdpDataoffset(),
                            DataPacket.DATA_UNCOMP);
                    // Later packets go out without a header of their own, from their UDP data
                    // offset to the end of the IP packet.
                    udpDriver.writeData(dp);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Each later packet is released once written; the datagram itself is released
                // after the loop.
                pkt.release();
            }
            cmd.release();
        }
        return null;
    }

    /**
     * Handle ICMP packet sent to GVCS
     * 
     * @param cmd
     *            ICMP packet
     * @return Null processed ICMP packet and no exception
     */
    Command processICMP(ICMPPacket cmd) {
        MuxHeader muxh = new MuxHeader();
        muxh.typpro = MuxHeader.UMH_TYP_NOFRAG | MuxHeader.UMH_PRO_ICMP;
        // reset source/dest port. This is no connection
        muxh.cport = 0;
        muxh.sport = 0;
        muxh.sip = cmd.getDestIPAddress();
        muxh.cip = cmd.getSourceIPAddress();
        muxh.ipid = 0;
        // Unlike in processUDP, len here is the whole IP packet length.
        muxh.len = (short) (cmd.getIPPacketLength());
        return null;
    }

    @Override
    protected Command process(Command cmd, int port) {
        // Double dispatch: the command calls back the adapter method for its own type.
        return cmd.dispatch(adapter);
    }

    byte[] tobyte(int size) {
        // Absolute puts leave the position at 0 and write big-endian; e.g. size 100 gives a
        // 120-byte array whose bytes from 20 on stay zero for the caller.
        ByteBuffer bf = ByteBuffer.allocate(size + 20);
        bf.put(0, ver);
        bf.put(1, typpro);
        bf.putShort(2, len);
        bf.putInt(4, sip);
        bf.putInt(8, cip);
        bf.putShort(12, sport);
        bf.putShort(14, cport);
        bf.putShort(16, ipid);
        bf.putShort(18, padding);

        return bf.array();
    }

    @Override
    public void activate() {
        super.activate();
        // The same driver is attached in both directions before start is called.
        udpConnStack = ConnectionStack.getConnectionStack(ConnectionStack.ConnectionType.MUX, connParams, 0, "", "");
        if (udpConnStack != null) {
            m_logger.d("/cs returned 200 for UDP");
            // Packets the driver builds come back with output port 1.
            udpDriver = new AppLayerUdpDriver(new CommandStageAdapter(1), tunIpInt);
            udpConnStack.attachToDownDriver(udpDriver);
            udpConnStack.attachToUpDriver(udpDriver);
            udpConnStack.start();
        }
        else {
            // udpDriver stays null, so processUDP does nothing.
            m_logger.d("/cs returned null");
        }
    }

    private class MuxHeaderCommandAdapter extends CommandAdapter {

        @Override
        public Command processUDPDatagram(UDPDatagram cmd) {
            return MuxHeader.this.processUDP(cmd);
        }

        @Override
        public Command processICMPPacket(ICMPPacket cmd) {
            return MuxHeader.this.processICMP(cmd);
        }

        @Override
        public Command processUDPPacket(UDPPacket cmd) {
            // Single UDP packets pass through unchanged apart from the output port.
            cmd.setOutport(1);
            return cmd;
        }
    }

    private class CommandStageAdapter extends StageAdapter {

        private final int port;

        public CommandStageAdapter(int port) {
            this.port = port;
        }

        @Override
        public void send(Command cmd) {
            // Called by AppLayerUdpDriver for each packet it builds; the port is set before the
            // command reaches this stage's postProcess.
            cmd.setOutport(port);
            MuxHeader.this.postProcess(cmd);
        }

    }

}
