package com.pelvaro.vpn.commands;

import com.pelvaro.vpn.pool.PooledByteBuffer;

import java.nio.ByteBuffer;

public class IPPacket extends Command
{

    private int offset;
    protected ByteBuffer buf;
    protected PooledByteBuffer poolBuf = null;

    IPPacket()
    {
        offset = 0;
    }

    IPPacket(int size)
    {
        offset = 0;
    }

    IPPacket(PooledByteBuffer data)
    {
        offset = 0;
        poolBuf = data;
        this.buf = data.getBuf();
    }

    IPPacket(ByteBuffer data)
    {
        buf = data;
        offset = 0;
    }

    IPPacket(ByteBuffer data, int offset)
    {
        buf = data;
        this.offset = offset;
    }

    IPPacket(byte[] data)
    {
        buf = ByteBuffer.wrap(data);
        offset = 0;
    }

    public void initIPPacket(int srcIP, int dstIP, int size, short protocol)
    {
        offset = 0;
        buf = ByteBuffer.allocate(size);
        this.setIPVersion(4);
        this.setIHL(5);
        this.setIPPacketLength((short) size);
        this.setTTL(255);
        this.setProtocol(protocol);
        this.setSourceIPAddress(srcIP);
        this.setDestIPAddress(dstIP);
    }

    protected final String ipOctetsToStringNetworkTrace(int pos, int len, boolean inverted)
    {
        int position = pos;
        char[] c = new char[len * 2 + 30];
                
        char[] m = "0202020202020202020202020800".toCharArray(); 
        System.arraycopy(m, 0, c, 0, m.length);
        
        if (inverted)
        {
            position = position + len - 1;
        }
        
        int cur = m.length;
        
        for (int i = 0; i < len; i++)
        {
            
            byte b = (byte) ((buf.get(position) >> 4) & 0xF);
            c[cur++] =  (char) (b>9?b+55:b+48);

            byte a = (byte) (buf.get(position) & 0xF);
            c[cur++] = (char) (a>9?a+55:a+48);
            
            if (inverted)
            {
                position--;
            }
            else
            {
                position++;
            }
        }
        
        c[cur++] = '\n';
        c[cur++] = '\n';
        
        return new String(c);
    }
    
    protected final String ipOctetsToStringNetwork(int pos, int len, boolean inverted)
    {
        int position = pos;
        char[] c = new char[len * 2];
        if (inverted)
        {
            position = position + len - 1;
        }
        
        int cur = 0;
        
        for (int i = 0; i < len; i++)
        {
            
            byte b = (byte) ((buf.get(position) >> 4) & 0xF);
            c[cur++] = (char) (b>9?b+55:b+48);

            byte a = (byte) (buf.get(position) & 0xF);
            c[cur++] = (char) (a>9?a+55:a+48);

            if (inverted)
            {
                position--;
            }
            else
            {
                position++;
            }
        }
        
        return new String(c);
    }

    /**
     * set the version
     *
     * @param version version
     */
    public void setIPVersion(int version)
    {
        byte data = buf.get(offset);
        data &= 0x0F;
        buf.put(offset, (byte) (((version << 4) & 0xF0) | data));
    }

    public void setTTL(int val)
    {
        buf.put(offset + 8, (byte) val);
    }

    public void setProtocol(short val)
    {
        buf.put(offset + 9, (byte) val);
    }

    /**
     * returns the version
     *
     * @return version ( on 4 bits )
     */
    public final int getIPVersion()
    {
        return (buf.get(offset) & 0xF0) >> 4;
    }

    /**
     * returns the IP Identifier
     *
     * @return identifier ( on 16 bits )
     */
    public int getIPId()
    {
        return buf.getShort(offset + 4);
    }

    public void setIPId(short val)
    {
        buf.putShort(offset + 4, val);
    }

    /**
     * returns the fragment flags
     *
     * @return flags ( on 3 bits )
     */
    public int getFragmentFlag()
    {
        return (buf.get(offset + 6) & 0xE0) >> 5;
    }

    public void setFragmentFlag(int val)
    {
        buf.put(offset + 6, (byte)((val << 5) | (buf.get(offset + 6) & 0x1f)));
    }
    /**
     * returns the fragment offset
     *
     * @return fragment offset ( on 13 bits )
     */

    public int getFragmentOffset()
    {
        return buf.getShort(offset + 6) & 0x1FFF;
    }

