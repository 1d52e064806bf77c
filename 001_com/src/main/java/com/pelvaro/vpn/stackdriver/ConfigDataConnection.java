/*
 * Fetches configuration data from the gateway with one GET of /cfg, reusing the status handling of
 * its parent. The request is built once in the constructor with the configuration handler; connect
 * only opens the HTTP connection for it, and getCfg sends it and then cancels.
 */
package com.pelvaro.vpn.stackdriver;

import com.pelvaro.vpn.config.ConfigEventHandler;
import com.pelvaro.vpn.http.ConnectionFactory;
import com.pelvaro.vpn.http.Request;
import com.pelvaro.vpn.service.ConnectionParameters;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ConfigDataConnection extends GatewayConnection {
    private final Request req;
    private final String host;
    private final String cookie;
    private final String userAgent;

    public ConfigDataConnection(ConnectionFactory factory, ConnectionParameters connParams, ConfigEventHandler configHandler) {
        super(factory.getConnection(null, connParams.host, null, false), connParams.host);
        cookie = connParams.cookie;
        userAgent = connParams.userAgent;
        host = connParams.host.getHostName();
        // Built after cookie, userAgent and host are assigned, because createHeaders reads those
        // fields; building it earlier would put null header values into the request.
        req = new Request("GET", connParams.host, null, "/cfg", null, 0, configHandler, createHeaders());
    }

    @Override
    protected Map<String, String> createHeaders() {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Cookie", this.cookie);
        headers.put("Cookie2", "AGEE-Cookie2");
        headers.put("User-Agent", this.userAgent);
        headers.put(AG_HEADER, this.host);
        return headers;
    }

    @Override
    public void connect() throws IOException {
        // Unlike the parent connect, this only opens the connection; the /cfg request is sent
        // later by getCfg.
        createConnection(req);
    }

    @Override
    public void sendData(byte[] dataBytes, int offset, int dataLength) throws IOException {
        // No tunnel data goes over this connection, so both data methods always fail with an
        // IOException that has no message.
        throw new IOException();
        
    }

    @Override
    public int receiveData(byte[] buffer, int offset, int size) throws IOException {
        throw new IOException();
    }
    
    @Override
    public String getTunnelType() {
        return null;
    }

    /**
     * The connection is cancelled after one fetch and is not reused. If sendRequest throws, cancel
     * is still called.
     */
    public void getCfg() throws IOException {
        try {
            sendRequest(req, 0);
        } finally {
            cancel();
        }
    }

}
