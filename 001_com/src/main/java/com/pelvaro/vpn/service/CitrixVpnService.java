/*
 * Runs the VPN tunnel: it reads start parameters from an Intent, loads client and trust
 * certificates, fetches or loads a gateway configuration, builds the Android VPN interface with
 * routes, addresses and DNS, and links a chain of packet-handling stages over that interface.
 * onStartCommand only records parameters and submits run() to a single-thread executor, so the
 * slow network and certificate work happens off the caller's thread. run() always reports its
 * result to a registered Messenger from its finally block. Teardown goes through shutDown, which
 * stops each stage, closes the interface and ends the process once a tunnel exists.
 */
package com.pelvaro.vpn.service;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.security.KeyChain;
import android.security.KeyChainException;
import android.text.TextUtils;
import android.util.Log;

import com.pelvaro.vpn.appdetector.AllowedApp;
import com.pelvaro.vpn.appdetector.Appdetector;
import com.pelvaro.vpn.commandprocessor.Adapter;
import com.pelvaro.vpn.commands.DNSPacket;
import com.pelvaro.vpn.config.GetConfiguration;
import com.pelvaro.vpn.config.IVPNConfiguration;
import com.pelvaro.vpn.config.VPNConfigCommandV16;
import com.pelvaro.vpn.http.CtxKeyManager;
import com.pelvaro.vpn.http.CtxTrustManager;
import com.pelvaro.vpn.http.FirstSeenCertificatePinningManager;
import com.pelvaro.vpn.http.ProtectedClientCertSSLSocketFactory;
import com.pelvaro.vpn.log.VpnLogger;
import com.pelvaro.vpn.log.WiresharkTrace;
import com.pelvaro.vpn.mux.MuxHeader;
import com.pelvaro.vpn.mux.UDPSend;
import com.pelvaro.vpn.stackdriver.ConnectionStack;
import com.pelvaro.vpn.tcphandler.TcpHandler;
import com.pelvaro.vpn.tcphandler.TcpListener;
import com.pelvaro.vpn.util.ConnectivityReceiver;
import com.pelvaro.vpn.util.FileUtils;
import com.pelvaro.vpn.util.RouteHelper;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Not a Service itself: every platform call goes through the static VpnService set by
 * setVpnService, so that setter must be called before onStartCommand or run.
 */
public class CitrixVpnService implements Runnable {
    /**
     * Address of the virtual DNS server as an int, or 0 when split DNS is 1. It is sent as arg1 of
     * every message to the receiver.
     */
    public static int dnsip;
    /**
     * Tunnel address chosen in run(): the configured intranet IP, or a free link-local one when
     * the config gives none.
     */
    public static InetAddress iip = null;
    private static final String MAX_IP = "255.255.255.255";
    private static final String PKCS12 = "PKCS12";

    /**
     * Set to this in run() before the config is fetched and cleared in shutDown, so getInstance()
     * returns null before a start attempt and after teardown.
     */
    private static CitrixVpnService vpnService = null;
    /**
     * Set only when a start Intent asks for FIPS, so the reflective SSL provider setup runs at
     * most once per process.
     */
    private static boolean sInit = false;

    private PendingIntent mConfigureIntent;
    private String mServerAddress;
    private String mServerPort;
    private String mCookie;
    private String mUserAgent;
    private String mScheme;

    private String mGatewayIP;
    private URL mMDMURL;
    private String mMDMIP;
    /**
     * Maps each excluded host name to its resolved IPv4 addresses. It is built in resolveDNS only
     * when an exclude list was supplied and is null otherwise; both TrafficPolicyEngine and
     * UDPSend receive it.
     */
    private HashMap<String, List<Integer>> mExcludeHash;

    private String mConfigFilePath;
    private int mProfileId;

    /**
     * Sockets handed to protect() are recorded here so unProtectAll can close them. Both lists are
     * recreated on each onStartCommand.
     */
    private ArrayList<DatagramSocket> mProtectedDgramSock;
    private ArrayList<Socket> mProtectedSock;

    private static VpnService sVpnServiceWrapper = null;
    private ParcelFileDescriptor mInterface = null;
    private InetAddress mfreeIp = null;

    /**
     * One worker thread, so a second run() submitted by another onStartCommand waits for the first
     * to finish.
     */
    protected ExecutorService exec = Executors.newFixedThreadPool(1);

    private RealDnsListUpdater dnsUpdater = null;
    private PacketProducer producer = null;
    private Appdetector appDetector = null;
    private UDPSend udph = null;
    private MuxHeader mux = null;
    private TcpHandler tcphandler = null;
    private PacketWriter packetWriter = null;
    private TcpListener listener = null;


    private ArrayList<String> mAllowedList = null;
    private AllowedApp mAllowedApp = null;
    private static final VpnLogger m_logger = VpnLogger.getLogger("Service");

    private ArrayList<String> mExcludeList = null;
    private ClientCertDetails mClientCertDetails = null;

    /**
     * PKCS12 bytes and password of certificates the user accepted. Both must be present for
     * getTrustManager to be used.
     */
    private byte[] mUserAcceptedCertKeyStore;
    private char[] mUserAcceptedCertKeyStorePassword;

    public void setVpnService(VpnService vpnService) {
        CitrixVpnService.sVpnServiceWrapper = vpnService;
    }

    /**
     * Uses MSG_VPN_DISCONNECTED, which disconnectVPN only forwards to the receiver before calling
     * stopSelf; the packet stages are not shut down on this path.
     */
    public void onRevoke(VpnService vpnServiceWrapper) {
        disconnectVPN(VpnConstants.MSG_VPN_DISCONNECTED);
    }

    public static final CitrixVpnService getInstance() {
        return vpnService;
    }

    public String getGatewayAddress() {
        return mServerAddress;
    }


    public String getGatewayIp() {
        return mGatewayIP;
    }

