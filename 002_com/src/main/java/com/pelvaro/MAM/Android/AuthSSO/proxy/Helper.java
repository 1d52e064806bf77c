/*
 * Sets up and runs a local HTTPS proxy for the app. Setup configures the trust and
 * client-certificate key managers used by ClientCertSSLSocketFactory, initializes
 * ConnectionParameters from a URL, may probe the server, configures public-key pinning, and then
 * starts an HttpProxy on its own thread. The running proxy lives in the shared static httpsProxy,
 * which every accessor reads. The proxy id is appended to the JVM "http.agent" property, and the
 * request helpers later strip that id, and any Basic Proxy-Authorization credential that carries
 * it, from forwarded requests. All state is static, so the accessors return their defaults until a
 * proxy has been started.
 */
package com.pelvaro.MAM.Android.AuthSSO.proxy;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import com.pelvaro.MAM.Android.AuthSSO.MITM.ClientCertSSLSocketFactory;
import com.pelvaro.MAM.Android.AuthSSO.MITM.HttpConstants;
import com.pelvaro.MAM.Android.AuthSSO.MITM.HttpProxy;
import com.pelvaro.MAM.Android.AuthSSO.MITM.SecureBrowseArgs;
import com.pelvaro.MAM.Android.AuthSSO.MITM.SplitTunnelRules;
import com.pelvaro.MAM.Android.AuthSSO.csreq.ClientCertKeyManager;
import com.pelvaro.MAM.Android.AuthSSO.csreq.CtxX509TrustManager;
import com.pelvaro.MAM.Android.AuthSSO.csreq.Utils;
import com.pelvaro.MAM.Android.AuthSSO.pkop.ClientCert;
import com.pelvaro.MAM.Android.AuthSSO.pkop.MITMLogger;
import com.pelvaro.MAM.Android.AuthSSO.rewritemode.ConnectionParameters;
import com.pelvaro.MAM.Android.AuthSSO.rewritemode.SecureBrowse;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.Header;
import org.apache.http.HttpRequest;

public class Helper
{
    public static final String HTTP_RESPONSE_LINE_407 = "HTTP/1.1 407 Proxy Authentication Required";
    public static final String HTTP_END_OF_LINE       = "\r\n";

    public static final String HEADER_PROXY_AUTHENTICATE   = "Proxy-Authenticate: Basic realm=mitmProxy";
    public static final String HEADER_PROXY_AUTHORIZATION  = "Proxy-Authorization";
    public static final String HEADER_USER_AGENT           = "User-Agent";

    private static MITMLogger logger = MITMLogger.getLogger();
    private static final String TAG  = "MDX-MITM-Helper";

    /**
     * Runs the SecureBrowse task on a one-thread executor while the calling thread loads the app
     * certificate, so both proceed together. It returns false if the task fails, throws or is
     * interrupted.
     */
    private static boolean initSecureBrowse(final Context context, final SecureBrowseArgs args)
    {
        boolean secureBrowseEnabled = false;

        ExecutorService executor = Executors.newFixedThreadPool(1);
        Future<Boolean> future = executor.submit(new SecureBrowse(args.url, args.userAgent, context));

        /* Initialize client cert */
        if (null == ClientCert.getInstance(context).getAppCertificate())
        {
            ClientCert.getInstance(context).fetchAppCert(false);
        }

        try
        {
            // Blocks with no timeout until the SecureBrowse task finishes.
            secureBrowseEnabled = future.get().booleanValue();
        }
        catch (Exception e)
        {
            logger.e(TAG, "Exception caught", e);
        }
        finally
        {
            // Runs on both the success and failure paths, so the worker thread is always released.
            executor.shutdownNow();
        }

        return secureBrowseEnabled;
    }

