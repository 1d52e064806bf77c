/*
 * List preference whose string entry values are decimal integers, stored in shared preferences as
 * ints rather than strings. It also sets its summary to the label of the selected entry.
 */
package com.pelvaro.work.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

public class IntListPreferenceWithSummary extends ListPreference {

	public IntListPreferenceWithSummary(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public IntListPreferenceWithSummary(Context context) {
		super(context);
	}

	@Override
	protected boolean persistString(String value) {
		final boolean returnValue;
		if (value == null) {
			returnValue = false;
		} else {
			// The value must parse as a decimal int, or Integer.valueOf throws
			// NumberFormatException.
			returnValue = persistInt(Integer.valueOf(value));
		}
		
		return returnValue;
	}

	@Override
	protected String getPersistedString(String defaultReturnValue) {
		// The stored int is turned back into a string. The 0 fallback is not used here, since the
		// key is known to exist.
		return getSharedPreferences().contains(getKey()) ?
				String.valueOf(getPersistedInt(0)) :
					defaultReturnValue;
	}

	@Override
  public void setValue(String value) {
	  super.setValue(value);  
	  CharSequence[] entries = getEntries();
	  CharSequence[] entryValues = getEntryValues();
	  int valuesIntFormat = Integer.valueOf(value);
	  
	  // Check to avoid crash if user has not added entries or entry values.
	  if((entries == null) || (entryValues == null)) {
		  return;
	  }
	  
	  // Values are compared as ints, so "05" matches "5". Example: entries {"Off","Five"},
	  // entryValues {"0","5"}, and value "5" sets the summary to "Five". With no match, the
	  // summary stays unchanged.
	  for(int idx = 0 ; (idx < entries.length && idx < entryValues.length) ;idx++) {
		  int entryValueInt = Integer.valueOf(entryValues[idx].toString());
		  if(valuesIntFormat == entryValueInt ) {
			  setSummary(entries[idx]);
			  break;
		  }
	  }
  }
	
}
