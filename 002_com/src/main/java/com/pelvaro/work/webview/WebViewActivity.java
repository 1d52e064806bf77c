/*
 * Activity that shows one web page through a WebViewBase and receives both its view-client and
 * chrome-client callbacks. A caller builds the start intent with getLaunchIntent. That method puts
 * the client key material in a static slot and packs the URL, optional cookie strings, action-bar
 * flag and profile id as extras. onCreate moves the key material into the instance and loads the
 * page. Page start, finish and progress events drive a horizontal progress bar and refresh the
 * options menu, which offers back, forward and a refresh item that toggles to stop while loading.
 * Client-certificate requests are answered from the stored key data, and file-chooser results are
 * passed down to the WebViewBase.
 */
package com.pelvaro.work.webview;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ClientCertRequest;
import android.webkit.ClientCertRequestHandler;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.pelvaro.work.AuthControlledUICallbackActivity;
import com.pelvaro.work.authmanager.accessgateway.networking.CookieKeyValuePair;
import com.pelvaro.work.certificatehandling.keymanager.KeyManagerData;
import com.pelvaro.work.deliveryservices.utilities.AGAuthenticationInfo;
import com.pelvaro.work.log.Logger;
import com.tellelin.R;

import java.util.ArrayList;

public class WebViewActivity extends AuthControlledUICallbackActivity implements WebViewClientBase.IWebViewClientCallbacks, WebChromeClientBase.IWebChromeClientCallbacks {
	/**
	 * Intent extra keys written by getLaunchIntent and read back in onCreate, hideActionBar and
	 * onNewIntent.
	 */
	public static final String PARAM_URL = "APP_URL";
	public static final String PARAM_COOKIE_HEADER_ARRAY = "COOKIE_HEADER_ARRAY";
	public static final String PARAM_HIDE_ACTION_BAR = "hideactiobar";
	public static final String PARAM_PROFILE_ROW_ID = "profileRowId";

	private static final Logger m_logger = Logger.getLogger(WebViewActivity.class);

	/**
	 * Stored as the WebView's view id to record whether the refresh item currently means reload or
	 * stop. Both onPrepareOptionsMenu and onOptionsItemSelected set it.
	 */
	protected static final int REFRESH = 0;
	protected static final int STOP = 1;

	/**
	 * Synchronized on the class, like the block in onCreate that takes and clears the value, so
	 * the hand-off from getLaunchIntent to the started activity happens as one step.
	 */
	private static synchronized void setKeyManagerData(KeyManagerData keyManagerData) {
		sKeyManagerData = keyManagerData;
	}

	/* Ivar */
	private WebViewBase m_webView;
	private ProgressBar mProgressHorizontal;
	private String m_address;
	/**
	 * Key material used to answer client-certificate requests. When it is null or has no private
	 * key, every request is cancelled.
	 */
	private KeyManagerData mKeyManagerData;

	/**
	 * Hand-off slot between getLaunchIntent and onCreate. It holds one pending value, so a second
	 * launch before onCreate replaces the first.
	 */
	private static KeyManagerData sKeyManagerData;

	static void showToast(final Context iCapturedContext, final int iResId) {
		final String lMessage = iCapturedContext.getString(iResId);
		Toast.makeText(iCapturedContext, lMessage, Toast.LENGTH_SHORT).show();
	}

	/**
	 * @param context		context of caller e.g.Activity
	 * @param profileRowId  AccessGateway server profile id
	 * @param url			address of the app to load into the view
	 * @param hideActionBar true if this activity has to hide the action bar otherwise false
	 * @param auth			authentication info
	 * @param keyManagerData
	 * @return Intent to start the WebViewActivity
	 * 
	 */
	public static Intent getLaunchIntent(final Context context, final int profileRowId, final String url, boolean hideActionBar, AGAuthenticationInfo auth,
			KeyManagerData keyManagerData)
	{
		Intent intent = new Intent(context, WebViewActivity.class);
		WebViewActivity.setKeyManagerData(keyManagerData);

		// Cookies are attached only when the request goes through the gateway and is already
		// authenticated. With no cookies the extra is left out, and the receiving side reads null.
		if (auth.isGoingViaAG() && auth.isAuthenticated()) {
			CookieKeyValuePair cookies[] = auth.getCookies();
			ArrayList<String> cookieHeaderFields = new ArrayList<String>();

			if (cookies != null && cookies.length > 0) {
				for (CookieKeyValuePair keyValuePair : cookies) {
					// Each pair becomes "name=value;". For example, name SID and value 42 gives
					// "SID=42;".
					cookieHeaderFields.add(new String(keyValuePair.getName() + "=" + keyValuePair.getValue() + ";"));
				}

				intent.putExtra(PARAM_COOKIE_HEADER_ARRAY, cookieHeaderFields);
			}
		}

		intent.putExtra(PARAM_URL, url);
		intent.putExtra(PARAM_HIDE_ACTION_BAR, hideActionBar);
		intent.putExtra(PARAM_PROFILE_ROW_ID, profileRowId);

		return intent;
	}

