package com.pelvaro.work.util.httputilities;

import android.content.Context;

import com.pelvaro.work.authcontroller.AuthManagerSingleton;
import com.pelvaro.work.authcontroller.AuthManagerUtility;
import com.pelvaro.work.log.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * The web store's address together with the cookies the store page is loaded with: the gateway
 * session cookie of the active store, when the store is reached through a gateway.
 */
public class TiffanyStoreSecureUrl {
    private static final Logger m_logger = Logger.getLogger(TiffanyStoreSecureUrl.class);

    private final String m_url;
    private final List<String> m_headers;

    private TiffanyStoreSecureUrl(String url, List<String> headers) {
        m_url = url;
        m_headers = headers;
    }

    public static TiffanyStoreSecureUrl getSecureUrl(Context context, String url) {
        List<String> cookies = new ArrayList<String>();
        AuthManagerUtility.GatewayAuthData agAuthData = AuthManagerUtility.getAgAuthDataForStore(
                AuthManagerSingleton.getActiveStoreId(), false, false);
        if (agAuthData != null && agAuthData.getSessionCookie() != null) {
            cookies.add(agAuthData.getSessionCookie());
        }
        return new TiffanyStoreSecureUrl(url, cookies);
    }

    public String getUrl() {
        return m_url;
    }

    /** The cookies to set for the store's host before loading it. */
    public List<String> getHeaders() {
        return m_headers;
    }
}
