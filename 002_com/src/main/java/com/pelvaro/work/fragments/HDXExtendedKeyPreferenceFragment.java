/*
 * Shows a preference screen of extended-key switches backed by the "HDX" shared preferences file,
 * where each switch controls one bit of a single long stored under "keyboardmap". The static table
 * maps each switch key to a distinct power of two, from 2^0 to 2^39. While the fragment is resumed
 * it listens for preference changes, and a change to a SwitchPreference sets or clears that
 * switch's bit and commits the long. onPause removes the listener again.
 */
package com.pelvaro.work.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreference;

import com.pelvaro.work.PreferenceFragmentUICallback;
import com.pelvaro.work.log.Logger;
import com.tellelin.R;

import java.util.HashMap;
import java.util.Map;

public class HDXExtendedKeyPreferenceFragment extends PreferenceFragmentUICallback implements SharedPreferences.OnSharedPreferenceChangeListener
{

	public static final String EXTENDED_KEY_MAP_PREF_KEY = "keyboardmap";

	public static final String TAG = "ExtendedKeySettings";

	/**
	 * Each value is one bit, 1L<<0 through 1L<<39, so no two keys overlap; values from 2^31 up
	 * (for example 2147483648) exceed int range and need the long suffix.
	 */
	public static final Map< String, Long > mKeyMap = new HashMap< String, Long >();

	private PreferenceScreen mPrefScreen;

	static
	{
		mKeyMap.put( "strAlt", 1l );
		mKeyMap.put( "strAltTab", 2l );
		mKeyMap.put( "strCopy", 4l );
		mKeyMap.put( "strCtrlAltDel", 8l );
		mKeyMap.put( "strCtrl", 16l );
		mKeyMap.put( "strCtrlEsc", 32l );
		mKeyMap.put( "strAltF4", 64l );
		mKeyMap.put( "strCut", 128l );
		mKeyMap.put( "strDel", 256l );
		mKeyMap.put( "strEnd", 512l );
		mKeyMap.put( "strEsc", 1024l );
		mKeyMap.put( "strF1", 2048l );
		mKeyMap.put( "strF2", 4096l );
		mKeyMap.put( "strF3", 8192l );
		mKeyMap.put( "strF4", 16384l );
		mKeyMap.put( "strF5", 32768l );
		mKeyMap.put( "strF6", 65536l );
		mKeyMap.put( "strF7", 131072l );
		mKeyMap.put( "strF8", 262144l );
		mKeyMap.put( "strF9", 524288l );
		mKeyMap.put( "strF10", 1048576l );
		mKeyMap.put( "strF11", 2097152l );
		mKeyMap.put( "strF12", 4194304l );
		mKeyMap.put( "strHomeKey", 8388608l );
		mKeyMap.put( "strInsert", 16777216l );
		mKeyMap.put( "strPgDown", 33554432l );
		mKeyMap.put( "strPgUp", 67108864l );
		mKeyMap.put( "strPaste", 134217728l );
		mKeyMap.put( "strRefresh", 268435456l );
		mKeyMap.put( "strSave", 536870912l );
		mKeyMap.put( "strShift", 1073741824l );
		mKeyMap.put( "strSlideShow", 2147483648l );
		mKeyMap.put( "strStartMenu", 4294967296l );
		mKeyMap.put( "strTab", 8589934592l );
		mKeyMap.put( "strUndo", 17179869184l );
		mKeyMap.put( "strWin", 34359738368l );
		mKeyMap.put( "strIMELanguage", 68719476736l );
		mKeyMap.put( "strIMEMode", 137438953472l );
		mKeyMap.put( "strBackspace", 274877906944l );
		mKeyMap.put( "strRTL", 549755813888l );
	}

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		// Must come before addPreferencesFromResource so the switches read and write the "HDX"
		// file rather than the default one.
		getPreferenceManager().setSharedPreferencesName( "HDX" );
		addPreferencesFromResource( R.xml.x1_extendedkey_preferences );

	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Cached so the listener and updateKeyboardMap work against the same screen.
		mPrefScreen = getPreferenceScreen();

		if ( mPrefScreen != null )
		{
			// Paired with the unregister in onPause, so changes are handled only while the
			// fragment is resumed.
			mPrefScreen.getSharedPreferences().registerOnSharedPreferenceChangeListener( this );
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();

		if ( mPrefScreen != null )
		{
			mPrefScreen.getSharedPreferences().unregisterOnSharedPreferenceChangeListener( this );
		}
	}

	@Override
	public void onSharedPreferenceChanged( SharedPreferences sharedPreferences, String key )
	{
				if( mPrefScreen != null )
				{
					Preference p = mPrefScreen.findPreference( key );
					// Only switch changes update the bitmask; other keys are ignored.
					if( p != null && p instanceof SwitchPreference )
					{
						updateKeyboardMap( key, (( SwitchPreference ) p).isChecked() );
					}
				}

	}

	private void updateKeyboardMap( String key, boolean isChecked )
	{
		if ( mPrefScreen != null ) {
			// -1 is the default for a missing value; any negative stored value also skips the
			// update and is logged.
			long keyBoardMap = mPrefScreen.getSharedPreferences().getLong( EXTENDED_KEY_MAP_PREF_KEY, -1 );

			if ( keyBoardMap >= 0 )
			{
				// Switch keys absent from the table leave the stored long unchanged.
				if ( mKeyMap.get( key ) != null )
				{
					// Example: a stored map of 5 (strAlt and strCopy) with key strCopy gives 4 & 5
					// = 4, so the bit is currently on.
					boolean currentValue = ( mKeyMap.get( key ) & keyBoardMap ) != 0;

					// Writes only when the switch and the stored bit disagree, which avoids a
					// redundant commit.
					if ( currentValue != isChecked )
					{
						if ( isChecked ) {
							// Example: a map of 5 with strCtrl turned on gives 5 | 16 = 21.
							keyBoardMap = keyBoardMap | mKeyMap.get( key );
						}
						else {
							// Example: a map of 5 with strCopy turned off gives 5 & ~4 = 1.
							keyBoardMap = keyBoardMap & ~mKeyMap.get( key ) ;
						}

						SharedPreferences.Editor ed = mPrefScreen.getSharedPreferences().edit();
						ed.putLong( EXTENDED_KEY_MAP_PREF_KEY, keyBoardMap );
						// commit writes synchronously, and the write triggers
						// onSharedPreferenceChanged again with key "keyboardmap".
						ed.commit();

					}
				}
			}
			else
			{
				Logger.d( TAG, "Failed to read keyboard Map from preference file" );
			}
		}
	}
}
