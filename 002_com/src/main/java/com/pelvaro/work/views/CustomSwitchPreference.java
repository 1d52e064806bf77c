package com.pelvaro.work.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceViewHolder;
import androidx.preference.SwitchPreferenceCompat;

import com.pelvaro.Receiver.android.R;

/**
 * Switch preference whose title takes the asset font named by the CustomText attribute, as the
 * other custom views do ("fonts/" plus the name); without that attribute the default typeface stays.
 */
public class CustomSwitchPreference extends SwitchPreferenceCompat {

	private String m_fontName;

	public CustomSwitchPreference(Context context) {
		super(context);
	}

	public CustomSwitchPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray customFont = context.obtainStyledAttributes(attrs, R.styleable.CustomText);
		m_fontName = customFont.getString(0);
		customFont.recycle();
	}

	@Override
	public void onBindViewHolder(PreferenceViewHolder holder) {
		super.onBindViewHolder(holder);
		View title = holder.findViewById(android.R.id.title);
		if (m_fontName != null && title instanceof TextView) {
			((TextView) title).setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/" + m_fontName));
		}
	}
}
