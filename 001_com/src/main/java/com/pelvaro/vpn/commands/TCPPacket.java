package com.pelvaro.vpn.commands;

import com.pelvaro.vpn.pool.PooledByteBuffer;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class TCPPacket extends IPPacket {
    private int offset;
    public TCPPacket(byte[] data) {
        super(data);
        offset = super.getIPHeaderByteLength();
    }
    public TCPPacket(ByteBuffer data) {
        super(data);
        offset = super.getIPHeaderByteLength();
    }
    public TCPPacket(ByteBuffer data, int offset) {
        super(data, offset);
        this.offset = super.getIPHeaderByteLength() + offset;
    }

    public TCPPacket() {
        offset = 0;
    }

    public void setData(ByteBuffer data) {
        buf = data;
        offset = super.getIPHeaderByteLength();
    }

    /**
     * Sets the pooled buffer as the packet data and recomputes the TCP header offset.
     * @param data the data to set
     */
    @Override
    public void setData(PooledByteBuffer data) {
        super.setData(data);
        offset = super.getIPHeaderByteLength();
    }

    /**
     * Source port accessor.
     * @return the source port
     */
    public short getSourcePort() {
        return buf.getShort(offset);
    }

    public void setSourcePort(short value) {
        buf.putShort(offset, value);
    }

    /**
     * Destination port accessor.
     * @return the destination port
     */
    public short getDestPort() {
        return buf.getShort(offset + 2);
    }

    public void setDestPort(short value)
    {
        buf.putShort(offset + 2, value);
    }

    /**
     * Source port accessor as a hex string.
     * @return the source port
     */
    public String getSourcePort(boolean inverted) {
        return ipOctetsToStringNetwork(offset, 2, inverted);
    }

    /**
     * Destination port accessor as a hex string.
     * @return the destination port
     */
    public String getDestPort(boolean inverted) {
        return ipOctetsToStringNetwork(offset + 2, 2, inverted);
    }

    /**
     * Sequence number accessor.
     * @return the sequence number
     */
    public int getSeqNum() {
        return buf.getInt(offset + 4);
    }

    public void setSeqNum(int value) {
        buf.putInt(offset + 4, value);
    }

    /**
     * Acknowledgement number accessor.
     * @return the acknowledgement number
     */
    public int getAckNum() {
        return buf.getInt(offset + 8);
    }

    public void setAckNum(int value) {
        buf.putInt(offset + 8, value);
    }

    public byte getFlags() {
        return buf.get(offset + 13);
    }

    public void setFlags(byte value) {
        buf.put(offset + 13, value);
    }

    /**
     * Window size.
     * @return the window size
     */
    public short getWindowSize() {
        return buf.getShort(offset + 14);
    }

    public void setWindowSize(short value) {
        buf.putShort(offset + 14, value);
    }

    /**
     * Checksum field accessor.
     * @return the checksum
     */
    public short getChecksum() {
        return buf.getShort(offset + 16);
    }

    public void setChecksum(short value) {
        buf.putShort(offset + 16, value);
    }

    /**
     * Urgent pointer field accessor.
     *
     * @return the urgent pointer
     */
    public short getUrgentPtr() {
        return buf.getShort(offset + 18);
    }

    public void setUrgentPtr(short value) {
        buf.putShort(offset + 18, value);
    }

    /**
     * Returns the TCP header enclosed data, i.e. Data start from dataoffset
     * @return the TCP Data
     */
    public byte[] getTCPData() {
    	((Buffer) buf).position(this.getDataOffset() + offset);
    	int size = buf.remaining();
    	byte[] data = new byte[size];
    	buf.get(data);
    	return data;
    }

    public ByteBuffer getTCPDataAsBuffer() {
    	return  ByteBuffer.wrap(this.getData());
    }

    /**
     * Sets the TCP Data for this payload
     * @param value
     */
    public void setTCPData(byte[] value){
    	((Buffer) buf).position(this.getDataOffset() + offset);
    	buf.put(value);
    }

    /**
     * Returns the TCP header length in number of 32-bit words
     * @return the length of the header,
     */
    int getTCPHeaderLength() {
        return ((buf.get(offset + 12) & 0xf0) >> 4);
    }

    /**
     * Returns the TCP Packet length in bytes
     * @return the length of the packet, in bytes
     */
    int getTCPPacketByteLength() {
        return getIPPacketLength() - super.getIPHeaderByteLength();
    }

    /**
     * Computes the virtual header total ( adds up all of the 16 bits one by
     * one, without caring about the possible overflow ) used by
     * computeChecksum to compute the TCP checksum
     *
     * @return the total of all the virtual header 16 bits fields
     */
    private final int getVirtualHeaderTotal() {
        int base = offset - super.getIPHeaderByteLength();
        int s1 = (((buf.get(base + 12) & 0xFF) << 8) | (buf.get(base + 13) & 0xFF));
        int s2 = (((buf.get(base + 14) & 0xFF) << 8) | (buf.get(base + 15) & 0xFF));
        int d1 = (((buf.get(base + 16) & 0xFF) << 8) | (buf.get(base + 17) & 0xFF));
        int d2 = (((buf.get(base + 18) & 0xFF) << 8) | (buf.get(base + 19) & 0xFF));

        return s1 + s2 + d1 + d2 + getProtocol() + getTCPPacketByteLength();
    }

    /**
     * Computes the TCP checksum including the pseudo header
     *
     * @param update whether to write the checksum into the packet
     * @return the checksum ( on 16 bits )
     */
    public final int computeTCPChecksum(boolean update) {

        return computeChecksum(offset, offset + 16, offset + getTCPPacketByteLength(), getVirtualHeaderTotal(), update);
    }

    /**
     * Computes the start of the data inside the packet
     * @return the index to the first byte of data
     */
    private int getDataOffset(){
    	int rawOffset = (buf.get(offset + 12) & 0xf0) >> 4;
    	return rawOffset * 4;
    }

    public boolean IsFlagSet(Flags flags)
    {
    	return (buf.get(offset + 13) & flags.getCode()) != 0;
    }

    public enum Flags {
       
        FIN (0x01),
        SYN (0x02),
        RST (0x04),
        PSH (0x08),
        ACK (0x10),
        URG (0x20);

        private byte code;
        Flags(int i) {
        	code = (byte)i;
		}
        public byte getCode() { return code; }

    }

    @Override
    public Command dispatch(CommandAdapter adapter)
    {
    	return adapter.processTCPPacket(this);
    }
}
