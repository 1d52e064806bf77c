/*
 * Shows a sign-in page in a WebView inside a parent view and blocks the calling thread until one
 * outcome arrives. setup must come first, supplying the parent and a Handler on the UI looper.
 * authenticate posts all view work to that Handler and then waits on a latch, so it must run on a
 * different thread or the posted work never runs. Browser callbacks, the cancel button, the
 * JavaScript bridge and cancel() all report through setResult, which keeps only the first result
 * and releases the waiting caller. After the wait, the web view is removed from its parent on the
 * UI thread.
 */
package com.pelvaro.auth.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ClientCertRequest;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.R;
import com.pelvaro.auth.impl.Utils;
import com.pelvaro.auth.ui.AuthWebViewManager.WebViewResponse;
import com.pelvaro.auth.ui.AuthWebViewManager.WebViewResponseType;
import com.pelvaro.auth.ui.AuthWebViewManager.WebViewSslFailureCallback;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.concurrent.CountDownLatch;

public class AuthWebViewHandler {

    /**
     * Name under which the JavaScriptInterop object is exposed to page scripts as a global object.
     */
    private static final String JAVASCRIPT_API_NAME = "external";
    private static final int MAXIMUM_DISPLAY_TIME_SECONDS = 180;

    private volatile ViewGroup m_parent;
    private ViewGroup m_layout;

    private WebView m_webView;

    private AuthWebViewManager.WebViewSslFailureCallback m_sslFailureCallback;

    private volatile CountDownLatch m_latch;
    private volatile WebViewResponse m_result;

    // The bridge takes a result only from a page of the start URL's host.
    private volatile String m_authHost;
    /**
     * Host of the page currently loading, updated from onPageStarted and compared with m_authHost
     * before the bridge accepts a result.
     */
    private volatile String m_pageHost;

    /**
     * Handler on the UI looper; every view access in this class is posted through it.
     */
    private volatile Handler mHandler;

    public AuthWebViewHandler() {}

    public void setup(ViewGroup parentView, Handler handler) {
        mHandler = handler;
        m_parent = parentView;
    }

    public void cancel() {
        this.setResult(new WebViewResponse(WebViewResponseType.CANCELLED));
    }

    /**
     * Validates its inputs, records the host and callback, posts the navigation and then waits.
     * Any exception, including a failed argument check, is returned as a WebViewResponse wrapping
     * that exception rather than thrown. In every case the finally block schedules removal of the
     * web view.
     */
    public WebViewResponse authenticate(WebViewSslFailureCallback sslFailureCallback, AMUrl startUrl, String formEncodedPostData, String cancelButtonText) {
        Utils.amLog("WebViewRequirementFulfillerImpl.authenticate starts.");
        WebViewResponse ret;
        try {
            if (startUrl == null) {
                throw new IllegalArgumentException("startUrl");
            }

            if (m_parent == null) {
                throw new IllegalStateException("m_parent is not set");
            }

            if (sslFailureCallback == null) {
                throw new IllegalArgumentException("sslFailureCallback");
            }

            m_sslFailureCallback = sslFailureCallback;
            m_authHost = startUrl.getHostName();
            // Seeding the page host with the start host lets the bridge accept a result even
            // before the first onPageStarted fires.
            m_pageHost = m_authHost;

            // Set up the termination mechanism and navigate to the site
            m_latch = new CountDownLatch(1);

            setupWebViewControlAndNavigateToFirstPage(startUrl, formEncodedPostData, cancelButtonText);

            try {
                // Waits with no timeout; only a call to setResult or an interrupt releases it.
                m_latch.await();
            } catch (InterruptedException e) {
                Utils.amLog("WebViewRequirementFulfillerImpl interrupted exception on latch: " + e.getMessage());
                Thread.currentThread().interrupt();
                // Stores CANCELLED only if no result has arrived yet, because setResult keeps the
                // first result it is given.
                setResult(new WebViewResponse(WebViewResponseType.CANCELLED));
            }

            ret = getResult();
            Utils.amLog("WebViewRequirementFulfillerImpl returning result %s", ret.result);

        } catch (Exception e) {
            Utils.amLog("WebViewRequirementFulfillerImpl failed with an exception: " + e.getMessage());
            return new WebViewResponse(e);

        } finally {
            disconnectUI();
            Utils.amLog("WebViewRequirementFulfillerImpl finishes.");
        }

        return ret;
    }

