package com.pelvaro.sdk.ssl.androidnative;

import com.pelvaro.sdk.ssl.CitrixSSLException;
import com.pelvaro.sdk.ssl.ClientCertificateSelector;
import com.pelvaro.sdk.ssl.X509ExtendedTrustManager;
import com.pelvaro.sdk.ssl.androidnative.SslsdkConfig.ChainBuildingPolicy;
import com.pelvaro.sdk.ssl.androidnative.SslsdkConfig.CipherSuites;
import com.pelvaro.sdk.ssl.androidnative.SslsdkConfig.ComplianceMode;
import com.pelvaro.sdk.ssl.androidnative.SslsdkConfig.RevocationPolicy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.Principal;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.params.HttpParams;

public class CitrixSSLSocketFactory extends SSLSocketFactory implements SocketFactory, LayeredSocketFactory {
    private static final String TRUST_STORE = "javax.net.ssl.trustStore";
    private static final String TRUST_STORE_PASSWORD = "javax.net.ssl.trustStorePassword";
    private static final String TRUST_STORE_TYPE = "javax.net.ssl.trustStoreType";
    private static ComplianceMode currentCompliance = null;
    private static ComplianceMode DEFAULT_COMPLIANCE_MODE = ComplianceMode.SSLSDK_OPEN;
    /**
     * -2 means uninitialized and 0 means ready. Any other value is a failed native init status.
     */
    private static volatile int init_status = -2;
    private static volatile CitrixSSLSocketFactory instance = null;

    //TODO this caches every session used during the life of the app. Limit size?
    private static HashMap<String, CitrixSSLSession> sessionCache = new HashMap<String, CitrixSSLSession>(512);
    
    private int protocolVersion = 0;
    private boolean allowSessionReuse = true;
    private boolean allowLegacyHelloMessages = true;
    private ChainBuildingPolicy chainPolicy = ChainBuildingPolicy.CHAIN_BUILD_SERVER_OR_OS;

    private ClientCertificateSelector savedSelector = null;
    private boolean savedTrustAll = false;
    private CipherSuites mySuites = CipherSuites.CIPHER_ALL;
    private final ArrayList<X509KeyManager> savedKMs = new ArrayList<X509KeyManager>();
    private ArrayList<byte[]> acceptedCAs = new ArrayList<byte[]>();
    private ArrayList<X509TrustManager> savedTMs = new ArrayList<X509TrustManager>();
    @Deprecated private X509HostnameVerifier hostnameVerifier = null;
    /**
     * This is evaluated once, when the instance is constructed, from the static compliance mode in
     * effect at that moment. Re-initializing the SDK in another mode later does not change the
     * default of an existing factory.
     */
    private RevocationPolicy revocation = (currentCompliance == ComplianceMode.SSLSDK_SP_800_52) ?
            RevocationPolicy.MUST_CHECK : RevocationPolicy.NO_CHECK;

    /**
     * Protected Constructor. Use {@link #getSocketFactory()} instead.
     */
    CitrixSSLSocketFactory() {
    }

    /**
     * Sets the chain building policy of the factory.
     *
     * @param chainPolicy the chain building policy
     */
    public void setChainBuildingPolicy(ChainBuildingPolicy chainPolicy) {
        this.chainPolicy = chainPolicy;
    }

    public void setRevocationPolicy(RevocationPolicy revocation) {
    	// The compliance check uses the mode current at call time. In SP800-52 mode any other
    	// policy is only logged and dropped, and no exception is thrown.
    	if (currentCompliance == ComplianceMode.SSLSDK_SP_800_52) {
        	if (revocation != RevocationPolicy.MUST_CHECK && revocation != RevocationPolicy.MUST_CHECK_ALL) {
        		Debug.loge("Revocation policy can only be changed to MUST_CHECK or MUST_CHECK_ALL in SP800-52 mode. Ignoring " + 
        		revocation + "...");
        		return;
        	}
    	}
    	this.revocation = revocation;
    }

    /**
     * Controls whether or not debug output is printed, both on the Java side and in the native
     * layer. This setting is global.
     *
     * @param enable true or false
     */
    public static void enableDebug(boolean enable) {
        // This flag is global and applies to every factory and socket, not just this instance.
        Debug.isON = enable;
        nativeEnableDebug(enable);
    }

    /**
     * Enables / Disables session reuse in the factory.
     *
     * @param enable true to allow session reuse
     */
    public void enableSessionReuse(boolean enable) {
        allowSessionReuse = enable;
    }

    /**
     * Returns the current value of the session reuse setting.
     *
     * @return the current value
     */
    public boolean isSessionReuseEnabled() {
        return allowSessionReuse;
    }

