/*
 * Carries per-request authentication options: whether UI and logon are allowed and whether
 * failures are handled (all true by default), a profile ID, an optional gateway FQDN and attempt
 * limits. Only the six-argument constructor sets the FQDN and the limits. The other constructors
 * leave them at 0, false or null, and only the FQDN has a setter afterwards.
 */
package com.pelvaro.work.authmanager.storefront;

import android.graphics.Bitmap;
import android.text.TextUtils;

public class AuthCustomArgs {
	private boolean m_allowUI = true;
	private boolean m_allowLogon = true;
	public boolean m_handleAuthFaliure = true;
	private int m_profileId;
	private String m_authAGFQDN;
	private int m_MAMLegacyMaxAttemptsAllowed;
	/**
	 * Boxed, so it may be null, which differs from 0; it stays null unless the six-argument
	 * constructor supplies it.
	 */
	private Integer m_NumberOfAttemptsAllowed;
	private boolean m_ShowErrorForLastAttempt;
	public int attempts;
	public int attemptsAllowed = 1;


	public String appName;
	public String storeDescription;
	public Bitmap appIcon;
	public AuthCustomArgs()
	{
	}

	public AuthCustomArgs(int profileId)
	{
		m_profileId = profileId;
	}

	public AuthCustomArgs(boolean handleAuthFaliure, String AGFQDN, int profileId, int MAMLegacyMaxAttemptsAllowed, Integer NumberOfAttemptsAllowed, boolean ShowErrorForLastAttempt)
	{
		m_handleAuthFaliure = handleAuthFaliure;
		m_authAGFQDN = AGFQDN;
		m_profileId = profileId;
		m_MAMLegacyMaxAttemptsAllowed = MAMLegacyMaxAttemptsAllowed;
		m_NumberOfAttemptsAllowed = NumberOfAttemptsAllowed;
		m_ShowErrorForLastAttempt = ShowErrorForLastAttempt;
	}

	public AuthCustomArgs(boolean p_handleAuthFaliure) {
		m_handleAuthFaliure = p_handleAuthFaliure;
	}

	public String getAuthenticationAGFQDN() {
		return m_authAGFQDN;
	}

	public void setAuthenticationAGFQDN(String _authAGFQDN) {
		m_authAGFQDN = _authAGFQDN;
	}

	/**
	 * False for a null or "" FQDN and true for any other string, whitespace included.
	 */
	public boolean isAuthenticationAGSpecified() {
		return !TextUtils.isEmpty(m_authAGFQDN);
	}

	public int getProfileId() {
		return m_profileId;
	}

	public int getMAMLegacyMaxAttemptsAllowed() {
		return m_MAMLegacyMaxAttemptsAllowed;
	}

	public Integer getNumberOfAttemptsAllowed() {
		return m_NumberOfAttemptsAllowed;
	}

	public boolean getShowErrorForLastAttempt() {
		return m_ShowErrorForLastAttempt;
	}
	public boolean getAllowUI() {
		return m_allowUI;
	}

	public void setAllowUI(boolean allowUI) {
		m_allowUI = allowUI;
	}

	public boolean getAllowLogon() {
		return m_allowLogon;
	}

	public void setAllowLogon(boolean allowLogon) {
		m_allowLogon = allowLogon;
	}

}
