/*
 * Gateway connection for one proxied TCP flow: its headers, sent on the inherited GET /cs request,
 * tell the gateway which backend address and ports to use.
 */
package com.pelvaro.vpn.stackdriver;

import com.pelvaro.vpn.dns.ReverseDnsCache;
import com.pelvaro.vpn.http.ConnectionFactory;
import com.pelvaro.vpn.log.VpnLogger;
import com.pelvaro.vpn.service.ConnectionParameters;
import com.pelvaro.vpn.util.RouteHelper;

import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

public class TCPDataConnection extends GatewayConnection {
    private static final VpnLogger m_logger = VpnLogger.getLogger("ConnectionStack-TCP");

    /**
     * The backend address is held as an int and turned into text only when the headers are built.
     */
    private final int destIP;
    private final String destPort;
    private final String srcPort;
    private final String host;
    private final String cookie;
    private final String userAgent;

    public TCPDataConnection(ConnectionFactory factory,
            ConnectionParameters connParams,
            int destIP,
            String srcPort,
            String destPort) {
        super(factory.getConnection(null, connParams.host, null, false), connParams.host);
        this.destIP = destIP;
        this.srcPort = srcPort;
        this.destPort = destPort;
        this.host = connParams.host.getHostName();
        this.cookie = connParams.cookie;
        this.userAgent = connParams.userAgent;
    }

    /**
     * CSIP is destIP converted by RouteHelper.longToIP; PORT and SPORT carry the destination and
     * source port strings unchanged.
     */
    @Override
    protected Map<String, String> createHeaders() {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Cookie", this.cookie);
        headers.put("Cookie2", "AGEE-Cookie2");
        headers.put("User-Agent", this.userAgent);
        headers.put(AG_HEADER, this.host);
        headers.put("PRTCL", "TCP");
        headers.put("TunnelType", "nocmp");
        String csip = RouteHelper.longToIP(this.destIP);
        headers.put("CSIP", csip);
        headers.put("PORT", this.destPort);
        headers.put("SPORT", this.srcPort);
        // CSHOST is added only when the reverse DNS cache returns a non-empty name; a null or
        // empty name, or an UnknownHostException, leaves it out and the request goes ahead with
        // the address alone.
        String host = null;
        try {
            host = ReverseDnsCache.getHostName(csip);
            if (host != null && !host.isEmpty()) {
                headers.put("CSHOST", host);
                m_logger.d(csip+":"+ host);
            }
        } catch (UnknownHostException ue) {
        }
        m_logger.d("BackendIP:"+RouteHelper.longToIP(this.destIP)+"  BackendPort:"+this.destPort+"  SPORT:"+this.srcPort);
        return headers;
    }

}