    /**
     * The list of features that can be enabled/disabled during SSL operations.
     */
    public enum Feature {
        FEATURE_RC4MD5,
        FEATURE_3DES,
        FEATURE_RC4SHA,
        FEATURE_RSA_KX
    }

    /**
     * Controls advanced features of SSLSDK. See list of possible values of the {@link Feature enum}.
     * These settings are passed to the native layer.
     * @param feature that will be enabled/disabled
     * @param enable the value passed to the native layer for this feature
     * @throws IllegalArgumentException if a non-existent/invalid config {@link Feature enum} is passed.
     */
    public static void featureConfig(final Feature feature, final int enable) throws IllegalArgumentException {
        switch (feature) {
            case FEATURE_RC4MD5:
                // The enum ordinal is sent as the native feature ID, so the order of the Feature
                // constants must match the native layer. A null feature throws
                // NullPointerException at the switch, not IllegalArgumentException.
                nativeFeatureCtrl(feature.ordinal(), enable);
                break;
            case FEATURE_3DES:
                nativeFeatureCtrl(feature.ordinal(), enable);
                break;
            case FEATURE_RC4SHA:
                nativeFeatureCtrl(feature.ordinal(), enable);
                break;
            case FEATURE_RSA_KX:
                nativeFeatureCtrl(feature.ordinal(), enable);
                break;
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Returns the unique global instance of this class.
     *
     * @return the global instance
     */
    public static CitrixSSLSocketFactory getSocketFactory() {
        // This is the same class lock held by the static synchronized setup, terminate and session
        // methods. Initialization, instance creation and session cache access are therefore
        // serialized against each other.
        synchronized (CitrixSSLSocketFactory.class) {
            if (Debug.isON) Debug.logd("calling getSocketFactory with init_status=" + init_status);
            // The SDK is initialized before the singleton is constructed. That way the revocation
            // default above sees the compliance mode set by this auto-init: table 0, system CAs
            // and DEFAULT_COMPLIANCE_MODE.
            if (!CitrixSSLSocketFactory.isTheSSLSDKready()) {
                CitrixSSLSocketFactory.setupSSLSDK_internal(0);
            }
            if (instance == null) {
                instance = new CitrixSSLSocketFactory();
                try { //by default TLS10 | TLS11 | TLS12
                    if (Debug.isON) Debug.logd("Citrix socket factory singleton by default negotiates TLSv1.2 then 1.1 then 1.0");
                    // 14 is 2|4|8, which means TLS10, TLS11 and TLS12 without SSL3. It always
                    // passes the check in setProtocolVersion, so the catch is never reached.
                    instance.setProtocolVersion(14);
                } catch (CitrixSSLException e) {/*not thrown*/
                    Debug.loge("Cannot set protocols in socket factory!");
                }
            }
        }
        // This is read outside the lock, which is safe to do because the field is volatile.
        return instance;
    }
    
    /**Provided only for compatibility with qualifying code that expects SocketFactory.getDefault()
     * @return {@link #getSocketFactory()}
     */
    public synchronized static javax.net.SocketFactory getDefault() {
    	return getSocketFactory();
    }

    /**
     * Sets the root path of the keystore used by the native layer.
     * @param designatedPath where the keystore is located
     * @return true, if set correctly, false otherwise
     */
    public synchronized static boolean setKeystoreRoot(String designatedPath) {
    	return nativeKeystoreSetRoot(designatedPath);	
    }

    /**
     * Sets the protocols to be accepted by this socket factory.
     *
     * @param protocol a value which is a valid ORing of the possible values -- only the valid ones will be used (SSL3, TLS10, TLS11, TLS12)
     * @throws CitrixSSLException when no valid value is given (only invalid ones)
     */
    public void setProtocolVersion(int protocol) throws CitrixSSLException {
        // The mask 0x8f keeps only the bits 1=SSL3, 2=TLS10, 4=TLS11, 8=TLS12 and 128=ForceSSL3,
        // and drops everything else. For example, 0x3e becomes 0x0e.
        protocol = protocol & 0x8f; // SSL3 | TLS10 | TLS11 | TLS12 | ForceSSL3
        // SSL3 survives only when ForceSSL3 is also set: 0x03 becomes 0x02, but 0x81 stays 0x81. A
        // lone 1 therefore ends up as 0 and is rejected below.
        if ((protocol & 0x80) == 0) { // SSL3 is only kept when forced
            protocol &= ~1;
        }
        if (protocol == 0) {
            Debug.loge("Invalid protocols [%s] passed to setProtocolVersion!", protocol);
            throw new CitrixSSLException("Invalid protocol " + protocol + ". Valid protos are 1=SSL3, 2=TLS10, 4=TLS11, 8=TLS12, 128=ForceSSL3. They can be ORed.");
        }
        protocolVersion = protocol;
        if (Debug.isON) Debug.logd("this SocketFactory is using proto mask " + protocolVersion);
    }

    boolean setClientCertFromKMs(CitrixSSLSocket citrixSSLSocket, long m_s_clCtx) throws IOException {
        for (final X509KeyManager m : getKeyManagers()) {
            // Only RSA keys are requested, with no issuer constraints. Managers are asked in the
            // order they were added, and the first one returning an alias wins.
            String alias = m.chooseClientAlias(new String[]{"RSA"}, new Principal[]{}, citrixSSLSocket);
            if (alias != null) {
                try {
                    final X509Certificate[] clientCertChain = m.getCertificateChain(alias);
                    // Only the leaf certificate and its private key go to the native context. The
                    // full chain is kept on the socket.
                    citrixSSLSocket.assertCryptoKitResult(nativeSetIdentity(m_s_clCtx, clientCertChain[0].getEncoded(), m.getPrivateKey(alias).getEncoded()));
                    citrixSSLSocket.saveClientCerts(clientCertChain);
                    if (Debug.isON) {
                        Debug.logd("setClientCertFromKMs: chosen alias (" + alias + ") DN: " + clientCertChain[0].getSubjectDN().getName());
                    }
                    return true;
                } catch (CertificateEncodingException cee) {
                    Debug.loge("Encoding exception on identity with alias " + alias + ": " + cee);
                    // An encoding failure aborts the selection and does not fall through to the
                    // next key manager.
                    throw new CitrixSSLException(cee);
                }
            }
        }
        return false;
    }

    /**
     * Sets whether sockets created by this factory accept legacy &quot;v2 Hello&quot; messages.
     *
     * @param isAllowed true or false
     */
    public void setAllowLegacyHelloMessages(boolean isAllowed) {
        allowLegacyHelloMessages = isAllowed;
    }

    /**
     * Sets the custom certificate selector to be used for the underlying native code to choose an
     * alias.
     *
     * @param selector the selector. Can be null to disable.
     */
    public void setClientCertificateSelector(final ClientCertificateSelector selector) {
        savedSelector = selector;
    }

    /**
     * Gets the certificate selector currently set in this factory
     *
     * @return the selector, or null if it is not set.
     */
    public ClientCertificateSelector getClientCertificateSelector() {
        return savedSelector;
    }

    /**
     * Sets the trust-all flag passed to the sockets created by this factory.
     *
     * @param trustAll true or false
     */
    public void setTrustAll(final boolean trustAll) {
        savedTrustAll = trustAll;
    }

    /**
     * Determines the SSL/TLS cipher suites that will be accepted by this factory.
     *
     * @param suites the suites to be accepted
     */
    public void setCipherSuites(CipherSuites suites) {
        mySuites = suites;
    }

    private SslsdkConfig getAndInitSslsdkConfig() throws SSLException {
        // A fresh config is built for every socket. Factory settings changed afterwards affect
        // only sockets created later.
        final SslsdkConfig sslsdkConfig = new SslsdkConfig(protocolVersion);
        sslsdkConfig.setCipherSuites(mySuites);
        sslsdkConfig.setRevocationPolicy(revocation);
        sslsdkConfig.setChainBuildingPolicy(chainPolicy);
        // When no selector is set, the config keeps its own default.
        if (savedSelector != null) sslsdkConfig.setClientCertificateSelector(savedSelector); //set callback if any
        // set the policy to accept the CAs we <trust>
        if (acceptedCAs.size() > 0) {
            for (final byte[] accepted : acceptedCAs) {
                sslsdkConfig.nativePolicyAddCA(accepted);
            }
        }
        sslsdkConfig.setAllowLegacyHelloMessages(allowLegacyHelloMessages);
        return sslsdkConfig;
    }

    /**
     * Sets up the CryptoKit corelib by initializing the SDK with the given table, the default CA array and profile.
     *
     * @param table the type of table to load
     */
    public synchronized static void setupSSLSDK(final int table) {
        CitrixSSLSocketFactory.setupSSLSDKwithCAs(table, null, DEFAULT_COMPLIANCE_MODE);
    }

    /**
     * Sets up the CryptoKit corelib by initializing the SDK with the given table, the CA array provided and default profile.
     *
     * @param table   the type of table to load
     * @param CAarray the array of byte arrays containing DER-encoded CA data
     */
    public synchronized static void setupSSLSDK(final int table, final Object[] CAarray) {
        setupSSLSDKwithCAs(table, CAarray, DEFAULT_COMPLIANCE_MODE);
    }

    /**
     * Sets up the CryptoKit corelib by initializing the SDK with the given table, the CA array and provided profile.
     *
     * @param table      the type of table to load
     * @param CAarray    the array of byte arrays containing DER-encoded CA data
     * @param compliance the type of compliance to be enforced (see {@link ComplianceMode}
     */
    public synchronized static void setupSSLSDK(final int table, final Object[] CAarray, final ComplianceMode compliance) {
        CitrixSSLSocketFactory.setupSSLSDKwithCAs(table, CAarray, compliance);
    }

    /**
     * Sets up the CryptoKit corelib by initializing the SDK with the given table, CA array and compliance mode.
     * Uses the system keystore when no CA array is given.
     *
     * @param table      the type of table to load
     * @param CAarray    the array of byte arrays containing DER-encoded CA data
     * @param compliance the type of compliance to be enforced
     */
    @Deprecated
    public synchronized static void setupSSLSDKwithCAs(final int table, final Object[] CAarray, final ComplianceMode compliance) {
        if (Debug.isON) Debug.logd("calling CitrixSSLSocketFactory.setupSSLSDK2 with table " + table);
        // A second setup tears down the running native SDK first. The status is reset to -2 so
        // that a failure below leaves the SDK reported as not ready.
        if (CitrixSSLSocketFactory.init_status == 0) {
            if (Debug.isON) Debug.logd("SSLSDK was already initialized so terminating first...");
            nativeTerminate();
            CitrixSSLSocketFactory.init_status = -2;
        }
        Object[] theCAs = CAarray;
        // Only null selects the system store. An empty array is passed to the native layer as
        // given.
        if (CAarray == null) {
            if (Debug.isON) Debug.logd("No CAs provided. Using system keystore");
            theCAs = getSystemKeyStore();
            if (theCAs == null) {
                Debug.loge("SSLSDK could not initialize! No system CA store");
                throw new RuntimeException("No system CA store!");
            }
        } else {
            if (Debug.isON) Debug.logd("Using " + CAarray.length + " custom CAs provided");
        }

        try {
            // The compliance mode is recorded before native init and stays recorded even if init
            // then fails or throws.
            currentCompliance = compliance;
            // The enum ordinal is the profile number the native layer receives, so reordering
            // ComplianceMode changes what gets enforced.
            CitrixSSLSocketFactory.init_status = nativeInitNative(table, theCAs, compliance.ordinal());
        } catch (Throwable t) { //protect caller
            Debug.loge("SSLSDK could not initialize due to unexpected exception! Rethrowing RT from " + t);
            t.printStackTrace(System.err);
            throw new RuntimeException(t);
        }
        // Any non-zero status counts as failure. Callers that auto-init will try the whole setup
        // again on their next call.
        if (CitrixSSLSocketFactory.init_status != 0) { //means that native SDK did not initialize
            throw new RuntimeException("SSLSDK could not initialize. Status is " + CitrixSSLSocketFactory.init_status);
        }
        // init_status is 0 here, so getFIPSMode does not auto-init again. It takes the class lock,
        // which this thread already holds.
        Debug.logw("Current FIPS status is " + (getFIPSMode() == 1 ? "ENABLED" : "DISABLED"));
    }

    /**
     * This always reinitializes with table 0, the system CA store and the default compliance mode.
     * Any table, CAs or mode from an earlier explicit setup are not carried over.
     */
    static void setupSSLSDK_internal(final int table) //internal init (for APIs needing SDK)
    {
        setupSSLSDKwithCAs(table, null, DEFAULT_COMPLIANCE_MODE);
    }

    static boolean isTheSSLSDKready() {
        return CitrixSSLSocketFactory.init_status == 0;
    }

    /**
     * Adds a KeyManager to this SocketFactory.
     *
     * @param m the manager to be added
     */
    public void addKeyManager(final KeyManager m) {
        synchronized (savedKMs) {
            // The cast comes before the null check. A KeyManager that is not an X509KeyManager
            // throws ClassCastException, while null is only logged and ignored.
            final X509KeyManager keyManager = (X509KeyManager) m;
            if (keyManager == null) {
                Debug.loge("Trying to add a null key manager!");
                return;
            }
            savedKMs.add(keyManager);
        }
    }

    /**
     * Removes a key manager from the socket factory.
     *
     * @param m the manager to remove
     * @return true if removed, false otherwise (i.e. it is not in the collection)
     */
    public boolean removeKeyManager(final X509KeyManager m) {
        synchronized (savedKMs) {
            // A null argument returns false without touching the list.
            return (m != null) && savedKMs.remove(m);
        }
    }

    /**
     * Gets an array of currently added KMs
     *
     * @return as an array of X509 key managers (0 size if none)
     */
    public X509KeyManager[] getKeyManagers() {
        synchronized (savedKMs) {
            // This returns a copy, so callers cannot change the factory's list through it.
            return savedKMs.toArray(new X509KeyManager[savedKMs.size()]);
        }
    }

    /**
     * Clears all the KMs in the factory.
     */
    public void clearKeyManagers() {
        synchronized (savedKMs) {
            savedKMs.clear();
        }
    }

    /**
     * Adds a TrustManager to this SocketFactory. Transform any accepted CAs that the manager provides
     * to DER, so they can be queried directly.
     *
     * @param t the manager to be added
     */
    public void addTrustManager(final X509TrustManager t) {
        // The manager is kept even when it reports no accepted issuers, and it is still consulted
        // in checkChainAgainstTrustManagers. Certificates that fail to encode are skipped one by
        // one, and the rest are still added.
        savedTMs.add(t);
        final X509Certificate[] x509certs = t.getAcceptedIssuers(); //if non-null, transform CAs in manager
        if (x509certs == null) return;
        for (int i = 0; i < x509certs.length; i++) {
            try {
                byte[] certData = x509certs[i].getEncoded();
                if (certData == null) {
                    Debug.loge("addTrustManager: You are passing a null cert!");
                } else {
                    // WARNING: we might not be encoding it identically as the server has!
                    // For example, the fields might be specified in different order
                    acceptedCAs.add(certData);
                }
            } catch (Exception e) {
                Debug.loge("addTrustManager: Cert passed cannot be encoded!");
            }
        }
    }

    /**
     * Verifies the supplied chain of DER encoded certs against the trust managers provided by the user, if any.
     *
     * @param derCerts The server-certs chain that was reported as trusted by the SSLSDK.
     * @param sock     the socket the chain was received on
     * @return -1 if no user TMs are defined (the SSLSDK result is used),
     *         1 if all user TMs accepted the chain,
     *         0 if the chain is null/empty, cannot be parsed or was rejected by a user TM
     *         (in the last case the exception is set in the socket)
     */
    private int checkChainAgainstTrustManagers(Object[] derCerts, Object sock) {
        if (Debug.isON) Debug.logd("Checking a chain of " + ((derCerts != null) ? derCerts.length : 0) + " certs");

        // An empty or null chain is rejected even when no trust managers are set. It never falls
        // back to the SSLSDK result.
        if (derCerts == null || derCerts.length == 0) {
            Debug.logw("checkChainAgainstTrustManagers: Chain sent by server is empty! Rejecting...");
            return 0;
        }

        if (savedTMs.size() == 0) {
            if (Debug.isON) Debug.logd("There are no app trust managers defined. Using SSLSDK result");
            return -1;
        }

        try {
            final CertificateFactory cf = CertificateFactory.getInstance("X509");

            final X509Certificate[] theCerts = new X509Certificate[derCerts.length];
            for (int i = 0; i < derCerts.length; i++) {
                // Each element must be a byte[] holding one DER certificate. A parse or cast
                // failure lands in the outer catch and returns 0 without recording an exception on
                // the socket.
                theCerts[i] = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream((byte[]) derCerts[i]));
            }
            
            try {
                // Every manager must accept the chain. The first rejection ends the loop.
                for (final X509TrustManager trustManager : savedTMs) {
                    if (trustManager instanceof X509ExtendedTrustManager) {
                        ((X509ExtendedTrustManager) trustManager).checkServerTrusted(theCerts, "RSA", (Socket) sock);
                    } else {
                        trustManager.checkServerTrusted(theCerts, "RSA");
                    }
                    // if we are here, then the cert got accepted
                }
            } catch (CertificateException ce) {
                Debug.logw("checkChainAgainstTrustManagers: Chain rejected by custom trust manager!");
                // If sock is not a CitrixSSLSocket, this cast throws. The outer catch then returns
                // 0 and no exception is recorded.
                final CitrixSSLSocket socketWithException = ((CitrixSSLSocket) sock);
                socketWithException.thrownInHandshake = ce;
                return 0;
            }
        } catch (Throwable t) {
            Debug.logw("checkChainAgainstTrustManagers: Could not parse certs! Rejecting...");
            return 0;

        }
        
        if (Debug.isON) Debug.logd(savedTMs.size() + " trust manager(s) agreed to trust this chain");
        return 1;
    }

    /**
     * Removes all trust managers in the factory.
     */
    public void clearTrustManagers() {
        // Both lists are cleared together so that no CA data outlives the managers that supplied
        // it.
        savedTMs.clear();
        acceptedCAs.clear();
    }

    /**
     * Enables/disables FIPS mode on the SDK.
     *
     * @param enable enable (1) or disable (0)
     * @return true/false depending on success
     */
    public static boolean setFIPSMode(int enable) {
        synchronized (CitrixSSLSocketFactory.class) {
            if (!CitrixSSLSocketFactory.isTheSSLSDKready()) {
                if (Debug.isON) Debug.logd("calling setFIPSMode without initializing. Auto-init...");
                CitrixSSLSocketFactory.setupSSLSDK_internal(0);
            }
            return nativeSetFIPSMode(enable);
        }
    }

    /**
     * Gets the status of FIPS mode on the SDK.
     *
     * @return the FIPS mode reported by the native layer (1 when enabled)
     */
    public static int getFIPSMode() {
        synchronized (CitrixSSLSocketFactory.class) {
            if (!CitrixSSLSocketFactory.isTheSSLSDKready()) {
                if (Debug.isON) Debug.logd("calling getFIPSMode without initializing. Auto-init...");
                CitrixSSLSocketFactory.setupSSLSDK_internal(0);
            }
            return nativeGetFIPSMode();
        }
    }

    /**
     * Terminates the SDK
     */
    public synchronized static void terminateSSLSDK() {
        if (Debug.isON) Debug.logd("calling terminateSSLSDK when init_status = " + init_status);
        CitrixSSLSocketFactory.nativeTerminate();
        // After this, getSocketFactory, setFIPSMode and getFIPSMode auto-init with the defaults.
        // The existing singleton is kept, but its sockets fail until the SDK is set up again.
        CitrixSSLSocketFactory.init_status = -2; //back to uninitialized
    }

    private static final String TRUSTED_CERTS_LOCATION1 = System.getProperty("java.home") + File.separator + "lib" + File.separator + "security" + File.separator + "jssecacerts";
    private static final String TRUSTED_CERTS_LOCATION2 = System.getProperty("java.home") + File.separator + "lib" + File.separator + "security" + File.separator + "cacerts";

    /**
     * This returns null when the file is missing or anything goes wrong, so the caller can try the
     * next location.
     */
    private static KeyStore loadFromOneLocation(String location, String ksType, String pass) {
        try {
            final File f = new File(location);
            if (f.exists()) {
                KeyStore ks = KeyStore.getInstance(ksType);
                InputStream in = new FileInputStream(f);
                try {
                    ks.load(in, (pass != null) ? pass.toCharArray() : null);
                } finally {
                    in.close();
                }
                if (Debug.isON) Debug.logd("Loaded old-style keystore (" + ks.size() + " entries) at: " + location);
                return ks;
            } else {
                Debug.logw("CA keystore at [" + location + "] does NOT exist!");
            }
        } catch (Throwable t) {
            Debug.loge("Exception while opening Android CA store [" + location + "] Returning empty");
        }
        return null;
    }

    /**
     * This returns the whole body only on HTTP 200. Any other status or exception gives null. The
     * body is read fully into memory in 2048-byte chunks.
     */
    static byte[] crlDownload(String who) {
        HttpURLConnection conn = null;
        InputStream crlInput = null;
        try {
            conn = (HttpURLConnection) new URL(who).openConnection();
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.connect();

            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }

            crlInput = conn.getInputStream();
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            final byte[] data = new byte[2048];
            while (true) {
                int bytes_read = crlInput.read(data);
                if (bytes_read == -1) break; //eof
                baos.write(data, 0, bytes_read);
            }
            return baos.toByteArray();
        } catch (Exception e) {
            Debug.logw("CRL download error.");
            return null;
        } finally {
            if (crlInput != null) {
                try {
                    crlInput.close();
                } catch (IOException ignored) {
                }
            }
            if (conn != null) conn.disconnect();
        }

    }