    private VpnService.Builder getBuilder() {
        return sVpnServiceWrapper.new Builder();
    }

    private String getPackageName() {
        return sVpnServiceWrapper.getPackageName();
    }

    private Context getApplicationContext() {
        return sVpnServiceWrapper.getApplicationContext();
    }

    /**
     * Records the socket and asks the platform to keep its traffic outside the tunnel. The return
     * value is the platform's result, and the socket is recorded even when that fails.
     */
    public boolean protect(DatagramSocket udpSocket) {
        mProtectedDgramSock.add(udpSocket);
        return sVpnServiceWrapper.protect(udpSocket);
    }

    public boolean protect(Socket socket) {
        mProtectedSock.add(socket);
        return sVpnServiceWrapper.protect(socket);
    }

    /**
     * Closes every recorded socket, datagram ones first, then empties both lists so a later call
     * does not close them again.
     */
    public void unProtectAll() throws IOException {
        m_logger.d("Got total protected sockets : " + mProtectedSock.size() + " and Datagram size : " + mProtectedDgramSock.size());
        for (DatagramSocket dgram : mProtectedDgramSock) {
            m_logger.d("Closed datagram");
            dgram.close();
        }
        for (Socket sock : mProtectedSock) {
            m_logger.d("Closed datagram");
            sock.close();
        }
        mProtectedDgramSock.clear();
        mProtectedSock.clear();
    }

    private void stopSelf() {
        sVpnServiceWrapper.stopSelf();
    }

    static {
        // A missing native library is only logged, so the class still loads and any later native
        // call fails at that point.
        try {
            System.loadLibrary("jniinterface");
        } catch (UnsatisfiedLinkError e) {
            Log.e("", e.toString());
        }
    }

    /**
     * Reply Messenger of the controlling component. It is set from the start Intent or
     * MSG_REGISTER_RECEIVER and cleared on unregister or when a send fails.
     */
    Messenger m_ReceiverMessenger;
    /**
     * Handed to the receiver only with MSG_VPN_ESTABLISHED, so commands arrive only after run()
     * has created mAllowedApp and appDetector, which the add, delete and stop cases use.
     */
    final Messenger m_VpnMessenger = new Messenger(new IncomingMessageHandler());

