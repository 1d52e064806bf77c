/*
 * Builds and owns a configured WebView. The constructor resets cookies, picks or creates the page
 * client, creates a WebChromeClientBase, wires an optional download listener and applies the
 * settings. The host forwards its lifecycle and activity results through the matching on* methods,
 * and onDestroy must come last because it destroys the view. Two static flags are shared by all
 * instances: whether the cookie manager was set up, and whether the last instance used the store
 * client, which decides if cookies survive the next construction. Pages load either with cookies
 * through load or as parsed addresses with headers through loadAddress.
 */
package com.pelvaro.work.webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ParseException;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;
import android.widget.Toast;

import com.pelvaro.work.fragments.TiffanyStoreFragment;
import com.pelvaro.work.log.Logger;
import com.tellelin.R;
import com.tellelin.Util;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Wraps a WebView with its clients, settings, cookies and lifecycle. onDestroy destroys the view.
 */
public class WebViewBase {

	private static final Logger m_logger = Logger.getLogger(WebViewBase.class);

	// Storage for Database
	private static final String DATABASE_PATH = "database";
	/**
	 * Static, so shared by every instance; set by initCookieManager and reset by clearCookies.
	 */
	static private boolean cookieManagerInitialized;
	/**
	 * True when the most recent instance was built with the store fragment's client; lets
	 * consecutive store instances keep their cookies.
	 */
	static private boolean m_loadForTiffanyStore;

	private Activity mActivity;
	private CookieManager m_cookieManager;
	public WebView m_webView;
	private WebViewClientBase mWebViewClientBase;
	private WebChromeClientBase mWebChromeClientBase;
	private WebViewClientBase.IWebViewClientCallbacks mWebViewClientCallback;
	private WebChromeClientBase.IWebChromeClientCallbacks mWebChromeClientCallback;

	static {
		cookieManagerInitialized = false;
		m_loadForTiffanyStore = false;
	}

	public WebViewBase(
			final WebView webView,
			final Activity activity,
			final WebViewClientBase iWebViewClient,
			WebViewClientBase.IWebViewClientCallbacks webViewClientCallback,
			WebChromeClientBase.IWebChromeClientCallbacks webChromeClientCallback) {

		m_logger.d("Clearing cached Cert response for Lollipop and above");
		// Runs asynchronously; the Runnable only logs once cached client-certificate choices are
		// cleared.
		WebView.clearClientCertPreferences(new Runnable() {
			@Override
			public void run() {
				m_logger.d("Cached Cert response has been cleared");
			}
		});
		m_webView = webView;
		mActivity = activity;
		mWebViewClientCallback = webViewClientCallback;
		mWebChromeClientCallback = webChromeClientCallback;
		// Runs before any client is attached, so cookies are already reset when the first page
		// loads.
		initCookieManager(iWebViewClient);

		if (iWebViewClient == null) {
			mWebViewClientBase = new WebViewClientBase(mActivity, mWebViewClientCallback);
		} else {
			mWebViewClientBase = iWebViewClient;
		}

		mWebChromeClientBase = new WebChromeClientBase(mWebChromeClientCallback);

		// Downloads are only forwarded when a client callback is present; otherwise no download
		// listener is set.
		if (mWebViewClientCallback != null) {

			m_webView.setDownloadListener(new DownloadListener() {
				@Override
				public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
					mWebViewClientCallback.onDownloadStart(url, userAgent, contentDisposition, mimetype, contentLength);
				}
			});
		}