    /**
     * Returns an array of DER encoded certificates (byte[]) from the keystore.
     *
     * @return the storage representation, or null if it is not be loaded successfully.
     */
    public static Object[] getSystemKeyStore() {
        KeyStore ks;
        try {
            // the ICS+ (Android 4.0+) CA store; throws where it is not available
            ks = KeyStore.getInstance("AndroidCAStore");
            ks.load(null, null);
            Debug.logw("Loaded Android ICS+ keystore. Implementation provided by " + ks.getProvider().getName());
        } catch (Throwable t) {
            // fall back to file-based keystores
            Debug.logw("Loading Android ICS+ keystore fails with: " + t);
            ks = loadFromOneLocation("/data/system/security/cacerts.bks", "BKS", null);
            if (ks == null) {
                // The javax.net.ssl trustStore properties override the path, type and password. If
                // trustStore is set, both fallback attempts load the same file.
                ks = loadFromOneLocation(System.getProperty(TRUST_STORE, TRUSTED_CERTS_LOCATION1),
                        System.getProperty(TRUST_STORE_TYPE, KeyStore.getDefaultType()),
                        System.getProperty(TRUST_STORE_PASSWORD, null));
            }
            if (ks == null) {
                ks = loadFromOneLocation(System.getProperty(TRUST_STORE, TRUSTED_CERTS_LOCATION2),
                        System.getProperty(TRUST_STORE_TYPE, KeyStore.getDefaultType()),
                        System.getProperty(TRUST_STORE_PASSWORD, null));
            }
        }
        if (ks == null) {
            Debug.loge("a keystore with Android CAs could not be loaded!");
            return null;
        }

        try {
            if (Debug.isON) Debug.logd("Adding certs from keystore...");
            final Enumeration<String> aliases = ks.aliases();
            ArrayList<byte[]> encodedCerts = new ArrayList<byte[]>();
            while (aliases.hasMoreElements()) {
                final String alias = aliases.nextElement();
                try {
                    // Only encoding failures skip a single alias. Any other failure, such as an
                    // alias without a certificate, ends in the outer catch, and the method then
                    // returns null.
                    encodedCerts.add(ks.getCertificate(alias).getEncoded());
                } catch (CertificateEncodingException ce) {
                    Debug.loge("*** could not add cert with alias: [" + alias + "] due to ex: " + ce.getMessage());
                }
            }
            if (Debug.isON) Debug.logd("Added " + encodedCerts.size() + " certificates.");
            // The elements are DER byte[] values, in the keystore's alias order, as
            // setupSSLSDKwithCAs expects.
            return encodedCerts.toArray();
        } catch (Throwable t) {
            Debug.loge("Problem getting CAs: " + t);
            t.printStackTrace(System.err);
            return null;
        }
    }