    /**
     * Handles commands sent back by the receiver through m_VpnMessenger.
     */
    class IncomingMessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            m_logger.d("received message from CR: " + msg.what);
            switch (msg.what) {
                // The sender's replyTo becomes the target of all later status messages.
                case VpnConstants.MSG_REGISTER_RECEIVER:
                    m_ReceiverMessenger = msg.replyTo;
                    break;
                case VpnConstants.MSG_UNREGISTER_RECEIVER:
                    m_ReceiverMessenger = null;
                    break;
                // After the allowed set changes, the detector's table is cleared so its earlier
                // per-app decisions are not reused for the new list.
                case VpnConstants.MSG_ADD_APP: {
                    Bundle bundle = msg.getData();
                    mAllowedApp.addApps(bundle.getStringArrayList("ALLOWED_APP_LIST"));
                    clearAppTable();
                    break;
                }
                case VpnConstants.MSG_DELETE_APP: {
                    Bundle bundle = msg.getData();
                    mAllowedApp.removeApps(bundle.getStringArrayList("ALLOWED_APP_LIST"));
                    clearAppTable();
                    break;
                }
                // shutDown is given MSG_STOP_VPN_SERVICE itself, so that code is also what the
                // receiver is told before the process exits.
                case VpnConstants.MSG_STOP_VPN_SERVICE: {
                    shutDown(VpnConstants.MSG_STOP_VPN_SERVICE);
                    stopSelf();
                    break;
                }
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Returns START_STICKY on every path, including failures, and only submits run() when the
     * allowed-app list is non-empty and the gateway address parses.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        VpnLogger.initialize(getApplicationContext());

        // Protected-socket lists are recreated here before any early return, so protect() works
        // even when the start is rejected.
        mProtectedSock = new ArrayList<>(10);
        mProtectedDgramSock = new ArrayList<>(10);

        // A null Intent starts nothing and leaves the earlier parameters unchanged.
        if (intent == null) {
            m_logger.w("Null intent received, failed to start VPN");
            return Service.START_STICKY;
        }

        // The provider and the SDK loader are created by reflection. If loading them fails, the
        // stack trace is printed and prov stays null, which skips the FIPS calls below.
        if (!sInit) {
            if (intent.getBooleanExtra("fips", false)) {
                m_logger.d("Setting up SSL SDK");
                CitrixVpnService.sInit = true;
                Provider prov = null;
                try {
                    Class<?> cls = Class.forName("com.pelvaro.sdk.ssl.androidnative.CitrixJSSEProvider");
                    prov = (Provider) cls.newInstance();

                    Class<?> loaderCls = Class.forName("com.pelvaro.work.vpnutils.SSLSDKLoader");
                    loaderCls.newInstance();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (null != prov) {
                    try {
                        // Position 1 puts this provider ahead of all others for JCA lookups made
                        // afterwards in the process.
                        Security.insertProviderAt(prov, 1);
                        Class<?> ctxsf = Class.forName("com.pelvaro.sdk.ssl.androidnative.CitrixSSLSocketFactory");

                        Method m = ctxsf.getMethod("setupSSLSDK", new Class[]{int.class});
                        m.invoke(null, new Object[]{0});

                        m = ctxsf.getMethod("setFIPSMode", new Class[]{int.class});
                        m.invoke(null, new Object[]{1});
                    } catch (Exception e) {
                        m_logger.e("Setting up FIPS failed", e);
                    }
                }
            }
        }
        // Holds the full address for now; it is cut down to its host further on once the scheme is
        // taken out.
        mServerAddress = intent.getStringExtra("ADDRESS");
        String url = intent.getStringExtra("MDM_URL");
        mMDMURL = null;

        if (!TextUtils.isEmpty(url)) {
            try {
                mMDMURL = new URL(url);
            } catch (Exception e) {
                m_logger.w("Exception thrown parsing URL = " + url + " : " + e.getMessage());
            }
        }

        mServerPort = intent.getStringExtra("PORT");
        mCookie = intent.getStringExtra("COOKIE");
        mUserAgent = intent.getStringExtra("USERAGENT");
        m_ReceiverMessenger = intent.getParcelableExtra("MESSENGER");
        // Stored in a static field of DNSPacket, so the setting is shared process-wide and the
        // most recent start wins.
        DNSPacket.blockDNSFromUnmanagedAppsInFullVPN = intent.getBooleanExtra(
                "BLOCK_DNS_FROM_UNMANAGED_APPS_IN_FULL_VPN", false);

        if (m_ReceiverMessenger == null)
            m_logger.w("m_ReceiverMessenger is null");

        mConfigFilePath = intent.getStringExtra("VPN_CONFIG_FILE_LOCATION");
        // -1 means no profile was given; any other value forces the configuration download in
        // run().
        mProfileId = intent.getIntExtra("PROFILE_ID", -1);
        mAllowedList = intent.getStringArrayListExtra("ALLOWED_APP_LIST");
        mExcludeList = intent.getStringArrayListExtra("EXCLUDE_LIST");

        // The allowed list is required: with none, the receiver gets MSG_ERROR_INVALID_PARAMS and
        // run() is never submitted.
        if ((mAllowedList == null) || (mAllowedList.isEmpty())) {
            m_logger.e("No allowed apps found from store, failed to start VPN.");

            disconnectVPN(VpnConstants.MSG_ERROR_INVALID_PARAMS);
            return Service.START_STICKY;
        }
        // Starting point for getFreeIp, which increments before it checks, so the first address it
        // can hand out is 169.254.1.1.
        try {
            mfreeIp = InetAddress.getByName("169.254.1.0");
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }

        String certType = intent.getStringExtra("CERT_TYPE");
        String alias = intent.getStringExtra("CERTALIAS");

        // Client certificate details are kept only when a type is given; run() then uses them to
        // pick a file-based or KeyChain-based key manager.
        if (!TextUtils.isEmpty(certType)) {
            char[] certPwd = intent.getCharArrayExtra("CERTPASSWORD");
            String certFileLocation = intent.getStringExtra("CERTFILELOCATION");
            mClientCertDetails = new ClientCertDetails(certType, alias, certPwd, certFileLocation);
        }

        mUserAcceptedCertKeyStore = intent.getByteArrayExtra("USER_ACCEPTED_CERTS_KEY_STORE");
        mUserAcceptedCertKeyStorePassword = intent.getCharArrayExtra("USER_ACCEPTED_CERTS_KEY_STORE_PASSWORD");

        // -1 turns pinning off. Any other count, including the default 0, turns pinning on with
        // whatever keys are read (none for 0).
        int num_pinned_keys = intent.getIntExtra("NUM_PINNED_KEYS", 0);
        if (num_pinned_keys == -1) {
            // Certificate pinning is not needed.
            FirstSeenCertificatePinningManager.getInstance().initialize(null, false);
        } else {
            HashMap<String, ArrayList<String>> pinnedPublicKeys = new HashMap<>();

            // Key i comes from PINNED_KEYi and its host list from PINNED_HOSTi. The key is the map
            // key, so a repeated key keeps only its last host list.
            for (int i = 0; i < num_pinned_keys; i++) {
                ArrayList<String> allHosts = intent.getStringArrayListExtra("PINNED_HOST" + Integer.toString(i));
                String pinnedPK = intent.getStringExtra("PINNED_KEY" + Integer.toString(i));
                pinnedPublicKeys.put(pinnedPK, allHosts);
                m_logger.i("Found the pinned key : " + pinnedPK + " Hostnames " + allHosts.toString());
            }

            FirstSeenCertificatePinningManager.getInstance().initialize(pinnedPublicKeys, true);
        }

        if (!TextUtils.isEmpty(mServerAddress)) {
            Uri uri = Uri.parse(mServerAddress);
            if (uri == null) {
                m_logger.e("AG address " + mServerAddress + " is malformed, failed to start VPN.");

                disconnectVPN(VpnConstants.MSG_ERROR_INVALID_PARAMS);
                return Service.START_STICKY;
            }

            mScheme = uri.getScheme();
            mServerAddress = uri.getHost();
        }

        //Enable Wireshark tracing with VPN service.
        WiresharkTrace.setDebug(intent.getBooleanExtra("DEBUG", false), getApplicationContext());

        // Runs the setup on the executor. After onDestroy has shut the executor down, submit
        // throws, and the receiver is told MSG_ERROR_UNEXPECTED.
        try {
            m_logger.i("Attempting to start CitrixVpnService");
            exec.submit(this);
        } catch (RejectedExecutionException ex) {
            m_logger.e("ExecutorService rejected VPN execution. Disconnecting from VPN.", ex);
            disconnectVPN(VpnConstants.MSG_ERROR_UNEXPECTED);
        }

        return Service.START_STICKY;
    }

    /**
     * KeyChain calls block, so this runs on the executor thread from run(). On any failure it
     * returns a key manager with null key, chain and alias rather than null.
     */
    private CtxKeyManager initializeFromKeyChain(String alias) {
        CtxKeyManager keyManager = null;
        try {
            PrivateKey privateKey = KeyChain.getPrivateKey(getApplicationContext(), alias);
            X509Certificate[] certChain = KeyChain.getCertificateChain(getApplicationContext(), alias);
            keyManager = new CtxKeyManager(privateKey, certChain, alias);
        } catch (KeyChainException e) {
            e.printStackTrace();
            keyManager = new CtxKeyManager(null, null, null);
        } catch (InterruptedException e) {
            e.printStackTrace();
            // Restores the interrupt flag that was cleared when InterruptedException was thrown,
            // so the executor can still see it.
            Thread.currentThread().interrupt();
            keyManager = new CtxKeyManager(null, null, null);
        }

        return keyManager;
    }

    /**
     * With two or more PKCS12 KeyStore providers the second in preference order is returned, with
     * exactly one that one, and with none null.
     */
    private static Provider getFirstNativeProvider() {
        Provider[] providers = Security.getProviders("KeyStore.PKCS12");
        Provider existingProvider = null;
        if (providers.length >= 2) {
            existingProvider = providers[1];
        } else if (providers.length == 1) {
            existingProvider = providers[0];
        }

        return existingProvider;
    }

    /**
     * Method to actually setup KeyManager from pkcs12 file (CertType = CERT_TYPE_ON_FILE_SYSTEM)
     *
     * @param alias            client certificate alias.
     * @param certPwd          pkcs12 password to read the certificate store.
     * @param certFileLocation pkcs12 file location.
     */
    private CtxKeyManager initializeFromFileLocation(String alias, char[] certPwd, String certFileLocation) {
        // Every failure, including an alias whose entry is not a private key entry (the cast
        // throws), yields a key manager with all-null fields.
        CtxKeyManager keyManager = null;
        FileInputStream pfxStream = null;
        try {
            pfxStream = new FileInputStream(certFileLocation);
            PrivateKey privateKey = null;
            X509Certificate[] fromAlias = null;
            // The same password protection opens the store and unlocks the alias entry, so both
            // must share one password.
            KeyStore.ProtectionParameter pp = new KeyStore.PasswordProtection(certPwd);

            // Without a PKCS12 provider the method returns early with an empty key manager; the
            // finally block still closes the stream.
            Provider p = getFirstNativeProvider();

            if (p == null) {
                // we will stop at p not being found.
                keyManager = new CtxKeyManager(null, null, null);
                return keyManager;
            }

            // New KeyStore.
            KeyStore.Builder builder = KeyStore.Builder.newInstance(PKCS12, p, pp);
            // getKeyStore already returns a loaded empty store, and load then replaces its
            // contents with the file's entries.
            KeyStore keyStore = builder.getKeyStore();
            keyStore.load(pfxStream, certPwd);
            // Closed and nulled right after loading so the finally block does not close it a
            // second time.
            pfxStream.close();
            pfxStream = null;

            // Null alias or a wrong password makes getEntry fail or return null, and both fall to
            // the catch below.
            KeyStore.PrivateKeyEntry pkEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, pp);
            privateKey = pkEntry.getPrivateKey();
            fromAlias = (X509Certificate[]) pkEntry.getCertificateChain();

            keyManager = new CtxKeyManager(privateKey, fromAlias, alias);

        } catch (Exception e) {
            // Falls back to a key manager with no credentials, so the connection goes ahead
            // without a client certificate.
            e.printStackTrace();
            keyManager = new CtxKeyManager(null, null, null);
        } finally {
            if (pfxStream != null) {
                try {
                    pfxStream.close();
                } catch (IOException e) {
                }
            }
        }

        return keyManager;
    }

