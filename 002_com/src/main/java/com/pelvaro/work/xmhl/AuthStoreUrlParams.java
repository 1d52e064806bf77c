package com.pelvaro.work.xmhl;

import android.content.Context;

/**
 * Value holder for a store request: the gateway and store URLs plus the session cookie, auth token
 * and device id header values. They are set only by the constructor.
 */
class AuthStoreUrlParams {
    // the Store URL
    String storeUrl;
    // The gateway url
    String gatewayUrl;
    // The session cookie header
    String sessionCookieHdr;
    // The auth token header
    String authTokenHeader;

    // The device id
    String deviceIdHeader;

    Context context;

    public AuthStoreUrlParams(Context context, String gatewayUrl,
                              String storeUrl, String sessionCookieHeader, String authTokenHt,
                              String deviceIdHt) {
        super();
        this.context = context;
        this.gatewayUrl = gatewayUrl;
        this.storeUrl = storeUrl;
        this.sessionCookieHdr = sessionCookieHeader;
        this.authTokenHeader = authTokenHt;
        this.deviceIdHeader = deviceIdHt;
    }
}