	@Override
	public void onCreate(final Bundle bundle) {
		super.onCreate(bundle);
		// Takes the pending key data and clears the static slot so that it cannot reach a later
		// launch.
		synchronized (WebViewActivity.class) {
			mKeyManagerData = sKeyManagerData;
			sKeyManagerData = null;
		}

		// The portrait lock is skipped on Android 8.0 (API level 26).
		if (getResources().getBoolean(R.bool.portrait_only) && Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		final Intent intent = getIntent();

		// -1 is the default when the extra is missing, and in that case no auth handler is set up.
		int profileId = intent.getIntExtra(PARAM_PROFILE_ROW_ID, -1);
		if (profileId != -1) {
			initializeAuthHandler(profileId);
		}

		m_address = intent.getStringExtra(PARAM_URL);
		hideActionBar(intent);

		setContentView(R.layout.webview);
		final WebView webView = (WebView) findViewById(R.id.tablet_wi_app_store_webview);

		// A null view client makes WebViewBase create its default client. This activity serves as
		// both callback targets.
		m_webView = new WebViewBase(webView, this, null, this, this);

		mProgressHorizontal = (ProgressBar) findViewById(R.id.progress_horizontal);
		mProgressHorizontal.setProgressDrawable(getResources().getDrawable(R.drawable.progress_background));

		ArrayList<String> cookieHeader = intent.getStringArrayListExtra(PARAM_COOKIE_HEADER_ARRAY);
		// The cookie list may be null. load then sends an empty Cookie header.
		m_webView.load(m_address, cookieHeader);

	}

	private void hideActionBar(final Intent intent) {
		if (intent.getBooleanExtra(PARAM_HIDE_ACTION_BAR, false)) {
			final ActionBar actionBar = getActionBar();
			if (actionBar != null) {
				actionBar.hide();
			}
		}
	}

	@Override
	public void onPause() {

		super.onPause();
		m_webView.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		m_webView.onResume();
	}

	@Override
	public void onLowMemory() {
		m_logger.d("Browser is running on Low Memory");
		super.onLowMemory();
	}

	@Override
	public void onDestroy() {
		// Clears history, cache and form data and detaches the clients before the activity's own
		// teardown.
		m_webView.onDestroy();
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		m_webView.onSaveInstanceState(outState);

	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		m_webView.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		m_webView.onActivityResult(requestCode, resultCode, intent);

	}

	@Override
	public boolean onCreateOptionsMenu(final Menu iMenu) {
		getMenuInflater().inflate(R.menu.webviewactivitymenu, iMenu);
		return true;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu iMenu) {
		// Modify contents of 'forward' menu item
		MenuItem lActionMenuItem = iMenu.findItem(R.id.menuItemForward);
		if (lActionMenuItem != null) {
			// Enabled state and icon follow the current history. invalidateOptionsMenu in the page
			// callbacks re-runs this method.
			if (!m_webView.getWebView().canGoForward()) {
				lActionMenuItem.setEnabled(false);
				lActionMenuItem.setIcon(R.drawable.forward_disabled);
			} else {
				lActionMenuItem.setEnabled(true);
				lActionMenuItem.setIcon(R.drawable.forward);
			}
		}

		// Modify contents of 'backward' menu item
		lActionMenuItem = iMenu.findItem(R.id.menuItemBackWard);
		if (lActionMenuItem != null) {
			if (!m_webView.getWebView().canGoBack()) {
				lActionMenuItem.setIcon(R.drawable.back_disabled);
				lActionMenuItem.setEnabled(false);
			} else {
				lActionMenuItem.setIcon(R.drawable.back);
				lActionMenuItem.setEnabled(true);
			}
		}

		//Modify icon of 'Reload' menu item
		lActionMenuItem = iMenu.findItem(R.id.menuItemRefresh);

		if (lActionMenuItem != null) {

			WebView webView = m_webView.getWebView();
			// The page counts as loading when progress is strictly between 0 and 100, or when the
			// progress bar is still showing. Example: progress 100 with the bar gone selects
			// reload.
			if ((webView.getProgress() > 0 && webView.getProgress() < 100) || mProgressHorizontal.getVisibility() == View.VISIBLE) {
			 	lActionMenuItem.setIcon(R.drawable.cancel);
				// The mode is kept in the WebView's id and read back in onOptionsItemSelected.
				webView.setId(STOP);			
			} else {
				lActionMenuItem.setIcon(R.drawable.reload);
				webView.setId(REFRESH);
			}

		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem iMenuItem) {
		final WebView webView = m_webView.getWebView();

		switch (iMenuItem.getItemId()) {

			case R.id.menuItemBackWard:
				if (webView.canGoBack()) {
					webView.goBack();				
				}
				return true;

			case R.id.menuItemForward:
				if (webView.canGoForward()) {
					webView.goForward();
				}
				return true;

			case R.id.menuItemRefresh:

				// Refresh does nothing until a URL has loaded. After that it acts on the stored
				// mode and flips it, so repeated taps alternate between reload and stop.
				if (webView.getUrl() != null && !TextUtils.isEmpty(webView.getUrl())) {
					if (webView.getId() == REFRESH) {
						webView.reload();
						iMenuItem.setIcon(R.drawable.cancel);
						webView.setId(STOP);
					} else {
						showToast(this, R.string.stopping);
						webView.stopLoading();
						iMenuItem.setIcon(R.drawable.reload);
						webView.setId(REFRESH);
					}
				}

				return true;

			default:
				return false;
		}
	}

	@Override
	/**
	 * Called while activity is already running.
	 */
	public void onNewIntent(final Intent intent) {
		// Reuses the running activity for a new URL. setIntent makes later getIntent calls see the
		// new extras. mKeyManagerData keeps the value taken in onCreate.
		super.onNewIntent(intent);
		setIntent(intent);

		m_address = intent.getStringExtra(PARAM_URL);
		invalidateOptionsMenu();
		ArrayList<String> cookieHeader = intent.getStringArrayListExtra(PARAM_COOKIE_HEADER_ARRAY);
		m_webView.load(m_address, cookieHeader);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		// A view without a parent leaves the progress bar alone, but the menu is still refreshed
		// so the refresh item shows stop.
		if (view.getParent() != null) {
			mProgressHorizontal.setVisibility(View.VISIBLE);
		}

		invalidateOptionsMenu();
	}

	@Override
	public void onPageFinished(WebView view, String url) {

		if (view.getParent() != null) {
			mProgressHorizontal.setVisibility(View.GONE);

			if (!view.hasFocus()) {
				// Focus is requested again only when the view has lost it.
				view.requestFocus(View.FOCUS_UP|View.FOCUS_DOWN);
			}
		}

		invalidateOptionsMenu();
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		if (view.getParent() != null) {
			mProgressHorizontal.setProgress(newProgress);
		}
	}

	@Override
	public void onReceivedClientCertRequest(WebView view, ClientCertRequestHandler handler, String host) {
		// Proceeds with the private key and its certificate chain only when a key is present.
		// Otherwise the request is cancelled.
		if ((mKeyManagerData != null) && (mKeyManagerData.getPrivateKey() != null)) {
			handler.proceed(mKeyManagerData.getPrivateKey(), mKeyManagerData.getCertChain());
		} else {
			handler.cancel();
		}
	}

	@Override
	public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
		// The same rule, for the ClientCertRequest form of the callback.
		if ((mKeyManagerData != null) && (mKeyManagerData.getPrivateKey() != null)) {
			request.proceed(mKeyManagerData.getPrivateKey(), mKeyManagerData.getCertChain());
		} else {
			request.cancel();
		}
	}

	@Override
	public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
		// Downloads are not handled. The user only sees a short toast.
		Toast.makeText(this, getString(R.string.downloadNotSupportedToast), Toast.LENGTH_SHORT).show();
	}

	@Override
	public boolean startFileChooserActivityForResult(String[] acceptTypes, String Capture, int requestCode) {
		boolean ret = false;

		// Starts the chooser with code 99, the value that WebChromeClientBase.onActivityResult
		// checks. Once the activity is finishing, it returns false, and the chrome client then
		// declines the request.
		if (!isFinishing()) {
			startActivityForResult(WebChromeClientBase.getFileChooserIntent(this, acceptTypes, Capture), 99);
			ret = true;
		}
		return ret;
	}

}
