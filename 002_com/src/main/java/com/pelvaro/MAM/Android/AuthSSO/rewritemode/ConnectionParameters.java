/*
 * Holds the gateway connection details from the latest redirect as one static instance, which
 * initialize replaces as a whole. The same instance tracks whether re-login is in progress, so a
 * cookie-expiry message is sent only once per stored cookie until the next initialize.
 */
package com.pelvaro.MAM.Android.AuthSSO.rewritemode;

import android.content.Context;
import android.text.TextUtils;

import com.pelvaro.MAM.Android.AuthSSO.csreq.Utils;
import com.pelvaro.MAM.Android.AuthSSO.pkop.MITMLogger;

import org.apache.http.HttpHost;

public class ConnectionParameters implements IParamsStateUpdater {
	private String mServer;
	private HttpHost mHost;
	private String mUserAgent;
	private String mCookie;
	private String mServerFQDN;
	private boolean mLoginInProgress;

	public void setLoginInProgress(boolean loginInProgress) {
		this.mLoginInProgress = loginInProgress;
	}

	public boolean getLoginInProgress() {
		return this.mLoginInProgress;
	}

	private static ConnectionParameters connParams;
	private static final String TAG = "MDX-MITM-ConnParams";
    private static MITMLogger logger = MITMLogger.getLogger();


	/**
	 * Assigns itself to the static field, so building an instance also makes it the current one.
	 */
	private ConnectionParameters(String server, String serverFQDN, int port, String scheme,
			String cookie, String useragent) {
		setServer(server);
		setServerFQDN(serverFQDN);
		setHost(new HttpHost(serverFQDN, port, scheme));
		setCookie(cookie);
		setUserAgent(useragent);
		setLoginInProgress(false);
		connParams = this;
	}

	/**
	 * Returns true when there was no earlier instance, when its cookie was empty, or when the new
	 * cookie differs from it. The new instance always starts with login-in-progress set to false.
	 */
	public static boolean initialize(String server, String serverFQDN, int port, String scheme,
			String cookie, String useragent) {
		boolean cookiediff = true;
		ConnectionParameters old = ConnectionParameters.getInstance();
		if (old != null) {
			cookiediff = !old.validateCookie(cookie);
		}
		connParams = new ConnectionParameters(server, serverFQDN, port, scheme, cookie,
				useragent);
		return cookiediff;
	}

	public static final ConnectionParameters getInstance() {
		return connParams;
	}

	private void setCookie(String cookie) {
		this.mCookie = cookie;
	}

	public String getCookie() {
		return this.mCookie;
	}

	private void setServerFQDN(String serverFQDN) {
		this.mServerFQDN = serverFQDN;
	}

	public String getServerFQDN() {
		return this.mServerFQDN;
	}
	private void setServer(String server) {
		this.mServer = server;
	}

	public String getServer() {
		return this.mServer;
	}

	private void setHost(HttpHost httpHost) {
		this.mHost = httpHost;
	}

	public HttpHost getHost() {
		return mHost;
	}

	private void setUserAgent(String userAgent) {
		this.mUserAgent = userAgent;
	}

	public String getUserAgent() {
		return mUserAgent;
	}
	/* (non-Javadoc)
	 * @see com.pelvaro.MAM.Android.AuthSSO.rewritemode.IParamsStateUpdater#validateCookieAndSendMessage(java.lang.String, android.content.Context)
	 */
	@Override
	public void validateCookieAndSendMessage(String cookie, Context context) { 	
		// Acts only when no login is under way and the cookie reported as expired equals the
		// stored one; an older or different cookie is ignored.
		if (mLoginInProgress == true || false == validateCookie(cookie)) {
			logger.w(TAG, "Ignore cookie expired, mLoginInProgress="+mLoginInProgress);
		}
		else {
			logger.w(TAG, "AG cookie expired forcing reauth");
			ConnectionParameters de = ConnectionParameters.getInstance();
			// The flag is set on the current singleton, which suppresses repeat messages until a
			// later initialize replaces it.
			de.setLoginInProgress(true);
			Utils.sendCookieExpiredMessage(context);
		}
	}
	/**
	 * An empty or null stored cookie never matches.
	 */
	private boolean validateCookie (String cookie) {
		boolean valid = false;		
		if (!TextUtils.isEmpty(mCookie)){
			valid = this.mCookie.equals(cookie);
		}
		
		return valid;
	}

}