    public void setFragmentOffset(int val)
    {
        int data = buf.getShort(offset + 6) & 0xE000;
        buf.putShort(offset + 6, (short)(data | (val & 0x1fff)));
    }

    /**
     * set the 4 bits for the header length
     *
     * @param len ( the length of the IP header, in 32 bits octet )
     */
    public void setIHL(int len)
    {
        byte data = buf.get(offset);
        data &= 0xF0;
        buf.put(offset, (byte) ((len & 0x0F) | data));

    }

    public void setTOS(byte tos)
    {
        buf.put(offset + 1, tos);
    }

    /**
     * returns the header length 4 bits
     *
     * @return IP Header length ( in 32 bits octects )
     */
    public final int getIPHeaderLength()
    {
        return buf.get(offset) & 0x0F;
    }

    /**
     * returns the packet length
     *
     * @return total packet length ( in bytes )
     */
    public final int getIPPacketLength()
    {
        return buf.getShort(offset + 2);
    }

    /**
     * set the total packet length
     *
     * @param val ( total packet length, in bytes )
     */
    public void setIPPacketLength(short val)
    {
        buf.putShort(offset + 2, val);
    }

    /**
     * returns the packet protocol
     *
     * @return the protocol number
     */
    public final int getProtocol()
    {
        return buf.get(offset + 9);
    }

    /**
     * returns the true length of the IP header ( with padding ) in bytes
     *
     * @return the IP header length ( in bytes )
     */
    public final int getIPHeaderByteLength()
    {
        return getIPHeaderLength() << 2;
    }

    /**
     * return the source ip address
     *
     * @return the source address as a hex string
     */
    public String getSourceIPAddress(boolean inverted)
    {
        return ipOctetsToStringNetwork(offset + 12, 4, inverted);
    }

    public String getDestIPAddress(boolean inverted)
    {
        return ipOctetsToStringNetwork(offset + 16, 4, inverted);
    }

    public int getSourceIPAddress()
    {
        return buf.getInt(offset + 12);
    }

    public void setSourceIPAddress(int val)
    {
        buf.putInt(offset + 12, val);
    }

    public int getDestIPAddress()
    {
        return buf.getInt(offset + 16);
    }

    public void setDestIPAddress(int val)
    {
        buf.putInt(offset + 16, val);
    }

    /**
     * protected computeChecksum( int checksumOffset, int length )
     *
     * @param checksumOffset ( offset of the checksum header in the packet )
     * @param length ( should be length of the part of the packet that you want
     * to checksum )
     * @return checksum ( on 16 bits )
     */
    protected int computeChecksum(int startOffset,
            int checksumOffset,
            int length,
            int virtualHeaderTotal,
            boolean update)
    {
        int total = 0;
        for (int i = startOffset, imax = checksumOffset; i < imax;)
        {
            total += ((buf.get(i++) & 0xFF) << 8) | (buf.get(i++) & 0xFF);
        }
        int i = checksumOffset + 2;
        for (int imax = length - length % 2; i < imax;)
        {
            total += ((buf.get(i++) & 0xFF) << 8) | (buf.get(i++) & 0xFF);
        }
        if (i < length)
        {
            total += (buf.get(i) & 0xFF) << 8;
        }

        total += virtualHeaderTotal;

        while (((~0xFFFF) & total) != 0)
        {
            total = (total & 0xFFFF) + (total >>> 16);
        }

        total = (~total) & 0xFFFF;
        if (update)
        {
            buf.put(checksumOffset, (byte) (total >> 8));
            buf.put(checksumOffset + 1, (byte) (total & 0xff));
        }

        return total;
    }

    public final int computeIPChecksum(boolean update)
    {
        return computeChecksum(offset, offset + 10, offset + getIPHeaderByteLength(), 0, update);
    }

    public void setIPChecksum(short val)
    {
        buf.putShort(offset + 10, (short) val);
    }

    public byte[] DebugPrint(int start, int len)
    {
        ByteBuffer buffer = ByteBuffer.allocate(len);

        buffer.put(buf.array(), offset + start, len);

        return buffer.array();

    }

    public byte[] getData()
    {
        return buf.array();
    }

    public void setData(PooledByteBuffer data)
    {
        this.poolBuf = data;
        this.buf = data.getBuf();
    }

    @Override
    protected Command _Copy()
    {
        return new IPPacket();
    }

    /**
     * Free the packet, releasing its associated buffer back to the buffer pool
     */
    @Override
    public void release()
    {
        if (poolBuf != null)
        {
            poolBuf.release();
        }

        super.release();
    }
}
