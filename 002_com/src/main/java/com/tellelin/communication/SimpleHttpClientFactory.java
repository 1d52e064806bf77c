package com.tellelin.communication;

import com.pelvaro.work.deliveryservices.utilities.HttpRequestParameters;
import com.pelvaro.work.http.HttpFactory;

import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Builds the HTTP client of the enrollment and SAML calls to the management server: the app's TLS
 * socket factory, redirects left to the caller, and the same connect and read timeout.
 */
public class SimpleHttpClientFactory {

	/**
	 * @param checkCert whether the server certificate is checked
	 * @param timeoutSec connect and read timeout, in seconds
	 */
	public static DefaultHttpClient get(boolean checkCert, int timeoutSec) throws Exception {
		HttpRequestParameters parameters = new HttpRequestParameters();
		parameters.setCheckServerCert(checkCert);
		parameters.setTimeout(timeoutSec * 1000);
		parameters.setReadTimeout(timeoutSec * 1000);
		parameters.setRedirection(false);
		return HttpFactory.getHttpClient(parameters);
	}
}
