package com.pelvaro.vpn.commands;

import java.nio.ByteBuffer;

/**
 * An IPv4 packet carrying UDP: an 8-byte UDP header (source port, destination port, length,
 * checksum) after the IP header. Packets built here have a 20-byte IP header; a fragment after the
 * first carries no UDP header of its own.
 */
public class UDPPacket extends IPPacket {
    static final int UDP_HEADER_LENGTH = 8;
    static final short PROTOCOL_UDP = 17;

    public UDPPacket() {
        super();
    }

    private int udpOffset() {
        return getIPHeaderByteLength();
    }

    public short getSourcePort() {
        return buf.getShort(udpOffset());
    }

    public void setSourcePort(short value) {
        buf.putShort(udpOffset(), value);
    }

    public short getDestPort() {
        return buf.getShort(udpOffset() + 2);
    }

    public void setDestPort(short value) {
        buf.putShort(udpOffset() + 2, value);
    }

    /**
     * @return the source port as a hex string
     */
    public String getSourcePort(boolean inverted) {
        return ipOctetsToStringNetwork(udpOffset(), 2, inverted);
    }

    /**
     * @return the destination port as a hex string
     */
    public String getDestPort(boolean inverted) {
        return ipOctetsToStringNetwork(udpOffset() + 2, 2, inverted);
    }

    /**
     * @return the UDP length field: header plus payload, in bytes
     */
    public int getUDPPacketByteLength() {
        return buf.getShort(udpOffset() + 4) & 0xffff;
    }

    public void setUDPPacketByteLength(short value) {
        buf.putShort(udpOffset() + 4, value);
    }

    public void setChecksum(short value) {
        buf.putShort(udpOffset() + 6, value);
    }

    public short getChecksum() {
        return buf.getShort(udpOffset() + 6);
    }

    /**
     * @return the index of the first payload byte in getData()
     */
    public int getUdpDataoffset() {
        return udpOffset() + UDP_HEADER_LENGTH;
    }

    /**
     * Builds a new packet with IP and UDP headers and room for dataLength payload bytes.
     */
    public void initUDPPacket(int srcIp, int dstIp, int srcPort, int dstPort, int dataLength) {
        poolBuf = null;
        initIPPacket(srcIp, dstIp, 20 + UDP_HEADER_LENGTH + dataLength, PROTOCOL_UDP);
        setSourcePort((short) srcPort);
        setDestPort((short) dstPort);
        setUDPPacketByteLength((short) (UDP_HEADER_LENGTH + dataLength));
        setChecksum((short) 0);
    }

    /**
     * Builds a new fragment that carries dataLength bytes right after the IP header (a fragment
     * other than the first has no UDP header).
     */
    public void initUDPPacket(int srcIp, int dstIp, int dataLength) {
        poolBuf = null;
        initIPPacket(srcIp, dstIp, 20 + dataLength, PROTOCOL_UDP);
    }

    /**
     * Copies length bytes from src, starting at index srcOffset, into the UDP payload.
     */
    public void setData(ByteBuffer src, int srcOffset, int length) {
        setData(src, srcOffset, length, UDP_HEADER_LENGTH);
    }

    /**
     * Copies length bytes from src, starting at index srcOffset, to headerLength bytes after the
     * IP header (8 for a UDP payload, 0 for a fragment without UDP header).
     */
    public void setData(ByteBuffer src, int srcOffset, int length, int headerLength) {
        int dst = getIPHeaderByteLength() + headerLength;
        for (int i = 0; i < length; i++) {
            buf.put(dst + i, src.get(srcOffset + i));
        }
    }

    /**
     * Computes the UDP checksum over the pseudo header, the UDP header and the payload.
     */
    public final int computeUDPChecksum(boolean update) {
        int start = udpOffset();
        int udpLength = getUDPPacketByteLength();
        int s1 = buf.getShort(12) & 0xffff;
        int s2 = buf.getShort(14) & 0xffff;
        int d1 = buf.getShort(16) & 0xffff;
        int d2 = buf.getShort(18) & 0xffff;
        int virtualHeader = s1 + s2 + d1 + d2 + PROTOCOL_UDP + udpLength;
        int sum = computeChecksum(start, start + 6, start + udpLength, virtualHeader, false);
        // A computed 0 is sent as 0xffff, since 0 means "no checksum" in UDP.
        if (sum == 0) {
            sum = 0xffff;
        }
        if (update) {
            buf.putShort(start + 6, (short) sum);
        }
        return sum;
    }

    @Override
    public Command dispatch(CommandAdapter adapter) {
        return adapter.processUDPPacket(this);
    }

    @Override
    protected Command _Copy() {
        return new UDPPacket();
    }
}
