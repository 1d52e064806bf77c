/*
 * Keeps one profile's offline password policy in memory, loaded from the database at construction,
 * and answers expiry, type, length and history questions from it. Password checks pass the same
 * map to OfflinePasswordHelper. Updates write to the database first and then replace the map.
 */
package com.pelvaro.work.profile;

import android.text.TextUtils;

import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.helpers.OfflinePasswordHelper;
import com.pelvaro.work.database.helpers.SiteHelper;
import com.pelvaro.work.exception.OfflinePasswordException;
import com.pelvaro.work.offlinepassword.PasswordRules;
import com.pelvaro.work.offlinepassword.PasswordRules.Rules;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.EnumMap;

public class OfflinePasswordRules
{
	private AndroidDatabaseHelper m_dbHelper;

	private int m_profileRowId;
	private EnumMap<Rules, String> m_Rules;


	public OfflinePasswordRules(int mProfileRowId, AndroidDatabaseHelper dbHelper) {
		// Takes its own reference on the helper for the later update and clear calls.
		m_dbHelper = dbHelper.acquireReference();
		m_profileRowId = mProfileRowId;
		m_Rules = OfflinePasswordHelper.getOfflinePasswordDetails(dbHelper, mProfileRowId);
	}


	public synchronized EnumMap<Rules, String> getRules() {
		return m_Rules;
	}

	/**
	 * Returns 0 when no expiry is set; a non-numeric value throws NumberFormatException.
	 */
	private synchronized int getExpiryTimeOfOfflinePassword() {
		int expiryTime = 0;
		if (m_Rules.containsKey(Rules.PASSCODE_EXPIRY)) {
			expiryTime = Integer.parseInt(m_Rules.get(Rules.PASSCODE_EXPIRY));
		}
		return expiryTime;
	}

	public boolean isOfflinePasswordExpired(long lastChangedTime) {
		int expiryDays = getExpiryTimeOfOfflinePassword();

		// If the admin has setup password expiry, check how much time has passed since the password was saved.
		// If the expiry is 0, no password expiry has been configured, so return false to signal "not expired"
		if (expiryDays > 0) {
			// The 24L makes the product a long: 90 days gives 7,776,000,000 ms, which is past the
			// int range. This needs lastChangedTime in epoch milliseconds, the same scale as
			// Calendar's value.
			long passwordExpiryTimeInMillis = expiryDays * 24L * 60L * 60L * 1000L;
			Calendar cal = Calendar.getInstance();
			long timeDiff = cal.getTimeInMillis() - lastChangedTime;

			// Counts as expired only once strictly more than the full period has passed.
			if (passwordExpiryTimeInMillis < timeDiff) {
				return true;
			}
		}
		return false;
	}


	public boolean isOfflinePasswordNumeric() {
		return OfflinePasswordHelper.isOfflinePasswordNumeric(m_Rules);
	}

	public boolean isOfflinePasswordComplex() {
		return OfflinePasswordHelper.isOfflinePasswordComplex(m_Rules);
	}

	public int getOfflinePasswordMinLength() {
		return OfflinePasswordHelper.getOfflinePasswordMinLength(m_Rules);
	}

	public int getOfflinePasswordHistoryLength() {
		// Falls back to 5 when the value is missing, empty or not a number.
		String historyValue = m_Rules.get(Rules.PASSCODE_HISTORY);
		int returnLength = PasswordRules.OFFLINE_PASSWORD_DEFAULT_HISTORY_LENGTH;
		try {
			returnLength = (TextUtils.isEmpty(historyValue) ? returnLength : Integer.parseInt(historyValue));
		} catch (NumberFormatException nFE) {
		}
		return returnLength;
	}

	public synchronized void checkPasswordRules(String password, ArrayList<SiteHelper.OfflinePasswordHistoryDetail> lastPasswords)
			throws OfflinePasswordException {
		OfflinePasswordHelper.checkPasswordRules(password, lastPasswords, m_Rules);
	}

	/**
	 * A key absent from both maps counts as the same, and a key present in only one counts as
	 * changed. A key present in both compares ignoring case, so "numeric" equals "Numeric".
	 */
	private boolean isKeyValueSame(Rules key, EnumMap<Rules, String> newRules, EnumMap<Rules, String> oldRules) {
		if (newRules.containsKey(key) || oldRules.containsKey(key)) {
			// The key is in at least one map: same only if it is in both and the values match ignoring case.
			if (newRules.containsKey(key) == oldRules.containsKey(key)) {
				return newRules.get(key).equalsIgnoreCase(oldRules.get(key));
			} else {
				return false;
			}
		}
		return true;
	}

	/**
	 * Only min length, complexity, type and strength count here. A change to expiry, history or
	 * the enable flags alone returns false.
	 */
	public synchronized boolean hasRulesChanged(EnumMap<Rules, String> newRules) {
		if (newRules.isEmpty() && m_Rules.isEmpty()) return false;

		if (!isKeyValueSame(Rules.PASSCODE_MIN_LENGTH, newRules, m_Rules)) return true;
		if (!isKeyValueSame(Rules.PASSCODE_COMPLEXITY, newRules, m_Rules)) return true;
		if (!isKeyValueSame(Rules.PASSCODE_TYPE, newRules, m_Rules)) return true;
		return !isKeyValueSame(Rules.PASSCODE_STRENGTH, newRules, m_Rules);
	}

	/**
	 * The caller's map itself becomes the live rule set, not a copy of it.
	 */
	public synchronized void updateOfflinePasswordRules(EnumMap<Rules, String> newRules) {
		OfflinePasswordHelper.updateOfflinePasswordDetails(m_dbHelper, m_profileRowId, newRules);
		// Keep the in-memory rules in sync with the database.
		this.m_Rules = newRules;
	}

	/**
	 * Leaves m_Rules as it was, so getRules and the checks keep answering from it until
	 * updateOfflinePasswordRules replaces it.
	 */
	public synchronized void clearOfflinePasswordRules() {
		OfflinePasswordHelper.clearOfflinePasswordRules(m_dbHelper, m_profileRowId);
	}

}
