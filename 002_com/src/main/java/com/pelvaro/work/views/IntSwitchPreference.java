/*
 * A switch preference that stores its on/off state as one of two configurable ints instead of a
 * boolean, translating both ways whenever the base class persists or reads the value.
 */
package com.pelvaro.work.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.pelvaro.Receiver.android.R;

public class IntSwitchPreference extends CustomSwitchPreference {

	// Values persisted for the off and on states
	private int mOffValue = 0;
	private int mOnValue = 1;

	public IntSwitchPreference(Context context) {
		super(context);
	}

	public IntSwitchPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Read parameters from attributes
		TypedArray customPreference = context.obtainStyledAttributes(
				attrs, R.styleable.CustomIntSwitchPreference);

		// The first and second entries of the CustomIntSwitchPreference styleable give the off and
		// on values; missing attributes keep 0 and 1.
		mOffValue = customPreference.getInt( 0, 0);

		mOnValue = customPreference.getInt( 1, 1);
		customPreference.recycle();
	}

	@Override
	protected boolean persistBoolean(boolean value) {
		return persistInt(value? mOnValue : mOffValue);
	}

	@Override
	protected boolean getPersistedBoolean(boolean defaultReturnValue) {
		if (getSharedPreferences().contains(getKey())) {
			// Any stored int other than mOnValue reads as off; the default is returned only when
			// the key is absent.
			return getPersistedInt(0) == mOnValue;
		} else {
			return defaultReturnValue;
		}
	}
}