    /**
     * When an interface exists, shutDown ends the process with System.exit, so the executor
     * shutdown below is reached only when no tunnel was set up.
     */
    public void onDestroy() {
        m_logger.d("Ondestroy called");
        shutDown(VpnConstants.MSG_VPN_DISCONNECTED);
        exec.shutdownNow();
    }

    /**
     * Once any allowed application is set, only listed apps use the tunnel, so the service's own
     * package is added as well.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void addAllowedApps(VpnService.Builder builder) {
        if (mAllowedList != null) {
            for (String pkg : mAllowedList) {
                try {
                    builder.addAllowedApplication(pkg);
                } catch (PackageManager.NameNotFoundException nnf) {
                    // This should NEVER really happen.
                    m_logger.w("Failed to find VPN-allowed app = " + pkg);
                }
            }
        }
        // Let's also add our app as ALLOWED.
        String pkg = getPackageName();
        try {
            // Adds this app's own package, for the reason given above.
            builder.addAllowedApplication(pkg);
        } catch (PackageManager.NameNotFoundException nnf) {
            // never really happens, but let's not ignore the error....
            m_logger.w("Failed to find VPN-allowed app = " + pkg);
        }
    }

    /**
     * Main run thread that actually starts the dance for setting up the VPN
     */
    public synchronized void run() {
        // Every early return lands in the finally block, which reports this code, so each failing
        // step sets it before returning.
        int msgToSend = VpnConstants.MSG_ERROR_UNEXPECTED;
        // Cleared only when the config download fails with 401, where the receiver has already
        // been told.
        boolean bSendMessage = true;
        CtxKeyManager km = null;
        CtxTrustManager tm = null;

        try {
            // Certificate type strings match case-insensitively. An unknown type leaves km null,
            // just as when no certificate was supplied.
            if (mClientCertDetails != null) {
                if ("CERT_TYPE_ON_FILE_SYSTEM".equalsIgnoreCase(mClientCertDetails.mCertType)) {
                    km = initializeFromFileLocation(mClientCertDetails.mCertAlias, mClientCertDetails.mCertPassword, mClientCertDetails.mCertFileLocation);
                } else if ("CERT_TYPE_KEY_CHAIN".equalsIgnoreCase(mClientCertDetails.mCertType)) {
                    km = initializeFromKeyChain(mClientCertDetails.mCertAlias);
                }
            }

            // tm stays null when the store or its password is missing, and also when
            // getTrustManager fails.
            if (mUserAcceptedCertKeyStore != null && mUserAcceptedCertKeyStorePassword != null) {
                tm = getTrustManager(mUserAcceptedCertKeyStore, mUserAcceptedCertKeyStorePassword);
            }

            // Must run before any download below, since the socket factory is what
            // GetConfiguration's connections are expected to use.
            ProtectedClientCertSSLSocketFactory.initialize(km, tm);

            // Published before the validation below, so getInstance() returns this even for a run
            // that later fails.
            vpnService = this;
            dnsUpdater = new RealDnsListUpdater(this.getApplicationContext());

            // Cookie and port are checked only here, after the certificate setup, so a missing one
            // still fails before any network call.
            if (TextUtils.isEmpty(mCookie)) {
                msgToSend = VpnConstants.MSG_ERROR_INVALID_PARAMS;
                m_logger.e("mCookie is empty, was not initialized properly when starting the VPN.");
                return;
            }

            if (TextUtils.isEmpty(mServerPort)) {
                msgToSend = VpnConstants.MSG_ERROR_INVALID_PARAMS;
                m_logger.e("mServerPort is empty, was not initialized properly when starting the VPN.");
                return;
            }

            // A supplied profile id, or no config path, forces a server download ("backward
            // compatibility"). The downloaded path replaces any path given.
            if ((mProfileId != -1) || (TextUtils.isEmpty(mConfigFilePath))) {
                m_logger.i("Going in backward compatibility mode");
                try {
                    // Download the config file from the server.
                    mConfigFilePath = GetConfiguration.getConfigurationFile(sVpnServiceWrapper, mServerAddress, mServerPort, mScheme, mCookie, mUserAgent, Integer.toString(mProfileId));
                } catch (UnknownHostException e1) {
                    // DNS and SSL failures end the run with their own codes. Other I/O failures
                    // fall through to use a local path if one is known.
                    msgToSend = VpnConstants.MSG_ERROR_DNS;
                    m_logger.e("DNS error when looking up VPN config file", e1);
                    return;
                } catch (SSLException e) {
                    msgToSend = VpnConstants.MSG_ERROR_SSLEXCEPTION;
                    m_logger.e("SSL exception when fetching VPN config file", e);
                    return;
                } catch (IOException ie) {
                    /* Lets try the local file. in case some other error occured */
                    m_logger.w("IO exception when fetching VPN config file from " + "network. Attempting to fetch config by other means");
                    // The exception message is searched for the HTTP status: a message containing
                    // 401 silences the final report, and one containing 403 switches to the saved
                    // per-profile file.
                    String s = ie.getMessage() != null ? ie.getMessage() : "";

                    if (s.contains("401")) {
                        /* failure message has been already sent, no need for a new one */
                        bSendMessage = false;
                        m_logger.d("Cookies are invalid. Message already sent so not sending again");
                    } else if (s.contains("403")) {
                        // Looks up the locally saved config for this gateway and profile; an empty
                        // result fails with MSG_ERROR_GETCONFIG below.
                        mConfigFilePath = FileUtils.getFilePath(sVpnServiceWrapper, mServerAddress,
                                mProfileId);
                    }
                    // For any other I/O error the path from the Intent, if one was given, is kept
                    // and used.
                    if (TextUtils.isEmpty(mConfigFilePath)) {
                        msgToSend = VpnConstants.MSG_ERROR_GETCONFIG;
                        m_logger.e("VPN config doesn't exist. Exiting VPN");
                        return;
                    } else {
                        m_logger.d("Loaded the saved config from local file");
                    }
                }
            }

            // resolveDNS comes first because the config parser and the default routes both need
            // mGatewayIP and mMDMIP, and the exclusion map must exist before the policy engine is
            // built.
            if (!TextUtils.isEmpty(mConfigFilePath)) {
                try {
                    resolveDNS();
                } catch (UnknownHostException e) {
                    msgToSend = VpnConstants.MSG_ERROR_DNS;
                    m_logger.e("DNS error when fetching VPN config file", e);
                    return;
                }

                // An unreadable file gives null and ends with MSG_ERROR_GETCONFIG. A file that
                // fails to parse is deleted so the next attempt does not reuse it.
                byte[] config = FileUtils.read(mConfigFilePath);
                if (config != null) {
                    VPNConfigCommandV16 configuration = new VPNConfigCommandV16(config, mGatewayIP);
                    if (!configuration.initConfig()) {
                        m_logger.e("Failed to parse config");
                        FileUtils.delete(mConfigFilePath);
                        msgToSend = VpnConstants.MSG_ERROR_INVALIDCONFIG;
                        return;
                    }
                    // A fresh Builder from the wrapper. Routes, address, DNS and allowed apps must
                    // all be added before establish().
                    VpnService.Builder builder = getBuilder();

                    List<String> routes = configuration.getRoutesList();
                    // With no configured routes, the whole IPv4 space is routed except the gateway
                    // and MDM addresses, so the tunnel's own connections stay outside it.
                    // Addresses are compared as numbers.
                    if (routes.size() == 0) {
                        // No routes configured, so route [0, gateway.ip - 1], [gateway.ip + 1,
                        // mdm.ip - 1] and [mdm.ip + 1, 255.255.255.255].

                        long gatewayIPlong = RouteHelper.ipToLong(mGatewayIP);
                        // 0 means no MDM address; it is then treated like an MDM equal to the
                        // gateway, and only the gateway is excluded.
                        long mdmIPlong = 0;
                        if (!TextUtils.isEmpty(mMDMIP))
                            mdmIPlong = RouteHelper.ipToLong(mMDMIP);
                        long maxIPlong = RouteHelper.ipToLong(MAX_IP);

                        if ((mdmIPlong == gatewayIPlong) || (mdmIPlong == 0)) {
                            m_logger.i("Creating default VPN routing table, excluding NSG=" + mGatewayIP + " (" + gatewayIPlong + "), MDM was " + mMDMIP);
                            configuration.addRoute(RouteHelper.ipRangeToCIDRList(0, gatewayIPlong - 1));
                            configuration.addRoute(RouteHelper.ipRangeToCIDRList(gatewayIPlong + 1, maxIPlong));
                        } else if (mdmIPlong < gatewayIPlong) {
                            m_logger.i("Creating default VPN routing table, excluding MDM=" + mMDMIP + " (" + mdmIPlong + "), NSG=" + mGatewayIP + " (" + gatewayIPlong + ")");
                            configuration.addRoute(RouteHelper.ipRangeToCIDRList(0, mdmIPlong - 1));
                            configuration.addRoute(RouteHelper.ipRangeToCIDRList(mdmIPlong + 1, gatewayIPlong - 1));
                            configuration.addRoute(RouteHelper.ipRangeToCIDRList(gatewayIPlong + 1, maxIPlong));
                        } else {
                            m_logger.i("Creating default VPN routing table, excluding NSG=" + mGatewayIP + " (" + gatewayIPlong + "), MDM=" + mMDMIP + " (" + mdmIPlong + ")");
                            configuration.addRoute(RouteHelper.ipRangeToCIDRList(0, gatewayIPlong - 1));
                            configuration.addRoute(RouteHelper.ipRangeToCIDRList(gatewayIPlong + 1, mdmIPlong - 1));
                            configuration.addRoute(RouteHelper.ipRangeToCIDRList(mdmIPlong + 1, maxIPlong));
                        }
                        // Reread so the loop below sees the routes added above.
                        routes = configuration.getRoutesList();
                    }

                    for (String route : routes) {
                        String addr[] = route.split("/");
                        try {
                            builder.addRoute(addr[0], addr.length < 2 ? 0 : Integer.parseInt(addr[1]));
                            m_logger.i("VPN-Route: " + route);
                        } catch (IllegalArgumentException e) {
                            m_logger.d("VPN-Route: Illegal route: " + route);
                        }
                    }
                    builder.setMtu(1500);

                    String tunIp;
                    // A missing or wildcard intranet IP is replaced by the next free link-local
                    // address. iip always ends up holding the address actually assigned, as a /32.
                    iip = configuration.getClientIntranetIp();
                    if ((iip != null) && !iip.isAnyLocalAddress()) {
                        tunIp = iip.getHostAddress();
                        builder.addAddress(iip, 32);
                    } else {
                        InetAddress freeIp = getFreeIp();
                        tunIp = freeIp.getHostAddress();
                        builder.addAddress(freeIp, 32);
                        iip = freeIp;
                    }

                    int tunIpInt = (int) (RouteHelper.ipToLong(tunIp));

                    // Reset on each run so a run without a virtual DNS server does not report the
                    // previous run's address.
                    dnsip = 0;
                    if (configuration.getSplitDns() != 1) {
                        InetAddress dnsServer = getFreeIp();
                        builder.addDnsServer(dnsServer);
                        builder.addRoute(dnsServer, 32);
                        dnsip = (int) RouteHelper.ipToLong(dnsServer.getHostAddress());
                    }

                    // Per-app routing and bypass exist only from API 21 (Lollipop); older devices
                    // route every app.
                    if ((Build.VERSION.SDK_INT) >= Build.VERSION_CODES.LOLLIPOP)
                        addAllowedApps(builder);

                    if ((Build.VERSION.SDK_INT) >= Build.VERSION_CODES.LOLLIPOP)
                        builder.allowBypass();

                    // Checked before establish(), so a device with no DNS server of its own fails
                    // without creating an interface.
                    if (getRealDnsServer() == 0) {
                        m_logger.w("No local DNS server available.");
                        msgToSend = VpnConstants.MSG_ERROR_DNS;
                        return;
                    }

                    // The session name shown by the system is the gateway host. Any Builder
                    // rejection is reported as MSG_ERROR_INTERFACE_CREATION.
                    try {
                        mInterface = builder.setSession(mServerAddress).setConfigureIntent(mConfigureIntent).establish();
                    } catch (IllegalArgumentException | IllegalStateException | SecurityException e) {
                        m_logger.e("Could not create interface " + e.getLocalizedMessage());
                        msgToSend = VpnConstants.MSG_ERROR_INTERFACE_CREATION;
                        return;
                    }

                    // One parameter set is shared by the policy engine, UDP sender, TCP handler
                    // and mux so that all of them reach the same gateway.
                    ConnectionParameters connParam = new ConnectionParameters(mGatewayIP, mServerAddress, mServerPort, mScheme, mCookie, mUserAgent);
                    TrafficPolicyEngine trafficPolicyEngine;

                    trafficPolicyEngine = new TrafficPolicyEngine(connParam, configuration.getTruncateFixFlag(), configuration.getSuffixList(), configuration.getSplitDns(), mExcludeHash);

                    // The producer and the writer both wrap the same tunnel descriptor, one on
                    // each side of the chain.
                    producer = new PacketProducer(mInterface);
                    mAllowedApp = new AllowedApp(mAllowedList, getApplicationContext());
                    appDetector = new Appdetector(trafficPolicyEngine, mAllowedApp);
                    packetWriter = new PacketWriter(mInterface);
                    Adapter appDetectorAdapter = new Adapter(appDetector);
                    udph = new UDPSend(connParam, configuration.getTruncateFixFlag(), mExcludeHash);
                    tcphandler = new TcpHandler(connParam);
                    Adapter tcpHandlerAdapter = new Adapter(tcphandler);
                    mux = new MuxHeader(tunIpInt, connParam);
                    listener = new TcpListener(tunIp);

                    // A failed ConnectionStack setup is only logged, and the remaining stages are
                    // still started.
                    try {
                        ConnectionStack.Initialize();
                    } catch (Exception e) {
                        m_logger.e("ConnectionStack Initialize error " + e.getMessage());
                    }

                    // The TCP listener on the tunnel address runs on its own thread before any
                    // packets are fed in.
                    Thread thread = new Thread(listener);
                    thread.start();

                    // Links the stages: the producer feeds the app detector and the TCP handler;
                    // the detector passes packets to the UDP sender and, through an adapter, to
                    // the TCP handler; UDP output goes through the mux to the writer; the TCP
                    // handler writes directly and feeds back to the detector.
                    producer.attach1(appDetector);
                    producer.attach2(tcphandler);

                    appDetector.attach1(udph);
                    appDetector.attach2(tcpHandlerAdapter);

                    udph.attach1(mux);
                    mux.attach1(packetWriter);
                    tcphandler.attach1(packetWriter);
                    tcphandler.attach2(appDetectorAdapter);

                    // Every link is made before any stage is activated, so no stage starts with a
                    // missing neighbour.
                    producer.activate();
                    appDetector.activate();
                    udph.activate();
                    packetWriter.activate();
                    mux.activate();
                    tcphandler.activate();

                    // From here on, connectivity changes notify the DNS updater; shutDown removes
                    // all observers and unregisters.
                    ConnectivityReceiver.getInstance().registerReceiver(getApplicationContext());
                    ConnectivityReceiver.getInstance().addObserver(dnsUpdater);

                    // Only this value makes the finally block send MSG_VPN_ESTABLISHED together
                    // with m_VpnMessenger; every other value goes through disconnectVPN.
                    msgToSend = VpnConstants.MSG_VPN_ESTABLISHED;

                } else {
                    msgToSend = VpnConstants.MSG_ERROR_GETCONFIG;
                    m_logger.e("Failed to read config from file");
                }
            } else {
                msgToSend = VpnConstants.MSG_ERROR_GETCONFIG;
                m_logger.e("No config file found");
            }
        } finally {
            // Failure codes pass through disconnectVPN, which only forwards them to the receiver
            // and calls stopSelf; stages built before the failure are not shut down here.
            if (bSendMessage) {
                if (VpnConstants.MSG_VPN_ESTABLISHED == msgToSend) {
                    m_logger.d("exiting run and vpn established");
                    sendMessageToReceiver(VpnConstants.MSG_VPN_ESTABLISHED);
                } else {
                    m_logger.d("exiting run and sending a disconnect message");
                    disconnectVPN(msgToSend);
                }
            } else {
                m_logger.d("exiting run without sending a message");
            }
        }
    }

