/*
 * Requests DNS resolution through the gateway with GET /dns, sending the cookie and user agent
 * plus the queried name in both the SERVER and ORGSVR headers. connect builds the request and
 * opens the connection; getDNS sends it, and any non-200 reply becomes an IOException in
 * GatewayConnection.sendRequest.
 */
package com.pelvaro.vpn.stackdriver;

import com.pelvaro.vpn.http.ConnectionFactory;
import com.pelvaro.vpn.http.Request;
import com.pelvaro.vpn.service.ConnectionParameters;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpHost;

public class DNSDataConnection extends GatewayConnection {
    private HttpHost mHttpHost;
    private String mFqdn;
    private String mCookie;
    private String mUserAgent;
    private Request mReq;

    public DNSDataConnection(ConnectionFactory factory, ConnectionParameters connParams, String fqdn) {
        super(factory.getConnection(null, connParams.host, null, false), connParams.host);
        mCookie = connParams.cookie;
        mUserAgent = connParams.userAgent;
        mHttpHost = connParams.host;
        mFqdn = fqdn;
    }

    @Override
    protected Map<String, String> createHeaders() {
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Cookie", mCookie);
        headers.put("Cookie2", "AGEE-Cookie2"); 
        headers.put("User-Agent", mUserAgent);
        headers.put(AG_HEADER, mHttpHost.getHostName());
        headers.put("SERVER", mFqdn);
        headers.put("ORGSVR", mFqdn);
        
        return headers;
    }
    
    @Override
    public void connect() throws IOException {
        // The request is built here, not in the constructor, so calling getDNS before connect
        // finds mReq null and sends nothing.
        mReq = new Request("GET", mHttpHost, null, "/dns", null, 0, null, createHeaders());
        createConnection(mReq);
    }
    
    public void getDNS() throws IOException {
        sendRequest(mReq, 0);
    }
}
