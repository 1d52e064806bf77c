/*
 * Holds one negotiated session for a CitrixSSLSocket and answers SSLSession queries from three
 * sources. These are fields fixed at construction (id, creation time, encoded peer chain), the
 * SslsdkConfig, and the bound socket, whose native calls give cipher and protocol. Peer
 * certificates are parsed from the stored byte arrays on every call rather than cached. reuse
 * rebinds the session to a new config and socket, so answers that go through config or ccksocket
 * reflect whichever pair was bound last. Application values live in a per-session map.
 */
package com.pelvaro.sdk.ssl.androidnative;

import java.io.ByteArrayInputStream;
import java.security.Principal;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Date;
import java.util.HashMap;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;
import javax.security.cert.CertificateException;
import javax.security.cert.X509Certificate;

/**
 * An SSL Session associated with an SSLSocket
 */
public class CitrixSSLSession implements SSLSession {
    private static final int SSL_PACKET_BUFFER_SIZE = 0x4800;
    private byte[] id;
    private long creationTime;
    private long accessTime;
    /**
     * One encoded certificate per element, as handed in at construction; null means the peer was
     * not authenticated, and both peer-certificate getters then throw SSLPeerUnverifiedException.
     */
    private byte[][] certchain;
    private HashMap<String, Object> values;
    private SslsdkConfig config;
    private CitrixSSLSocket ccksocket;

    CitrixSSLSession(byte[] id, byte[][] certchain, SslsdkConfig config, CitrixSSLSocket ccksocket) {
        // Both timestamps get the same construction instant, in milliseconds since the epoch.
        creationTime = accessTime = new Date().getTime();
        this.id = id;
        this.certchain = certchain;
        values = new HashMap<String, Object>();
        this.config = config;
        this.ccksocket = ccksocket;
    }

    /**
     * Rebinds an existing session to a new connection. The id, certificate chain, timestamps and
     * stored values are kept; only the config- and socket-backed answers change.
     */
    void reuse(SslsdkConfig config, CitrixSSLSocket ccksocket) {
        this.config = config;
        this.ccksocket = ccksocket;
    }

    @Override
    public int getApplicationBufferSize() {
        // Application and packet buffer sizes are reported as the same constant.
        return getPacketBufferSize();
    }

    @Override
    public String getCipherSuite() {
        // While the socket is not connected, the null cipher-suite name is returned instead of
        // querying native code.
        return ccksocket.isConnected() ? ccksocket.nativeGetActiveCipher() : "SSL_NULL_WITH_NULL_NULL";
    }

    @Override
    public long getCreationTime() {
        return creationTime;
    }

    @Override
    public byte[] getId() {
        return this.id;
    }

    @Override
    public long getLastAccessedTime() {
        return accessTime;
    }

    @Override
    public Certificate[] getLocalCertificates() {
        return ccksocket.getSavedClientCerts();
    }

    @Override
    public Principal getLocalPrincipal() {
        String clientCertificateHandle = config.getClientCertificateHandle();
        // The client certificate handle serves as both arguments of the principal.
        return new CitrixPrincipal(clientCertificateHandle, clientCertificateHandle);
    }

    @Override
    public X509Certificate[] getPeerCertificateChain()
            throws SSLPeerUnverifiedException {

        if (Debug.isON)
            Debug.logd("CitrixSSLSession.getPeerCertificateChain() enter");

        if (this.certchain == null) {
            if (Debug.isON)
                Debug.logd("no certificate chain, exiting...");
            throw new SSLPeerUnverifiedException("peer not authenticated");
        }

        if (Debug.isON)
            Debug.logd("processing %d certs", this.certchain.length);
        X509Certificate[] chain = new X509Certificate[this.certchain.length];
        // Each element is parsed on its own, but one unparsable certificate fails the whole call
        // with SSLPeerUnverifiedException carrying the cause.
        for (int i = 0; i < this.certchain.length; i++) {
            try {
                chain[i] = X509Certificate.getInstance(this.certchain[i]);
                if (Debug.isON) {
                    Debug.logd("Certificate %d", i + 1);
                    Debug.logd("  Subject:   %s", chain[i].getSubjectDN());
                    Debug.logd("  Issuer:    %s", chain[i].getIssuerDN());
                    Debug.logd("  Serial No: %s", chain[i].getSerialNumber().toString());
                }
            } catch (CertificateException e) {
                Debug.loge("Cannot obtain cert from encoded!");
                throw new SSLPeerUnverifiedException(
                        "Cannot obtain cert from encoded in peer chain due to: "
                                + e);
            }
        }

        return chain;
    }