    /**
     * Builds a trust manager from the default-algorithm factory over the accepted PKCS12 store,
     * using the default PKCS12 provider since none is named. Any failure is logged and gives null.
     */
    private CtxTrustManager getTrustManager(byte[] acceptedStore, char[] password) {
        CtxTrustManager trustManager = null;
        try {
            ByteArrayInputStream pfxStream = new ByteArrayInputStream(acceptedStore);
            KeyStore.Builder builder = KeyStore.Builder.newInstance(PKCS12, null, new KeyStore.PasswordProtection(password));
            KeyStore trustStore = builder.getKeyStore();
            trustStore.load(pfxStream, password);
            TrustManagerFactory tmfactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmfactory.init(trustStore);
            trustManager = new CtxTrustManager(tmfactory.getTrustManagers());
        } catch (Exception e) {
            m_logger.e("Exception thrown in getTrustManager", e);
        }

        return trustManager;
    }

    /**
     * A host that does not resolve is left out. A host that does resolve replaces any earlier
     * entry for the same name.
     */
    private void resolveAndAddToExclusionHash(String fqdn) {
        List<Integer> resolvedIPs = null;

        try {
            resolvedIPs = RouteHelper.getListOfIPv4Address(fqdn);
            m_logger.d("Excluding " + fqdn + " , resolved to list of IPs = " + resolvedIPs + " from tunnel");
        } catch (UnknownHostException e) {
            m_logger.w(fqdn + " not added to exclusion list " + e.getMessage());
        }

        // Plain add : overriding already matched one.
        if (resolvedIPs != null) {
            mExcludeHash.put(fqdn, resolvedIPs);
        }
    }

