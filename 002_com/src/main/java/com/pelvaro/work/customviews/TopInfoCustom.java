/*
 * Shows a logo and a line of text in an inflated relative layout, and can turn that text into a
 * label followed by a tappable inline icon. The icon is drawn by an image span over one trailing
 * space and made tappable by a clickable span on the same character. Taps on it go to a callback
 * kept in a field.
 */
package com.pelvaro.work.customviews;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tellelin.R;

public class TopInfoCustom extends RelativeLayout {

	private ImageView logo;
	private TextView info;
	private View.OnClickListener iconCallback;

	public TopInfoCustom(Context context) {
		this(context, null);

		logo = (ImageView)findViewById(R.id.logo);
		info = (TextView)findViewById(R.id.info);
	}

	public TopInfoCustom(Context context, AttributeSet attrs) {
		super(context, attrs);

		setGravity(Gravity.CENTER_VERTICAL);

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.custom_topinfo, this, true);

		logo = (ImageView)findViewById(R.id.logo);
		info = (TextView)findViewById(R.id.info);
	}

	public void setText(int text) {
		info.setText(text);
	}

	public void setText(CharSequence text){
		info.setText(text);
	}

	/**
	 * Uses the current text as the label, so each call appends three more spaces to what is shown:
	 * with text "Info", a first call gives "Info" plus three spaces and a second call gives six.
	 */
	public void setDrawableEnd(int resId, final OnClickListener callback){
		setDrawableEnd(resId, getText(), callback);
	}

	public void setDrawableEnd(int resId, String suffix, final OnClickListener callback){
		// Returns without change when there is no label or the text view was not found.
		if(suffix == null || info == null) return;
		this.iconCallback = callback;
		final ImageSpan iconSpan = new ImageSpan(getContext(), resId, 4);
		ClickableSpan clickableSpan = new ClickableSpan() {
			@Override
			public void onClick(View w) {
				// The callback is read from the field at tap time, so a later call to
				// setDrawableEnd also redirects taps on icons set earlier.
				if(iconCallback != null){
					iconCallback.onClick(w);
				}
			}
		};
		// Three spaces follow the label and the spans cover only the middle one, so for label
		// "Info" (length 4) the icon sits at index 5 of the 7 characters, with a space on each
		// side.
		SpannableStringBuilder spanBuilder = new SpannableStringBuilder(suffix+'\u0020'+'\u0020'+'\u0020');
		spanBuilder.setSpan(iconSpan, suffix.length()+1, suffix.length()+2, 0);
		spanBuilder.setSpan(clickableSpan, suffix.length()+1, suffix.length()+2, 0);
		info.setText(spanBuilder, TextView.BufferType.SPANNABLE);
		// Without a link movement method the text view does not pass taps on to the clickable
		// span.
		info.setMovementMethod(LinkMovementMethod.getInstance());
	}

	public String getText() {
		return info.getText().toString();
	}

	/**
	 * Sets the logo to 10% of the given width and 10.9% of the given height, truncated to int:
	 * 1080 by 1920 gives 108 by 209.
	 */
	public void setViewDimensions(int width, int heigth) {
		// Scale bitmaps wrt screen dimensions
		logo.getLayoutParams().width = (int)((double)width*0.100);
		logo.getLayoutParams().height = (int)((double)heigth*0.109);
	}
}
