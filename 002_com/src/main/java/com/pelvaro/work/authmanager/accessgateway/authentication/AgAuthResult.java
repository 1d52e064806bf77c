/*
 * Abstract base for a gateway sign-in result. Subclasses own the session cookies and decide how
 * they are cleared. This class supplies a URL rewriter that starts in no-rewrite mode, plus a
 * cookie-value getter that returns null unless overridden.
 */
package com.pelvaro.work.authmanager.accessgateway.authentication;

import com.pelvaro.work.authmanager.accessgateway.networking.CookieKeyValuePair;
import com.pelvaro.work.authmanager.accessgateway.urlrewriter.UrlRewriter;
import com.pelvaro.work.log.Logger;

import java.io.Serializable;

public abstract class AgAuthResult implements Serializable
{
	private static final long serialVersionUID = 1L;
	private static final Logger m_logger = Logger.getLogger(AgAuthResult.class);
	protected UrlRewriter m_urlRewriter = new UrlRewriter();

	public abstract CookieKeyValuePair[] getCookies();
	public abstract void clearCookies();

	public UrlRewriter getUrlRewriter()
	{
		return m_urlRewriter;
	}

	public String get_NSC_NAME_CookieValue()
	{
		return null;
	}
}