    /**
     * Throws UnknownHostException when the gateway or the MDM host cannot be resolved. A failed
     * exclusion entry is only logged.
     */
    private void resolveDNS() throws UnknownHostException {
        m_logger.d("resolveDNS looking up IPv4 address.");
        mGatewayIP = RouteHelper.getIPv4Address(mServerAddress);

        if (mMDMURL != null)
            mMDMIP = RouteHelper.getIPv4Address(mMDMURL.getHost());
        else
            mMDMIP = null;

        if (mExcludeList != null) {
            // Initialize Hash and resolve FQDNs to IP address here.
            mExcludeHash = new HashMap<>(mExcludeList.size());
            for (String fqdn : mExcludeList) {
                if (!TextUtils.isEmpty(fqdn)) {
                    Uri uri = Uri.parse(fqdn);
                    if (uri != null) {
                        String hostname = uri.getHost();
                        if (!TextUtils.isEmpty(hostname))
                            resolveAndAddToExclusionHash(hostname);
                        else
                            resolveAndAddToExclusionHash(fqdn);
                    } else {
                        m_logger.w(fqdn + " not added to exclusion list, null uri for " + fqdn);
                    }
                }
            }
        }

    }

    /**
     * With no interface this only clears the singleton and sends nothing. Otherwise it stops each
     * stage, closes the interface, notifies the receiver and ends the process.
     */
    protected void shutDown(int msgToSend) {
        m_logger.d("Shutingdown the vpnservice");
        if (mInterface == null) {
            vpnService = null;
        } else {
            // Stages that run on the interface stop before it is closed; the detector, the TCP
            // handler and the connectivity receiver stop afterwards.
            udph.shutDown();
            mux.shutDown();
            listener.shutDown();
            producer.shutDown();
            packetWriter.shutDown();

            try {
                ConnectionStack.shutDown();
            } catch (Exception e) {
                m_logger.w("ConnectionStack shutdown error " + e.getMessage());
            }

            // mInterface is nulled even when close fails, so a repeated shutDown takes the
            // no-interface branch.
            try {
                mInterface.close();
            } catch (IOException e) {
                m_logger.e("Unable to close VPN interface while shutting down.");
            } finally {
                mInterface = null;
            }

            appDetector.shutDown();
            tcphandler.shutDown();
            ConnectivityReceiver.getInstance().deleteObservers();
            ConnectivityReceiver.getInstance().unregisterReceiver(getApplicationContext());
            stopSelf();
            sendMessageToReceiver(msgToSend);

            vpnService = null;
            // Ends the whole process after the receiver has been told, so nothing after this call
            // runs.
            System.exit(0);
        }
    }

