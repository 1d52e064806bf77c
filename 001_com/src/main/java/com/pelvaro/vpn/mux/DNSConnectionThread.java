/*
 * Resolves one intercepted DNS query through the gateway and builds the reply packet for the app.
 * call looks up the query name over a DNSDataConnection. When an address comes back, it forms a
 * response addressed to the querying app, records it in ReverseDnsCache and tags it with the
 * output port given at construction. It returns null when the lookup fails or yields no address.
 */
package com.pelvaro.vpn.mux;

import android.text.TextUtils;

import com.pelvaro.vpn.commandprocessor.StageAdapter;
import com.pelvaro.vpn.commands.Command;
import com.pelvaro.vpn.commands.DNSPacket;
import com.pelvaro.vpn.commands.UDPPacket;
import com.pelvaro.vpn.dns.ReverseDnsCache;
import com.pelvaro.vpn.http.ConnectionFactory;
import com.pelvaro.vpn.log.VpnLogger;
import com.pelvaro.vpn.service.CitrixVpnService;
import com.pelvaro.vpn.service.ConnectionParameters;
import com.pelvaro.vpn.stackdriver.DNSDataConnection;
import com.pelvaro.vpn.util.RouteHelper;

import java.io.IOException;
import java.util.concurrent.Callable;

class DNSConnectionThread implements Callable<Command> {

    private static final VpnLogger  m_logger = VpnLogger.getLogger("Mux");
    StageAdapter                    mAdapter;
    DNSPacket                       dnsPacket;
    private ConnectionParameters    mConnParams;
    private int                     mOutPort = 0;

    /**
     * DNS Connection thread to handle DNS request
     * 
     * @param dns
     *            DNS packet
     * @param outPort
     *            Output port
     */
    DNSConnectionThread(UDPPacket dns, ConnectionParameters connParams, int outPort) {
        // The cast means callers must pass a DNSPacket.
        dnsPacket = (DNSPacket) dns;
        mConnParams = connParams;
        mOutPort = outPort;
    }

    @Override
    public Command call() {
        DNSPacket resp = null;
        try {
            m_logger.i("Gateway DNS lookup of " + dnsPacket.getName());
            resp = connectDNS(mConnParams, dnsPacket.getName());
            if (resp != null) {
                resp.setOutport(mOutPort);
            }
        }
        catch (IOException e) {
            // I/O failures are logged and become a null result instead of propagating from call.
            m_logger.e("IOException while getting DNS " + dnsPacket.getName(), e);
        }
        return resp;
    }

    private DNSPacket connectDNS(final ConnectionParameters connParams, String fqdn) throws IOException {
        DNSDataConnection conn = new DNSDataConnection(new ConnectionFactory(), connParams, fqdn);
        try {
            conn.connect();
            conn.getDNS();
            return sendResponseToApp(conn.getCSIP());
        }
        finally {
            // The connection is cancelled on every path, including when connect or getDNS throws.
            conn.cancel();
        }
    }

    private DNSPacket sendResponseToApp(String ip) {
        DNSPacket udp = null;
        // An empty or null address produces no reply at all.
        if (!TextUtils.isEmpty(ip)) {
            m_logger.i("DNS response " + dnsPacket.getName() + ": " + ip);
            udp = new DNSPacket();
            byte[] response;
            if ("0.0.0.0".equals(ip)) {
                response = DNSPacket.createDnsResponseERR(dnsPacket);
            }
            else {
                response = DNSPacket.createDnsResponseOK(dnsPacket, RouteHelper.ipTobyte(ip));
            }
            // Source and destination are swapped relative to the query: the reply comes from the
            // address and port the app queried and goes to the service's iip address and the app's
            // source port.
            udp.formDNSResponse(dnsPacket.getDestIPAddress(), (int) RouteHelper.ipToLong(CitrixVpnService.iip
                    .getHostAddress()),
                    dnsPacket.getDestPort(), dnsPacket.getSourcePort(), response.length, response);
            ReverseDnsCache.update(udp);
        }

        return udp;
    }
}
