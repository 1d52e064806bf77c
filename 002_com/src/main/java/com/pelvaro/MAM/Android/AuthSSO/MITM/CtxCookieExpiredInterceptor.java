/*
 * Response interceptor that throws CookieExpiredException, carrying the cookie name given to the
 * constructor, when a response shows the session has ended. A 302 counts when a Set-Cookie holds
 * an expired NSC_AAAC cookie or a Location header equals /vpn/index.html. A 401 or 403 counts when
 * AG_SESSION_EXPIRED_HEADER reads true. Other statuses pass through untouched.
 */
package com.pelvaro.MAM.Android.AuthSSO.MITM;

import java.io.IOException;
import java.net.HttpCookie;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpStatus;
import org.apache.http.protocol.HttpContext;

public class CtxCookieExpiredInterceptor implements HttpResponseInterceptor{
	private String mCookie = null;
	private static final String NSC_TASS = "NSC_TASS";
	public static final String NSC_AAAC            = "NSC_AAAC";
	public static final String AG_REDIRECT_LOCATION   = "/vpn/index.html";
	public static final String AG_SESSION_EXPIRED_HEADER  = "X-Citrix-Session-Expired";
	
	public CtxCookieExpiredInterceptor(String toRemove)
	{
		mCookie = toRemove;
	}
	
	public void process(HttpResponse response, HttpContext context)
	        throws HttpException, IOException {
	    switch (response.getStatusLine().getStatusCode()) {
	    case  HttpStatus.SC_MOVED_TEMPORARILY: //302 Moved Temporarily
	        if (isCookieExpired(response))
	            throw  new CookieExpiredException(mCookie);
	        break;
	    case HttpStatus.SC_UNAUTHORIZED:       //401 Unauthorized
	    case HttpStatus.SC_FORBIDDEN:          //403 Forbidden
	        if (isSessionExpiredHeader(response))
	            throw  new CookieExpiredException(mCookie);
	        break;
	    default:
	        // No session expired scenario
	        break;
	    }
	}


	private boolean isSessionExpiredHeader(HttpResponse response) {
	    Header header = response.getFirstHeader(AG_SESSION_EXPIRED_HEADER);
	    // parseBoolean ignores case, so "TRUE" counts, while a missing header or any other value
	    // gives false.
	    return (header != null) ? Boolean.parseBoolean(header.getValue()) : false;
	}
	    
	private boolean isCookieExpired(HttpResponse response) {
	    boolean hasSessionExpired = false;
	    Header[] headers = response.getHeaders("set-cookie");
	    if(headers != null && headers.length > 0)
	    {
	        for(Header h: headers)
	        {
	            List<HttpCookie> cookies;
	            try {
	                cookies = HttpCookie.parse(h.getValue());
	            } catch (IllegalArgumentException e) {
	                // A Set-Cookie value that HttpCookie cannot parse is skipped rather than
	                // failing the response.
	                continue;
	            }
	            boolean tass = false;
	        
	            if(cookies != null && cookies.size() > 0)
	            {
	                for(HttpCookie c : cookies)
	                {
	                    if(NSC_TASS.equals(c.getName()))
	                    {
	                        tass = true;
	                        break;
	                    }
	                    // hasExpired is true for Max-Age=0 or an elapsed Max-Age. The flag stays
	                    // set across later headers unless NSC_TASS appears.
	                    if(NSC_AAAC.equals(c.getName()) && (c.hasExpired()))
	                    {
	                        hasSessionExpired = true;
	                    }
	                }
	            }
	            // NSC_TASS wins over every Set-Cookie seen so far: it clears a flag set by an
	            // earlier header and stops the scan, so "NSC_AAAC=x; Max-Age=0" followed by
	            // "NSC_TASS=y" gives false here.
	            if(tass) // always consider cookie not expired
	            {
	                hasSessionExpired = false;
	                break;
	            }
	        }
	    }
	    // If there is redirection to /vpn/index.html, consider session has expired
	    Header[] locationHeaders = response.getHeaders("Location");
	    if(locationHeaders != null && locationHeaders.length > 0) {
	        for(Header h: locationHeaders) {
	            // Runs after the cookie scan, so this match overrides NSC_TASS. The whole value
	            // must equal the path ignoring case, so an absolute URL ending in /vpn/index.html
	            // does not match.
	            if(AG_REDIRECT_LOCATION.equalsIgnoreCase(h.getValue())) {
	                hasSessionExpired = true;
	            }
	        }
	    }
	    return hasSessionExpired;
	}
}
