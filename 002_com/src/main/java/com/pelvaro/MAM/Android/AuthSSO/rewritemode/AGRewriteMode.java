/*
 * Fetches a rewrite-mode string from a gateway with two HTTP GETs. The first goes to a translated
 * URL with redirects disabled and must answer 302; its cookies, host, port, scheme and user agent
 * are then stored in the ConnectionParameters singleton. The second goes to the rewrite service
 * path on that stored host, carries the stored cookie and user agent, and a 200 body is returned
 * as text. Each GET builds its own client whose HTTPS scheme uses key managers that are told the
 * target host only for that call.
 */
package com.pelvaro.MAM.Android.AuthSSO.rewritemode;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelvaro.MAM.Android.AuthSSO.MITM.ClientCertSSLSocketFactory;
import com.pelvaro.MAM.Android.AuthSSO.csreq.CSSSLSocketFactory;
import com.pelvaro.MAM.Android.AuthSSO.csreq.CtxX509KeyManager;
import com.pelvaro.MAM.Android.AuthSSO.csreq.Utils;
import com.pelvaro.MAM.Android.AuthSSO.pkop.MDXProvider;
import com.pelvaro.MAM.Android.AuthSSO.pkop.MITMLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Map;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;

/*
 * Fetches the rewrite mode from the Access Gateway
 */
public class AGRewriteMode {
	private Context mContext;
	private String mTranslatedUrl;
	private String mUseragent;
	/**
	 * The installed version of this package goes into the fallback user agent; the next constant
	 * is used when the package is not installed.
	 */
	private static final String ME_AT_WORK = "com.pelvaro.work";
	private static final String ME_AT_WORK_VERSION = "8.5.0";
	private static final String REWRITE_SERVICE = "/AGServices/rewriteMode";

    private static final String TAG = "MDX-MITM-AGRewriteMode";
	
	private static MITMLogger logger = MITMLogger.getLogger();

	public AGRewriteMode(String translatedurl, String userAgent, Context context) {
		mTranslatedUrl = translatedurl;
		mContext = context;
		mUseragent = userAgent;
	}

	/**
	 * Returns null when no translated URL is available, when a request fails, or when the second
	 * response is not 200.
	 */
	public String getRewriteMode() {
		if (TextUtils.isEmpty(mTranslatedUrl) || TextUtils.isEmpty(mUseragent)) {
			// if not passed as parameters will attempt to compute here
			Bundle bundle = MDXProvider.getTranslatedUrl(mContext, REWRITE_SERVICE, false, true);
			// If either value was empty, both are replaced from the bundle, so a passed-in user
			// agent is discarded when the URL was missing.
			mTranslatedUrl  = bundle.getString("translatedurl");
			mUseragent = bundle.getString("User-Agent");

		}
		if (!TextUtils.isEmpty(mTranslatedUrl)) {
			HttpGet request = new HttpGet(mTranslatedUrl);
			if (!TextUtils.isEmpty(mUseragent)) {
				request.addHeader("User-Agent",  mUseragent);
			}
			else {
				// Without a user agent, the second request would later copy a missing header value
				// from ConnectionParameters, since updateConnectionParams reads this header.
				request.addHeader("User-Agent", getUserAgent());
			}

			try {
				return sendRequest(request);
			}catch(Exception e){
				logger.e(TAG, "Request to AG. Exception", e); 
				// Only an SSLException leads to a retry, and only once: Utils must report the
				// client-certificate case as handled and the exception must not count as an IO
				// exception. Other exceptions end with null.
				if (e instanceof SSLException) {
					if (Utils.handleClientCertException(mContext, true, (SSLException)e)
							&& !Utils.isIOException((SSLException)e)) {
						// got cert from wh
						try {
							logger.i(TAG, "Retrying request to AG with new cert");
							return sendRequest(request);
						}catch (ClientProtocolException re) {
			            	logger.e(TAG, "Retry request to AG failed", re);                
			            } catch (IOException re) {
			            	logger.e(TAG, "Retry request to AG failed", re);                
			            }
					}
					else {
						logger.i(TAG, "Not a cleint cert exception or Cert fetch from WH failed");
					}
				}
			}
		}
        return null;
	}

	private String sendRequest(HttpGet request) throws ClientProtocolException, IOException {
		// Don't let the client follow the redirect so the 302 response
		// can be used to record the connection parameters
		request.getParams().setParameter(
				ClientPNames.HANDLE_REDIRECTS, false);

		// With retry true, getResponse throws an IOException for any status other than 302, even
		// 200. So the second request runs only after updateConnectionParams has filled
		// ConnectionParameters. The body of this first response is discarded.
		getResponse(request,true);

		// Repackage a request for the rewrite service on the gateway host
		request = new HttpGet(getRewriteUrl());
		addHeader(request);
		return getResponse(request,false);
	}

	private String getUserAgent() {
		// Build a user agent string
		String version = Build.VERSION.RELEASE;
		String display = Build.DISPLAY;

		return "CitrixReceiver/" + getVersionString() + " Android/" + version
				+ " " + display;
	}

