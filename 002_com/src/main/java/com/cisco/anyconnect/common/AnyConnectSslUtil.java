/*
 * Builds TLS socket factories for three trust modes and hands them out: prompt, strict (which
 * presents device admin client certificates), and server-only strict. A single lazily created
 * instance binds to the support service when it is constructed. The binder arrives later through
 * the connection callbacks and is pushed into all three trust managers under the instance lock.
 * initialize builds the prompt context at once and installs it as the process-wide
 * HttpsURLConnection default, while the strict and server-strict contexts are built on first
 * request and dropped by clearSSLContext. Every socket from these factories is limited to a fixed
 * cipher list and the supported TLS 1.3/1.2 protocols.
 */
package com.cisco.anyconnect.common;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.cisco.android.nchs.NetworkComponentHostService;
import com.cisco.android.nchs.aidl.ByteArrayParcel;
import com.cisco.android.nchs.aidl.INetworkComponentSupportService;
import com.cisco.android.nchs.aidl.NCHSReturnCode;
import com.cisco.anyconnect.vpn.android.util.AppLog;
import com.cisco.anyconnect.vpn.android.util.ByteUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * This class is to standardize the use of AnyConnectTrustManager as well as provide centralized handling around specific
 * SSL features: TLS cipher and protocol restriction, strict and server-strict trust, and TLS client certificates.
 * This class is implemented in a singleton pattern and is accessed via AnyConnectSslUtil.getInstance(context).
 */
public class AnyConnectSslUtil {

    private static final String ENTITY_NAME = "AnyConnectSslUtil";

    /**
     * Number of random bytes drawn by generateRandomPassword before they are hex encoded.
     */
    private static final int PASSWORD_BYTE_LENGTH = 8;

    /**
     * Volatile so that the double-checked locking in getInstance never lets another thread see a
     * reference to a half-built instance.
     */
    static volatile AnyConnectSslUtil sInstance;
    /**
     * Kept so that clearSSLContext can run initialize again without the caller passing a context.
     */
    private Context mContext;

    /**
     * Application allowed TLS ciphers.
     */
    private static final String TRUSTED_CIPHER_SUITES[] = {
            "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
            "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
            "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
            "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
            "TLS_RSA_WITH_AES_128_CBC_SHA",
            "TLS_RSA_WITH_AES_256_CBC_SHA",
    };

    /**
     * Static cache of the protocol list, shared by every factory. It is null until the first
     * socket is created, and after that the list is never recomputed.
     */
    private static String[] mEnabledProtocols = null;
    /**
     * Order matters here: getSupportedTrustedProtocols loops over this array in its outer loop, so
     * TLSv1.3 matches are enabled ahead of TLSv1.2 matches.
     */
    private static final String[] TRUSTED_PROTOCOLS = {
            "TLSv1.3",
            "TLSv1.2",
    };

    /**
     * One shared generator, so each password draws fresh bytes without a new generator being
     * seeded per call.
     */
    private static final SecureRandom mRandom = new SecureRandom();

