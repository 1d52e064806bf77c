/*
 * Builds a request-token XML document and posts it to a token service. Before posting it sets the
 * content type, Accept list, Accept-Language, extra headers and option token on the request
 * parameters. The first overload packs the device, audience and relying-party ids into a
 * RequestToken and delegates to the second. Build and send failures come back inside a
 * DSHttpResponse through processException, so callers inspect the response instead of catching
 * exceptions.
 */
package com.pelvaro.work.deliveryservices.tokenservice;

import android.text.TextUtils;

import com.pelvaro.work.authmanager.deliveryservices.security.messages.RequestToken;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.DeliveryServiceClient;
import com.pelvaro.work.deliveryservices.utilities.DSHttpClient;
import com.pelvaro.work.deliveryservices.utilities.DSHttpResponse;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.deliveryservices.utilities.HttpRequestParameters;
import com.pelvaro.work.util.XmlUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.http.impl.client.BasicCookieStore;

/**
 * Implements the generation of RequestTokens.
 *
 */
public class TokenServiceClient {

    public static final String ACCEPT_ENGLISH_LANGUAGE_HEADER = "en";
    public static final String SIXTEENHOURLIFETIME = "16:00:00";

    private static final String ACCEPTLANGUAGE = "Accept-Language";
    
    /**
     * Builds a RequestToken for the given device, audience and relying party
     * and sends it to the token service.
     */
    public static DSHttpResponse SendTokenRequest(DSClientExecutionContext executionContext, DSHttpClient client, String tokenServiceAddress, String audience, String rpId, String deviceId, String options, String acceptLanguage, BasicCookieStore cookieStore, String[] contentTypes, Map<String, String> requestHeaders, HttpRequestParameters requestParameters) {
    	
    	// The second constructor argument is always an empty string on this path.
    	RequestToken tokenRequest = new RequestToken(deviceId, "", audience, rpId);    	
    	return SendTokenRequest(executionContext, client, tokenServiceAddress, tokenRequest, options, acceptLanguage, cookieStore, contentTypes, requestHeaders, requestParameters);
    }

	/**
     * Sends the given RequestToken to the token service; errors are reported
     * through the returned response.
     */
    public static DSHttpResponse SendTokenRequest(DSClientExecutionContext executionContext, DSHttpClient client, String tokenServiceAddress, RequestToken requestToken, String options, String acceptLanguage, BasicCookieStore cookieStore, String[] contentTypes, Map<String, String> requestHeaders, HttpRequestParameters requestParameters) {
		DSHttpResponse result = null;
		
		// A caller-supplied parameters object is modified in place, so the content type and
		// headers set below stay on it after the call.
		if(requestParameters == null)
			requestParameters = new HttpRequestParameters();
		
		// The content type is overwritten unconditionally, even when the caller set one.
		requestParameters.setContentType("application/vnd.citrix.requesttoken+xml");
		
		if(contentTypes != null && contentTypes.length > 0) {
	    	StringBuilder acceptTypes = new StringBuilder();
			
			// The countdown puts a comma after every element but the last: for three types the
			// count goes 2, 1, 0, giving "a,b,c".
			int typeCount = contentTypes.length;
			for(String typeName : contentTypes) {
				--typeCount;
		    	acceptTypes.append(typeName);
		    	if(typeCount > 0)
		    		acceptTypes.append(",");
			}
			// Accept is left untouched when contentTypes is null or empty.
			requestParameters.setAcceptType(acceptTypes.toString());
		}
		
		if(!TextUtils.isEmpty(acceptLanguage)) {
			requestParameters.addHeader(ACCEPTLANGUAGE, acceptLanguage);
		}
		
		requestParameters.addHeaders(requestHeaders);
		// options is sent as the request token only when it is non-null and non-empty.
		if(!TextUtils.isEmpty(options))
			requestParameters.setToken(options);

		try {
			final String requestTokenDoc = XmlUtils.getAsXmlString(requestToken.getAsXmlDocument());
	        // A new client is created per call, with no auth handler and the same parameters that
	        // are passed to post.
	        DeliveryServiceClient client1 = new DeliveryServiceClient(tokenServiceAddress, null, requestParameters);
	        result = client1.post(executionContext, new URL(tokenServiceAddress), requestParameters, requestTokenDoc);
		} catch (ParserConfigurationException e) {
			// Each failure creates a fresh response that records the exception, so the caller
			// always gets a response object on these paths.
			result = new DSHttpResponse();
			result.processException(e);
		} catch (TransformerException e) {
			result = new DSHttpResponse();
			result.processException(e);
		} catch (MalformedURLException e) {
			result = new DSHttpResponse();
			result.processException(e);
		} catch (DeliveryServicesException e) {
			result = new DSHttpResponse();
			result.processException(e);
		}
		return result;
    }
}