    private void clearAppTable() {
        appDetector.clearTable();
    }

    /**
     * Synchronized with run(), so a message sent from another thread waits for an ongoing setup to
     * finish.
     */
    public synchronized void sendMessageToReceiver(int messageToSend) {
        m_logger.d("sending msg to CR : " + messageToSend);
        if (m_ReceiverMessenger != null) {
            try {
                Message msg = Message.obtain(null, messageToSend);
                // Only the established message carries the reply Messenger, which gives the
                // receiver a way to send commands.
                if (VpnConstants.MSG_VPN_ESTABLISHED == messageToSend) {
                    msg.replyTo = m_VpnMessenger;
                }
                // arg1 carries the virtual DNS address (0 when there is none) and arg2 this
                // process id.
                msg.arg1 = dnsip;
                msg.arg2 = android.os.Process.myPid();
                m_ReceiverMessenger.send(msg);
            } catch (RemoteException e) {
                m_logger.e("Receiver (" + m_ReceiverMessenger + ") not available: " + e.getLocalizedMessage());
                // Cleared before disconnecting, so the nested shutDown does not try the dead
                // receiver again and only logs a null messenger.
                m_ReceiverMessenger = null;
                disconnectVPN(VpnConstants.MSG_STOP_VPN_SERVICE);
            }
        } else {
            m_logger.e("m_ReceiverMessenger is null " + messageToSend);
        }
    }

