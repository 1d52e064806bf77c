package com.pelvaro.MAM.Android.AuthSSO.MITM;

import com.pelvaro.MAM.Android.AuthSSO.pkop.MITMLogger;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLSocket;

/**
 * Serves one connection accepted on the loopback HTTPS port: a TLS connection goes to the loopback
 * HTTPS server, a plain one to the HTTP server when there is one; otherwise it is closed.
 */
public class LoopbackHttpsProxyTask extends SocketUsingTask<Object> {
    private static final String TAG = "MDX-MITM-LoopbackTask";
    private static final MITMLogger logger = MITMLogger.getLogger();

    private final Socket clientSocket;
    private final LoopbackMITMHttpsServer httpsListener;
    private final MITMHttpServer httpListener;

    public LoopbackHttpsProxyTask(Socket clientSocket, LoopbackMITMHttpsServer httpsListener, MITMHttpServer httpListener) {
        this.clientSocket = clientSocket;
        this.httpsListener = httpsListener;
        this.httpListener = httpListener;
        setSocket(clientSocket);
    }

    @Override
    public Object call() throws Exception {
        if (!HttpProxy.sNetworkBlock) {
            if (clientSocket instanceof SSLSocket) {
                httpsListener.bindHttpsServer((SSLSocket) clientSocket);
                return null;
            }
            if (httpListener != null) {
                httpListener.bindHttpServer(null, 0, clientSocket);
                return null;
            }
            logger.e(TAG, "Plain connection on the loopback HTTPS port, dropping it");
        }
        try {
            clientSocket.close();
        } catch (IOException e) {
            logger.e(TAG, "Failed to close socket, this can be ignored." + e.getMessage());
        }
        return null;
    }
}
