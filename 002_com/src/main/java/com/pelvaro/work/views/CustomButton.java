/*
 * Button that takes its font name from the first attribute of the CustomText styleable in its XML
 * and, if one is set, loads "fonts/" plus that name from the app's assets as its typeface. Each
 * constructor lets the superclass build the view first and then calls createFont once.
 */
package com.pelvaro.work.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import com.pelvaro.Receiver.android.R;

public class CustomButton extends Button {
	public CustomButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		createFont(context, attrs);
	}

	public CustomButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		createFont(context, attrs);
	}

	public CustomButton(Context context) {
		super(context);
		createFont(context, null);
	}

	public void createFont(Context context, AttributeSet attrs) {
		// In the layout editor preview the assets font is not loaded, so the view keeps its
		// default typeface there.
		if (isInEditMode())
			return;
		TypedArray customFont = context.obtainStyledAttributes(attrs,
				R.styleable.CustomText);
		String fontName = customFont.getString(0);
		customFont.recycle();
		// A null name means the layout set no font, and the default typeface stays.
		if (fontName != null) {
			setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/"
					+ fontName));
		}
	}

	@Override
	public void setTypeface(Typeface tf) {
		super.setTypeface(tf);
	}

}