		setupWebView(mWebViewClientBase, mWebChromeClientBase);

	}

	public WebView getWebView() {
		return m_webView;
	}

	public void onPause() {
		pauseWebView();
	}

	public void onResume() {
		resumeWebView();
	}

	public void onDestroy() {
		// Must run before destroy because it loads about:blank into the same view.
		clearPrivateData(m_webView);     // Clear WebView private data like history, form data, cache.
    	// The clients are detached from the activity and callbacks so events arriving after
    	// destruction are not passed on.
    	mWebViewClientBase.unRegisterActivity();
    	mWebChromeClientBase.unregisterCallback();
		mWebViewClientBase.clean();
		m_webView.destroy();

	}

	public void onSaveInstanceState(final Bundle outState) {
		m_webView.saveState(outState);
	}

	public void onRestoreInstanceState(final Bundle savedInstanceState) {
		m_webView.restoreState(savedInstanceState);
	}

	public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		if (mWebChromeClientBase != null) {
			mWebChromeClientBase.onActivityResult(requestCode, resultCode, intent);
		}
	}

	/**
	 * Load the URL into the view.
	 * @param address URL to load
	 * @param cookies cookies for access gateway
	 */
	public void load(String address, List<String> cookies) {

		CookieManager.getInstance().flush();
		String cookie = "";
		if (cookies != null) {
			try {
				URL url = new java.net.URL(address);
				// Cookies are stored for the address's origin only, protocol plus host, without
				// port or path.
				setCookie(cookies, (url.getProtocol() + "://" + url.getHost()));
				// The same cookies are also joined into one header value, e.g. ["a=1","b=2"] gives
				// "a=1;b=2;". On a malformed address neither step happens and the header stays
				// empty.
				for (String cook : cookies) {
					cookie += cook + ";";
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}

		Map<String, String> extraHTTPtHeaders = new HashMap<String, String>();
		// The Cookie header is always sent, as an empty string when cookies is null.
		extraHTTPtHeaders.put("Cookie", cookie);

		if (address != null && !TextUtils.isEmpty(address)) {
			// Cache and history are wiped before each load, so Back cannot return to an earlier
			// page.
			m_webView.clearCache(true);
			m_webView.clearHistory();
			m_webView.loadUrl(address, extraHTTPtHeaders);
		}

		// Focus is requested even when nothing was loaded.
		if (!m_webView.hasFocus()) {
			m_webView.requestFocus(View.FOCUS_UP | View.FOCUS_DOWN);
		}

		return;
	}

	private void pauseWebView() {
		try {
			m_webView.onPause();
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 *
	 * @param iWebViewClient client to set on the web view.
	 */
	private void setupWebView(final WebViewClientBase iWebViewClient,
						      final WebChromeClientBase iChromeClient) {
		mWebViewClientBase = iWebViewClient;
		setupWebView(mWebViewClientBase, true);
		mWebChromeClientBase = iChromeClient;
		m_webView.setWebChromeClient(iChromeClient);

		// request focus for the web view, and again on touch if it lost it

		if (!m_webView.hasFocus()) {
			m_webView.requestFocus(View.FOCUS_UP|View.FOCUS_DOWN);
		}

		// Touches pull focus back to the view if it lost it; returning false lets the WebView
		// still handle the touch.
		m_webView.setOnTouchListener(new View.OnTouchListener() {
	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
	        	int action = event.getAction();
	            if ((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) && !v.hasFocus()) {
	                v.requestFocus(View.FOCUS_DOWN);
	            }
	            return false;
	        }
	    });
	}

	private void setupWebView(final WebViewClient iWebViewClient, final boolean multipleWindowsSupport) {
		m_webView.setWebViewClient(iWebViewClient);
		final WebSettings webViewSettings = m_webView.getSettings();
		webViewSettings.setJavaScriptEnabled(true);
		webViewSettings.setLoadWithOverviewMode(true);
		webViewSettings.setUseWideViewPort(true);
		// Form data saving is switched off only when Util.ATLEAST_OREO is false.
		if (!Util.ATLEAST_OREO) {
			webViewSettings.setSaveFormData(false);
		}
		webViewSettings.setSupportZoom(true);
		webViewSettings.setBuiltInZoomControls(true);
		webViewSettings.setDisplayZoomControls(false);
		// We don't support local file access.
		webViewSettings.setAllowFileAccess(false);

		if (multipleWindowsSupport) {
			webViewSettings.setSupportMultipleWindows(true);
		}

		// JavaScript may not open windows automatically
		webViewSettings.setJavaScriptCanOpenWindowsAutomatically(false);

		// DOM storage
		webViewSettings.setDomStorageEnabled(true);

		webViewSettings.setPluginState(WebSettings.PluginState.ON);
		webViewSettings.setDatabaseEnabled(true);

		// Web databases live in the activity's app-private directory named by DATABASE_PATH.
		webViewSettings.setDatabasePath(mActivity.getDir(DATABASE_PATH, Context.MODE_PRIVATE).getPath());
		webViewSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
	}

	private void setCookie(List<String> cookies, String url) {
		if (cookies != null) {
			for (String cookieString : cookies) {
				m_cookieManager.setCookie(url, cookieString);
			}
			CookieManager.getInstance().flush();
		}
	}

	private void resumeWebView() {
		m_webView.onResume();
	}

	private void initCookieManager(final WebViewClientBase webViewClientBase) {
		boolean onSettingsPage = (webViewClientBase instanceof TiffanyStoreFragment.WebViewClientTiffanyStore);
		m_cookieManager = CookieManager.getInstance();
		m_cookieManager.setAcceptCookie(true);
		cookieManagerInitialized = true;
		// Cookies are removed unless this and the previous instance both used the store client.
		// Previous false and now store clears, store then store keeps, and any non-store client
		// always clears.
		if (!onSettingsPage || onSettingsPage != m_loadForTiffanyStore) {
			m_logger.d("clear cookies for webView");
			m_cookieManager.removeAllCookies(null);
		}
		m_loadForTiffanyStore = onSettingsPage;
	}

	public CookieManager getCookieManager() {
		return m_cookieManager;
	}

	private void clearPrivateData(WebView iWebView) {

		iWebView.clearHistory();
		iWebView.clearFormData();
		iWebView.clearSslPreferences();
		iWebView.clearCache(true);
		// Also replaces the page; with null cookies nothing is stored and an empty Cookie header
		// is sent.
		load("about:blank", null);
		
		// Stored HTTP-auth credentials and form data are cleared only when present.
		WebViewDatabase database = WebViewDatabase.getInstance(mActivity);
		
		if (database != null){
			if (database.hasHttpAuthUsernamePassword()){
				database.clearHttpAuthUsernamePassword();
			}
			
			
			if (database.hasFormData()){
				database.clearFormData();
			}
		}		
	}

	public static void cleanup() {
		clearCookies();
	}

	protected static void clearCookies() {
		// Cookies are only removed if an instance set up the manager since the last cleanup. The
		// store flag is reset regardless, so the next construction clears cookies.
		if (cookieManagerInitialized) {
			m_logger.d("clearCookies()");
			final CookieManager cookieManager = CookieManager.getInstance();
			if (cookieManager.hasCookies()) {
				cookieManager.removeAllCookies(null);
			}
			cookieManagerInitialized = false;
		}
		m_loadForTiffanyStore = false;
	}

	public boolean loadAddress(final String address, final Map<String, String> aExtraHeaders) {
		if (TextUtils.isEmpty(address)) {
			return false;
		}

		// null means the address failed to parse or had no host.
		final String validUrl = getWebStoreAddress(address);
		boolean ret = false;
		if (!m_webView.hasFocus()) {
			m_webView.requestFocus(View.FOCUS_UP|View.FOCUS_DOWN);
		}

		if (validUrl != null) {
			// Headers are passed only when given; null uses the plain loadUrl.
			if (aExtraHeaders != null) {
				m_webView.loadUrl(validUrl, aExtraHeaders);
			} else {
				m_webView.loadUrl(validUrl);
			}

			ret = true;
		} else {
			// Invalid addresses show a short toast and return false without loading.
			Toast.makeText(
					mActivity.getApplicationContext(),
					mActivity.getResources().getString(R.string.invalid_url),
					Toast.LENGTH_SHORT).show();
		}

		return ret;
	}

	private String getWebStoreAddress(final String address) {
		WebAddress webAddress = null;
		try {
			webAddress = new WebAddress(address.trim());
		} catch (final ParseException e) {
			m_logger.d("Parse exception " + address);

			return null;
		}

		// An address that parses but has an empty host is rejected like a parse failure.
		if (webAddress.getHost().length() == 0) {
			m_logger.d("Host length is zero " + address);
			return null;
		}
		return webAddress.toString();
	}

	public void setScrollBarStyle(int aStyle) {
		m_webView.setScrollBarStyle(aStyle);
	}
	
	public void setUserAgent(final String iUserAgent) {
		m_webView.getSettings().setUserAgentString(iUserAgent);
	}

}