    /**
     * Initializes the connection parameters from the AG URL and makes sure the app
     * certificate is loaded.
     */
    private static boolean init(final Context context, SecureBrowseArgs args)
    {
        // Never changes, so init returns false only when the URL is null; a malformed URL makes
        // URI.create throw instead.
        boolean bStatus = true;

        if (args.url == null)
        {
            logger.e(TAG, "AG URI not set... cannot start SecureBrowse: " + args.url);
            return false;
        }

        URI uri = URI.create(args.url);
        String vserver = Utils.getServer(uri);
        // A false result from ConnectionParameters.initialize marks the cookie as expired, and
        // initialize then skips starting a new proxy.
        args.bCookieExpired = !ConnectionParameters.initialize(vserver, uri.getHost(),
            Utils.getPortFromURI(443, uri), uri.getScheme(), args.cookie,
            args.userAgent);

        /* Initialize client cert */
        if (null == ClientCert.getInstance(context).getAppCertificate())
        {
            ClientCert.getInstance(context).fetchAppCert(false);
        }
        return bStatus;
    }

    public static boolean initialize(final Context context, final String id,
            final SecureBrowseArgs args, final boolean enableProxyAuthenticate)
    {
        // These statics are stored before anything else, so willHostnameTunnel and
        // removeProxyIdFromHttpRequest see the new arguments even if setup later returns false.
        Helper.mSecureBrowseArgs = args;
        Helper.bDebugEnabled = args.debugEnabled;
        Helper.mAppContext = context;

        /*
         * Set the trust manager from the user accepted certificates, or one that trusts all
         * certs depending upon the trustAll flag.
         */
        if (args.userAcceptedCertKeyStore != null && args.userAcceptedCertKeyStorePassword != null)
        {
            // Uses the user-accepted PKCS12 store only when both the bytes and the password are
            // present. If loading fails, that overload falls back to setTrustManager(false).
            setTrustManager(args.userAcceptedCertKeyStore, args.userAcceptedCertKeyStorePassword);
        }
        else
        {
            // A true trustAllCerts installs the trust-all manager; false passes null to the socket
            // factory instead of a manager.
            setTrustManager(args.trustAllCerts);
        }

        // Set the key manager
        ClientCertSSLSocketFactory.setKeyManager(ClientCertKeyManager.getKeyManager(context, null));

        final boolean bStatus = init(context, args);
        if (!bStatus)
        {
            logger.d(TAG, "SecureBrowse not enabled on server");
            // Reached only when args.url is null.
            return false;
        }
        else
        {
            if (args.cookie == null)
            {
                // The probe runs only when no cookie was supplied. Its result is only logged, so
                // initialize still returns true when the server reports the feature as disabled.
                final boolean secureBrowseEnabled = initSecureBrowse(context, args);
                if (!secureBrowseEnabled)
                {
                    logger.e(TAG, "SecureBrowse not enabled on server (2)");
                }
            }

            // Pinning is required exactly when keys are supplied. Either call first clears the
            // pins from any earlier initialization.
            if (args.pinnedPublicKeys == null)
            {
                FirstSeenCertificatePinningManager.getInstance().initialize(null, (false));
            }
            else
            {
                FirstSeenCertificatePinningManager.getInstance().initialize(args.pinnedPublicKeys, (true));
            }

            // With an expired cookie no proxy is started; any existing httpsProxy, or null, is
            // left in place and only logged.
            if (args.bCookieExpired)
            {
                final ConnectionParameters connectionParameters = ConnectionParameters.getInstance();
                if (connectionParameters != null)
                {
                    if (connectionParameters.getLoginInProgress())
                    {
                        logger.d(TAG, "Cookie not updated in MITM");
                    }
                    else
                    {
                        logger.d(TAG, "Cookie updated in MITM, proxy = " + httpsProxy);
                    }
                }
                else
                {
                    logger.d(TAG, "Connection params is null");
                }

            }
            else
            {
                logger.d(TAG, "Starting proxy");
                startProxy(context, id, enableProxyAuthenticate, args);
            }
            return true;
        }
    }

