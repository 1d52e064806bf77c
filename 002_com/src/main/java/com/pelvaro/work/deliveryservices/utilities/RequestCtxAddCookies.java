package com.pelvaro.work.deliveryservices.utilities;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.client.CookieStore;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieOrigin;
import org.apache.http.impl.cookie.BrowserCompatSpec;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.Locale;

/**
 * Takes the place of the client's standard cookie step: sends the cookies of the context's store
 * that match the request's host, path and scheme as one plain "Cookie: name=value; ..." header,
 * with none of the version attributes that the standard cookie specs add (the store servers and
 * gateways read only the plain form). Expired cookies are not sent; CONNECT requests get none.
 * Like the standard step, it names the cookie spec and origin in the context, without which the
 * response step keeps no Set-Cookie.
 */
public class RequestCtxAddCookies implements HttpRequestInterceptor {

    @Override
    public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
        if ("CONNECT".equalsIgnoreCase(request.getRequestLine().getMethod())) {
            return;
        }
        CookieStore cookieStore = (CookieStore) context.getAttribute(ClientContext.COOKIE_STORE);
        HttpHost target = (HttpHost) context.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
        if (cookieStore == null || target == null) {
            return;
        }
        String path;
        try {
            path = new URI(request.getRequestLine().getUri()).getPath();
        } catch (URISyntaxException e) {
            throw new HttpException("Invalid request URI: " + request.getRequestLine().getUri(), e);
        }
        if (path == null || path.isEmpty()) {
            path = "/";
        }
        String host = target.getHostName().toLowerCase(Locale.ROOT);
        boolean secure = "https".equalsIgnoreCase(target.getSchemeName());
        int port = target.getPort() >= 0 ? target.getPort() : (secure ? 443 : 80);
        context.setAttribute(ClientContext.COOKIE_SPEC, new BrowserCompatSpec());
        context.setAttribute(ClientContext.COOKIE_ORIGIN, new CookieOrigin(host, port, path, secure));
        Date now = new Date();

        StringBuilder header = new StringBuilder();
        for (Cookie cookie : cookieStore.getCookies()) {
            if (cookie.isExpired(now) || (cookie.isSecure() && !secure)
                    || !domainMatches(host, cookie.getDomain()) || !pathMatches(path, cookie.getPath())) {
                continue;
            }
            if (header.length() > 0) {
                header.append("; ");
            }
            header.append(cookie.getName()).append('=').append(cookie.getValue() == null ? "" : cookie.getValue());
        }
        if (header.length() > 0) {
            request.addHeader("Cookie", header.toString());
        }
    }

    static boolean domainMatches(String host, String domain) {
        if (domain == null || domain.isEmpty()) {
            return true;
        }
        domain = domain.toLowerCase(Locale.ROOT);
        if (domain.startsWith(".")) {
            domain = domain.substring(1);
        }
        return host.equals(domain) || host.endsWith("." + domain);
    }

    static boolean pathMatches(String path, String cookiePath) {
        if (cookiePath == null || cookiePath.isEmpty() || cookiePath.equals("/")) {
            return true;
        }
        if (!path.startsWith(cookiePath)) {
            return false;
        }
        return path.length() == cookiePath.length() || cookiePath.endsWith("/") || path.charAt(cookiePath.length()) == '/';
    }
}
