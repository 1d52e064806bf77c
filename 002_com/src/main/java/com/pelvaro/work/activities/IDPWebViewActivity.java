/*
 * Shows an identity-provider sign-in page in a WebView and watches where it navigates. onCreate
 * reads the target URI and the isAthenaConfig flag from the launching intent, then loads the page
 * through IDPWebViewClient. When the page navigates to a URL starting with com.pelvaro.securehub,
 * the client may store the URL's code parameter in GenericSecretVault. It then hands that URL to
 * the system as a view intent instead of loading it.
 */
package com.pelvaro.work.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelvaro.work.UICallbackActivity;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.security.GenericSecretVault;
import com.tellelin.R;
import com.tellelin.Util;

/**
 * Loads the URI from the launching intent in a WebView and hands any redirect starting with
 * "com.pelvaro.securehub" back to the system as a view intent.
 */
public class IDPWebViewActivity extends UICallbackActivity {
    private final static Logger m_logger = Logger.getLogger(IDPWebViewActivity.class.getSimpleName());
    private WebView mWebView;
    /**
     * Set from the isAthenaConfig extra; a redirect's code is saved to the vault only when this is
     * true.
     */
    private boolean mAthena;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        m_logger.i("onCreate");
        setContentView(R.layout.activity_idpweb_view);
        mWebView = (WebView) findViewById(R.id.idp_webview);

        // The client is installed before loadUrl, so the first navigation and every redirect after
        // it pass through shouldOverrideUrlLoading.
        setupWebView(new IDPWebViewClient());

        // The launching intent must carry a data URI, because its toString is passed straight to
        // loadUrl.
        Uri uri = getIntent().getData();
        mAthena = getIntent().getBooleanExtra("isAthenaConfig", false);
        mWebView.loadUrl(uri.toString());
    }

    private void setupWebView(WebViewClient webViewClient) {
        mWebView.setWebViewClient(webViewClient);
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setAllowFileAccess(false);
        if (!Util.ATLEAST_OREO) {
            settings.setSaveFormData(false);
        }
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
    }

    @Override
    protected void onDestroy() {
        m_logger.i("onDestroy");

        super.onDestroy();
        mWebView.destroy();
    }

    class IDPWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true consumes the redirect so the WebView never tries to load the
            // custom-scheme URL; returning false lets every other URL load normally.
            if (url.startsWith("com.pelvaro.securehub")) {
                m_logger.d("redirect url");
                if (mAthena) {
                    String code = getCode(url);
                    if (code != null) {
                        // The first saved code goes to authcode1; once that slot holds a value,
                        // each later code overwrites authcode2.
                        if (GenericSecretVault.getStringValue(IDPWebViewActivity.this, "authcode1") == null) {
                            GenericSecretVault.setStringValue(IDPWebViewActivity.this, "authcode1", code);
                        } else {
                            GenericSecretVault.setStringValue(IDPWebViewActivity.this, "authcode2", code);
                        }
                    }
                }
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
                return true;
            }
            return false;
        }

        String getCode(String url) {
            String ret = null;
            int idx = url.indexOf("code=");
            if (idx != -1) {
                int andIdx = url.indexOf("&", idx);
                // The code may be the last query parameter
                if (andIdx == -1) {
                    andIdx = url.length();
                }
                ret = url.substring(idx + 5, andIdx);
            }
            return ret;
        }
    }
}