    /**
     * A lighter setup path: it skips trust setup, the probe and pinning, and always returns true.
     * ConnectionParameters is initialized only when not direct, and the proxy is started only when
     * proxyByAppDefault is set.
     */
    public static boolean initializeForWH(final boolean direct,
                                          final boolean modeSwitching,
                                          final URI uri,
                                          final String userAgent,
                                          final Context context,
                                          final String id,
                                          final String cookie,
                                          final boolean proxyByAppDefault,
                                          final boolean enableProxyAuthenticate,
                                          final SplitTunnelRules rules,
                                          final boolean fipsMode)
    {
        Helper.mAppContext = context;

        if (!direct)
        {
            String server = Utils.getServer(uri);
            int port = Utils.getPortFromURI(443, uri);
            ConnectionParameters.initialize(server, uri.getHost(),
                                            port, uri.getScheme(),
                                            cookie, userAgent);
        }

        if (proxyByAppDefault)
        {
            // These arguments are freshly built with no URL, cookie or pins. mSecureBrowseArgs is
            // not assigned here, so willHostnameTunnel keeps using whatever an earlier initialize
            // stored.
            SecureBrowseArgs args = new SecureBrowseArgs();
            args.direct = direct;
            args.modeSwitching = modeSwitching;
            args.splitTunnelRules = rules;
            args.fipsMode = fipsMode;

            startProxy(context, id, enableProxyAuthenticate, args);
        }

        return true;
    }

    /**
     * @param aKeyStore       key store of user trusted certs
     * @param aKeyStorePwd    password
     */
    private static void setTrustManager(byte[] aKeyStore, char[] aKeyStorePwd)
    {
        // Any failure in loading the store or building the trust manager falls through to the
        // catch block.
        try
        {
            final InputStream inputStream = new ByteArrayInputStream(aKeyStore);

            final KeyStore.ProtectionParameter prot = new KeyStore.PasswordProtection(aKeyStorePwd);
            // Builds an empty PKCS12 store from the default provider, protected by the given
            // password. load then fills it from the bytes using the same password.
            final KeyStore.Builder builder = KeyStore.Builder.newInstance("PKCS12", null, prot);
            final KeyStore keyStore = builder.getKeyStore();
            keyStore.load(inputStream, aKeyStorePwd);

            // Set the established trust
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Only the certificates in the loaded store become trust anchors for the factory's
            // managers.
            tmf.init(keyStore);

            CtxX509TrustManager trustManager = new CtxX509TrustManager(tmf.getTrustManagers(), null);
            ClientCertSSLSocketFactory.setTrustManager(new X509TrustManager[] {trustManager});
        }
        catch (Exception e)
        {
            logger.e(TAG, "Unable to load user accepted certificates, using default trust", e);
            setTrustManager(false);
        }
    }

    /* Set the trust manager only if trustAll is enabled. */
    private static void setTrustManager(boolean trustAll)
    {
        // No other manager is set here; what the socket factory does with null is decided there.
        ClientCertSSLSocketFactory.setTrustManager((trustAll ? HttpConstants.getTrustAllManager() : null));
    }

    private static void startProxy(Context context, String id, boolean enableProxyAuthenticate,
                                   SecureBrowseArgs sbArgs)
    {
        // Holds the server FQDN when ConnectionParameters exists, and is empty otherwise.
        ArrayList<String> cgcHosts = new ArrayList<String>();
        if (ConnectionParameters.getInstance() != null)
        {
            cgcHosts.add(ConnectionParameters.getInstance().getServerFQDN());
        }
        // Must run before httpsProxy is replaced, because it reads the previous proxy's id through
        // getId. For example, "Dalvik/2.1X1" with old id "X1" becomes "Dalvik/2.1", and then the
        // new id "X2" gives "Dalvik/2.1X2". In the reverse order the old id would stay in the
        // property.
        restoreJavaHttpAgent();
        httpsProxy = new HttpProxy(context, id, cgcHosts, enableProxyAuthenticate, sbArgs);
        updateJavaHttpAgent(id);
        // The proxy runs on a new thread, so startProxy returns without waiting for it to begin
        // listening.
        new Thread(httpsProxy).start();
    }

