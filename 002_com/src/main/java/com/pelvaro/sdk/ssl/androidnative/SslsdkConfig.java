package com.pelvaro.sdk.ssl.androidnative;

import com.pelvaro.sdk.ssl.CitrixSSLException;
import com.pelvaro.sdk.ssl.ClientCertificateSelector;

import java.util.ArrayList;
import java.util.List;

/**
 * SslSdk specific configuration
 * 
 * The configuration include: Compliance; Cipher suites; Revocation policy;
 * supported protocols
 * 
 * 
 */
public class SslsdkConfig implements Cloneable {

    /**
     * DTLS 1.0 protocol
     */
    public static final int SSL_PROTOCOL_VERSION_DTLS10 = 1 << 4;

    /**
     * DTLS 1.2 protocol
     */
    public static final int SSL_PROTOCOL_VERSION_DTLS12 = 1 << 5;

    /**
     * SSL 3.0 protocol
     */
    public static final int SSL_PROTOCOL_VERSION_SSL30 = 1 << 0;

    /**
     * TLS 1.0 protocol
     */
    public static final int SSL_PROTOCOL_VERSION_TLS10 = 1 << 1;

    /**
     * TLS 1.1 protocol
     */
    public static final int SSL_PROTOCOL_VERSION_TLS11 = 1 << 2;

    /**
     * TLS 1.2 protocol
     */
    public static final int SSL_PROTOCOL_VERSION_TLS12 = 1 << 3;

    /**
     * to include ssl v3.0
     */
    public static final int SSL_FORCE_SSLV3_SUPPORT = 1 << 7;

    /**
     * Index-aligned with CTX_PROTO_MASKS; reordering one array without the other pairs names with
     * the wrong bits.
     */
    static final String[] CTX_SUPPORTED_PROTOS = { "SSLv3", "TLSv1", "TLSv1.1", "TLSv1.2" };

    // Supported protocol bitmasks - must map to SSL_PROTOCOL_ values
    static final int[] CTX_PROTO_MASKS = { SSL_PROTOCOL_VERSION_SSL30,
            SSL_PROTOCOL_VERSION_TLS10, SSL_PROTOCOL_VERSION_TLS11, SSL_PROTOCOL_VERSION_TLS12 };

    private String clientCertificateHandle;
    private int protocolVersion;
    private String peerCommonName;
    private long policy;

    /**
     * Constructor that sets the enabled protocols
     * 
     * @param protocols
     */
    SslsdkConfig(int protocols) throws CitrixSSLException {
        // The sslv3 support bit is encoded in the compliance mode
        int status = nativePolicyCreate((protocols & SSL_FORCE_SSLV3_SUPPORT) != 0 ? 1 : 0);
        // Throws before any field is set if native policy creation fails.
        CitrixSSLException.checkStatus(status);

        // The force bit only selects the compliance mode above; the stored value keeps just the
        // version bits.
        this.protocolVersion = (protocols & (~SSL_FORCE_SSLV3_SUPPORT));
        this.clientCertificateHandle = null;

    }

    String[] getEnabledProtos() {
        List<String> enabledProtocols = new ArrayList<String>(4);

        int mask;
        // A protocol is listed only when every bit of its mask is set, e.g. TLS11|TLS12 (0x0C)
        // gives {"TLSv1.1", "TLSv1.2"}.
        for (int i = 0; i < CTX_SUPPORTED_PROTOS.length; i++)
            if ((protocolVersion & (mask = CTX_PROTO_MASKS[i])) == mask)
                enabledProtocols.add(CTX_SUPPORTED_PROTOS[i]);

        return enabledProtocols.toArray(new String[enabledProtocols.size()]);
    }

    void setPolicyAndRemotePeerForContext(long context, byte[] address, int port) throws CitrixSSLException {
        // Address and port are only logged when both are present; the native call below receives
        // them as given, including null and 0.
        if (address != null && port != 0) {
            if (Debug.isON) {
                Debug.logd("address is " + Debug.prettyDecBytes(address) + " port " + port);
            }
        }
        int status = nativePolicySet2ForContext(context, protocolVersion, address, port);
        CitrixSSLException.checkStatus(status);
    }

    private void setClientCertificateHandle(String handle) {

        clientCertificateHandle = handle;
    }

    String getClientCertificateHandle() {
        return clientCertificateHandle;
    }

