package com.pelvaro.work.customviews;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.tellelin.R;

/**
 * Compound view with a password field between two icons, inflated from custom_edittextpassword.
 * Listeners set on this class are forwarded from the inner views.
 */
public class PasswordTextCustom extends LinearLayout {

	private ImageView view1;
	private ImageView view2;
	private EditText txt1;
	private EditTextCustomListener _listener;
	private ButtonCustomListener _ilistener;

	public PasswordTextCustom(Context context) {
		this(context, null);

		view1 = (ImageView)findViewById(R.id.image1);
		txt1 = (EditText)findViewById(R.id.field1);
		view2 = (ImageView)findViewById(R.id.image2);
	}

	public PasswordTextCustom(final Context context, AttributeSet attrs) {
		super(context, attrs);

		setOrientation(LinearLayout.HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.custom_edittextpassword, this, true);

		view1 = (ImageView)findViewById(R.id.image1);
		txt1 = (EditText)findViewById(R.id.field1);
		txt1.setTypeface(Typeface.DEFAULT);
		view2 = (ImageView)findViewById(R.id.image2);

		// The watcher is installed once, here. _listener can be set or replaced later, and each
		// callback is dropped while it is null.
		txt1.addTextChangedListener(new TextWatcher(){
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (_listener != null)
					_listener.onTextChanged(s, start, before, count);
			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
				if (_listener != null)
					_listener.beforeTextChanged(s, start, count, after);					
			}

			public void afterTextChanged(Editable s) {
				if (_listener != null)
					_listener.afterTextChanged(s);
			}});

		// Tagging the inner field and the second icon with this layout lets code that receives
		// only the inner view get back to the owning control.
		txt1.setTag(this);

		// This handler forwards to the listener passed to onClick(ButtonCustomListener).
		// setSecondIconClickListener replaces it, and after that _ilistener is no longer called.
		view2.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				if (_ilistener != null) 
					_ilistener.onClick(view);
			}
		});

		view2.setTag(this);
	}

	public void setText(String string) {
		txt1.setText(string);
	}

	public void setText() {
		txt1.setText("");
	}

	public void setHint(String string) {
		txt1.setHint(string);
	}

	public void setHint(int text) {
		txt1.setHint(text);
	}

	public String getHint() {
		// A hint must be set first. getHint() returns null otherwise, and toString() would throw.
		return txt1.getHint().toString();
	}

	public void setFirstIconVisibility(int visibility) {
		view1.setVisibility(visibility);
	}

	public void setSecondIconVisibility(int visibility) {
		view2.setVisibility(visibility);
	}

	public int getFirstIconVisibility() {
		return view1.getVisibility();
	}

	public int getSecondIconVisibility() {
		return view2.getVisibility();
	}

	public String getText() {
		return txt1.getText().toString();
	}

	public void changeFirstIcon(Drawable resource) {
		view1.setImageDrawable(resource);
	}

	public void changeSecondIcon(Drawable resource) {
		view2.setImageDrawable(resource);
	}

	public Drawable getFirstIconDrawable() {
		return view1.getDrawable();
	}

	public Drawable getSecondIconDrawable() {
		return view2.getDrawable();
	}

	public void setLineLength(int length) {
		// Replaces every existing input filter with a single cap of length characters.
		txt1.setFilters(new InputFilter[]{new InputFilter.LengthFilter(length)});
	}

	/**
	 * Holds one listener only. A second call replaces the first, and null stops forwarding.
	 */
	public void addTextChangedListener(EditTextCustomListener listener) {
		_listener = listener;
	}

	public void setSecondVisibility(int visibility) {
		view2.setVisibility(visibility);
	}

	public void setSecondIconClickListener(OnClickListener click) {
		view2.setOnClickListener(click);
	}

	/**
	 * Focus changes are reported for the inner field, not for this layout.
	 */
	@Override
	public void setOnFocusChangeListener(OnFocusChangeListener listener) {
		txt1.setOnFocusChangeListener(listener);
	}

	public void onClick(ButtonCustomListener listener) {
		_ilistener = listener;
	}

	public EditText getEditText() {
		return txt1;
	}

	public ImageView getFirstIconImageView() {
		return view1;
	}

	public ImageView getSecondIconImageView() {
		return view2;
	}

	public void enable() {
		txt1.setEnabled(true);
		txt1.setTextColor(getResources().getColor(R.color.black));
		view2.setEnabled(true);

	}

	public void disable() {
		txt1.setEnabled(false);
		txt1.setTextColor(getResources().getColor(R.color.gray50));
		// The second icon's drawable is cleared here, and enable() does not restore it. Call
		// changeSecondIcon again after re-enabling.
		changeSecondIcon(null);
		view2.setEnabled(false);
	}
}