    @Override
    public Certificate[] getPeerCertificates() throws SSLPeerUnverifiedException {
        if (Debug.isON)
            Debug.logd("CitrixSSLSession.getPeerCertificates() enter");

        if (this.certchain == null) {
            if (Debug.isON)
                Debug.logd("no certificate chain, exiting...");
            throw new SSLPeerUnverifiedException("peer not authenticated");
        }
        if (Debug.isON)
            Debug.logd("processing %d certs", this.certchain.length);

        Certificate[] chain = new Certificate[this.certchain.length];
        try {
            // The returned objects come from the java.security.cert factory. The
            // javax.security.cert parse below only feeds debug logging, and its failure is logged,
            // not thrown.
            CertificateFactory cf = CertificateFactory.getInstance("X509");
            for (int i = 0; i < this.certchain.length; i++) {
                ByteArrayInputStream is = new ByteArrayInputStream(this.certchain[i]);
                chain[i] = cf.generateCertificate(is);
                if (Debug.isON) {
                    Debug.logd("Certificate %d", i + 1);
                    try {
                        X509Certificate cert = X509Certificate.getInstance(this.certchain[i]);
                        Debug.logd("  Subject:   %s", cert.getSubjectDN());
                        Debug.logd("  Issuer:    %s", cert.getIssuerDN());
                        Debug.logd("  Serial No: %s", cert.getSerialNumber().toString());
                    } catch (CertificateException e) {
                        Debug.logd("No information available");
                    }
                }
            }
        } catch (java.security.cert.CertificateException e) {
            throw new SSLPeerUnverifiedException(
                    "Cannot obtain cert from encoded in peer chain due to: "
                            + e);
        }
        return chain;
    }

    @Override
    public String getPeerHost() {
        // Reports the configured peer common name rather than a value read from the socket.
        return config.getPeerCommonName();
    }

    @Override
    public int getPeerPort() {
        // The port comes from whichever socket is currently bound, so it can change after reuse.
        return ccksocket.getPort();
    }

    @Override
    public Principal getPeerPrincipal() {
        String peerCommonName = config.getPeerCommonName();
        return new CitrixPrincipal(peerCommonName, peerCommonName);
    }

    @Override
    public String getProtocol() {
        return ccksocket.nativeGetActiveProtocol();
    }

    @Override
    public void invalidate() {
        // invalidate and remove from cache
        // TODO: set some flag and reject future ops?
        CitrixSSLSocketFactory.removeSession(id);
    }

    @Override
    public String[] getValueNames() {
        // Returns a new array of the current names; an empty map gives a zero-length array.
        return values.keySet().toArray(new String[0]);
    }

    @Override
    public Object getValue(String name) {
        return values.get(name);
    }

    @Override
    public void putValue(String name, Object value) {
        // Putting an existing name replaces its value; getValue returns null for names never put
        // or already removed.
        values.put(name, value);
    }

    @Override
    public void removeValue(String name) {
        values.remove(name);
    }

    @Override
    public boolean isValid() {
        // TODO: Do some reasonable check
        return true;
    }

    public int getProtocolOverhead() {
        // Delegates to the bound socket, like the cipher and protocol queries, so it follows any
        // reuse.
        return ccksocket.getProtocolOverhead();
    }

    @Override
    public SSLSessionContext getSessionContext() {
        return null; //TODO: is this a mandatory call?
    }

    @Override
    public int getPacketBufferSize() {
        return SSL_PACKET_BUFFER_SIZE;
    }
}
