/*
 * Builds the outgoing request for a gateway connection. Targets on the exclusion list pass through
 * unchanged. Every other request gets the gateway host, merged cookies including the gateway
 * cookie, a gateway header and an optional user-agent replacement, and is then rebuilt with a URL
 * made from the gateway prefix, protocol, target, port and the original path, query and fragment.
 * The UrlRewritten attribute in the HttpContext tells later response handling which branch was
 * taken. Each getInstance call makes a new factory holding its own copy of the exclusion list.
 */
package com.pelvaro.MAM.Android.AuthSSO.MITM;

import android.content.Context;
import android.text.TextUtils;

import com.pelvaro.MAM.Android.AuthSSO.pkop.MITMLogger;
import com.pelvaro.MAM.Android.AuthSSO.proxy.Helper;
import com.pelvaro.MAM.Android.AuthSSO.rewritemode.ConnectionParameters;

import java.net.URI;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

/**
 * produces modified HTTP request for Access Gateway
 *
 */
public class AGRequestFactory implements RequestFactory {

	private static final String TAG = "MDX-MITM-AGRequest";
	private static MITMLogger logger = MITMLogger.getLogger();
	private String mChallengeResponse;

	/**
	 * The exclusion list is copied, so later changes to the caller's list do not affect this
	 * factory; a null list fails here in the ArrayList copy constructor.
	 */
	private AGRequestFactory(boolean addPKOP, final ArrayList<String> exclusionList) {
		this.mAddPKOP = addPKOP;
		this.mExclusionList = new ArrayList<String>(exclusionList);
	}

	public static RequestFactory getInstance(boolean addPKOP, final ArrayList<String> exclusionList) {

		return new AGRequestFactory(addPKOP, exclusionList);
	}

	private boolean mAddPKOP;
	private ArrayList<String> mExclusionList;

    /**
     * Matches whole entries ignoring case, so 'Intranet.Example' matches 'intranet.example' but
     * not 'a.intranet.example'; a null list or a null string gives false.
     */
    static boolean caseInsensitiveFind( final ArrayList<String> list, final String string) {

        if(list == null ||string == null)
        {
            return false;
        }

        for (String myList:list) {
            if (myList.equalsIgnoreCase(string)) {
                return true;
            }
        }
        return false;
    }

