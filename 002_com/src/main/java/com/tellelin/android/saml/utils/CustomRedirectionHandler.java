package com.tellelin.android.saml.utils;

import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ProtocolException;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.protocol.HttpContext;

/**
 * Notes the target of a redirect instead of following it: the SAML login reads lastRedirectedUri
 * and makes the next request itself, with its own credentials and session id.
 */
@SuppressWarnings("deprecation")
public class CustomRedirectionHandler extends DefaultRedirectHandler {

	public URI lastRedirectedUri;

	@Override
	public boolean isRedirectRequested(HttpResponse response, HttpContext context) {
		int status = response.getStatusLine().getStatusCode();
		Header location = response.getFirstHeader("Location");
		if (location != null && (status == HttpStatus.SC_MOVED_PERMANENTLY || status == HttpStatus.SC_MOVED_TEMPORARILY
				|| status == HttpStatus.SC_SEE_OTHER || status == HttpStatus.SC_TEMPORARY_REDIRECT)) {
			try {
				lastRedirectedUri = super.getLocationURI(response, context);
			} catch (ProtocolException e) {
				lastRedirectedUri = null;
			}
		}
		return false;
	}
}
