/*
 * Maps a target URL onto the gateway address according to the rewrite mode. The rewriter is
 * serialized along with the auth result that holds it.
 */
package com.pelvaro.work.authmanager.accessgateway.urlrewriter;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;

public class UrlRewriter implements Serializable
{
	private static final long serialVersionUID = 1L;
	public enum UrlRewriteMode
	{
		NoRewrite,
		EntCvpn,
		SG,
	}

	UrlRewriteMode m_mode = UrlRewriteMode.NoRewrite;
	URL m_gatewayAddress = null;

	public UrlRewriteMode getUrlRewriteMode()
	{
		return m_mode;
	}

	public String getGatewayHost()
	{
		return (m_gatewayAddress != null) ? m_gatewayAddress.getHost() : null;
	}

	public URL translateUrl(URL targetUrl) throws MalformedURLException
	{
		// With no gateway address, every mode returns the target unchanged; any mode other than
		// NoRewrite or EntCvpn is handled as SG.
		if ((m_gatewayAddress == null) || (m_mode == UrlRewriteMode.NoRewrite))
			return targetUrl;
		if (m_mode == UrlRewriteMode.EntCvpn)
			return translateUrlCvpnMode(targetUrl);
		else
			return translateUrlSgMode(targetUrl);
	}

	// PRIVATE FUNCTIONS
	private URL translateUrlSgMode(URL targetUrl) throws MalformedURLException
	{
		return new URL(m_gatewayAddress.getProtocol(), m_gatewayAddress.getHost(), m_gatewayAddress.getPort(), targetUrl.getFile());
	}

	private URL translateUrlCvpnMode(URL targetUrl) throws MalformedURLException
	{
		int port = targetUrl.getPort() == -1 ? targetUrl.getDefaultPort() : targetUrl.getPort();
		String file = String.format("/cvpn/%s/%s:%d%s", targetUrl.getProtocol(), targetUrl.getHost(), port, targetUrl.getFile());
		return new URL(m_gatewayAddress.getProtocol(), m_gatewayAddress.getHost(), m_gatewayAddress.getPort(), file);
	}
}