	private String getVersionString() {
		String ret = null;
		try {
			// Gives versionName of the installed package; NameNotFoundException falls back to the
			// fixed version constant.
			ret = mContext.getPackageManager().getPackageInfo(ME_AT_WORK, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
            logger.e(TAG, "Package not found", e);
			ret = ME_AT_WORK_VERSION;
		}

		return ret;
	}

	private String getResponse(HttpGet request,  boolean retry) throws ClientProtocolException,
	IOException {
		InputStream input = null;
		String ret = null;

		// A new client for every call means the first call's cookies reach the second call only
		// through ConnectionParameters.
		DefaultHttpClient mClient = new DefaultHttpClient();

		int responseStatus = 0;
		HttpEntity entity;
		HttpResponse response;

		KeyManager[] keyManagers = ClientCertSSLSocketFactory.getKeyManager();

		// Each CtxX509KeyManager is given the request host so it can pick a certificate for it;
		// the finally block resets it to null, even on failure.
		for (KeyManager km : keyManagers) {
			if (km instanceof CtxX509KeyManager) {
				((CtxX509KeyManager) km).setServer(request
						.getURI().getHost());
			}
		}

		// register HTTPS scheme using the custom SSL socket factory
		CSSSLSocketFactory css = new CSSSLSocketFactory(keyManagers, ClientCertSSLSocketFactory.getTrustManager());
		// The port comes from Utils with 443 passed as the default, so the scheme matches the port
		// this request targets.
		Scheme https = new Scheme("https", css, Utils.getPortFromURI(443, request.getURI()));
		mClient.getConnectionManager().getSchemeRegistry().register(https);

		try {
			response = mClient.execute(request);
			responseStatus = response.getStatusLine().getStatusCode();

			if (responseStatus != HttpStatus.SC_OK) {
				if (responseStatus == HttpStatus.SC_MOVED_TEMPORARILY) {
					// retry marks the first, redirect-expected request; only that call records
					// connection parameters.
					if (retry) { //otherwise, return ret=null
						updateConnectionParams(mClient, request);
					}
				} else if (responseStatus == HttpStatus.SC_UNAUTHORIZED) {
					logger.i(TAG, "Session timeout on server");
				} else if (responseStatus == HttpStatus.SC_FORBIDDEN) {
					if (retry) {
						logger.d(TAG, "One time url timeout try again - May be network delay");
					}
				}  else if (responseStatus == 480) {
					logger.i(TAG, "This logon exceeds the maximum number of allowed users.");
				}  else {
					logger.i(TAG, "Server returned " + responseStatus);
				}
			} else {
				entity = response.getEntity();
				if (entity != null) {
					input = entity.getContent();
					ByteArrayOutputStream content = new ByteArrayOutputStream();
					byte[] buffer = new byte[512];
					int readBytes = 0;
					while ((readBytes = input.read(buffer)) != -1) {
						content.write(buffer, 0, readBytes);
					}			
					entity.consumeContent();
					// Bytes are decoded with the platform default charset.
					ret = new String(content.toByteArray());
                }
            }

            // The throw sits inside the try, so key-manager reset and client shutdown still run.
            if(retry && responseStatus != HttpStatus.SC_MOVED_TEMPORARILY) {
                throw new IOException("MDX-MITM-AGRewriteMode" + "Translated Url didn't redirect with 302,it returned " + Integer.toString(responseStatus));
            }
		} finally {
			for (KeyManager km : keyManagers) {
				if (km instanceof CtxX509KeyManager) {
					((CtxX509KeyManager) km).setServer(null);
				}
			}
			// The nested finally shuts the connection manager down even if closing the stream
			// throws.
			try {
				if (input != null) {
					input.close();
				}
			} finally {
				mClient.getConnectionManager().shutdown();
			}
		}
		return ret;
	}

	/*
	 * Utility method to update connection parameters
	 */
	private void updateConnectionParams(DefaultHttpClient httpClient,
			HttpGet request) {
		URI uri = request.getURI();
		int port = Utils.getPortFromURI(443,uri);
		String server = Utils.getServer(uri);

		//Initialize Connection params singleton
		ConnectionParameters.initialize(server, uri.getHost(), port,uri.getScheme(), getCookie(httpClient), request.getFirstHeader("User-Agent").getValue());

	}

	private String getCookie(DefaultHttpClient httpClient) {
		// Extract session cookie
		CookieStore store = httpClient.getCookieStore();
		ListIterator<Cookie> cookies = store.getCookies().listIterator();
		StringBuffer sessionCookie = new StringBuffer();
		// Every cookie in the store is joined as name=value followed by a semicolon; for cookies
		// a=1 and b=2 the result is "a=1;b=2;". An empty store yields an empty string.
		while (cookies.hasNext()) {
			Cookie c = cookies.next();
			sessionCookie.append(c.getName());
			sessionCookie.append("=");
			sessionCookie.append(c.getValue());
			sessionCookie.append(";");
		}
		return sessionCookie.toString();
	}
	/* Utility method to add additional header to the request
	 * 
	 */
	private void addHeader(HttpGet request) {
		Map<String, String> header = getHeaders();
		Iterator it = header.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry pairs = (Map.Entry) it.next();
			request.addHeader((String) pairs.getKey(), (String) pairs.getValue());
		}
	}

	private Map<String, String> getHeaders() {
		// Headers for the rewrite service request
		Map<String, String> header = new HashMap<String, String>();
		// Both values come from the singleton filled during the first request; a HashMap gives no
		// fixed header order.
		header.put("Cookie", ConnectionParameters.getInstance().getCookie());
		header.put("User-Agent",ConnectionParameters.getInstance().getUserAgent());
		return header;
	}

	private String getRewriteUrl() {
		HttpHost host = ConnectionParameters.getInstance().getHost();
		int port = host.getPort() != -1 ? host.getPort() : 443;
		String baseUrl = host.getSchemeName()
				+ "://"
				+ host.getHostName()
				+ ":"
				+ Integer.toString(port)
				+ REWRITE_SERVICE;
		return baseUrl;
	}
}
