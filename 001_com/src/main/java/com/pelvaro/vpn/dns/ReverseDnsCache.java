/*
 * Builds an IP-address-to-hostname cache from DNS responses seen on the tunnel. A UDP packet or
 * multi-packet datagram from the DNS port has its payload joined and parsed as a DNS message. Each
 * A record in the answer section maps its address to the question's name, minus the trailing dot.
 * The cache is static and shared by every caller, holds at most 1000 entries, and drops each entry
 * a fixed time after it is written.
 */
package com.pelvaro.vpn.dns;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;

import com.pelvaro.vpn.commands.Command;
import com.pelvaro.vpn.commands.UDPDatagram;
import com.pelvaro.vpn.commands.UDPPacket;
import com.pelvaro.vpn.log.VpnLogger;
import com.pelvaro.vpn.service.VpnConstants;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

public class ReverseDnsCache {

    /**
     * The default lifetime is 3600 seconds, one hour after each put.
     */
    private static Cache<String, String> mReverseDNSCache =
            CacheBuilder.newBuilder().maximumSize(1000).
                    expireAfterWrite( 3600, TimeUnit.SECONDS).build();


    private final static VpnLogger m_logger = VpnLogger.getLogger("DNS");

    public static void setTimeout(int timeout) {
        // Building a new cache discards every mapping cached so far. The 1000-entry cap is kept.
        mReverseDNSCache = CacheBuilder.newBuilder().maximumSize(1000).
                expireAfterWrite( timeout, TimeUnit.SECONDS).build();      
    }

    public static void update(UDPPacket udpPacket) {
        byte[] udpPayload = null;
        int port = udpPacket.getSourcePort();
        m_logger.d("Updating UDP packet from source " + port);
        // Only packets sent from the DNS port, which are responses, are parsed. Queries are
        // skipped.
        if (udpPacket.getSourcePort() == VpnConstants.DNS_PORT) {
        	// 8 bytes of UDP header precede the payload
        	udpPayload = new byte[udpPacket.getUDPPacketByteLength() - 8];
        	System.arraycopy(udpPacket.getData(), udpPacket.getUdpDataoffset(), udpPayload, 0, udpPayload.length);
        	update(udpPayload);
        } 
    }
 
    public static void update(UDPDatagram udpDatagram) {
        byte[] udpPayload = null;
        int payloadOffset =0;
        
        Iterator<Command> udpIter = udpDatagram.createIterator();

        // Only the first packet's source port is checked. An empty datagram skips this check.
        if (udpIter.hasNext()) {
            UDPPacket temUdppacket = (UDPPacket) udpIter.next();
            if(temUdppacket.getSourcePort() != VpnConstants.DNS_PORT) {
                return;
            }
        } 

        udpIter = udpDatagram.createIterator();
        int totalSize = 0;
        while (udpIter.hasNext()) {
            UDPPacket udpPacket = (UDPPacket) udpIter.next();
            int payloadSize = udpPacket.getUDPPacketByteLength() -  8 ;
            // Any packet shorter than its 8-byte header aborts the whole datagram.
            if (payloadSize < 0) {
                return;
            }
            totalSize += payloadSize;
        }

        udpIter = udpDatagram.createIterator();
        // The buffer is at least 5000 bytes. For example, three packets of length 120 copy 3 × 112
        // = 336 bytes, and the rest of the buffer stays zero.
        udpPayload = new byte[Math.max(totalSize, 5000)];

        while (udpIter.hasNext()) {
            UDPPacket udpPacket = (UDPPacket) udpIter.next();
            int payloadSize = udpPacket.getUDPPacketByteLength() -  8 ;
            System.arraycopy(udpPacket.getData(), udpPacket.getUdpDataoffset() , udpPayload, payloadOffset, payloadSize);
            payloadOffset += payloadSize;
        }

        update(udpPayload);
    }

    public static void update(byte[] udpPayload) {

        Message response = null;
        Name name;

        try {
            response = new Message(udpPayload);
        } catch (IOException e) {
        	return;
        }

        Record question = response.getQuestion();
        Map<Name, ARecord> ARECORDMap = new HashMap<Name, ARecord>();

        Record[] records = response.getSectionArray(1); // answer section
        for (Record record : records) {
            if (record instanceof ARecord) {
                InetAddress addr = ((ARecord) record).getAddress();
                name = record.getName();
                ARECORDMap.put(name, (ARecord) record);
                // The address is keyed to the question's name, not the record's owner name. So an
                // address reached through an alias still maps to the queried host.
                updateCache(addr.getHostAddress(), question.getName());
            }
        }
    }

    public static String getHostName(String ipAddress)
            throws UnknownHostException {
                  
        // Returns null when the address was never seen or its entry has expired.
        ConcurrentMap<String, String> map = mReverseDNSCache.asMap();
        String hostname = map.get(ipAddress);
        return hostname;
    }

    private static void updateCache(String addr, Name host) {
        String name = host.toString();

        // An absolute name ends with a dot. For example, "example.com." is stored as
        // "example.com". Names without the dot are not cached.
        if (name.isEmpty() || !name.endsWith(".")) {
            return;
        }

        name = name.substring(0, name.length() - 1);

        mReverseDNSCache.put(addr, name);
    }
}