	/**
	 * returns a request rewritten to be sent through the gateway, or the
	 * original request if 'target' is in the exclusion list
	 */
	@Override
	public HttpRequest getRequest(HttpRequest request, String protocol,
                                  String target, String port,
                                  ConnectionParameters connParameters,
                                  HttpContext context,
                                  Context ctx) {

        HttpRequest requestToSend = null;

		// Excluded targets keep their original URI and headers, with no host, cookie or user-agent
		// change.
		if (mExclusionList != null && caseInsensitiveFind(mExclusionList, target)) {
			//Request is not re-written. so set attribute
			context.setAttribute("UrlRewritten", false);
			if (Helper.bDebugEnabled)
			    logger.i(TAG, "Not rewriting URL :"+request.getRequestLine().toString());
			requestToSend = request;
		} else {
			if (Helper.bDebugEnabled)
			    logger.i(TAG, "Re-writing URL :"+request.getRequestLine().toString());
			/* Change host header to the gateway FQDN */
			String redirect = connParameters.getServerFQDN();
			// Host is set to the gateway FQDN while the real target travels in the rewritten URL;
			// getCombinedCookie also removes the old Cookie headers before the merged value is
			// set.
			request.setHeader("Host", connParameters.getServerFQDN());
			request.setHeader("Cookie", getCombinedCookie(request));
			request.addHeader("X-Citrix-Gateway", redirect);
            // The override applies only when its second value is non-empty: a null first value
            // replaces every User-Agent header, otherwise only headers whose value contains the
            // first value are replaced.
            if(Helper.mUserAgent != null && !TextUtils.isEmpty(Helper.mUserAgent.second)) {
                logger.d(TAG, "Helper user agent first: " + (Helper.mUserAgent.first == null ? "null" : Helper.mUserAgent.first));
                logger.d(TAG, "Helper user agent second: " + Helper.mUserAgent.second);
                if(Helper.mUserAgent.first == null) {
                    logger.d(TAG, "Removing all User Agent headers and replacing with: " + Helper.mUserAgent.second);
                    request.removeHeaders("User-Agent");
                    request.addHeader("User-Agent", Helper.mUserAgent.second);
                }
                else {
                    // getHeaders returns an array, so removing headers from the request inside
                    // this loop does not disturb the iteration.
                    for (Header header : request.getHeaders("User-Agent")) {
                        logger.d(TAG, "UserAgent check got: " + header.getValue());
                        if(header.getValue().contains(Helper.mUserAgent.first)) {
                            String replaceUserAgent = Helper.mUserAgent.second;
                            logger.d(TAG, "Replacing User Agent: " + header + " with: " + replaceUserAgent);
                            request.removeHeader(header);
                            request.addHeader("User-Agent", Helper.mUserAgent.second);
                        }
                    }
                }
            }


			// With PKOP enabled and the connection user agent carrying the marker, that user agent
			// is appended after a space to the first User-Agent value, and setHeader overwrites
			// that first header.
			if (mAddPKOP && connParameters.getUserAgent().contains("CitrixPKOp"))
				request.setHeader("User-Agent", request.getFirstHeader("User-Agent").getValue() + " " + connParameters.getUserAgent());

			String fqdn = Utils.getBaseUrl(protocol, target, port);
			logger.i(TAG, "fqdn formed : "+fqdn);

			// A request URI starting with '//' loses one slash, so '//host/a' becomes '/host/a'
			// before it is resolved against the base URL.
			String host = request.getRequestLine().getUri();
			if (host.startsWith("//")) {
				host = host.substring(1);
			}
			URI targetURI = Utils.stringToUri(host, fqdn);

			// If no URI can be built, requestToSend stays null, null is returned and UrlRewritten
			// is not set.
			if (targetURI != null) {

				// Example: protocol 'https', target 'app.example', raw path '/a/b' and query 'x=1'
				// give the prefix, then 'https/app.example', the port part from Utils.getPort,
				// then '/a/b?x=1'; an empty path becomes '/'. Raw parts keep their
				// percent-encoding.
				String url = HttpConstants.SB_PREFIX_URL + protocol + "/"
						+ target + Utils.getPort(port, protocol);
				String path = targetURI.getRawPath();
				if (TextUtils.isEmpty(path)) {
					path = "/";
				}
				url = url + path;
				logger.i(TAG, " url to be accessed : "+url);
				if (!TextUtils.isEmpty(targetURI.getRawQuery())) {
					url = url + "?" + targetURI.getRawQuery();
				}

				if (!TextUtils.isEmpty(targetURI.getRawFragment())) {
					url = url + "#" + targetURI.getRawFragment();
				}
				if (Helper.bDebugEnabled)
				    logger.i(TAG, "Final url after rewriting is : "+url.toString());

				// The new request carries the rewritten URL in its request line while keeping the
				// original method and protocol version; headers, params and any body are copied
				// over below.
				requestToSend = new BasicHttpEntityEnclosingRequest(request
						.getRequestLine().getMethod(), url, request
						.getProtocolVersion());

				// retain headers and parameters
				Header[] headers = request.getAllHeaders();
				HttpParams params = request.getParams();
				HttpEntity entity = null;
				if (request instanceof BasicHttpEntityEnclosingRequest) {
					entity = ((BasicHttpEntityEnclosingRequest) request).getEntity();
				}
				requestToSend.setHeaders(headers);

                /*
                * PKOP nested should work even when multiple user-agent headers exist,
                * so combine them into one header and set it instead.
                */
                String userAgent = getCombinedUserAgent(requestToSend);
                // A non-empty result means there were several User-Agent headers, which are
                // replaced by one joined header.
                if (!TextUtils.isEmpty(userAgent)) {
                    requestToSend.removeHeaders("User-Agent");
                    requestToSend.addHeader("User-Agent", userAgent);
                }
				requestToSend.setParams(params);
				// in case of entity enclosed request like POST or PUT.
				if (entity != null) {
					// requestToSend is always created as a BasicHttpEntityEnclosingRequest above,
					// so this cast holds.
					BasicHttpEntityEnclosingRequest request1 = (BasicHttpEntityEnclosingRequest) requestToSend;
					request1.setEntity(entity);
				}
				context.setAttribute("UrlRewritten", true);

			}
		}
		return requestToSend;

	}

	/**
	 * Joins existing Cookie headers with '; ' and appends the gateway cookie from the shared
	 * ConnectionParameters: 'a=1' and 'b=2' with gateway cookie 'g' give 'a=1; b=2; g'; with no
	 * Cookie headers only 'g' remains.
	 */
	private String getCombinedCookie(HttpRequest request) {
		Header[] oldCookieHeaders = request.getHeaders("Cookie");
		StringBuffer sbNewCookie = new StringBuffer();
		if (oldCookieHeaders != null) {
			for (Header oldcookie : oldCookieHeaders) {
				sbNewCookie.append(oldcookie.getValue());
				sbNewCookie.append("; ");
			}
			request.removeHeaders("Cookie");
		}
		sbNewCookie.append(ConnectionParameters.getInstance().getCookie());
		return sbNewCookie.toString();

	}

    /**
     * Returns an empty string unless there are at least two User-Agent headers; 'A' and 'B' become
     * 'A B', the substring dropping the trailing space.
     */
    private static String getCombinedUserAgent(HttpRequest request) {
        String sUserAgent = "";
        Header[] oldUserAgentHeaders = request.getHeaders("User-Agent");
        //combine multiple agents into one
        StringBuilder sbUserAgent = new StringBuilder();
        if (oldUserAgentHeaders != null && oldUserAgentHeaders.length > 1) {
            for (Header agent : oldUserAgentHeaders) {
                sbUserAgent.append(agent.getValue());
                sbUserAgent.append(" ");
            }
            sUserAgent = sbUserAgent.toString();
            sUserAgent = sUserAgent.substring(0, (sUserAgent.length() - 1));
            if (Helper.bDebugEnabled)
                logger.i(TAG, "Combined User-Agents: " + sUserAgent);
        }
        return sUserAgent;
    }

	public String getChallengeResponse() {
		return mChallengeResponse;
	}
}
