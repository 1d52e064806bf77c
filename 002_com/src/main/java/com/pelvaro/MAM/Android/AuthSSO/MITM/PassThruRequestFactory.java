/*
 * A pass-through RequestFactory: the URL is not rewritten, but each request is normalized before
 * forwarding. Repeated User-Agent headers are merged into one with the proxy id removed, the
 * context is marked with UrlRewritten false, and an absolute request URI becomes a path relative
 * to its server. getRequest ignores its host, port, mode and parameter arguments.
 */
package com.pelvaro.MAM.Android.AuthSSO.MITM;

import android.content.Context;
import android.text.TextUtils;

import com.pelvaro.MAM.Android.AuthSSO.pkop.MITMLogger;
import com.pelvaro.MAM.Android.AuthSSO.proxy.Helper;
import com.pelvaro.MAM.Android.AuthSSO.rewritemode.ConnectionParameters;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.Header;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;

public class PassThruRequestFactory implements RequestFactory {

	private static final String TAG = "MDX-MITM-PassThruReq";
	private static MITMLogger logger = MITMLogger.getLogger();
	
	private static HttpRequest convertToRelativePath(HttpRequest request, HttpContext context, Context appContext) {

		String targetUri = request.getRequestLine().getUri();
        URI uri = null;
		try {
			uri = URI.create(targetUri);
		} catch (IllegalArgumentException e) {
			// An unparseable URI returns the request untouched, before the User-Agent and
			// UrlRewritten changes.
			return request; // Do NOT do anything when the request is not a valid URI
		}

        String userAgent = getOriginalUserAgent(request, appContext);
        // A single or absent User-Agent gives "" and a failed read gives null, so the header is
        // replaced only when several were merged.
        if (!TextUtils.isEmpty(userAgent)) {
            request.removeHeaders(HTTP.USER_AGENT);
            request.addHeader(HTTP.USER_AGENT, userAgent);
        }

        // The URL is not rewritten in pass-through mode
        context.setAttribute("UrlRewritten", Boolean.FALSE);

        // A request that already has a relative path keeps its URI but still carries the header
        // change.
        if (!uri.isAbsolute())
        	return request;

        String hostname = uri.getHost();
        int port = uri.getPort();
        String scheme = uri.getScheme();
        
        URI serverURI;
		try {
			// A port of -1 means the URI had none, so none is added to the server URI.
			serverURI = new URI(scheme + "://" + hostname + (port == -1 ? "" : (":"+Integer.toString(port))) + "/");
		} catch (URISyntaxException e1) {
			return request;
		}

        URI relativeURI = serverURI.relativize(uri);

        // The copy is always entity-enclosing, even for methods without a body; the entity is set
        // only when the original had one.
        BasicHttpEntityEnclosingRequest newRequest =
        	new BasicHttpEntityEnclosingRequest(request.getRequestLine().getMethod(), "/" + relativeURI.toString());
        newRequest.setHeaders(request.getAllHeaders());
        if (request instanceof HttpEntityEnclosingRequest) {
        	newRequest.setEntity(((HttpEntityEnclosingRequest)request).getEntity());
        }

        return newRequest;
    }
    
	@Override
	public HttpRequest getRequest(HttpRequest httpRequest, String hostName, String port, String connectionMode, ConnectionParameters cp, HttpContext context, Context appContext) {

		return convertToRelativePath(httpRequest, context, appContext);
	}

    /**
     * Joins all User-Agent values with single spaces once there are at least two, removing the
     * proxy id text from each; for values "A" and "B" the result is "A B".
     */
    private static String getOriginalUserAgent(HttpRequest request, Context context) {
        String userAgent = null;
        try {
            Header [] agents = request.getHeaders(HTTP.USER_AGENT);
            StringBuilder sb = new StringBuilder();
            userAgent = "";
            if(agents != null && agents.length > 1) {
                for(Header agent : agents) {
                    String proxyIdAgent = com.pelvaro.MAM.Android.AuthSSO.csreq.Utils.getProxyId(context);
                    String agentValue = agent.getValue();
                    if(!TextUtils.isEmpty(proxyIdAgent) && (agentValue != null) && agentValue.contains(proxyIdAgent)) {
                        // remove Proxy-Id agent from user agent list
                        agentValue = agentValue.replace(proxyIdAgent,"");
                    }
                    sb.append(agentValue);
                    sb.append(" ");
                }
                String str = sb.toString();
                // Drops the one trailing space appended after the last value.
                userAgent = str.substring(0,str.length()-1);

                if(Helper.bDebugEnabled)
                    logger.i("MDX-MITM-PassThruReq", "Original User-Agents: " + userAgent);
            }
        } catch (Exception e) {
            logger.e("MDX-MITM-PassThruReq", "getOriginalUserAgent() failed: " + e.getMessage());
            return null;
        }
        //Return the original user agents joined if more than one is set, otherwise an empty string.
        //A null is returned when reading them failed.
        return userAgent;
    }
}