    @Override
    public boolean equals(Object o) {
        // Identity equality: two configs with the same settings are not equal.
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    /**
     * Enum to map supported cipher suites
     * 
     * 
     */
    public static enum CipherSuites {
        /**
         * common cipher suite
         */
        CIPHER_COM,
        /**
         * governemnt cipher suite
         */
        CIPHER_GOV,
        /**
         * All Cipher suites
         */
        CIPHER_ALL
    };

    void setCipherSuites(CipherSuites suites) {
        // The enum ordinal is the value passed to native code, so reordering CipherSuites
        // constants changes behaviour.
        nativeSetCipherSuites(suites.ordinal());
    }

    native void nativePolicyAddCA(byte[] ca);

    native private int nativePolicySet2ForContext(long context, int protocols, byte[] address, int port);

    /**
     * Revocation check options
     * 
     * 
     */
    public static enum RevocationPolicy {
        /**
         * doesn't perform any checking
         */
        NO_CHECK,
        /**
         * do revocation checking but don't access the network
         */
        NO_NETWORK_ACCESS,
        /**
         * do revocation checking, referring to the network if locally
         * available info is not present
         */
        CHECK,
        /**
         * do revocation checking, fail if the provided URL doesn't provide any
         * info
         */
        MUST_CHECK,
        /**
         * do not allow any degree of flexibility in revocation checking
         */
        MUST_CHECK_ALL
    };

    void setRevocationPolicy(RevocationPolicy mode) {
        // Ordinal is passed to native code; RevocationPolicy constants must keep their order.
        nativeSetRevocation(mode.ordinal());
    }

    public static enum ChainBuildingPolicy {
        CHAIN_BUILD_SERVER, CHAIN_BUILD_OS, CHAIN_BUILD_SERVER_OR_OS
    };

    String getPeerCommonName() {
        return peerCommonName;
    }

    /**
     * Set the peer common name
     * 
     * @param commonName
     * @throws CitrixSSLException
     *             if the CCK is not able to set complete the operation with
     *             peer common name
     */
    public void setCommonName(String commonName) throws CitrixSSLException {
        // The name is stored before the native call, so it stays set even when checkStatus throws.
        peerCommonName = commonName;
        int status = nativePolicySetCommonName(commonName);
        CitrixSSLException.checkStatus(status);
    }

    /**
     * Set the peer name
     * 
     * @param commonName
     * @throws CitrixSSLException
     *             if the CCK is not able to set complete the operation with
     *             peer common name
     */
    public void setPeerCommonName(String commonName) throws CitrixSSLException {
        // Same effect as setCommonName; the name is kept even if the native call fails.
        peerCommonName = commonName;
        int status = nativePolicySetCommonName(commonName);
        CitrixSSLException.checkStatus(status);
    }

    public void setAllowLegacyHelloMessages(boolean allow) {
        nativeAllowLegacyHelloMessages(allow);
    }

    void setChainBuildingPolicy(ChainBuildingPolicy policy) {
        // Ordinal is passed to native code; ChainBuildingPolicy constants must keep their order.
        nativeSetChainBuildingPolicy(policy.ordinal());
    }

    void setClientCertificateSelector(ClientCertificateSelector selector) throws CitrixSSLException {
        int status = nativePolicySetClientCertificateSelector(selector);
        CitrixSSLException.checkStatus(status);
    }

    private native int nativePolicySetClientCertificateSelector(ClientCertificateSelector selector);

    private native int nativePolicyCreate(int compliance_mode);

    private native int nativePolicySetCommonName(String commonName);

    private native void nativeAllowLegacyHelloMessages(boolean allow);

    private native void nativeSetCipherSuites(int crypto);

    private native void nativeSetRevocation(int rev_mode);

    private native void nativeSetChainBuildingPolicy(int rev_mode);

    public static int getMaxProtocolOverhead(int protocol) {
        // Static, so no policy instance is needed to query the overhead.
        return nativeGetProtocolMaxByteOverhead(protocol);
    }

    private static native int nativeGetProtocolMaxByteOverhead(int protocol);

    @Override
    protected Object clone() throws CloneNotSupportedException {

        // Shallow copy: fields are copied, and strings are shared with the original.
        return super.clone();
    }

    public static enum ComplianceMode {

        SSLSDK_OPEN,

        SSLSDK_SP_800_52,

    }

}
