package com.pelvaro.work.xmhl;

import android.content.Context;

/**
 * Value holder for an app install request: the store, install, gateway and mobile app link URLs
 * plus the session cookie and CSRF values. They are set only in the constructor.
 */
class AppInstallUriParams {
    // the Store URL
    String storeUrl;
    // the App Install Url
    String appInstallUrl;
    // the gateway url
    String gatewayUrl;
    // the session cookie header value
    String sessionCookieHeader;
    // the CSRF value
    String csrfValue;
    // the mobile app link url
    String mobileAppLinkUrl;

    Context context;

    public AppInstallUriParams(Context context, String gatewayUrl,
                               String storeUrl, String appInstallUrl, String cookieHdr,
                               String csrfValue, String mobileAppLinkUrl) {
        super();
        this.context = context;
        this.gatewayUrl = gatewayUrl;
        this.storeUrl = storeUrl;
        this.appInstallUrl = appInstallUrl;
        this.sessionCookieHeader = cookieHdr;
        this.csrfValue = csrfValue;
        this.mobileAppLinkUrl = mobileAppLinkUrl;
    }
}
