package com.pelvaro.work.certificatehandling.pinning;

import com.pelvaro.sdk.ssl.X509ExtendedTrustManager;
import com.pelvaro.sdk.ssl.androidnative.CitrixSSLSocket;

import java.net.Socket;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Base of the trust managers that add the first-seen certificate pin check to their own chain check:
 * the subclass's checkServerTrusted(chain, authType) runs first, then the chain must match the key pinned
 * for the peer's host.
 */
public abstract class PinnedCertificateCheckTrustManager extends X509ExtendedTrustManager {

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
        checkServerTrusted(chain, authType);
        String host;
        if (socket instanceof CitrixSSLSocket) {
            host = ((CitrixSSLSocket) socket).getPeerCommonName();
        } else {
            host = socket.getInetAddress().getHostName();
        }
        FirstSeenCertificatePinningManager.getInstance().validateWithPinnedCertificate(host, chain);
    }
}