    /**
     * Internal method to wrap around a plain socket in SSLSDK
     *
     * @param context     the socket to wrap around
     * @param sslsdkConfig the initialized config
     * @return the socket if it could be wrapped correctly. an exception is thrown otherwise
     * @throws IOException when it cannot perform the operation -OR- when not initialized
     */
    private Socket createSslSocket(Socket context, SslsdkConfig sslsdkConfig) throws IOException {
        return createSslSocket( context, sslsdkConfig, true );
    }

    private Socket createSslSocket(Socket context, SslsdkConfig sslsdkConfig, boolean doHandshake) throws IOException {
        // The check uses the global status, so an existing factory stops producing sockets after
        // terminateSSLSDK.
        if (init_status != 0) {
            throw new CitrixSSLException("SSLSDK is not initialized");
        }
        final CitrixSSLSocket sslSocket = new CitrixSSLSocket(context, sslsdkConfig, savedTrustAll, this);
        if( doHandshake )
        	sslSocket.startHandshake();
        return sslSocket;
    }

    public Socket createSocket() throws IOException {
    	
        if (Debug.isON) Debug.logd("createSocket 0 [not connected]");
        SslsdkConfig sslsdkConfig = getAndInitSslsdkConfig();
        // The socket is unconnected, so the handshake is deferred and no common name is set.
        return createSslSocket(new Socket(), sslsdkConfig, false);
    }

