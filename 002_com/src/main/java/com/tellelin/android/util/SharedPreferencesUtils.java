package com.tellelin.android.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Used to encapsulate all the shared preference util functions
 */
public class SharedPreferencesUtils{

	/**
	 * Utils used to deal the shared preferences used by the sdcard support
	 */
	public static class SdCard {
		//shared preference values
		/**
		 * The shared preference file used to store sd card information
		 */
		private static final String SDCARD_FILE = "SdCard";
		
		/**
		 * The shared preference key used to store information regarding the location of the database
		 */
		
		private static final String SHARED_PREF_DB_LOCATION = "databse_location";
		
		public static void clearSDCardSettings(Context context) {
			// Opens the file named by SDCARD_FILE, so renaming that constant changes
			// which stored file is cleared.
			SharedPreferences preferences = context
					.getSharedPreferences(SDCARD_FILE, Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = preferences.edit();
			edit.clear();
			// commit writes to storage before it returns and blocks the calling thread until then.
			edit.commit();
		}
	}

	/**
	 * The policy is stored as one string under key "policy" in file "Policy_File". Each write
	 * replaces the previous one.
	 */
	public static class PolicyFile {
		//shared preference values
		private static final String FILE = "Policy_File";
		private static final String KEY = "policy";

		/**
		 * Inserts into shared preferences, the current active policy JSON.
		 * 
		 * @param policyJsonString the JSON representation of the policy obtained from the server
		 */
		public static void setSharedPreferencePolicyJSON(Context context, String policyJsonString) {
			SharedPreferences pref = context.getSharedPreferences(FILE,
					Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = pref.edit();
			edit.putString(KEY, policyJsonString);
			edit.commit();
		}
	}

}
