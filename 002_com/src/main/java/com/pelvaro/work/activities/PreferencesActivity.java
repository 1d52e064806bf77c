/*
 * Builds the app's settings screens and keeps their values in one shared preferences file named by
 * PreferencesHelper.HDX_PREF_FILE_NAME. A header resource lists the screens, and
 * PreferencesFragment loads one preference XML chosen by its "Key" argument. ExtendedKeySettings
 * mirrors each extended-key checkbox into one long bitmap stored under "keyboardmap".
 * PreferencesHelper.initDefaultPreferences fills in defaults once and builds the first bitmap from
 * the same key-to-bit table. isAudioRecordingSupported picks the audio XML for both the screen and
 * the defaults. The helper has to run before the extended-key screen is edited, because without a
 * stored bitmap the edits are not mirrored.
 */
package com.pelvaro.work.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.MenuItem;

import com.pelvaro.work.log.Logger;
import com.tellelin.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PreferencesActivity extends PreferenceActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Shows the up arrow in the action bar; tapping it arrives in onOptionsItemSelected as
		// android.R.id.home.
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	/*
	 * Method to handle the Home button click event
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case android.R.id.home:
			/*
			 * Start Activity AllInOneActivity
			 */
				Intent intent = new Intent(this, AllInOneActivity.class);
				// With CLEAR_TOP and SINGLE_TOP, an AllInOneActivity already in the task is reused
				// and any activities above it are removed, so a new copy is not stacked; finish()
				// then closes this screen as well.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				// finish current activity
				finish();
				handled = true;
				break;
			default:
				// Any other menu item falls through to the base class, which decides whether it
				// was handled.
				handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onBuildHeaders(List<Header> target) {
		// The header list comes only from this XML resource, and each header opens one of the
		// fragments accepted by isValidFragment.
		loadHeadersFromResource(R.xml.x1_preference_headers, target);
	}

	/*
	 * Only the preference fragments declared in this activity may be loaded
	 */
	@Override
	protected boolean isValidFragment(String fragmentName) {
		// The framework asks this before it creates a fragment by class name, and any name not
		// matched here is refused, so a new fragment class must be added to this check.
		return PreferencesFragment.class.getName().equals(fragmentName)
			|| ExtendedKeySettings.class.getName().equals(fragmentName);
	}

	public static class PreferencesFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			// This has to come before addPreferencesFromResource, so that the inflated preferences
			// read and write the "HDX" file rather than the default preferences file.
			getPreferenceManager().setSharedPreferencesName(PreferencesHelper.HDX_PREF_FILE_NAME);

			// The "Key" argument picks one XML resource. A key that matches none of the branches
			// loads nothing and leaves the screen empty.
			String key = getArguments().getString("Key");

			// In the audio branch the inner if/else is complete, so the next else binds to the
			// audio key test and the chain goes on as written. Both audio variants follow the same
			// isAudioRecordingSupported test that initDefaultPreferences uses, so the stored
			// defaults match the screen that is shown.
			if (key.equals("displaySettingsKey"))
				addPreferencesFromResource(R.xml.x1_preferences_displayoptions);
			else if (key.equals("keyboardSettingsKey"))
				addPreferencesFromResource(R.xml.x1_preferences_keyboard);
			else if (key.equals("extendedKeySettingsKey"))
				addPreferencesFromResource(R.xml.x1_preferences_extendedkeysettings);
			else if (key.equals("audioSettingsKey"))
				if (isAudioRecordingSupported())
					addPreferencesFromResource(R.xml.x1_preferences_audiooptions_w_recording);
				else
					addPreferencesFromResource(R.xml.x1_preferences_audiooptions);
			else if (key.equals("sslsdkSettingsKey"))
				addPreferencesFromResource(R.xml.x1_preferences_sslsdk);
			else if (key.equals("advancedSettingsKey")) {
				addPreferencesFromResource(R.xml.x1_preferences_advancedoptions);
				// Runs after inflation because findPreference needs "allowSdCardAccessKey" to
				// exist already.
				updateAdditionalSdCardSummaryText();
			} else if (key.equals("rsaManageTokenKey"))
				addPreferencesFromResource(R.xml.x1_preferences_tokenmanagement);
		}

		/**
		 * Replaces the summary only when storage is not plainly mounted. MEDIA_MOUNTED leaves the
		 * summary from the XML as it is, and a state such as MEDIA_UNMOUNTED or MEDIA_CHECKING
		 * falls through to sdCardNotAvailable.
		 */
		public void updateAdditionalSdCardSummaryText() {
			ListPreference lp = (ListPreference) findPreference("allowSdCardAccessKey");
			String sdcardState = Environment.getExternalStorageState();
			if (sdcardState.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
				lp.setSummary(R.string.sdCardMountedReadOnly);
			} else if (sdcardState.equals(Environment.MEDIA_SHARED)) {
				lp.setSummary(R.string.sdCardSharedUsbStorage);
			} else if (sdcardState.equals(Environment.MEDIA_REMOVED)) {
				lp.setSummary(R.string.noSdCardInstalled);
			} else if (!sdcardState.equals(Environment.MEDIA_MOUNTED)) {
				lp.setSummary(R.string.sdCardNotAvailable);
			}
		}
	}

	/**
	 * Preference screen for the extended keys. Keeps a bitmap of the checked keys
	 * in the keyboard map preference.
	 */
	public static class ExtendedKeySettings extends PreferenceFragment implements
		SharedPreferences.OnSharedPreferenceChangeListener {

		public static final String TAG = "ExtendedKeySettings";
		/**
		 * Must stay equal to PreferencesHelper.EXTENDED_KBD_MAP_PREF_KEY, because the helper
		 * writes the bitmap under that key and this class reads and updates it.
		 */
		public static final String EXTENDED_KEY_MAP_PREF_KEY = "keyboardmap";
		/**
		 * Set in onResume and used by the change listener and onPause, so it stays null until the
		 * first resume.
		 */
		private PreferenceScreen mPrefScreen;

		/**
		 * Maps 40 checkbox preference keys to distinct bits 0 through 39. It is static so
		 * PreferencesHelper can build the first bitmap from it. A key missing from this map is
		 * never reflected in the bitmap.
		 */
		private static final Map<String, Long> mKeyMap;
		static {
			mKeyMap = new HashMap<String, Long>();
			mKeyMap.put("strAlt", PreferencesHelper.KEY_ALT);
			mKeyMap.put("strAltTab", PreferencesHelper.KEY_ALT_TAB);
			mKeyMap.put("strCopy", PreferencesHelper.KEY_COPY);
			mKeyMap.put("strCtrlAltDel", PreferencesHelper.KEY_CTLATDL);
			mKeyMap.put("strCtrl", PreferencesHelper.KEY_CTRL);
			mKeyMap.put("strCtrlEsc", PreferencesHelper.KEY_CTRL_ESC);
			mKeyMap.put("strAltF4", PreferencesHelper.KEY_ALTF4);
			mKeyMap.put("strCut", PreferencesHelper.KEY_CUT);
			mKeyMap.put("strDel", PreferencesHelper.KEY_DEL);
			mKeyMap.put("strEnd", PreferencesHelper.KEY_END);
			mKeyMap.put("strEsc", PreferencesHelper.KEY_ESC);
			mKeyMap.put("strF1", PreferencesHelper.KEY_F1);
			mKeyMap.put("strF2", PreferencesHelper.KEY_F2);
			mKeyMap.put("strF3", PreferencesHelper.KEY_F3);
			mKeyMap.put("strF4", PreferencesHelper.KEY_F4);
			mKeyMap.put("strF5", PreferencesHelper.KEY_F5);
			mKeyMap.put("strF6", PreferencesHelper.KEY_F6);
			mKeyMap.put("strF7", PreferencesHelper.KEY_F7);
			mKeyMap.put("strF8", PreferencesHelper.KEY_F8);
			mKeyMap.put("strF9", PreferencesHelper.KEY_F9);
			mKeyMap.put("strF10", PreferencesHelper.KEY_F10);
			mKeyMap.put("strF11", PreferencesHelper.KEY_F11);
			mKeyMap.put("strF12", PreferencesHelper.KEY_F12);
			mKeyMap.put("strHomeKey", PreferencesHelper.KEY_HOME);
			mKeyMap.put("strInsert", PreferencesHelper.KEY_INSERT);
			mKeyMap.put("strPgDown", PreferencesHelper.KEY_PGDWN);
			mKeyMap.put("strPgUp", PreferencesHelper.KEY_PGUP);
			mKeyMap.put("strPaste", PreferencesHelper.KEY_PASTE);
			mKeyMap.put("strRefresh", PreferencesHelper.KEY_REFRESH);
			mKeyMap.put("strSave", PreferencesHelper.KEY_SAVE);
			mKeyMap.put("strShift", PreferencesHelper.KEY_SHIFT);
			mKeyMap.put("strSlideShow", PreferencesHelper.KEY_SLDSHW);
			mKeyMap.put("strStartMenu", PreferencesHelper.KEY_STARTMENU);
			mKeyMap.put("strTab", PreferencesHelper.KEY_TAB);
			mKeyMap.put("strUndo", PreferencesHelper.KEY_UNDO);
			mKeyMap.put("strWin", PreferencesHelper.KEY_WIN);
			mKeyMap.put("strIMELanguage", PreferencesHelper.KEY_IMELANGUAGE);
			mKeyMap.put("strIMEMode", PreferencesHelper.KEY_IMEMODE);
			mKeyMap.put("strBackspace", PreferencesHelper.KEY_BACKSPACE);
			mKeyMap.put("strRTL", PreferencesHelper.KEY_RTL);
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			/* Use the HDX shared preferences file */
			getPreferenceManager().setSharedPreferencesName(PreferencesHelper.HDX_PREF_FILE_NAME);
			// The same XML that PreferencesFragment loads for "extendedKeySettingsKey".
			addPreferencesFromResource(R.xml.x1_preferences_extendedkeysettings);
		}

		@Override
		public void onResume() {
			super.onResume();
			// Registering in onResume and unregistering in onPause keeps the listener active only
			// while the screen is visible, and the calls stay paired.
			mPrefScreen = getPreferenceScreen();
			if (mPrefScreen != null)
				mPrefScreen.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		}

		@Override
		public void onPause() {
			super.onPause();
			if (mPrefScreen != null)
				mPrefScreen.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			if (mPrefScreen != null) {
				// The bitmap write in updateKeyboardMap also fires this callback with the key
				// "keyboardmap". It is then passed over unless a CheckBoxPreference has that key,
				// and updateKeyboardMap also ignores keys that are not in mKeyMap, so the write
				// does not loop.
				Preference p = mPrefScreen.findPreference(key);
				if (p != null && p instanceof CheckBoxPreference)
					updateKeyboardMap(key, ((CheckBoxPreference) p).isChecked());
			}
		}

		private void updateKeyboardMap(String key, boolean isChecked) {
			if (mPrefScreen != null) {
				// -1 marks a missing bitmap. Defined bits reach only bit 39, so a stored map is
				// never negative. If the map is missing, the checkbox change is logged and not
				// mirrored.
				long keyMap = mPrefScreen.getSharedPreferences().getLong(EXTENDED_KEY_MAP_PREF_KEY, -1L);
				if (keyMap >= 0) {
					/* Update the bit map according to the key value */
					if (mKeyMap.get(key) != null) {
						/* Check the old value */
						boolean oldValue = ((keyMap & mKeyMap.get(key)) != 0) ? true : false;

						/* update the bitmap only if the old value is different */
						if (oldValue != isChecked) {

							// Example: keyMap 1 (only Alt), with strF1 checked, gives 1 | 2048 =
							// 2049; unchecking it gives 2049 & ~2048 = 1.
							if (isChecked)
								keyMap = keyMap | mKeyMap.get(key);
							else
								keyMap = keyMap & ~mKeyMap.get(key);

							/* update the shared preferences database */
							SharedPreferences.Editor ed = mPrefScreen.getSharedPreferences().edit();
							ed.putLong(EXTENDED_KEY_MAP_PREF_KEY, keyMap);
							// commit writes synchronously, and the write causes the "keyboardmap"
							// callback described above.
							ed.commit();
						}
					}
				} else {
					Logger.d(TAG, "Failed to read keyboard Map from preference file");
				}
			}
		}
	}

	/**
	 * Class to help initialize HDX Shared Preferences to default values
	 */
	public static class PreferencesHelper {

		public static final String EXTENDED_KBD_MAP_PREF_KEY = "keyboardmap";
		/**
		 * Once this is true, initDefaultPreferences does nothing, so defaults and the first bitmap
		 * are written only once per preferences file.
		 */
		public static final String SETTING_INITIALIZED_KEY = "setting_initialized";
		public static final String HDX_PREF_FILE_NAME = "HDX";

		/**
		 * Each flag is one bit of the "keyboardmap" long. The 1L literal keeps shifts of 31 and
		 * above, such as KEY_SLDSHW and KEY_RTL, from overflowing int, and a new key needs a new
		 * unused bit plus an entry in mKeyMap.
		 */
		public static final long KEY_ALT            = (1L << 0);
		public static final long KEY_ALT_TAB        = (1L << 1);
		public static final long KEY_COPY           = (1L << 2);
		public static final long KEY_CTLATDL        = (1L << 3);
		public static final long KEY_CTRL           = (1L << 4);
		public static final long KEY_CTRL_ESC        = (1L << 5);
		public static final long KEY_ALTF4          = (1L << 6);
		public static final long KEY_CUT            = (1L << 7);
		public static final long KEY_DEL            = (1L << 8);
		public static final long KEY_END            = (1L << 9);
		public static final long KEY_ESC            = (1L << 10);
		public static final long KEY_F1             = (1L << 11);
		public static final long KEY_F2             = (1L << 12);
		public static final long KEY_F3             = (1L << 13);
		public static final long KEY_F4             = (1L << 14);
		public static final long KEY_F5             = (1L << 15);
		public static final long KEY_F6             = (1L << 16);
		public static final long KEY_F7             = (1L << 17);
		public static final long KEY_F8             = (1L << 18);
		public static final long KEY_F9             = (1L << 19);
		public static final long KEY_F10            = (1L << 20);
		public static final long KEY_F11            = (1L << 21);
		public static final long KEY_F12            = (1L << 22);
		public static final long KEY_HOME           = (1L << 23);
		public static final long KEY_INSERT         = (1L << 24);
		public static final long KEY_PGDWN          = (1L << 25);
		public static final long KEY_PGUP           = (1L << 26);
		public static final long KEY_PASTE          = (1L << 27);
		public static final long KEY_REFRESH        = (1L << 28);
		public static final long KEY_SAVE           = (1L << 29);
		public static final long KEY_SHIFT          = (1L << 30);
		public static final long KEY_SLDSHW         = (1L << 31);
		public static final long KEY_STARTMENU      = (1L << 32);
		public static final long KEY_TAB            = (1L << 33);
		public static final long KEY_UNDO           = (1L << 34);
		public static final long KEY_WIN            = (1L << 35);
		public static final long KEY_IMELANGUAGE    = (1L << 36);
		public static final long KEY_IMEMODE        = (1L << 37);
		public static final long KEY_BACKSPACE      = (1L << 38);
		public static final long KEY_RTL  		     = (1L << 39);

		/**
		 * A null context does nothing. Otherwise each preference XML's defaults are applied to the
		 * "HDX" file. readAgain is true, so the defaults are applied even if defaults were set
		 * before, although existing values are not overwritten. The bitmap is then derived from
		 * the booleans now stored.
		 */
		public static void initDefaultPreferences(Context context) {
			if (context != null) {
				SharedPreferences sharedPref = context.getSharedPreferences(
					PreferencesHelper.HDX_PREF_FILE_NAME,
					Context.MODE_MULTI_PROCESS);
				boolean bInitialized = sharedPref.getBoolean(
					PreferencesHelper.SETTING_INITIALIZED_KEY, false);
				if (!bInitialized) {
					PreferenceManager.setDefaultValues(context, PreferencesHelper.HDX_PREF_FILE_NAME,
						Context.MODE_MULTI_PROCESS, R.xml.x1_preferences_displayoptions, true);
					PreferenceManager.setDefaultValues(context, PreferencesHelper.HDX_PREF_FILE_NAME,
						Context.MODE_MULTI_PROCESS, R.xml.x1_preferences_keyboard, true);
					PreferenceManager.setDefaultValues(context, PreferencesHelper.HDX_PREF_FILE_NAME,
						Context.MODE_MULTI_PROCESS, R.xml.x1_preferences_extendedkeysettings, true);
					// The audio XML is chosen by the same test that PreferencesFragment uses for
					// its audio screen.
					if(PreferencesActivity.isAudioRecordingSupported())
						PreferenceManager.setDefaultValues(context, PreferencesHelper.HDX_PREF_FILE_NAME,
							Context.MODE_MULTI_PROCESS, R.xml.x1_preferences_audiooptions_w_recording, true);
					else
						PreferenceManager.setDefaultValues(context, PreferencesHelper.HDX_PREF_FILE_NAME,
							Context.MODE_MULTI_PROCESS, R.xml.x1_preferences_audiooptions, true);
					PreferenceManager.setDefaultValues(context, PreferencesHelper.HDX_PREF_FILE_NAME,
						Context.MODE_MULTI_PROCESS, R.xml.x1_preferences_sslsdk, true);
					PreferenceManager.setDefaultValues(context, PreferencesHelper.HDX_PREF_FILE_NAME,
						Context.MODE_MULTI_PROCESS, R.xml.x1_preferences_advancedoptions, true);
					PreferenceManager.setDefaultValues(context, PreferencesHelper.HDX_PREF_FILE_NAME,
						Context.MODE_MULTI_PROCESS, R.xml.x1_preferences_tokenmanagement, true);

					/*
					 * Build the extended key bitmap from the stored key preferences
					 */
					long keyMap = 0;
					// Every key whose stored boolean is true sets its bit. For example, if only
					// strCtrl and strTab are true, the result is 16 | 8589934592 = 8589934608.
					for (String key : ExtendedKeySettings.mKeyMap.keySet()) {
						/* read the shared preferences for key */
						if (sharedPref.getBoolean(key, false))
							keyMap |= ExtendedKeySettings.mKeyMap.get(key);
						else
							keyMap &= ~ExtendedKeySettings.mKeyMap.get(key);
					}

					/* save the keymap value in preferences */
					SharedPreferences.Editor ed = sharedPref.edit();
					// The bitmap and the initialized flag are written in the same commit, so the
					// flag is not set without the bitmap that ExtendedKeySettings needs.
					ed.putLong(PreferencesHelper.EXTENDED_KBD_MAP_PREF_KEY, keyMap);
					ed.putBoolean(PreferencesHelper.SETTING_INITIALIZED_KEY, true);
					ed.commit();
				}
			}
		}
	}

	/**
	 * Code section to obtain information about microphone support on device.
	 * Tries a mono input first, then a stereo input.
	 */
	public static final boolean isAudioRecordingSupported() {
		// Only queries AudioRecord.getMinBufferSize and never creates an AudioRecord, so no
		// microphone is opened. A positive size means the configuration is supported, and error
		// codes are negative.
		boolean bRet = false;

		// Fixed probe settings of 44100 Hz and 16-bit PCM; only the channel layout changes between
		// the two tries.
		int PCM_IN_SAMPLE_RATE = 44100;
		int PCM_IN_CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
		int PCM_IN_AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;

		int minBufferSize = AudioRecord.getMinBufferSize(PCM_IN_SAMPLE_RATE,
			PCM_IN_CHANNEL_CONFIG, PCM_IN_AUDIO_FORMAT);
		bRet = (minBufferSize > 0);

		if (bRet == false) {
			// Stereo is tried only when mono is rejected, and a positive size for either layout
			// counts as support.
			PCM_IN_CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_STEREO;

			minBufferSize = AudioRecord.getMinBufferSize(PCM_IN_SAMPLE_RATE,
				PCM_IN_CHANNEL_CONFIG, PCM_IN_AUDIO_FORMAT);
			bRet = (minBufferSize > 0);
		}

		return bRet;
	}
}