    public static boolean isSocketClosed()
    {
        // Copying the field to a local once means a concurrent reassignment cannot turn it null
        // between the check and the call. With no proxy, the socket counts as closed.
        final HttpProxy proxy = httpsProxy;
        return proxy != null ? proxy.isSocketClosed() : true;
    }

    public static void closeSocket()
    {
        final HttpProxy proxy = httpsProxy;
        if (proxy != null)
        {
            proxy.closeSocket();
        }
    }

    public static int getPort()
    {
        final HttpProxy proxy = httpsProxy;
        // Returns -1 when no proxy has been started; getLoopbackPort below does the same.
        return proxy != null ? proxy.getPort() : -1;
    }

    public static String getId()
    {
        final HttpProxy proxy = httpsProxy;
        return proxy != null ? proxy.getId() : null;
    }

    public static int getLoopbackPort()
    {
        final HttpProxy proxy = httpsProxy;
        return  proxy != null ? proxy.getLoopbackPort() : -1;
    }

    public static boolean willHostnameTunnel(final String hostname)
    {
        // Returns false when no arguments were stored or no split-tunnel rules were given.
        return mSecureBrowseArgs != null && mSecureBrowseArgs.splitTunnelRules != null
                ? mSecureBrowseArgs.splitTunnelRules.shouldTunnel(hostname)
                : false;
    }

    /*
     * Realm and authentication type used for the local proxy's Basic authentication
     */
    public static final String MITM_PROXY_REALM                = "mitmProxy";
    private static final String MITM_PROXY_AUTHENTICATION_TYPE = "Basic";

    public static boolean isMitmProxyAuthRequest(final String host, final String realm)
    {
        logger.d(Helper.TAG, "ProxyAuthRequest: host=" + host + ", realm=" + realm);
        // Only the realm decides the result, compared case-insensitively; the host is only logged.
        return MITM_PROXY_REALM.equalsIgnoreCase(realm);
    }

    public static void removeProxyIdFromHttpRequest(HttpRequest httpRequest)
    {
        // mAppContext is set by both initialize paths, so nothing is stripped before either has
        // run.
        if (null != mAppContext)
        {
            removeProxyIdFromUserAgentHeader(httpRequest);
            removeMitmProxyAuthorizationHeader(httpRequest);
        }
    }

    private static void removeProxyIdFromUserAgentHeader(HttpRequest httpRequest)
    {
        // Only the first User-Agent header is checked. setHeader then replaces every User-Agent
        // header with the cleaned value, for example "Mozilla/5.0ABC" with id "ABC" becomes
        // "Mozilla/5.0".
        Header userAgentHeader = httpRequest.getFirstHeader(HEADER_USER_AGENT);
        if (userAgentHeader != null)
        {
            String proxyId = Helper.getId();
            String userAgentValue = userAgentHeader.getValue();
            if (!TextUtils.isEmpty(proxyId) && userAgentValue.contains(proxyId))
            {
                // set the original user agent
                httpRequest.setHeader(HEADER_USER_AGENT,
                                      userAgentValue.replaceAll(proxyId, ""));
            }
        }
    }

    /**
     * Check for the Proxy-Authorization header in the request. If it carries the proxy id, remove it.
     * */
    private static void removeMitmProxyAuthorizationHeader(final HttpRequest httpRequest)
    {
        // A value with commas is rebuilt without its matching parts. That header is removed and
        // re-added even when nothing matched, which moves it to the end of the header list. A
        // single value is dropped entirely when it carries the proxy id.
        Header[] headers = httpRequest.getHeaders(HEADER_PROXY_AUTHORIZATION);
        if (null != headers)
        {
            for (Header hdr : headers)
            {
                final String headerValue = hdr.getValue();
                if (headerValue != null)
                {
                    if (headerValue.contains(","))
                    {
                        httpRequest.removeHeader(hdr);
                        httpRequest.addHeader(HEADER_PROXY_AUTHORIZATION,
                                              handleMultiValueHeader(hdr));
                        logger.d(TAG, "Cleared mitmProxy content from request headers...");
                    }
                    else if (containsProxyAuthorization(headerValue))
                    {
                        httpRequest.removeHeader(hdr);
                        logger.d(TAG, "Removed mitmProxy Authorization header...");
                    }
                }
            }
        }
    }