    /**
     * Starts one past the last address handed out and skips any address already assigned to a
     * local interface. Because the cursor persists, successive calls return increasing addresses.
     */
    public InetAddress getFreeIp() {
        mfreeIp = RouteHelper.intToInet(RouteHelper.ipToLong(mfreeIp.getHostAddress()) + 1);

        // On SocketException the same address is checked again, because the cursor only moves when
        // the check succeeds.
        while (true) {
            try {
                if (NetworkInterface.getByInetAddress(mfreeIp) == null)
                    break;
                mfreeIp = RouteHelper.intToInet(RouteHelper.ipToLong(mfreeIp.getHostAddress()) + 1);
            } catch (SocketException e) {
                m_logger.e("SocketException thrown in getFreeIp", e);
            }
        }

        return mfreeIp;
    }

    // returns 0 if there is no dns server available.
    public int getRealDnsServer() {
        // Reads the updater's current value. run() reads this before creating the interface.
        return dnsUpdater.getdns();
    }

    public int getNewDnsServer() {
        return dnsUpdater.getNewDns();
    }

    /**
     * Stop and restart requests tear down through shutDown, and any other code is only forwarded
     * to the receiver. stopSelf runs afterwards in every case.
     */
    public void disconnectVPN(int msg) {
        // A stop request is reported to the receiver as MSG_VPN_DISCONNECTED.
        if (msg == VpnConstants.MSG_STOP_VPN_SERVICE) {
            shutDown(VpnConstants.MSG_VPN_DISCONNECTED);
        } else if (msg == VpnConstants.MSG_RESTART_VPN_SERVICE) {
            shutDown(msg);
        } else {
            sendMessageToReceiver(msg);
        }

        stopSelf();
    }

    /**
     * True only when there is an active network and it reports connected.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mNetworkInfo = connectivityManager.getActiveNetworkInfo();

        return (mNetworkInfo != null) && (mNetworkInfo.isConnected());
    }

    /**
     * Static entry points that delegate to the shared socket factory, configuration fetcher and
     * pinning manager without starting a tunnel.
     */
    public static void initializeKeyManagerAndTrustManager(KeyManager km, TrustManager tm) {
        ProtectedClientCertSSLSocketFactory.initialize(km, tm);
    }

    public static String getConfigurationFile(Context context, String server, String port, String scheme, String cookie, String userAgent, String identifier) throws UnknownHostException, SSLException, IOException {
        return GetConfiguration.getConfigurationFile(context, server, port, scheme, cookie, userAgent, identifier);
    }

    public static void initializeCertPinning(Map<String, ArrayList<String>> pinnedPublicKeys, boolean isPinningRequired) {
        FirstSeenCertificatePinningManager.getInstance().initialize(pinnedPublicKeys, isPinningRequired);
    }

    /**
     * Gateway address set through setGatewayIP and used by getConfig when the caller passes null.
     */
    private static String mGatewayIPfromCfg;

    /**
     * A null gatewayIP falls back to the value set through setGatewayIP, which is itself null
     * until that is called.
     */
    public static IVPNConfiguration getConfig(byte[] cfg, String gatewayIP) {
        return VPNConfigCommandV16.getConfig(cfg, gatewayIP == null ? mGatewayIPfromCfg : gatewayIP);
    }

    public static void setGatewayIP(String gatewayIP) {
        mGatewayIPfromCfg = gatewayIP;
    }

    public static String getNgsDefaultConfigurationFile(Context context, String server, String identifier) throws UnknownHostException {
        return GetConfiguration.getNgsDefaultConfigurationFile(context, server, identifier);
    }

    /**
     * Holds client-certificate parameters from the start Intent until run() turns them into a key
     * manager; the password array is stored as given.
     */
    private class ClientCertDetails {
        String mCertType;
        String mCertAlias;
        String mCertFileLocation;
        char[] mCertPassword;

        public ClientCertDetails(String certType, String alias, char[] certPwd, String certFileLocation) {
            mCertType = certType;
            mCertAlias = alias;
            mCertFileLocation = certFileLocation;
            mCertPassword = certPwd;
        }
    }
}
