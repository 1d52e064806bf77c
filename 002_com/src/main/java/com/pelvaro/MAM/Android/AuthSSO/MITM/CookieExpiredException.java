package com.pelvaro.MAM.Android.AuthSSO.MITM;

import java.io.IOException;

/**
 * The gateway answered that the session cookie has expired (a redirect to the logon page, or a session
 * expired header); carries the cookie so the proxy can have it checked and report it.
 */
public class CookieExpiredException extends IOException {

	private static final long serialVersionUID = 1L;

	private final String mCookie;

	public CookieExpiredException(String cookie) {
		super("The gateway session cookie has expired");
		mCookie = cookie;
	}

	public String getCookie() {
		return mCookie;
	}
}
