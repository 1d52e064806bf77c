package com.pelvaro.vpn.commands;

import com.pelvaro.vpn.log.VpnLogger;
import com.pelvaro.vpn.pool.PooledByteBuffer;
import com.pelvaro.vpn.util.RouteHelper;

import java.nio.ByteBuffer;

/**
 * @brief UDP Packet representation for DNS packet flows
 */
public class DNSPacket extends UDPPacket {

    /**
     * header and tail
     */
    private static final byte[] pheadERR = new byte[]{
        -128,  3,  0,  1,
         0,    0, 0,  0,
         0,    0
    };
    private static final byte[] pheadOK =
        new byte[]{
            -123, -128, 0, 1,
            0, 1, 0, 0,
            0, 0
    };
    private static final byte[] ptailOK =
        new byte[]{
            -64,  12, 0,  1,
             0,   1, 0,  0,
            14,  16, 0,  4,
             0,   0, 0,  0
    };
    /**
     * When set, DNS packets not flagged by a managed app are not treated as coming from MDX
     */
    public static boolean blockDNSFromUnmanagedAppsInFullVPN = false;
    /**
     * Static logger object
     */
    private static final VpnLogger m_logger = VpnLogger.getLogger("DNS");
    /**
     * DNS name decoded from the question section
     */
    private String mDnsName;
    private short type;

    private boolean isARecord = false;

    private boolean fromMDX = false;
    private boolean domainDecoded = false;

    private String mDnsQuery;

    public static byte[] createDnsResponseERR(UDPPacket udpPacket) {
        int tLen = udpPacket.getUDPPacketByteLength() - 8;
        byte[] response = new byte[tLen];
        System.arraycopy(udpPacket.getData(), udpPacket.getUdpDataoffset(), response, 0, udpPacket.getUDPPacketByteLength() - 8);
        System.arraycopy(pheadERR, 0, response, 2, pheadERR.length);
        return response;
    }

    public static byte[] createDnsResponseOK(UDPPacket udpPacket, byte[] ip) {
        int tLen = udpPacket.getUDPPacketByteLength() - 8
                + ptailOK.length;
        byte[] response = new byte[tLen];
        System.arraycopy(udpPacket.getData(), udpPacket.getUdpDataoffset(), response, 0, udpPacket.getUDPPacketByteLength() - 8);
        System.arraycopy(pheadOK, 0, response, 2, pheadOK.length);
        System.arraycopy(ptailOK, 0, response,udpPacket.getUDPPacketByteLength() - 8, ptailOK.length);
        System.arraycopy(ip, 0, response,tLen - 4, ip.length);
        return response;
    }

    public void formDNSResponse(int srcIp, int destIp, short srcPort, short destPort, int length, byte[] response) {
        initUDPPacket(srcIp, destIp, srcPort, destPort, length);
         setData(ByteBuffer.wrap(response), 0,  response.length);
         computeUDPChecksum(true);
         computeIPChecksum(true);
    }

    /**
     * Get the dns name from the packet
     *
     * @return DNS name
     */
    public String getName() {
        if (!domainDecoded) decodeDnsName(getData(), getUdpDataoffset() );
        return mDnsName;
    }
    
    public short getType()
    {
        if (!domainDecoded) decodeDnsName(getData(), getUdpDataoffset() );
        /**
        DNS A Record ( IPv4 address) 	        0x01
        DNS NS Record ( name server) 	        0x02
        DNS CNAME Record ( canonical name) 	0x05
        DNS SOA Record ( start of authority) 	0x06
        DNS PTR Record ( pointer record) 	0x0C
        DNS MX Record ( mail exchange) 	0x0F
        DNS TXT Record ( text) 	                0x10
        DNS AAAA Record ( IPv6 address) 	0x1C
        DNS SRV Record (service record) 	0x21
        */
        return type;
    }

    /**
     * Get the dns id from the packet
     *
     * @return DNS id ( 16 bit )
     */
    public Integer getTransactionID() {
        return (getData()[getUdpDataoffset()] & 0xFF) << 8 | getData()[getUdpDataoffset() + 1] & 0xFF;
    }

    /**
     * Decodes the DNS name
     *
     * @param name byte array containing the dns query
     * @param offset the start location of the DNS header
     */
    private void decodeDnsName(byte[] name, int offset) {
        short index = (short)(offset + 12);
        int limit = Math.min(name.length, offset + getUDPPacketByteLength() - 8);
        mDnsName = "";
        while (index < limit && name[index] != 0) {
            short len = (short)name[index];
            index++;
            if ((mDnsName.length() + len) >  256 || index + len > limit) { 
               mDnsName = null;
               return ;
            }
        	
            while (len > 0) {
                char c = (char) name[index];
                mDnsName += c;
                len--;
                index++;
            }
            mDnsName += ".";
        }

        if (index + 2 >= limit) {
            mDnsName = null;
            return ;
        }

        int nameLength = mDnsName.length();
        if (nameLength > 0 && mDnsName.charAt(nameLength-1) == '.')
            mDnsName = mDnsName.substring(0, nameLength-1);

        type = (short)name[index+1]; type = (short)(type << 8); type |= (short)(name[index+2] & 0xff);
        
        domainDecoded = true;
    }

