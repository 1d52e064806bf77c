package com.pelvaro.work.http;

import com.pelvaro.sdk.ssl.CitrixSSLException;
import com.pelvaro.sdk.ssl.androidnative.CitrixSSLSocketFactory;
import com.pelvaro.work.certificatehandling.AcceptUserSelectedCertsFtuTrustManager;
import com.pelvaro.work.certificatehandling.X509CtxStrictHostNameVerifier;
import com.pelvaro.work.deliveryservices.utilities.HttpRequestParameters;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.util.httputilities.HttpClientSocketFactory;
import com.pelvaro.work.util.httputilities.UserAgentHelper;
import com.tellelin.autodiscovery.DiscoveryManager;
import com.tellelin.monitor.Monitor;

import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpVersion;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

/**
 * Factory class for constructing HTTP Clients.
 */

public class HttpFactory {

	private static final Logger m_logger = Logger
	.getLogger(HttpFactory.class);
	
    /**
     * Creates an HTTP Client with custom trust, custom key, connection timeouts and 
     * Cookie behaviour.
     * @param trustManager trust manager for SSL
     * @param keyManager key manager for SSL
     * @param connectionTimeout connect timeout. Milliseconds
     * @param socketTimeout socket timeout. Milliseconds.
     * @param enableGzip Whether the Client should accept content associated with GZIP HTTP content encoding
     * @param followRedirects Whether the client should automatically follow redirects for get and head requests
     * @param useCustomCookieHandler Whether the client should use custom Citrix Cookie handler for management of cookie
     * @param useClientCert Whether the client should use client cert for SSL client authentication.
     * @param userAgentString User-Agent string to be passed in HTTP requests, unless overridden at request level
     * @param cookieStore store in which cookies are managed.
     * @return HttpClient 
     * @throws NoSuchAlgorithmException
     * @throws KeyStoreException
     */
    public static HttpClient createHttpClient(
            X509TrustManager trustManager, KeyManager keyManager,
            int connectionTimeout, int socketTimeout, boolean enableGzip,
            boolean followRedirects, boolean useCustomCookieHandler, 
            boolean useClientCert, String userAgentString, CookieStore cookieStore) throws NoSuchAlgorithmException,
            KeyStoreException {

        // Builds a client from caller-supplied key and trust managers. Interceptors and the cookie
        // store are applied last, on the finished client.
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        // Only a value of exactly 0 is replaced by a default: 10000 ms (10 s) to connect and 60000
        // ms (60 s) to read. Negative values pass through unchanged.
        HttpConnectionParams.setConnectionTimeout(params,
                connectionTimeout==0 ? 10000: connectionTimeout);
        HttpConnectionParams.setSoTimeout(params,
                socketTimeout==0 ? 60000: socketTimeout);
        params.setParameter(ClientPNames.HANDLE_REDIRECTS, followRedirects);
        // A null userAgentString falls back to the device-based string from UserAgentHelper.
        HttpProtocolParams.setUserAgent(params, userAgentString == null
                ? UserAgentHelper.getUserAgentString():userAgentString);

        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory
                .getSocketFactory(), 80));
        HttpClientSocketFactory sslSocketFactoryWithCertificates = new HttpClientSocketFactory(keyManager, trustManager);
        sslSocketFactoryWithCertificates.setHostNameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
        // The supplied key manager is used for SSL client authentication only when useClientCert
        // is true.
        sslSocketFactoryWithCertificates.setUseClientCert(useClientCert);
        schemeRegistry.register(new Scheme("https", sslSocketFactoryWithCertificates, 443));

        // ThreadSafeClientConnManager lets one client be shared by several threads.
        ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(
                params, schemeRegistry);

        DefaultHttpClient client = new DefaultHttpClient(manager, params);
        if(useCustomCookieHandler){
          HttpUtils.addCtxCookieInterceptor(client);
        }
        if(enableGzip){
	      HttpUtils.addGzipInterceptor(client);
        }
        // The caller's store replaces the client's default, so clients built with the same store
        // share cookies.
        client.setCookieStore(cookieStore);
        return client;
    }

    /**
     * Creates a default HTTP Client  using device trust/key store, default connection/socket timeouts.
     * User-Agent string is generated based on device/OS
     * @return HttpClient
     */
    public static HttpClient createDefaultClient(){

        // Fixed 10 s connect and 60 s read timeouts, redirects off, and device trust through the
        // stock SSLSocketFactory. The cookie interceptor is always added; gzip is never added.
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpConnectionParams.setConnectionTimeout(params, 10000);
        HttpConnectionParams.setSoTimeout(params, 60000);
        params.setParameter(ClientPNames.HANDLE_REDIRECTS, false);
        HttpProtocolParams.setUserAgent(params, UserAgentHelper.getUserAgentString());

        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        // In Apache HttpClient, getSocketFactory() returns a shared default instance, so the
        // verifier set here applies to every user of that instance.
        SSLSocketFactory sslSocketFactoryWithCertificates = SSLSocketFactory.getSocketFactory();
        sslSocketFactoryWithCertificates.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
        schemeRegistry.register(new Scheme("https", sslSocketFactoryWithCertificates, 443));

        ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(params, schemeRegistry);

        DefaultHttpClient client = new DefaultHttpClient(manager, params);
        HttpUtils.addCtxCookieInterceptor(client);
        return client;
    }

    /**
     * Creates a simple Http Client with default timeouts and browser-compatible host name verification.
     * @return HttpClient
     * @throws NoSuchAlgorithmException
     * @throws KeyStoreException
     */
    public static HttpClient createSimpleClient() throws NoSuchAlgorithmException,
            KeyStoreException {

        // No key or trust manager, and no interceptors. Redirects, user agent and cookies stay at
        // library defaults.
        BasicHttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpConnectionParams.setConnectionTimeout(params, 10000);
        HttpConnectionParams.setSoTimeout(params, 60000);

        HttpClientSocketFactory socketFactory = new HttpClientSocketFactory((KeyManager) null, (X509TrustManager) null);
        socketFactory.setHostNameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory
                .getSocketFactory(), 80));
        registry.register(new Scheme("https", socketFactory, 443));

        ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(
                params, registry);
        return new DefaultHttpClient(cm, params);

    }
    
    /***********************************************************************************
    /***********************************************************************************
    * Purpose: To create Http client instance with given Http request parameters
    * Arguments: HttpRequestParameters parameters
    * Return Type: DefaultHttpClient
    /**********************************************************************************/	

	public static DefaultHttpClient getHttpClient(HttpRequestParameters parameters) throws Exception {
		// Timeouts are taken from parameters as they are, with no zero default. In HttpClient a
		// timeout of 0 means wait without limit.
		BasicHttpParams params = new BasicHttpParams();
    	HttpConnectionParams.setConnectionTimeout(params,	
    			parameters.getTimeout());
		HttpClientParams.setRedirecting(params, parameters.isRedirectionEnabled());
		HttpConnectionParams.setSoTimeout(params,
				parameters.getReadTimeout());
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
		final SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		//Get the CitrixSSLSocketFactory instance
		CitrixSSLSocketFactory citrixSSLSocketFactory = HttpFactory.getCitrixSSLSocketFactory();
		//Clear the trust and key manager added previous(In case multiple http session)
		citrixSSLSocketFactory.clearTrustManagers();
		// Clearing first means the factory holds only this call's key manager and the FTU trust
		// manager, not ones added by earlier calls.
		citrixSSLSocketFactory.clearKeyManagers();
		if(parameters.getKeyManager() != null){
			//Disable SSL session reuse for mutual SSL
			citrixSSLSocketFactory.addKeyManager(parameters.getKeyManager());
			m_logger.d("keyManager is not null, so disable session-reuse");
			// Session reuse is off whenever a key manager is given and on otherwise. Every call
			// sets it, so the previous call's choice never carries over.
			citrixSSLSocketFactory.enableSessionReuse(false);
		}
		else{
			m_logger.d("keyManager is null, so enable session-reuse");
			citrixSSLSocketFactory.enableSessionReuse(true);
		}
		/* Accept any user selected certs for ftu discovery */
	    if (!DiscoveryManager.getUseCustomCA(Monitor.getAppContext())) {
	        // Skipped when a custom CA is configured, so no extra trust manager is added in that
	        // case.
	        citrixSSLSocketFactory.addTrustManager(new AcceptUserSelectedCertsFtuTrustManager());
	    }		
		
		schemeRegistry.register(new Scheme("https", citrixSSLSocketFactory, 443));
		// Unlike the other builders, no gzip or cookie interceptor is added here.
		return HttpFactory.createHttpClient(schemeRegistry, params);
	}	    
    
    /*******************************************************************************************************
    * End method : getHttpClient
    /******************************************************************************************************/

	
    /*******************************************************************************************************
    * Begin Method: getCitrixSSLSocketFactory
    * Purpose: To return CitrixSSLSocketFactory. To get the key/trust store set for Https connection use this
    * 			to set/get key/trust store  
    * Argument  : None
    * Return Type : CitrixSSLSocketFactory
    *******************************************************************************************************/
	public static CitrixSSLSocketFactory getCitrixSSLSocketFactory() throws CitrixSSLException{
		CitrixSSLSocketFactory socketFactory = CitrixSSLSocketFactory.getSocketFactory();
		// Every call resets the protocol version, so a caller's change to it lasts only until the
		// next call.
		socketFactory.setProtocolVersion(14);
		return socketFactory;
	}
    /*******************************************************************************************************
    * End method : getCitrixSSLSocketFactory
    /******************************************************************************************************/	
	
	
    /******************************************************************************************************/

    /**
     * Creates an HTTP Client which accepts any user selected certificates, unless a custom CA is in use.
     */
    public static HttpClient createHttpClientWhichAcceptsUserSelectedCerts(int connectionTimeout, String userAgentString) throws NoSuchAlgorithmException,
            KeyStoreException {
        HttpRequestParameters httpRequestParameters = new HttpRequestParameters();
        httpRequestParameters.setUserAgent(userAgentString);
        httpRequestParameters.setTimeout(connectionTimeout);
        AcceptUserSelectedCertsFtuTrustManager ftuTrustManager = null;
        if (!DiscoveryManager.getUseCustomCA(Monitor.getAppContext())) {
            // Stays null when a custom CA is configured. The factory then receives a null trust
            // manager, as in createSimpleClient.
            ftuTrustManager = new AcceptUserSelectedCertsFtuTrustManager();
        }
        HttpClientSocketFactory customFactory = new HttpClientSocketFactory((KeyManager)null, ftuTrustManager);
        customFactory.setHostNameVerifier(new X509CtxStrictHostNameVerifier());
        customFactory.setUseClientCert(false);
        
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory
                .getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", customFactory, 443));

        // The connect timeout is used as given, with no zero default. The read timeout is fixed at
        // 60 s.
        DefaultHttpClient httpClient = createHttpClient(connectionTimeout, 60000, userAgentString, schemeRegistry);
        HttpUtils.addGzipInterceptor(httpClient);
        HttpUtils.addCtxCookieInterceptor(httpClient);
        return httpClient;
    }

    /**********************************************************************************************************/
    
    /**
     * Creates an HTTP Client which uses custom key and trust manager for client authentication.
     * @param keyManager key manager for SSL
     * @param trustManager trust manager for SSL
     * @param connectionTimeout connect timeout. Milliseconds
     * @param socketTimeout socket timeout. Milliseconds.
     * @return HttpClient 
     */
    public static HttpClient createHttpClientWithCustomClientAuth(KeyManager[] keyManager, X509TrustManager[] trustManager, int connectionTimeout, int socketTimeout) {
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory
                .getSocketFactory(), 80));
        
        HttpClientSocketFactory customFactory = new HttpClientSocketFactory(keyManager, trustManager);
        customFactory.setHostNameVerifier(new X509CtxStrictHostNameVerifier());
        // Client certificates follow whether an array was supplied. A non-null but empty array
        // still turns them on.
        if(keyManager != null){
        	customFactory.setUseClientCert(true);
        }else{
        	customFactory.setUseClientCert(false);
        }
        schemeRegistry.register(new Scheme("https", customFactory, 443));

        // A null user agent selects the device-based string inside the helper below.
        DefaultHttpClient httpClient = createHttpClient(connectionTimeout, socketTimeout, null, schemeRegistry);
        HttpUtils.addCtxCookieInterceptor(httpClient);
        return httpClient;
    }

    /**
     * Timeouts are applied exactly as given, so 0 means no limit.
     */
    private static DefaultHttpClient createHttpClient(int connectionTimeout,
            int socketTimeout, String userAgentString,
            SchemeRegistry schemeRegistry) {

        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpConnectionParams.setConnectionTimeout(params, connectionTimeout);
        HttpConnectionParams.setSoTimeout(params, socketTimeout);
        if(userAgentString != null){
        	HttpProtocolParams.setUserAgent(params, userAgentString);
        }else{
        	HttpProtocolParams.setUserAgent(params, UserAgentHelper.getUserAgentString());
        }

        return createHttpClient(schemeRegistry, params);
    }

    /**
     * Each client gets its own pooled, thread-safe connection manager. Pools are never shared
     * between clients.
     */
    private static DefaultHttpClient createHttpClient(SchemeRegistry registry,
            HttpParams params) {
        ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(
                params, registry);
        return new DefaultHttpClient(manager, params);
    }
}
