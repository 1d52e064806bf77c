/*
 * Declares the contract for signing in through a WebView: authenticate takes an AMUrl, a username
 * and password, and a callback consulted on SSL errors, and returns a WebViewResponse whose result
 * type says how the flow ended. Each response constructor fixes which fields are filled: a string
 * gives SUCCESS with authData, an exception gives APPLICATION_ERROR_OCCURRED with that exception,
 * and a bare result type leaves both other fields null.
 */
package com.pelvaro.auth.ui;

import android.net.http.SslError;
import android.webkit.WebView;

import com.pelvaro.auth.AMUrl;

import java.security.cert.X509Certificate;

public interface AuthWebViewManager {

    enum WebViewResponseType {
        SUCCESS,
        CANCELLED,
        TIMEOUT_OCCURRED,
        SSL_TRUST_FAILURE,
        CLIENT_CERTIFICATE_REQUESTED,
        APPLICATION_ERROR_OCCURRED,
        HTTP_REQUEST_FAILURE,
        JAVA_SCRIPT_CLOSED_WINDOW
    }

    interface WebViewSslFailureCallback {
        boolean onReceivedSslError(final WebView webView, final SslError webViewSslError, final X509Certificate certificate);
    }

    class WebViewResponse {

        public final WebViewResponseType result;
        public final String authData;
        public final Exception exception;

        public WebViewResponse(final String authData) {
            this.result = WebViewResponseType.SUCCESS;
            this.authData = authData;
            this.exception = null;
        }

        public WebViewResponse(final Exception exception) {
            this.result = WebViewResponseType.APPLICATION_ERROR_OCCURRED;
            this.authData = null;
            this.exception = exception;
        }

        /**
         * Any result type may be passed here, including SUCCESS, which then carries no authData.
         */
        public WebViewResponse(final WebViewResponseType result) {
            this.result = result;
            this.authData = null;
            this.exception = null;
        }
    }

    WebViewResponse authenticate(final WebViewSslFailureCallback sslFailureCallback, final AMUrl pAuthUrl,
            final String pUsername, final String pPassword);

    boolean cancel();

    void clearWebSessionCookies();
}
