/*
 * Adapts the activity-hosted web view to the web view manager interface. authenticate starts the
 * hosting activity, keeps it so cancel can reach it, and blocks on its result. Any exception
 * becomes an error response, including the NullPointerException raised when activity setup times
 * out and getActivity returns null.
 */
package com.pelvaro.auth.ui;

import android.content.Context;

import com.pelvaro.auth.AMUrl;

public class AuthWebView implements AuthWebViewManager {

    private AuthWebViewActivity mActivity;
    private Context mContext;

    public AuthWebView(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context parameter is null");
        }

        mContext = context;
    }

    @Override
    public WebViewResponse authenticate(WebViewSslFailureCallback sslFailureCallback, AMUrl startUrl, String formEncodedPostData, String cancelButtonText) {
        try {
            mActivity = AuthWebViewActivity.getActivity(mContext);
            // Blocks until the web view produces a result
            return mActivity.authenticate(sslFailureCallback, startUrl, formEncodedPostData, cancelButtonText);
        } catch (Exception ex) {
            return new WebViewResponse(ex);
        }
    }

    @Override
    public void clearWebSessionCookies() {
        AuthWebViewHandler.clearSessionCookies(mContext);
    }

    @Override
    public boolean cancel() {
        // Only works after authenticate has stored an activity; finishing it leads to onDestroy,
        // which cancels the handler and releases the waiting caller.
        if (null != mActivity) {
            mActivity.finish();
            return true;
        } else {
            return false;
        }
    }
}
