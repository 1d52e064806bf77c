/*
 * Logs a client out of an enterprise-edition gateway and clears its session cookies.
 * clearSessionState sends the result's cookies as a Cookie header and sends two GET requests, one
 * after the other, to the logoff URL's protocol, host and port, with the path swapped for each of
 * two fixed logout paths. consumeContent releases each response body in turn. Cookies are dropped
 * only after both calls return.
 */
package com.pelvaro.work.authmanager.accessgateway;

import com.pelvaro.work.authmanager.accessgateway.authentication.AgAuthResult;
import com.pelvaro.work.authmanager.accessgateway.networking.CookieKeyValuePair;
import com.pelvaro.work.authmanager.accessgateway.networking.HttpHelper;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.DeliveryServiceClient;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.deliveryservices.utilities.HttpRequestParameters;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.networkservices.NetworkServices;

import java.io.IOException;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

public class AGEnterpriseEdition {

	private static Logger m_logger = Logger.getLogger(AGEnterpriseEdition.class);
	/**
	 * Reads out and releases the response entity so its connection is freed; a null response or
	 * entity is skipped, and an IOException is only printed, never rethrown.
	 */
	private static void consumeContent(HttpResponse httpResponse) {
		if (httpResponse != null) {
			HttpEntity httpEntity = httpResponse.getEntity();
			if (httpEntity != null) {
				try {
					httpEntity.consumeContent();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
	}

	public static void clearSessionState(
			DSClientExecutionContext clientContext,
			HttpRequestParameters httpRequestParameters, URL agLogoffUrl,
			AgAuthResult agAuthResult) throws DeliveryServicesException
	{
		CookieKeyValuePair[] cookies = agAuthResult.getCookies();
		if (httpRequestParameters	 == null)
			httpRequestParameters = new HttpRequestParameters();
		// When the caller passes parameters, this header is added to the caller's own object, and
		// the same object then goes to the client and to both GET calls.
		httpRequestParameters.addHeader("Cookie",
				HttpHelper.getCookieHeader(cookies));
		
		// Redirects are not followed, so a 3xx reply comes back as is and its Location header is
		// what gets logged below.
		httpRequestParameters.setRedirection(false);
		HttpResponse httpResponse = null;
		NetworkServices networkServices = new DeliveryServiceClient(
				agLogoffUrl.toExternalForm(), null, httpRequestParameters);

		try {
			// Only protocol, host and port of agLogoffUrl are kept; its own path and query are
			// replaced by the logout path.
			URL logoffUrl = new URL(agLogoffUrl.getProtocol(),
					agLogoffUrl.getHost(), agLogoffUrl.getPort(), Constants.EE_NFUSE_LOGOUT);
			httpResponse = networkServices.get(clientContext,
					logoffUrl, httpRequestParameters).getHttpResponse();
			final int statusCode = httpResponse.getStatusLine()
					.getStatusCode();
			m_logger.d("clearSessionState : https get to Constants.EE_NFUSE_LOGOUT returned response code "
					+ statusCode);
			consumeContent(httpResponse);
			// the first response has already been consumed
			httpResponse = null;

			URL g_logoffUrl = new URL(agLogoffUrl.getProtocol(),
					agLogoffUrl.getHost(), agLogoffUrl.getPort(), Constants.EE_VPN_LOGOUT);
			httpResponse = networkServices.get(
					clientContext, g_logoffUrl, httpRequestParameters).getHttpResponse();
			final int logoutStatusCode = httpResponse.getStatusLine()
					.getStatusCode();
			m_logger.d("clearSessionState : https get of /cgi/logout returned response code " + logoutStatusCode
							+ httpResponse.getFirstHeader("location"));
			// Reached only if both requests returned; any earlier failure leaves the cookies in
			// place.
			agAuthResult.clearCookies();
		} catch (Exception e) {
			// Every failure, including a malformed URL or a missing status line, reaches the
			// caller as one DeliveryServicesException.
			throw new DeliveryServicesException(e);
		} finally {
			// Holds the second response, or the first if a failure came before it was consumed.
			if (httpResponse != null) {
				consumeContent(httpResponse);
			}
		}
		
	}
}
