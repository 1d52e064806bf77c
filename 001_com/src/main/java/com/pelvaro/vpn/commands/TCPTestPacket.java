/*
 * Runs a self-check of TCPPacket parsing on one fixed 52-byte IPv4/TCP segment, logging each
 * expected value beside the parsed one. runTests wraps the shared buffer, reads the header and
 * total lengths, then computes the IP checksum and the TCP checksum with its pseudo header.
 */
package com.pelvaro.vpn.commands;

import com.pelvaro.vpn.log.VpnLogger;

import java.nio.ByteBuffer;

public class TCPTestPacket {
    private static final VpnLogger m_logger = VpnLogger.getLogger("TCPTestPacket");

    ByteBuffer packet = ByteBuffer.wrap(new byte[]{
            0x45, 0, 0, 0x34, 0x32, 0x34, 0x40, 0, 0x40, 0x06, (byte)0x92, (byte)0xaa,   // IP header
            0x0a, (byte) 0xfc, (byte) 0xf1, 0x09, 0x4a, 0x7d, 0x2f, 0x63,               // IP addresses
            (byte)0xd0, 0x7d, 0, 0x50, 0x1b, (byte)0xdb, 0x0e, (byte)0xe6, 0, 0, 0, 0,  // TCP ports, sequence and ack numbers
            (byte)0x80, 2, 0x20, 0, (byte)0xdd, (byte)0xa1, 0, 0, 2, 4, 5, (byte)0xb4,             // TCP header fields and options
            1, 3, 3, 2, 1, 1, 4, 2                                                      // continued
    });
    
    public void runTests()
    {
        TCPPacket tcpPacket = new TCPPacket(packet);

        m_logger.d("headerlength:20 parsed:" + tcpPacket.getIPHeaderByteLength() );
        m_logger.d("packetlength:52 parsed:" + tcpPacket.getIPPacketLength());
        // The TCP byte length is the total length minus the IP header, here 52 - 20 = 32.
        m_logger.d("" + tcpPacket.getTCPPacketByteLength());
        // Passing true writes the recomputed value into bytes 10-11 of the shared buffer, so later
        // reads see it.
        int ipChecksum = tcpPacket.computeIPChecksum(true);
        m_logger.d("checksum:37546 parsed:" + (ipChecksum));
        int tcpChecksum = tcpPacket.computeTCPChecksum(false);
        // getChecksum returns a signed short, so the stored 0xdda1 logs as -8799, while the
        // computed int stays unsigned.
        m_logger.d("checksum:56737 parsed:"+ tcpPacket.getChecksum() + " " + tcpChecksum );
    }

}