    private static String handleMultiValueHeader(Header header)
    {
        // The split keeps spaces, so ", Basic abc" yields " Basic abc". The last-two-token check
        // in containsProxyAuthorization still works on it. If every part matches, the result is an
        // empty string and the header is re-added with an empty value.
        String[] values = header.getValue().split(",");
        StringBuilder resultingHeaderValue = new StringBuilder();
        for (String value : values)
        {
            if(!containsProxyAuthorization(value))
            {
                // Adds a comma only between non-empty kept parts, so removing the first part
                // leaves no leading comma.
                if (resultingHeaderValue.length() > 0 && !value.isEmpty())
                {
                    resultingHeaderValue.append(",");
                }
                resultingHeaderValue.append(value);
            }
        }
        return resultingHeaderValue.toString();
    }

    public static boolean containsProxyAuthorization(String headerValue)
    {
        // The value is split on single spaces and only the last two tokens are used. The
        // second-to-last must be "Basic" in any case, and the last is decoded. For example "Basic
        // dXNlcg==" gives "Basic" and "dXNlcg==".
        String[] headerValues = headerValue.split(" ");
        String proxyId = Helper.getId();

        // Needs at least two tokens and a known proxy id; otherwise the value is not treated as
        // the proxy's credential.
        if(headerValues.length > 1 && !TextUtils.isEmpty(proxyId))
        {
            if (!MITM_PROXY_AUTHENTICATION_TYPE.equalsIgnoreCase(headerValues[headerValues.length - 2]))
            {
                return false;
            }
            return containsProxyId(headerValues[headerValues.length - 1], proxyId);
        }
        return false;
    }

    private static boolean containsProxyId(String encodedValue, String proxyId)
    {
        byte[] decodedBytes = Base64.decode(encodedValue.getBytes(), Base64.DEFAULT);

        if(decodedBytes != null)
        {
            // Decodes with the platform default charset. This is a substring test, so any decoded
            // credential that contains the id matches.
            String headerValue = new String(decodedBytes);
            return headerValue.contains(proxyId);
        }
        return false;
    }

    static final String JAVA_HTTP_AGENT = "http.agent";

    static void updateJavaHttpAgent(String id)
    {
        // The id is appended with no separator, and when the property is empty or unset the id
        // becomes the whole value.
        String userAgent = System.getProperty(JAVA_HTTP_AGENT);
        if (!TextUtils.isEmpty(userAgent))
        {
            // append ID to user agent
            userAgent += id;
        }
        else
        {
            // no original user agent
            userAgent = id;
        }
        System.setProperty(JAVA_HTTP_AGENT, userAgent);
    }

    static void restoreJavaHttpAgent()
    {
        String proxyId = Helper.getId();
        // Nothing is stripped until a proxy with a non-empty id exists. replaceAll removes every
        // occurrence and reads the id as a regular expression pattern.
        if (!TextUtils.isEmpty(proxyId))
        {
            String userAgent = System.getProperty(JAVA_HTTP_AGENT);
            if (!TextUtils.isEmpty(userAgent) && userAgent.contains(proxyId))
            {
                userAgent = userAgent.replaceAll(proxyId, "");
                System.setProperty(JAVA_HTTP_AGENT, userAgent);
            }
        }
    }

    public static Pair<String, String>       mUserAgent;

    /**
     * Copied from args.debugEnabled by initialize.
     */
    public static boolean                    bDebugEnabled                             = false;
    public static SecureBrowseArgs           mSecureBrowseArgs                         = null;
    public static byte[]                     mHalfKey                                  = null;

    private static Context mAppContext = null;

    /**
     * Replaced on each startProxy. The accessors above copy it to a local before using it.
     */
    public static HttpProxy                  httpsProxy                                = null;
}
