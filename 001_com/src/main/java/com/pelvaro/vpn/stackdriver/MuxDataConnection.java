/*
 * Gateway connection for a data tunnel whose /cs request carries extra fixed protocol and tunnel
 * headers and which can reconnect after a failure. reconnect registers with the connectivity
 * receiver, blocks while the service reports no network, and retries connect up to five times;
 * update is the observer callback that wakes that wait.
 */
package com.pelvaro.vpn.stackdriver;

import android.text.TextUtils;

import com.pelvaro.vpn.http.ConnectionFactory;
import com.pelvaro.vpn.service.CitrixVpnService;
import com.pelvaro.vpn.service.ConnectionParameters;
import com.pelvaro.vpn.util.ConnectivityReceiver;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

public class MuxDataConnection extends GatewayConnection {
    private final String userAgent;
    private final ConnectivityReceiver connReceiver;
    private String cookie;
    private String host;

    public MuxDataConnection(ConnectionFactory factory, ConnectionParameters connParams, ConnectivityReceiver connReceiver) {
        super(factory.getConnection(null, connParams.host, null, false), connParams.host);
        this.cookie = connParams.cookie;
        this.host = connParams.host.getHostName();
        this.userAgent = connParams.userAgent;
        this.connReceiver = connReceiver;
    }

    @Override
    protected Map<String, String> createHeaders() {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Cookie", this.cookie);
        headers.put("Cookie2", "AGEE-Cookie2");
        headers.put("User-Agent", this.userAgent);
        headers.put("PRTCL", "UDP");
        headers.put("TunnelType", "nocmp");
        headers.put(AG_HEADER, this.host);
        return headers;
    }

    private static final int MAX_ATTEMPT = 5;
    private static final String CONNECTION_RESET = "Connection reset by peer";
    @Override
    public void update(Observable observable, Object data) {
        synchronized (this) {
            // Runs under the same monitor as the availability check in reconnect, so a
            // notification cannot land between that check and the wait.
            notifyAll();
        }
    }

    @Override
    public boolean reconnect(String err) throws InterruptedException{
        // A reset gets one immediate connect with no network wait, so err "read: Connection reset
        // by peer" returns that single attempt's result; a null or empty err goes to the retry
        // loop.
        if (!TextUtils.isEmpty(err) && err.contains(CONNECTION_RESET)) {
            boolean ret = false;
            try {
                connect();
                ret = true;
            } catch (IOException ie) {
                ret = false;
            }
            return ret;
        }
        connReceiver.addObserver(this);
        try {
        for (int retry = 0; retry < MAX_ATTEMPT; retry++) {
            CitrixVpnService vpnService = CitrixVpnService.getInstance();
            // Wait for the connectivity receiver to report a change while the network is down
            synchronized (this) {
                // There is one wait, not a loop, so any notification leads to a connect attempt
                // even if the network is still down, and that attempt counts toward the five.
                if (vpnService!=null && !vpnService.isNetworkAvailable()) {
                    try {
                        this.wait();
                    } catch (InterruptedException ie) {
                        throw(ie);
                    }
                }
            }
            try {
                connect();
                return true;
            } catch (IOException ie) {
            }
        }

        return false;
        } finally {
            // Runs on success, failure and interruption, so the observer added above is removed
            // whenever the retry path exits.
            connReceiver.deleteObserver(this);
        }
    }
}
