/*
 * Carries a password and its offline history list to rule checks such as the unique-character
 * rule, which reads the password through the getter.
 */
package com.pelvaro.work.offlinepassword;

import android.text.TextUtils;

import com.pelvaro.work.database.helpers.SiteHelper;

import java.util.ArrayList;

public class PasswordData
{
	private String m_password;
	private ArrayList<SiteHelper.OfflinePasswordHistoryDetail> m_passwordHistory;

	/**
	 * Leaves both fields null, unlike the setter, which refuses null.
	 */
	public PasswordData() {};

	public PasswordData(String password, ArrayList<SiteHelper.OfflinePasswordHistoryDetail> passwordHistory) {
		this.m_password = password;
		this.m_passwordHistory = passwordHistory;
	}

	public void setPassword(String password) {
		if (password == null) throw new NullPointerException("Password cannot be null");
		m_password = password;
	}

	public String getPassword() {
		return m_password;
	}

	public ArrayList<SiteHelper.OfflinePasswordHistoryDetail> getPasswordHistory() {
		return m_passwordHistory;
	}

	public boolean isPasswordNumeric() {
		// The whole string must be digits: "0123" gives true, while "12a" or an empty string gives
		// false.
		return !TextUtils.isEmpty(m_password) && m_password.matches("[0-9]+");
	}
}
