package com.pelvaro.work.xmhl;

/**
 * Holds the gateway URL, auth store URL and session cookie header, which are set once in the
 * constructor.
 */
class CsrfValueParams {
    // The session cookie header
    String sessionCookieHeader;
    // the auth store url
    String authStoreUrl;
    // the url for the gateway
    String gatewayUrl;

    public CsrfValueParams(String gatewayUrl, String authStoreUrl,
                           String sessionCookieHeader) {
        super();
        this.gatewayUrl = gatewayUrl;
        this.authStoreUrl = authStoreUrl;
        this.sessionCookieHeader = sessionCookieHeader;
    }
}