    /**
     * Wraps a plain socket connected here; if that fails, the plain socket is closed. A null host
     * sets no common name.
     */
    private Socket createSslSocketOrClose(Socket context, String host) throws IOException {
        try {
            final SslsdkConfig sslsdkConfig = this.getAndInitSslsdkConfig();
            if (host != null) sslsdkConfig.setCommonName(host);
            return createSslSocket(context, sslsdkConfig);
        } catch (IOException | RuntimeException e) {
            try {
                context.close();
            } catch (IOException ignored) {
            }
            throw e;
        }
    }

    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        if (Debug.isON) Debug.logd("createSocket 1 to host [" + host + ":" + port + "]");
        return createSslSocketOrClose(new Socket(host, port), host);
    }

    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
        if (Debug.isON) Debug.logd("createSocket 2 to host [" + host + "]");
        return createSslSocketOrClose(new Socket(host, port, localHost, localPort), host);
    }

    /**
     * The InetAddress variants set no common name on the config.
     */
    public Socket createSocket(InetAddress host, int port) throws IOException {
        if (Debug.isON) Debug.logd("createSocket 3");
        return createSslSocketOrClose(new Socket(host, port), null);
    }

    public Socket createSocket(InetAddress host, int port, InetAddress localHost, int localPort) throws IOException {
        if (Debug.isON) Debug.logd("createSocket 4");
        return createSslSocketOrClose(new Socket(host, port, localHost, localPort), null);
    }

    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        if (Debug.isON) Debug.logd("createSocket 5 (lower " + (((socket != null) && (socket.isConnected())) ? "already" : "NOT") + " connected) to host [" + host + ":" + port + "]");
        // A null socket is replaced by a new connection to host:port. An unconnected socket is
        // connected to host:port before wrapping.
        if (socket == null) {
            socket = new Socket(host, port);
        } else if (!socket.isConnected()) {
            socket.connect(new InetSocketAddress(host, port));
        }
        final SslsdkConfig sslsdkConfig = this.getAndInitSslsdkConfig();
        sslsdkConfig.setCommonName(host);
        return createSslSocket(socket, sslsdkConfig);
    }

    @Override
    public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort, HttpParams params) throws IOException, UnknownHostException, ConnectTimeoutException {
        if (Debug.isON)
            Debug.logd("connectSocket -- lower %s connected to [%s:%d]", (((sock != null) && (sock.isConnected())) ? "already" : "NOT"), host, port);
        Socket socket = sock;
        if ((socket == null) || !socket.isConnected()) {
            // Unconnected or null sockets are connected through the plain factory, which applies
            // the connection settings from params.
            socket = PlainSocketFactory.getSocketFactory().connectSocket(socket, host, port, localAddress, localPort, params);
        }
        if (socket instanceof CitrixSSLSocket) {
            // A socket of createSocket() is already this factory's own: connected now, it shakes
            // hands on first use of its streams rather than being wrapped a second time.
            ((CitrixSSLSocket) socket).setCommonName(host);
            return socket;
        }
        final SslsdkConfig sslsdkConfig = this.getAndInitSslsdkConfig();
        sslsdkConfig.setCommonName(host);
        return createSslSocket(socket, sslsdkConfig);
    }

    /**
     * @see org.apache.http.conn.scheme.SocketFactory#isSecure(java.net.Socket)
     */
    public boolean isSecure(Socket sock) throws IllegalArgumentException {
        // Only sockets produced by this factory count as secure.
        return sock instanceof CitrixSSLSocket;
    }

    /**
     * Stores a hostname verifier on the socket factory.
     * @param hpv the hostname verifier to store
     */
    @Deprecated
    public void setHostnameVerifier(X509HostnameVerifier hpv) {
        hostnameVerifier = hpv;
    }

    /**
     * Returns the hostname verifier (which can be null) stored in this instance. By default when constructed, a factory does not have a hostname verifier set.
     * @return the hostname verifier or null if it's not set.
     */
    @Deprecated
    public X509HostnameVerifier getHostnameVerifier() {
        return hostnameVerifier;
    }

    /**
     * Either creates a new CitrixSSLSession object for a new session, or reuse and existing one,
     * depending on whether or not the ID is cached.
     *
     * @param sslsdkConfig the socket config to create
     * @param socket       the socket that this will be assigned to
     * @return The newly reused or created CitrixSSLSession
     */
    synchronized static CitrixSSLSession createOrReuseSession(SslsdkConfig sslsdkConfig, CitrixSSLSocket socket) {
        CitrixSSLSession curSess;
        // The cache key is the session ID decoded with the default charset. removeSession must
        // build its key the same way or entries will never be removed.
        long context = socket.getContext();
        //get id
        byte[] id = nativeGetSessionID(context);
        String k = new String(id);

        // On a cache hit, the existing object is reused and the peer certificates are not fetched
        // again. They are read only when the session is first created.
        final CitrixSSLSession csslSess = (id.length > 0) ? CitrixSSLSocketFactory.sessionCache.get(k) : null;
        if (csslSess == null) {
            //not in cache: create a new session and save it
            byte[][] certs = nativeGetPeerCerts(context);
            curSess = new CitrixSSLSession(id, certs, sslsdkConfig, socket);
            // The cache is static and shared by all factories. It grows until removeSession is
            // called.
            if (id.length > 0) sessionCache.put(k, curSess);
            if (Debug.isON) Debug.logd("Session added, java-side cache has " + sessionCache.size());
        } else {
            //found in cache: reuse it
            curSess = csslSess;
            curSess.reuse(sslsdkConfig, socket);
            if (Debug.isON) Debug.logd("Session reused, java-side cache has " + sessionCache.size());
        }
        return curSess;
    }

    /**
     * No suite names are reported. The accepted suites are controlled only through
     * setCipherSuites.
     */
    @Override
    public String[] getDefaultCipherSuites() {
        //not supported: no suites are reported
        return new String[0];
    }

    @Override
    public String[] getSupportedCipherSuites() {
        //not supported: no suites are reported
        return new String[0];
    }

    synchronized static void removeSession(byte[] sessionID) {
        String k = new String(sessionID);
        sessionCache.remove(k);
        if (Debug.isON) Debug.logd("Session removed, java-side cache has " + sessionCache.size());
    }

    private static native void nativeEnableDebug(boolean enable);

    private static native void nativeFeatureCtrl(final int ID, final int enable);

    private static native boolean nativeSetFIPSMode(int enable);

    private static native int nativeGetFIPSMode();

    private static native int nativeInitNative(final long table, final Object[] CAs, final int profile);

    private static native boolean nativeKeystoreSetRoot(String designatedPath);

    private static native byte[] nativeGetSessionID(long ctx);

    private static native byte[][] nativeGetPeerCerts(long ctx);

    private static native int nativeTerminate();

    private static native int nativeSetIdentity(long nativeContext, byte[] cert, byte[] privKey);
}
