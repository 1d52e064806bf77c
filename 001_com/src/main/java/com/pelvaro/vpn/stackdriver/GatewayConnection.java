/*
 * Base for gateway connections that open an HTTP connection, send one request and then pass tunnel
 * data through the wrapped Connection. Subclasses supply headers through createHeaders, and the
 * default connect sends a GET of /cs built with them. Any status other than 200 becomes an
 * IOException, after some statuses first shut down the VPN service. Data transfer, cancel, tunnel
 * type and CSIP are delegated to the same Connection.
 */
package com.pelvaro.vpn.stackdriver;

import com.pelvaro.vpn.http.Connection;
import com.pelvaro.vpn.http.Request;
import com.pelvaro.vpn.log.VpnLogger;
import com.pelvaro.vpn.service.CitrixVpnService;
import com.pelvaro.vpn.service.VpnConstants;

import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpHost;

public abstract class GatewayConnection extends DataConnection {
    private static final VpnLogger m_logger = VpnLogger.getLogger("ConnectionStack");
    public static final String AG_HEADER = "X-Citrix-Gateway";
    private final HttpHost host;
    private final Connection conn;

    protected GatewayConnection(Connection conn, HttpHost host) {
        this.conn = conn;
        this.host = host;
    }

    abstract protected Map<String, String> createHeaders();

    protected void createConnection(Request req) throws IOException {
        // A null request is skipped here and in sendRequest, so it causes no failure.
        if ((req != null) && !conn.openHttpConnection(req)) {
            throw new IOException("Unable to open HTTP connection to gateway");
        }
    }

    protected void sendRequest(Request req, int timeout) throws IOException {
        if (req != null) {
            conn.setTimeout(timeout);
            int retCode = conn.processRequest(req);
            // Every non-200 code ends in the IOException below; for example, 480 logs the user
            // limit message, asks a running service to disconnect with MSG_STOP_VPN_SERVICE, then
            // throws "AGEE server returned 480".
            if(retCode != 200 ){
                switch (retCode) {
                    // 302 shares the 401 branch, its log text and its session timeout disconnect.
                    case 302:
                    case 401:
                        m_logger.i("Session timeout on AG (response: 401)");
                        // When getInstance returns null, the disconnect is skipped but the
                        // exception is still thrown.
                        if (CitrixVpnService.getInstance() != null) {
                            CitrixVpnService.getInstance().disconnectVPN(VpnConstants.MSG_SESSION_TIMEOUT);
                        }
                        break;
                    case 480: {
                        m_logger.i("This logon exceeds the maximum number of allowed users (response: 480)");
                        CitrixVpnService vpnSer = CitrixVpnService.getInstance();
                        if (vpnSer != null) {
                            vpnSer.disconnectVPN(VpnConstants.MSG_STOP_VPN_SERVICE);
                        }
                        break;
                    }
                    default:
                        m_logger.i("Server returned " + retCode);
                        break;
                }
                throw new IOException("AGEE server returned " + Integer.toString(retCode));
            }
        }
    }

    @Override
    public void connect() throws IOException {
        Request req = new Request("GET", this.host, null, "/cs", null, 0, null,
                this.createHeaders());
        createConnection(req);
        try {
            sendRequest(req, 0);
        } catch (IOException ie) {
            // Only a failed send cancels here; an exception from cancel is swallowed so the caller
            // sees the original send error.
            try {
                cancel();
            } catch (IOException ie2) {
            //    Even if thrown we don't care
            }
            throw ie;
        }
    }

    @Override
    public void sendData(byte[] dataBytes, int offset, int dataLength) throws IOException {
        conn.sendData(dataBytes, offset, dataLength);
    }

    @Override
    public int receiveData(byte[] buffer, int offset, int size) throws IOException {
        return conn.receiveData(buffer, offset, size);
    }

    @Override
    public void cancel() throws IOException {
        conn.cancel();
    }

    @Override
    public String getTunnelType() {
        return conn.getHeaders().getTunnelType();
    }

    @Override
    public String getCSIP() {
        return this.conn.getHeaders().getCSIP();
    }

}
