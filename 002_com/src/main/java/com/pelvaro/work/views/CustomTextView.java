package com.pelvaro.work.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.pelvaro.Receiver.android.R;

/**
 * A TextView that takes its font from the assets, like CustomButton: "fonts/" plus the name in the
 * first CustomText attribute; without that attribute the default typeface stays.
 */
public class CustomTextView extends TextView {

	public CustomTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		createFont(context, attrs);
	}

	public CustomTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		createFont(context, attrs);
	}

	public CustomTextView(Context context) {
		super(context);
		createFont(context, null);
	}

	public void createFont(Context context, AttributeSet attrs) {
		if (isInEditMode())
			return;
		TypedArray customFont = context.obtainStyledAttributes(attrs, R.styleable.CustomText);
		String fontName = customFont.getString(0);
		customFont.recycle();
		if (fontName != null) {
			setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/" + fontName));
		}
	}
}
