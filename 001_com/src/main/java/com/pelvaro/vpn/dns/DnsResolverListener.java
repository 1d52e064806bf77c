/*
 * Turns a DNS response that arrives asynchronously into a UDP packet for the tunnel stage. The
 * packet uses the service's DNS address as its source, with the destination address and both ports
 * stored at construction. If the answer contains A records, the packet also goes to the reverse
 * cache. The packet is then sent through the stage adapter.
 */
package com.pelvaro.vpn.dns;

import org.xbill.DNS.ARecord;
import org.xbill.DNS.Message;
import org.xbill.DNS.Record;
import org.xbill.DNS.ResolverListener;

import com.pelvaro.vpn.commandprocessor.StageAdapter;
import com.pelvaro.vpn.commands.UDPPacket;
import com.pelvaro.vpn.service.CitrixVpnService;

import java.nio.ByteBuffer;

/**
 * This class wraps a received DNS response Message into a UDP packet and sends it through the stage adapter.
 *
 */

public class DnsResolverListener implements ResolverListener {

    int mSrcIP;
    int mDestIP;
    int mSrcPort;
    int mDestPort;
    StageAdapter mAdapter;

    public DnsResolverListener(int srcIP, int destIP, int srcPort, int destPort, StageAdapter adapter) {
        mDestIP = destIP;
        mSrcIP = srcIP;
        mSrcPort = srcPort;
        mDestPort = destPort;
        mAdapter = adapter;
    }

    @Override
    public void receiveMessage(Object id, Message response) {
        Record[] record_array = null;

        UDPPacket udpPacket = new UDPPacket();
        byte[] payload = response.toWire();
        udpPacket.initUDPPacket(CitrixVpnService.dnsip, mDestIP, mSrcPort , mDestPort , payload.length);
        udpPacket.setData(ByteBuffer.wrap(payload), 0, payload.length);
        // Checksums are computed after the payload is set, UDP before IP, so each covers the final
        // data.
        udpPacket.computeUDPChecksum(true);
        udpPacket.computeIPChecksum(true);
        //prepare and update reverse cache
        record_array = response.getSectionArray(1); // answer section
        // The reverse cache is updated once per A record, and each call re-reads the whole packet.
        // It only takes effect when the stored source port is 53.
        for (Record record : record_array) {
            if (record instanceof ARecord) {
                ReverseDnsCache.update(udpPacket);
            }
        }

        // If the send is interrupted, the packet is dropped after printing the trace.
        try {
            mAdapter.send(udpPacket);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
    }


	/**
	 * Failed lookups are ignored, so the client receives no reply packet for them.
	 */
	@Override
	public void handleException(Object id, Exception e) {
	}
}
