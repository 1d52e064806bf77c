/*
 * Turns the stream of mux records arriving from the gateway connection into IP/UDP packets for the
 * local stack. consumeData appends each incoming chunk to a 64 KiB buffer and cuts out complete
 * records, each framed by a 20-byte header whose bytes 2-3 give the payload length. UDP records go
 * to udp_handler_svr_clt, which builds pooled UDPPacket objects and sends them through the stage
 * adapter. Fragmented datagrams are held as IP fragments in a static map keyed by client port
 * until the end fragment arrives, then sent together. Outgoing data and end events are passed to
 * the inherited write stream and consumer, and the end of consuming also disconnects the VPN
 * service.
 */
package com.pelvaro.vpn.mux;

import com.pelvaro.vpn.commandprocessor.StageAdapter;
import com.pelvaro.vpn.commands.Command;
import com.pelvaro.vpn.commands.DataPacket;
import com.pelvaro.vpn.commands.UDPDatagram;
import com.pelvaro.vpn.commands.UDPPacket;
import com.pelvaro.vpn.log.VpnLogger;
import com.pelvaro.vpn.pool.ObjectPool;
import com.pelvaro.vpn.pool.PoolableObject;
import com.pelvaro.vpn.service.CitrixVpnService;
import com.pelvaro.vpn.service.VpnConstants;
import com.pelvaro.vpn.stackdriver.AppDriver;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppLayerUdpDriver extends AppDriver {

    private static final VpnLogger               m_logger          = VpnLogger.getLogger("Mux");

    /**
     * Capacity of udpData and the largest accepted chunk or record, header included.
     */
    static final int                             MAX_SSLRECORDSIZE = 65536;
    private final StageAdapter                   adapter;
    int                                          tunnelIp;
    /**
     * Static, so all driver instances share fragment state; an entry is created by the first FRAG
     * record for a port and removed by the ENDFRAG for that port.
     */
    private static Map<Integer, Frag>            fragmentMap       = new ConcurrentHashMap<Integer, Frag>(32);
    /**
     * Receive buffer; bytes from start up to offset are received but not yet consumed, and each
     * new chunk is copied in at offset.
     */
    byte[]                                       udpData           = null;
    ObjectPool<UDPPacket>                        udpPool           = null;
    int                                          offset            = 0;
    int                                          start             = 0;

    /**
     * Reassembly state for one fragmented datagram: ipid from its first fragment, ipOffset the
     * next fragment offset in 8-byte units, len the payload bytes so far, and udpData the
     * fragments in arrival order.
     */
    class Frag {
        short        ipid     = 0;
        short        ipOffset = 0;
        short        len      = 0;
        UDPDatagram  udpData  = null;
    }

    public AppLayerUdpDriver(StageAdapter adapter, int tunIp) {
        super(true);
        this.adapter = adapter;
        tunnelIp = tunIp;
        udpData = new byte[MAX_SSLRECORDSIZE];
        // The acquire and release hooks do nothing, so each acquired packet is set up by
        // initUDPPacket before use.
        udpPool = new ObjectPool<UDPPacket>(100, true) {
            @Override
            public PoolableObject create() {
                return new UDPPacket();
            }

            @Override
            public void onAcquire(PoolableObject element) {
            }

            @Override
            public void onRelease(PoolableObject element) {
            }
        };
    }

    @Override
    public void consumeData(DataPacket data) {
        int len = 0;
        int ret = data.getLength();
        if (ret < 0 || ret > MAX_SSLRECORDSIZE) {
            m_logger.d("Invalid mux data length " + ret);
            offset = start = 0;
            return;
        }
        // If the chunk would run past the buffer end, the unconsumed bytes move to the front; e.g.
        // start 60000, offset 62000 and a 5000-byte chunk need 67000, so 2000 bytes move to 0 and
        // the chunk then fits at 2000.
        if (offset + ret > MAX_SSLRECORDSIZE) {
            System.arraycopy(udpData, start, udpData, 0, offset - start);
            offset = offset - start;
            start = 0;
        }
        // Still too big after compaction, so all buffered data is dropped.
        if (offset + ret > MAX_SSLRECORDSIZE) {
            m_logger.d("Mux data exceeds record buffer");
            offset = start = 0;
            return;
        }

        // The chunk is not yet counted in offset; the loop treats offset - start + ret bytes as
        // available until a branch adds ret into offset.
        System.arraycopy(data.getData(), 0, udpData, offset, ret);

        while (((offset - start) + ret) > 0) {
            // Every record must begin with version byte 1; anything else means framing is lost and
            // the whole buffer is discarded.
            if (udpData[start] != 1) { // mux version mismatch
                m_logger.d("No mux header");
                offset = start = ret = 0;
                break;
            }

            if (((offset + ret) - start) <= MuxHeader.muxSize) {
                // A bare 20-byte record of type LOGOUT is the server's session-timeout notice.
                // Both the byte and the mask are sign-extended to int, so e.g. 0xA5 masks to -96
                // and equals UMH_TYP_LOGOUT.
                if (((offset + ret) - start) == MuxHeader.muxSize && (udpData[start + 1] & MuxHeader.UMH_TYP_MASK) == MuxHeader.UMH_TYP_LOGOUT) {
                    m_logger.i("Session timeout on server");
                    CitrixVpnService vpnService = CitrixVpnService.getInstance();
                    if (vpnService != null) {
                        vpnService.sendMessageToReceiver(VpnConstants.MSG_SESSION_TIMEOUT);
                    }
                } else {
                    m_logger.i("Partial data received" + ((offset + ret) - start));
                    // Header incomplete: keep the new bytes and wait for the next chunk; ret is
                    // already zero if they were added on an earlier pass.
                    if (ret != 0) {
                        offset = offset + ret;
                    }
                }
                break;
            }

            // Payload length as an unsigned big-endian 16-bit value.
            len = ((udpData[start + 2] & 0xff) << 8) | (udpData[start + 3] & 0xff);

            if (len + MuxHeader.muxSize > MAX_SSLRECORDSIZE) {
                m_logger.d("Invalid mux length " + len);
                offset = start = ret = 0;
                break;
            }

            // Record not yet complete: keep the bytes and wait for more.
            if (((offset + ret) - start) < (len + MuxHeader.muxSize)) {
                offset += ret;
                break;
            }

            // slice gives the handlers a buffer whose index 0 is the record's first header byte.
            ByteBuffer muxData = ByteBuffer.wrap(udpData, start, MuxHeader.muxSize + len).slice();

            // The low nibble of the second byte is the protocol; TCP and DNS records are skipped
            // here.
            switch (muxData.get(1) & MuxHeader.UMH_PRO_MASK) {
                case MuxHeader.UMH_PRO_TCP:
                case MuxHeader.UMH_PRO_DNS:
                    break;
                case MuxHeader.UMH_PRO_UDP:
                    udp_handler_svr_clt(muxData);
                    break;

                case MuxHeader.UMH_PRO_ICMP:
                    icmp_handler_svr_clt(muxData);
                    break;

                default:
                    m_logger.i("Unsupported protocol in mux header");
                    break;
            }

            // The record ended exactly at the end of buffered data, so the buffer resets for the
            // next chunk.
            if (((offset + ret) - start) == (len + MuxHeader.muxSize)) {
                start = offset = 0;
                break;
            }
            else {
                // More bytes follow: step past this record and add the chunk into offset so the
                // next pass sees offset - start bytes. E.g. 50 buffered bytes holding a 30-byte
                // record leave start 30, offset 50 and 20 bytes to parse.
                start = start + (len + MuxHeader.muxSize);
                offset += ret;
                ret = 0;
            }

        }
    }

    private void icmp_handler_svr_clt(ByteBuffer muxData) {
    }

    /**
     * Reads the header at fixed offsets (version, type and protocol, length, two addresses, two
     * ports, IP id) and returns true only when a packet was sent or a fragment was stored.
     */
    private boolean udp_handler_svr_clt(ByteBuffer muxData) {
        UDPPacket packet = null;
        byte ver = muxData.get();
        byte typpro = muxData.get(1);
        short len = muxData.getShort(2);
        int srcIP = muxData.getInt(4);
        int dstIP = muxData.getInt(8);
        // getChar reads the ports as unsigned values, 0 to 65535.
        int sport = muxData.getChar(12);
        int cport = muxData.getChar(14);
        short ipid = muxData.getShort(16);
        boolean handled = false;
        boolean badPacket = false;

        if (ver != 1)
            return handled;

        // typpro and the mask are both sign-extended to int, so e.g. 0x92 masks to -112 and
        // matches the negative byte constant UMH_TYP_ERROR.
        switch (typpro & MuxHeader.UMH_TYP_MASK) {
            case MuxHeader.UMH_TYP_ERROR:
                // packet stays null, so an error record sends nothing and the method returns
                // false.
                badPacket = true;
                break;
            case MuxHeader.UMH_TYP_NOFRAG:
                packet = udpPool.acquire();
                // A zero destination address is replaced by the tunnel IP.
                packet.initUDPPacket(srcIP, dstIP == 0 ? tunnelIp : dstIP, sport, cport, len);
                packet.setData(muxData, MuxHeader.muxSize, len);
                break;

            // add new fragmented packet into the map
            case MuxHeader.UMH_TYP_FRAG: {
                Frag fg = fragmentMap.get(cport);
                if (fg == null) {
                    fg = new Frag();
                    fg.ipid = ipid;
                    // The first fragment carries the 8-byte UDP header plus its payload, so the
                    // next offset in 8-byte units is (len + 8) / 8; e.g. len 1472 gives 185.
                    fg.ipOffset = (short) ((len + 8) / 8);
                    fg.len = len;
                    fg.udpData = new UDPDatagram();

                    // add first fragment
                    packet = udpPool.acquire();
                    packet.initUDPPacket(srcIP, dstIP == 0 ? tunnelIp : dstIP, sport, cport, len);
                    packet.setFragmentOffset(0);
                    packet.setData(muxData, MuxHeader.muxSize, len);
                    fg.udpData.add(packet);
                    fragmentMap.put(cport, fg);
                    // A zero UDP checksum marks it as unused, so the UDP length set later at
                    // ENDFRAG needs no recomputation.
                    packet.setChecksum((short) 0);
                }
                else {
                    packet = udpPool.acquire();
                    packet.initUDPPacket(srcIP, dstIP == 0 ? tunnelIp : dstIP, len);

                    packet.setFragmentOffset(fg.ipOffset);
                    // Advances by this fragment's payload; a 1480-byte fragment at offset 185
                    // moves the next offset to 370.
                    fg.ipOffset += len / 8;
                    fg.len += len;
                    packet.setData(muxData, MuxHeader.muxSize, len, 0);
                    fg.udpData.add(packet);
                }

                // Sets the more-fragments flag; fragments are held, not sent, until ENDFRAG.
                packet.setFragmentFlag(1);
                packet.setIPId(ipid);
                packet.computeIPChecksum(true);
                return true; // no need to send to GVCS
            }

            case MuxHeader.UMH_TYP_ENDFRAG: {
                Frag fg = fragmentMap.get(cport);
                if (fg != null) {
                    fg.len += len;
                    packet = udpPool.acquire();
                    packet.initUDPPacket(srcIP, dstIP == 0 ? tunnelIp : dstIP, len);
                    packet.setFragmentOffset(fg.ipOffset);
                    // Flag 0 marks the last fragment.
                    packet.setFragmentFlag(0);
                    packet.setIPId(ipid);
                    packet.setData(muxData, MuxHeader.muxSize, len, 0);
                    packet.computeIPChecksum(true);
                    fg.udpData.add(packet);

                    // set total UDP length on the first fragment
                    ((UDPPacket) fg.udpData.get(0)).setUDPPacketByteLength((short) (fg.len + 8));
                    // Fragments go out in arrival order, first fragment first.
                    Iterator<Command> it = fg.udpData.createIterator();
                    while (it.hasNext()) {
                        final UDPPacket pkt = (UDPPacket) it.next();
                        try {
                            adapter.send(pkt);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Removed even when no entry exists, so a stray end fragment sends nothing.
                fragmentMap.remove(cport);
            }
                return true;

            // Unsupported and unknown types return false without sending.
            case MuxHeader.UMH_TYP_CSECQ:
                m_logger.i("CSECQ not supported");
                handled = false;
                return handled;
            default:
                m_logger.e("NetScaler returned wrong mux type");
                return handled;

        }
        // send non-fragmented packets
        if (packet != null) {
            if (badPacket) {
                packet.setChecksum((short) 0);
                packet.setIPChecksum((short) 0);
            }
            else {
                packet.computeUDPChecksum(true);
                packet.computeIPChecksum(true);
            }
            try {
                adapter.send(packet);
            } catch (InterruptedException e) {
                e.printStackTrace();
                // Restores the interrupt status that catching InterruptedException cleared, so the
                // calling thread can still see it.
                Thread.currentThread().interrupt();
            }
            handled = true;
        }
        return handled;
    }

    @Override
    public void writeData(DataPacket data) throws Exception {
        // Outgoing data goes unchanged to the inherited write stream.
        gWriteStream.writeData(data);
    }

    @Override
    public void endConsuming(int level, Throwable cause) {
        super.endConsuming(level, cause);
        gConsumer.endConsuming(level, cause);

        // Vpn Service exception
        CitrixVpnService vpnService = CitrixVpnService.getInstance();
        if (vpnService != null) {
            // Ending the consuming side, for any cause, stops the VPN service.
            vpnService.disconnectVPN(VpnConstants.MSG_STOP_VPN_SERVICE);
        }

    }

    @Override
    public void endWriting(Throwable cause) {
        super.endWriting(cause);
        gWriteStream.endWriting(cause);
    }

}