    /**
     * Parse a DNS packet's domain query.
     *
     * @return DNS domain name if this is an A or ANY query packet, null otherwise.
     */
    public String parseDomain() {
        byte[] data = getData();
        int offsetPosition = getUdpDataoffset();
        checkFromMDX(data, offsetPosition);
        String s = null;
        if (((data[offsetPosition + 2] & 0xf8) == 0) && (data[offsetPosition + 5] == 1)) {
            decodeDnsName(data, offsetPosition);
           
            if (type == 1 || type == (short)0xff)
            {
                if (mDnsName!=null)
                {
                    isARecord = true;
                    mDnsQuery = mDnsName;
                }
                s = mDnsName;
            }
        }
        return s;
    }
    
    /**
     * If this is an A or ANY record query?
     *
     * @return true if isARecord
     */
    public boolean isARecord() { 
        return isARecord;
    }

    /**
     * If this is from MDX?
     *
     * @return true if the packet is treated as coming from MDX
     */
    public boolean isFromMDX() {
        return this.fromMDX;
    }

    /**
     * Marks whether this packet is from MDX
     *
     */
    public void setFromMDX(boolean mdx) {
        this.fromMDX = mdx;
    }

    /**
     * Checks the managed app flag (0x40) in the DNS header and clears it if set.
     *
     */
    public void checkFromMDX(byte[] data, int offsetPosition) {

        byte flags = data[offsetPosition + 2];
        if ((flags & 0x40) == 0x40) {
            fromMDX = true;
            m_logger.d("Packet came from Managed App");
            
            data[offsetPosition + 2] = (byte)(flags & 0xbf); // clears 40bit

            setData(new PooledByteBuffer(ByteBuffer.wrap(data)));
            computeUDPChecksum(true);
            computeIPChecksum(true);
        } else {
            if (blockDNSFromUnmanagedAppsInFullVPN)
                fromMDX = false;
            else
                fromMDX = true;
            m_logger.d("Packet came from Unmanaged App");
        }
    }
    /**
    DNS response format from RFC 1035
                                        1  1  1  1  1  1
          0  1  2  3  4  5  6  7  8  9  0  1  2  3  4  5
        +--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+
        |                      ID                       |
        +--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+
        |QR|   Opcode  |AA|TC|RD|RA|   Z    |   RCODE   |
        +--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+
        |                    QDCOUNT                    |
        +--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+
        |                    ANCOUNT                    |
        +--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+
        |                    NSCOUNT                    |
        +--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+
        |                    ARCOUNT                    |
        +--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+
**/
    private int getQueryResponse()
    {
        return (getData()[getUdpDataoffset() + 2] & 0x80)>>7; //128
    }
    private int getOpcode()
    {
        return (getData()[getUdpDataoffset() + 2] & 0x78)>>3; //64+32+16+8
    }
    private int getAuthoritative()
    {
        return (getData()[getUdpDataoffset() + 2] & 0x04)>>2; //4
    }
    private int getTruncated()
    {
        return (getData()[getUdpDataoffset() + 2] & 0x02)>>1; //2
    }
    private int getRecursionDesired()
    {
        return getData()[getUdpDataoffset() + 2] & 0x01; //1
    }
    private int getRecursionAvailable()
    {
        return (getData()[getUdpDataoffset() + 3] & 0x80)>>7; //128
    }
    public int getReservedBits()
    {
        return (getData()[getUdpDataoffset() + 3] & 0x70)>>4; //64+32+16
    }
    private int getResponseCode()
    {
        return getData()[getUdpDataoffset() + 3]  & 0x0F; //8+4+2+1
    }
    private int questions()
    {
        return((getData()[getUdpDataoffset() + 4]<<8)+getData()[getUdpDataoffset() + 5]);
    }
    private int answers()
    {
        return((getData()[getUdpDataoffset() + 6]<<8)+getData()[getUdpDataoffset() + 7]);
    }
    private int nameServers()
    {
        return((getData()[getUdpDataoffset() + 8]<<8)+getData()[getUdpDataoffset() + 9]);
    }
    private int others()
    {
        return((getData()[getUdpDataoffset() + 10]<<8)+getData()[getUdpDataoffset() + 11]);
    }
    @Override
    public String toString()
    {
        StringBuilder rawPkt = new StringBuilder();
        byte[] dnsPacket = getData();
        rawPkt.append( RouteHelper.longToIP(getSourceIPAddress())+":"+getSourcePort());
        rawPkt.append("-->");
        rawPkt.append( RouteHelper.longToIP(getDestIPAddress())+":"+getDestPort());
        rawPkt.append(String.format(" id: %02X%02X", dnsPacket[getUdpDataoffset()], dnsPacket[ getUdpDataoffset()+1]));
        rawPkt.append(" qr: "+getQueryResponse());
        rawPkt.append(" oc: "+getOpcode());
        rawPkt.append(" aa: "+getAuthoritative());
        rawPkt.append(" tc: "+getTruncated());
        rawPkt.append(" rd: "+getRecursionDesired());
        rawPkt.append(" ra: "+getRecursionAvailable());
        rawPkt.append(" zz: "+getReservedBits());
        rawPkt.append(" rc: "+getResponseCode());
        rawPkt.append(" qs: "+questions());
        rawPkt.append(" as: "+answers());
        rawPkt.append(" ns: "+nameServers());
        rawPkt.append(" os: "+others());
        rawPkt.append(" name: "+getName());
        for (int i=getUdpDataoffset()+12; i<getIPPacketLength(); i++)        
            rawPkt.append(String.format(" %02X", dnsPacket[i]));
        return rawPkt.toString();
    }
}
