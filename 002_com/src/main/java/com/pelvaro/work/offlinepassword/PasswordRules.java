/*
 * Default offline password policy: the constants hold the defaults, and each Rules constant
 * carries its default as a string.
 */
package com.pelvaro.work.offlinepassword;

/**
 *
 *         This contains all the password rule related information
 */
public class PasswordRules
{
	public static final String OFFLINE_UNIQUE_KEY_DEFAULT_TYPE = "Numeric";
	public static final int OFFLINE_PASSWORD_DEFAULT_LENGTH = 6;
	public static final String OFFLINE_UNIQUE_KEY_DEFAULT_COMPLEXITY = "Numeric";
	public static final String OFFLINE_UNIQUE_KEY_DEFAULT_STRENGTH = "Medium";
	public static final int OFFLINE_PASSWORD_DEFAULT_HISTORY_LENGTH = 5;
	public static final int OFFLINE_PASSWORD_DEFAULT_EXPIRY = 90;

	/**
	 * List of rules for offline template
	 **/
	public enum Rules {
		ENABLE_PASSCODE_AUTH("false"),
		ENABLE_PASSWORD_CACHING("false"),
		/**
		 * This literal repeats OFFLINE_PASSWORD_DEFAULT_EXPIRY, and the 6 and 5 below repeat the
		 * length and history constants. Changing one side leaves the other unchanged.
		 */
		PASSCODE_EXPIRY(90),
		PASSCODE_MIN_LENGTH(6),
		PASSCODE_TYPE(OFFLINE_UNIQUE_KEY_DEFAULT_TYPE),
		PASSCODE_STRENGTH(OFFLINE_UNIQUE_KEY_DEFAULT_STRENGTH),
		PASSCODE_COMPLEXITY(OFFLINE_UNIQUE_KEY_DEFAULT_COMPLEXITY),
		PASSCODE_HISTORY(5);

		String m_defaultValue;

		/**
		 * No constant uses this constructor, so getDefaultValue never returns null for the
		 * declared constants.
		 */
		Rules() {}

		/**
		 * Turns the number into its text, so 90 becomes "90".
		 */
		Rules(int value) {
			this.m_defaultValue = value + "";
		}

		Rules(String value) {
			this.m_defaultValue = value;
		}

		public String getDefaultValue() {
			return m_defaultValue;
		}
	}

}
