package com.pelvaro.MAM.Android.AuthSSO.MITM;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.protocol.HttpContext;

/**
 * Hands the app redirects it can follow: a Location that the gateway gives in its secure-browse
 * form (SB_PREFIX_URL + scheme + "/" + host[:port] + path) is turned back into the target's own
 * URL, so the app's next request comes to the proxy again and is rewritten as usual.
 */
public class CtxOKInterceptor implements HttpResponseInterceptor {

    @Override
    public void process(HttpResponse response, HttpContext context) throws HttpException, IOException {
        int status = response.getStatusLine().getStatusCode();
        if (status < 300 || status >= 400)
            return;
        Header location = response.getFirstHeader("Location");
        if (location == null)
            return;
        String direct = toDirectUrl(location.getValue());
        if (direct != null)
            response.setHeader("Location", direct);
    }

    /** "/SecureBrowse/https/host:8443/a?b" gives "https://host:8443/a?b"; null for other forms. */
    static String toDirectUrl(String location) {
        String prefix = HttpConstants.SB_PREFIX_URL;
        if (location == null || !location.startsWith(prefix))
            return null;
        String rest = location.substring(prefix.length());
        int slash = rest.indexOf('/');
        if (slash <= 0)
            return null;
        String scheme = rest.substring(0, slash);
        if (!HttpConstants.HTTP.equalsIgnoreCase(scheme) && !HttpConstants.HTTPS.equalsIgnoreCase(scheme))
            return null;
        String hostAndPath = rest.substring(slash + 1);
        if (hostAndPath.isEmpty())
            return null;
        if (hostAndPath.indexOf('/') < 0)
            hostAndPath = hostAndPath + "/";
        return scheme + "://" + hostAndPath;
    }
}
