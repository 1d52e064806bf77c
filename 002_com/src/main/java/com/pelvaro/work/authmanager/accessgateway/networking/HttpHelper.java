package com.pelvaro.work.authmanager.accessgateway.networking;

/**
 * HTTP helpers of the gateway requests.
 */
public final class HttpHelper {

    private HttpHelper() {
    }

    /**
     * The value of a Cookie header that carries the given cookies: "name=value" pairs joined
     * with "; ". Null when there are no cookies.
     */
    public static String getCookieHeader(CookieKeyValuePair[] cookies) {
        if (cookies == null || cookies.length == 0)
            return null;
        StringBuilder header = new StringBuilder();
        for (CookieKeyValuePair cookie : cookies) {
            if (cookie == null)
                continue;
            if (header.length() > 0)
                header.append("; ");
            header.append(cookie.getName()).append('=').append(cookie.getValue());
        }
        return header.toString();
    }
}