    /**
     * Check if any of the strings passed within the "protocols" array contains any of the Strings within
     * the Trusted protocols array. If so return in addition to list of supported protocols. Store the result
     * in static variables so we do not need to check each time.
     *
     * @param socket - An {@link SSLSocket} used to tunnel the necessary calls to determine supported protocols.
     * @return a String array of the supported protocols.
     */
    private static String[] getSupportedTrustedProtocols(SSLSocket socket) {

        // Only the first socket ever queries the platform, and later sockets reuse its answer
        // whichever context created them.
        if (mEnabledProtocols != null) {
            return mEnabledProtocols;
        }

        String[] protocols = socket.getSupportedProtocols();

        List<String> enabledProtocols = new ArrayList<>();

        for (String trustProtocol : TRUSTED_PROTOCOLS) {
            for (String protocol : protocols) {
                AppLog.logDebugBuildDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "Supported protocols: " + protocol);
                // Matching is by substring, not equality. For supported {"TLSv1", "TLSv1.1",
                // "TLSv1.2", "TLSv1.3"}, the outer pass for "TLSv1.3" adds "TLSv1.3" and the pass
                // for "TLSv1.2" adds "TLSv1.2", giving ["TLSv1.3", "TLSv1.2"]. "TLSv1" contains
                // neither string, so it is left out.
                if (protocol.contains(trustProtocol)) {
                    // This will preserve order of registered protocols so that higher numbered versions
                    // will be preferred.
                    enabledProtocols.add(protocol);
                    AppLog.logDebugBuildDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "Enabling protocols: " + protocol);
                }
            }
        }
        // Set the enabled protocols to those matching the trusted set.
        mEnabledProtocols = enabledProtocols.toArray(new String[0]);
        // If nothing matches, an empty array is cached and returned, and it is then passed as is
        // to setEnabledProtocols for every socket.
        return mEnabledProtocols;
    }

    /**
     * These fields are typed as TrustManager, but initialize always creates AnyConnectTrustManager
     * objects in them. getHostnameVerifier relies on that when it casts them without a check.
     */
    private TrustManager mTrustManager;
    private TrustManager mStrictTrustManager;
    private TrustManager mServerStrictTrustManager;
    private RestrictedCipherSocketFactory mRestrictedSocketFactory;

    /**
     * Binder proxy to the support service. It is null before onServiceConnected runs and after a
     * disconnect, and createStrictSslContext refuses to run while it is null.
     */
    private INetworkComponentSupportService mNCSS;

    /**
     * Gives the current service handle, or null on disconnect, to each trust manager. initialize
     * calls it too, so freshly created managers pick up a connection that already exists.
     */
    private void setNcss(INetworkComponentSupportService ncss) {
        if (mTrustManager instanceof AnyConnectTrustManager) {
            ((AnyConnectTrustManager)mTrustManager).setSupportServiceInterface(ncss);
        }

        if (mStrictTrustManager != null && mStrictTrustManager instanceof AnyConnectTrustManager) {
            ((AnyConnectTrustManager)mStrictTrustManager).setSupportServiceInterface(ncss);
        }

        if (mServerStrictTrustManager != null && mServerStrictTrustManager instanceof AnyConnectTrustManager) {
            ((AnyConnectTrustManager)mServerStrictTrustManager).setSupportServiceInterface(ncss);
        }
    }

    /**
     * A null strict or server-strict context means the matching getter must build it, together
     * with its factory, on the next request.
     */
    private SSLContext mSslContext;
    private SSLContext mStrictSslContext;
    private SSLContext mServerStrictSslContext;
    private RestrictedCipherSocketFactory mStrictRestrictedSocketFactory;
    private RestrictedCipherSocketFactory mServerStrictRestrictedSocketFactory;


    /**
     * Both callbacks lock the outer instance, the same monitor used by its synchronized methods.
     * That way the handle and the trust managers never change in the middle of a context build or
     * a reset.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            synchronized (AnyConnectSslUtil.this) {
                // asInterface turns the raw binder into the typed interface that the trust
                // managers and createStrictSslContext call.
                mNCSS = INetworkComponentSupportService.Stub.asInterface(service);
                setNcss(mNCSS);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            synchronized (AnyConnectSslUtil.this) {
                mNCSS = null;
                setNcss(null);
            }
        }
    };

    /**
     * Only reached from getInstance. The binding result is not awaited, so the object is usable in
     * prompt mode before the service connects.
     */
    private AnyConnectSslUtil(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("invalid null context passed");
        }

        // Create the NCSS connection.
        Intent serviceIntent = new Intent(context, NetworkComponentHostService.class);
        // The intent names the interface as its action as well as the service class as its target.
        serviceIntent.setAction(INetworkComponentSupportService.class.getName());
        // BIND_AUTO_CREATE starts the service if needed. A failed bind is only logged, so mNCSS
        // stays null and strict requests will later throw IllegalStateException.
        boolean bindResult = context.bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        if (!bindResult) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "bindService failed");
        }

        // Initialize with basic connection, do NOT wait/block for service connection.
        initialize(context);
    }

    /**
     * Each call replaces all three trust managers and the prompt context. Any factory handed out
     * earlier keeps the old objects.
     */
    private void initialize(Context context) {

        mContext = context;

        // Initialize the trust manager.
        mTrustManager = new AnyConnectTrustManager(context, AnyConnectTrustManager.TrustMode.PROMPT);
        mStrictTrustManager = new AnyConnectTrustManager(context, AnyConnectTrustManager.TrustMode.STRICT);
        mServerStrictTrustManager = new AnyConnectTrustManager(context, AnyConnectTrustManager.TrustMode.SERVER_ONLY_STRICT);
        // Only the prompt manager goes into this context; the strict managers get their own
        // contexts later.
        TrustManager[] TrustManagers = new TrustManager[] { mTrustManager };

        // Failures are logged, not thrown, so construction and resets go on and still install a
        // factory built from mSslContext.
        try {
            // This context will be used to generate the default (prompt always) connection.
            mSslContext = SSLContext.getInstance("TLS");
            // With null key managers no client certificate is offered, and a null random source
            // lets the provider choose its default.
            mSslContext.init(null, TrustManagers, null);
        } catch (NoSuchAlgorithmException nsae) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Unexpected NoSuchAlgorithmException when creating SSL context", nsae);
        } catch (KeyManagementException kme) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Unexpected KeyManagementException when initializing SSL context", kme);
        }

        mRestrictedSocketFactory = new RestrictedCipherSocketFactory(mSslContext);
        // Sets a process-wide default. Every HttpsURLConnection that is not given its own factory
        // then uses prompt trust and the cipher and protocol limits.
        HttpsURLConnection.setDefaultSSLSocketFactory(mRestrictedSocketFactory);

        // Without this step, managers rebuilt by clearSSLContext after the service connected would
        // have no handle until the next reconnect.
        setNcss(mNCSS);
    }

    /**
     * Generates a strict SSL context using the device admin client certificates.  It will initialize mStrictSslContext.
     */
    private void createStrictSslContext() throws KeyStoreException, RemoteException, IOException,
            NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException, KeyManagementException {

        // Create the key store to be used for strict SSL.
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // Output parameter that the IPC call fills with the PKCS12 bytes.
        ByteArrayParcel certs = new ByteArrayParcel();

        // This check and the IllegalStateException thrown below it are unchecked, so they pass
        // straight through getStrictSocketFactory, whose catch list covers only checked
        // exceptions.
        if (mNCSS == null) {
            throw new IllegalStateException("Service disconnected");
        }

        // Make an IPC call to get the device admin certs that should be used for strict auth.
        if (mNCSS.GetDeviceAdminPKCS12ClientCertificates("", certs).getCode() != NCHSReturnCode.RESULT_OPERATION_COMPLETED) {
            AppLog.logDebugBuildDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                    "Error retrieving device admin certs from NCSS");
            throw new IllegalStateException("No device admin certificates installed when requesting mutual strict auth");
        }

        // The bundle is opened with an empty password, and the same empty password is used to
        // recover the keys just below.
        keyStore.load(new ByteArrayInputStream(certs.getPayload()), "".toCharArray());

        // Create the key manager needed for mutual strict auth.
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("X509");
        keyManagerFactory.init(keyStore, "".toCharArray());

        // Reuse same trust manager.
        TrustManager[] trustManagers = new TrustManager[] { mStrictTrustManager };

        // Create the context
        mStrictSslContext = SSLContext.getInstance("TLS");
        // The strict context presents the device admin keys and checks peers with the strict trust
        // manager.
        mStrictSslContext.init(keyManagerFactory.getKeyManagers(), trustManagers, null);
        // Built only after init succeeds. If any step above throws, the strict context and factory
        // fields stay unassigned.
        mStrictRestrictedSocketFactory = new RestrictedCipherSocketFactory(mStrictSslContext);
    }

    /**
     * Generates a server-strict SSL context.  It will initialize mServerStrictSslContext.
     */
    private void createServerStrictSslContext() throws KeyStoreException, RemoteException, IOException,
            NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException, KeyManagementException {

        // Reuse same trust manager.
        TrustManager[] trustManagers = new TrustManager[] { mServerStrictTrustManager };

        // Create the context
        mServerStrictSslContext = SSLContext.getInstance("TLS");
        // Null key managers: this mode checks the server strictly but presents no client
        // certificate, so it needs no service call.
        mServerStrictSslContext.init(null, trustManagers, null);
        mServerStrictRestrictedSocketFactory = new RestrictedCipherSocketFactory(mServerStrictSslContext);
    }

    /**
     * Method called to create or access the instance of AnyConnectSslUtil.
     * @param context - Used to bind the support service and create the trust managers.
     * @return instance of our class
     */
    public static AnyConnectSslUtil getInstance(Context context) {
        // Double-checked locking: the lock is taken only while no instance exists. The context
        // argument is used on the first call only and ignored afterwards.
        if (sInstance == null) {
            synchronized (AnyConnectSslUtil.class) {
                if (sInstance == null) {
                    sInstance = new AnyConnectSslUtil(context);
                }
            }
        }
        return sInstance;
    }
    
    /**
     * Dropping both strict contexts makes the next getter rebuild them. initialize then replaces
     * the prompt trust manager, the prompt context and the default HttpsURLConnection factory.
     */
    public synchronized void clearSSLContext() {
        // creates new SSLContext objects
        mStrictSslContext = null;
        mServerStrictSslContext = null;
        initialize(mContext);
    }

    /**
     * Not synchronized. It returns whichever prompt factory the last initialize built, so callers
     * that cache it keep the older one after a reset.
     */
    public SSLSocketFactory getSocketFactory() {
        return mRestrictedSocketFactory;
    }

    /**
     * Returns the trust manager that itself acts as the hostname verifier, so verification follows
     * the same mode as certificate checks.
     */
    public synchronized HostnameVerifier getHostnameVerifier(AnyConnectTrustManager.TrustMode trustMode) {
        switch (trustMode) {
            case PROMPT:
                return (AnyConnectTrustManager)mTrustManager;
            case SERVER_ONLY_STRICT:
                return (AnyConnectTrustManager)mServerStrictTrustManager;
            case STRICT:
                return (AnyConnectTrustManager)mStrictTrustManager;
            default:
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Unknown trust mode");
                return null;
        }
    }

    /**
     * Builds the strict context lazily and caches it until clearSSLContext. Checked failures are
     * logged and give null, and they leave the context null so the next call tries again.
     */
    public synchronized SSLSocketFactory getStrictSocketFactory() {

        AppLog.dt("getStrictSocketFactory");

        if (mStrictSslContext == null) {
            try {
                AppLog.dt("getStrictSocketFactory creating new context");
                createStrictSslContext();
            } catch (UnrecoverableKeyException unrecoverableKeyException) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                        "Unexpected UnrecoverableKeyException calling createStrictSslContext",
                        unrecoverableKeyException);
                return null;
            } catch (KeyManagementException keyManagementException) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                        "Unexpected KeyManagementException calling createStrictSslContext",
                        keyManagementException);
                return null;
            } catch (KeyStoreException keyStoreException) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                        "Unexpected KeyStoreException calling createStrictSslContext",
                        keyStoreException);
                return null;
            } catch (RemoteException remoteException) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                        "Unexpected RemoteException calling createStrictSslContext",
                        remoteException);
                return null;
            } catch (NoSuchAlgorithmException noSuchAlgorithmException) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                        "Unexpected NoSuchAlgorithmException calling createStrictSslContext",
                        noSuchAlgorithmException);
                return null;
            } catch (CertificateException certificateException) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                        "Unexpected CertificateException calling createStrictSslContext",
                        certificateException);
                return null;
            } catch (IOException ioException) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                        "Unexpected IOException calling createStrictSslContext",
                        ioException);
                return null;
            }
        }

        // Returned only when the context exists, which means the factory was assigned in the same
        // successful build.
        return mStrictRestrictedSocketFactory;
    }

    /**
     * Works like getStrictSocketFactory, but the build involves no IPC and no key store.
     */
    public synchronized SSLSocketFactory getServerStrictSocketFactory() {

        if (mServerStrictSslContext == null) {
            try {
                createServerStrictSslContext();
            } catch (UnrecoverableKeyException unrecoverableKeyException) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                        "Unexpected UnrecoverableKeyException calling createStrictSslContext",
                        unrecoverableKeyException);
                return null;
            } catch (KeyManagementException keyManagementException) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                        "Unexpected KeyManagementException calling createStrictSslContext",
                        keyManagementException);
                return null;
            } catch (KeyStoreException keyStoreException) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                        "Unexpected KeyStoreException calling createStrictSslContext",
                        keyStoreException);
                return null;
            } catch (RemoteException remoteException) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                        "Unexpected RemoteException calling createStrictSslContext",
                        remoteException);
                return null;
            } catch (NoSuchAlgorithmException noSuchAlgorithmException) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                        "Unexpected NoSuchAlgorithmException calling createStrictSslContext",
                        noSuchAlgorithmException);
                return null;
            } catch (CertificateException certificateException) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                        "Unexpected CertificateException calling createStrictSslContext",
                        certificateException);
                return null;
            } catch (IOException ioException) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                        "Unexpected IOException calling createStrictSslContext",
                        ioException);
                return null;
            }
        }

        return mServerStrictRestrictedSocketFactory;
    }

    /**
     * Pass on the prompt result to the trust managers (so they can accept or reject previously deferred
     * certificates that are in flight).
     * @param acceptCert
     *              true if the certificate was to be accepted, false otherwise
     */
    public void notifyCertPromptResult(boolean acceptCert) {
        // Not synchronized. It forwards the answer to all three managers, since a deferred
        // certificate could belong to any mode.
        if (mTrustManager instanceof AnyConnectTrustManager) {
            ((AnyConnectTrustManager) mTrustManager).notifyCertPromptResult(acceptCert);
        }

        if (mStrictTrustManager instanceof AnyConnectTrustManager) {
            ((AnyConnectTrustManager) mStrictTrustManager).notifyCertPromptResult(acceptCert);
        }

        if (mServerStrictTrustManager instanceof AnyConnectTrustManager) {
            ((AnyConnectTrustManager) mServerStrictTrustManager).notifyCertPromptResult(acceptCert);
        }
    }

    /**
     * Wraps a context's factory so that every overload applies the same cipher and protocol limits
     * before returning the socket. setEnabledCipherSuites throws IllegalArgumentException if the
     * platform does not support one of the listed suites.
     */
    private static class RestrictedCipherSocketFactory extends SSLSocketFactory {
        private SSLContext mSslContext;

        public RestrictedCipherSocketFactory(SSLContext sslContext) {
            mSslContext = sslContext;
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
            // Layers TLS over an already connected socket. autoClose decides whether closing the
            // TLS socket also closes the one beneath it.
            SSLSocket s = (SSLSocket)mSslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
            s.setEnabledCipherSuites(TRUSTED_CIPHER_SUITES);
            s.setEnabledProtocols(getSupportedTrustedProtocols(s));
            return s;
        }

        @Override
        public Socket createSocket() throws IOException {
            // The socket is still unconnected, so the limits set here are in place before any
            // handshake.
            SSLSocket s = (SSLSocket)mSslContext.getSocketFactory().createSocket();
            s.setEnabledCipherSuites(TRUSTED_CIPHER_SUITES);
            s.setEnabledProtocols(getSupportedTrustedProtocols(s));
            return s;
        }

        @Override
        public String[] getDefaultCipherSuites() {
            // Reports the fixed list whatever the wrapped context could offer, so callers only
            // ever see the restricted suites.
            return TRUSTED_CIPHER_SUITES;
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return TRUSTED_CIPHER_SUITES;
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
            // Connects by host name; the limits are set before the handshake, which is only
            // started on first I/O.
            SSLSocket s = (SSLSocket)mSslContext.getSocketFactory().createSocket(host, port);
            s.setEnabledCipherSuites(TRUSTED_CIPHER_SUITES);
            s.setEnabledProtocols(getSupportedTrustedProtocols(s));
            return s;
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            SSLSocket s = (SSLSocket)mSslContext.getSocketFactory().createSocket(host, port);
            s.setEnabledCipherSuites(TRUSTED_CIPHER_SUITES);
            s.setEnabledProtocols(getSupportedTrustedProtocols(s));
            return s;
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
            SSLSocket s = (SSLSocket)mSslContext.getSocketFactory().createSocket(host, port, localHost, localPort);
            s.setEnabledCipherSuites(TRUSTED_CIPHER_SUITES);
            s.setEnabledProtocols(getSupportedTrustedProtocols(s));
            return s;
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            SSLSocket s = (SSLSocket)mSslContext.getSocketFactory().createSocket(address, port, localAddress, localPort);
            s.setEnabledCipherSuites(TRUSTED_CIPHER_SUITES);
            s.setEnabledProtocols(getSupportedTrustedProtocols(s));
            return s;
        }

    }

    /**
     * Draws PASSWORD_BYTE_LENGTH bytes from the shared generator and returns them hex encoded as a
     * string.
     */
    private static String generateRandomPassword() {
        byte[] password = new byte[PASSWORD_BYTE_LENGTH];
        mRandom.nextBytes(password);
        return ByteUtils.bytesToHexString(password);
    }
}