    /**
     * On API 22 and later, session cookies are removed with no completion callback and flushed to
     * storage; on older versions the same removal runs between CookieSyncManager start and stop,
     * followed by a sync.
     */
    public static void clearSessionCookies(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            Utils.amLog("clearSessionCookies cookies API " + String.valueOf(Build.VERSION.SDK_INT) + " >= " + String.valueOf(android.os.Build.VERSION_CODES.LOLLIPOP_MR1));
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeSessionCookies(null);
            cookieManager.flush();
        } else {
            Utils.amLog("clearSessionCookies cookies API " + String.valueOf(Build.VERSION.SDK_INT) + " < " + String.valueOf(android.os.Build.VERSION_CODES.LOLLIPOP_MR1));
            CookieSyncManager cookieSync = CookieSyncManager.createInstance(context);
            cookieSync.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeSessionCookie();
            cookieSync.stopSync();
            cookieSync.sync();
        }
    }

    /**
     * Does nothing unless setup has supplied both a parent and a Handler. The removal is posted,
     * so it happens after any UI work already queued.
     */
    protected void disconnectUI() {
        if (m_parent != null && mHandler != null) {
            final Runnable r = new Runnable() {
                public void run() {
                    // Checked again inside the runnable because the posted code runs later on the
                    // UI thread.
                    if (m_parent != null) {
                        m_parent.removeView(m_webView);
                    }
                }
            };
            mHandler.post(r);

        }

    }

    /**
     * SslCertificate.saveState writes the certificate's encoded bytes under the "x509-certificate"
     * key; those bytes are parsed as X.509. Returns null if the bundle has no bytes or parsing
     * fails.
     */
    public static X509Certificate getX509CertFromSslError(SslError error) {
        X509Certificate ret = null;
        SslCertificate nativeCert = error.getCertificate();
        Bundle bundle = SslCertificate.saveState(nativeCert);
        byte[] bytes = bundle.getByteArray("x509-certificate");

        if (bytes != null) {
            CertificateFactory certFactory;
            try {
                certFactory = CertificateFactory.getInstance("X.509");
                InputStream inputStream = new ByteArrayInputStream(bytes);
                ret = (X509Certificate) certFactory.generateCertificate(inputStream);
            } catch (CertificateException ex) {
                Utils.amLog("getX509CertFromSslError Failed to get certificate from SslError: %s", ex);
            }
        }
        return ret;
    }

    ////////////////////////////////////////////////////////////////////////////////
    ///                                                                                                                      [PRIVATE] Web Browser Setup
    ////////////////////////////////////////////////////////////////////////////////

    /**
     * Initializes the UI, hooks up browser event handlers and then navigates to the first page.
     */
    private void setupWebViewControlAndNavigateToFirstPage(final AMUrl startUrl, final String formEncodedPostData, final String cancelButtonText) {
        // Runs on the UI thread because views may only be created and touched there. Any exception
        // inside becomes the result, which releases the waiting caller instead of leaving it
        // blocked.
        final Runnable r = new Runnable() {
            public void run() {
                try {
                    Context context = m_parent.getContext();
                    LayoutInflater inflater = LayoutInflater.from(context);
                    // With attachToRoot true, inflate returns the root, so m_layout is the parent
                    // itself and the lookups below search the whole parent.
                    m_layout = (ViewGroup) inflater.inflate(R.layout.webview_layout,
                            m_parent, true);
                    // Set up the cancel button
                    Button cancelButton = (Button) m_layout.findViewById(R.id.AuthManWebViewCancelButton);
                    // The layout may lack a cancel button; in that case only the other result
                    // paths can end the wait.
                    if (cancelButton != null) {

                        cancelButton.setText(cancelButtonText);
                        cancelButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // A tap ends the flow with CANCELLED unless some result was stored
                                // first.
                                AuthWebViewHandler.this.setResult(new WebViewResponse(WebViewResponseType.CANCELLED));
                            }
                        });
                    }

                    m_webView = (WebView) m_layout.findViewById(R.id.AuthManWebView);
                    WebSettings webviewSettings = m_webView.getSettings();

                    // JavaScript must be on for the bridge to be callable, while file access and
                    // saved form data are turned off.
                    webviewSettings.setJavaScriptEnabled(true);
                    webviewSettings.setAllowFileAccess(false);
                    webviewSettings.setDomStorageEnabled(true);
                    webviewSettings.setAppCacheEnabled(true);
                    webviewSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
                    webviewSettings.setAppCachePath(context.getCacheDir().getAbsolutePath());
                    webviewSettings.setSaveFormData(false);

                    //* Add javascript bridge
                    JavaScriptInterop interop = new JavaScriptInterop();
                    // Registered before the first load so the bridge exists on the first page.
                    m_webView.addJavascriptInterface(interop, JAVASCRIPT_API_NAME);

                    // Set web view client to handle navigation events on the same scope
                    InternalWebViewClient client = new InternalWebViewClient();
                    m_webView.setWebViewClient(client);

                    InternalWebChromeClient chromeClient = new InternalWebChromeClient();
                    m_webView.setWebChromeClient(chromeClient);

                    // Form data is encoded as UTF-8 and sent as a POST body; without it the start
                    // URL is loaded with a GET.
                    if (formEncodedPostData != null) {
                        byte[] postData = formEncodedPostData.getBytes(Charset.forName("UTF-8"));
                        m_webView.postUrl(startUrl.getCanonicalURL(), postData);
                    } else {
                        m_webView.loadUrl(startUrl.getCanonicalURL());
                    }
                } catch (Exception e) {
                    setResult(new WebViewResponse(e));
                }
            }
        };


        mHandler.post(r);
    }

    /**
     * Stores the first result and releases the waiting caller. Later results are ignored.
     */
    private synchronized void setResult(WebViewResponse result) {
        // don't overwrite results, if we already have one.
        if (m_result == null) {
            // First result wins: for example, cancel() followed by an HTTP failure still leaves
            // CANCELLED stored.
            m_result = result;
            // m_latch is null until authenticate runs, so a result stored earlier is kept without
            // releasing anything.
            if (null != m_latch) {
                m_latch.countDown();
            }
        }
    }

    /**
     * Returns the stored result.
     */
    private WebViewResponse getResult() {
        return m_result;
    }

    /**
     * Translates WebView events into results and keeps m_pageHost current for the bridge check.
     */
    private class InternalWebViewClient extends WebViewClient {
        /**
         * Loads every navigation in this web view.
         */
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            // Load all web pages in our web view instance.
            view.loadUrl(url);
            // Loading the URL here and returning true keeps every navigation inside this web view
            // rather than handing it to another app.
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Every new page load overwrites the host, so the bridge is checked against the page
            // now loading, not against the start URL.
            m_pageHost = Uri.parse(url).getHost();
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Only a main-frame failure ends the flow; a failed image or script on the page is
            // ignored.
            if (request.isForMainFrame()) {
                setResult(new WebViewResponse(WebViewResponseType.HTTP_REQUEST_FAILURE));
            }
        }

        /**
         * HTTP status errors such as 404 or 500 do not end the flow; the page keeps showing.
         */
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            // this happens on HTTP-isch errors , like 404 and 500.
        }

        @Override
        public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
            Utils.amLog("WebView onReceivedSslError (%s) for certificate (%s) ",
                    error.getPrimaryError(), error.getCertificate().toString());
            // The callback runs on a new thread, so it may block without stalling the WebView's
            // own callback thread. An exception while reading the certificate or in the callback
            // leaves allow false, which ends the flow with SSL_TRUST_FAILURE.
            if (m_sslFailureCallback != null) {
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        boolean allow = false;
                        try {
                            X509Certificate x509 = getX509CertFromSslError(error);
                            allow = m_sslFailureCallback.onReceivedSslError(view, error, x509);

                        } catch (Exception ex) {
                            Utils.amLog("Failed to read X509Certificate from SSLError in onReceivedSslError due to: %s", ex);
                        }
                        if (allow) {
                            handler.proceed();
                        } else {
                            setResult(new WebViewResponse(WebViewResponseType.SSL_TRUST_FAILURE));
                            handler.cancel();
                        }
                    }
                });
                thread.start();
            } else {
                // handle the case of m_sslFailureCallback being null.
                handler.cancel();
                // Without a callback the load is cancelled and the flow ends with
                // SSL_TRUST_FAILURE.
                setResult(new WebViewResponse(WebViewResponseType.SSL_TRUST_FAILURE));
            }
        }

        @Override
        public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
            // Any client certificate request ends the flow with CLIENT_CERTIFICATE_REQUESTED.
            setResult(new WebViewResponse(WebViewResponseType.CLIENT_CERTIFICATE_REQUESTED));
        }
    }

    private class InternalWebChromeClient extends WebChromeClient {
        @Override
        public void onCloseWindow(WebView window) {
            // A page script closing the window ends the flow with JAVA_SCRIPT_CLOSED_WINDOW.
            setResult(new WebViewResponse(WebViewResponseType.JAVA_SCRIPT_CLOSED_WINDOW));
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // Returning false declines every request for a new window, so pop-ups never open.
            return false;
        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    ///                                                                                                             [INTERNAL] JavaScript Interop
    ////////////////////////////////////////////////////////////////////////////////

    /**
     * Interop implementation to enable receiving results back from the javascript.
     */
    private class JavaScriptInterop {
        @JavascriptInterface
        public void citrixExitWebview(String authData) {
            // The host comparison ignores case, so a page whose host differs only in letter case
            // is accepted, while a call from a page on any other host is dropped and the caller
            // keeps waiting.
            if (!m_authHost.equalsIgnoreCase(m_pageHost)) {
                return;
            }
            // The string from the page becomes the response as it stands, and it is stored only if
            // no other result came first.
            WebViewResponse rcf = new WebViewResponse(authData);
            setResult(rcf);
        }
    }

}
