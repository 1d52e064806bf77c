/*
 * Builds a horizontal, vertically centred row from an inflated layout that holds a leading icon, a
 * text field and a trailing icon, and exposes those inner views through thin setters and getters.
 * Text-change events and trailing-icon clicks are each forwarded to at most one listener. Each
 * listener is kept in a field that the inner handlers read when the event fires, so it can be set
 * before or after construction.
 */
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

public class PasswordTextCustom extends LinearLayout {

	private ImageView firstIcon;
	private ImageView secondIcon;
	private EditText textField;
	private EditTextCustomListener _listener;
	private ButtonCustomListener _ilistener;

	public PasswordTextCustom(Context context) {
		this(context, null);

		firstIcon = (ImageView)findViewById(R.id.image1);
		textField = (EditText)findViewById(R.id.field1);
		secondIcon = (ImageView)findViewById(R.id.image2);
	}

	/**
	 * Inflation must come before the lookups below, because it attaches the layout's children to
	 * this view and findViewById searches only those children.
	 */
	public PasswordTextCustom(final Context context, AttributeSet attrs) {
		super(context, attrs);

		setOrientation(LinearLayout.HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.custom_edittextpassword, this, true);

		firstIcon = (ImageView)findViewById(R.id.image1);
		textField = (EditText)findViewById(R.id.field1);
		textField.setTypeface(Typeface.DEFAULT);
		secondIcon = (ImageView)findViewById(R.id.image2);

		textField.addTextChangedListener(new TextWatcher(){
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The field is read on every event, so addTextChangedListener can be called at any
				// time and a later call replaces the earlier listener; with none set, events are
				// dropped.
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

		// Tagging both inner views with this compound view lets code that only receives the inner
		// view reach the owning instance.
		textField.setTag(this);

		secondIcon.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				// Forwards to the listener given to onClick; clicks are ignored until one is set.
				if (_ilistener != null) 
					_ilistener.onClick(view);
			}
		});

		secondIcon.setTag(this);
	}

	public void setText(String string) {
		textField.setText(string);
	}

	/**
	 * Clears the field by setting empty text.
	 */
	public void setText() {
		textField.setText("");
	}

	public void setHint(String string) {
		textField.setHint(string);
	}

	public void setHint(int text) {
		textField.setHint(text);
	}

	public String getHint() {
		return textField.getHint().toString();
	}

	public void setFirstIconVisibility(int visibility) {
		firstIcon.setVisibility(visibility);
	}

	public void setSecondIconVisibility(int visibility) {
		secondIcon.setVisibility(visibility);
	}

	public int getFirstIconVisibility() {
		return firstIcon.getVisibility();
	}

	public int getSecondIconVisibility() {
		return secondIcon.getVisibility();
	}

	public String getText() {
		return textField.getText().toString();
	}

	public void changeFirstIcon(Drawable resource) {
		firstIcon.setImageDrawable(resource);
	}

	public void changeSecondIcon(Drawable resource) {
		secondIcon.setImageDrawable(resource);
	}

	public Drawable getFirstIconDrawable() {
		return firstIcon.getDrawable();
	}

	public Drawable getSecondIconDrawable() {
		return secondIcon.getDrawable();
	}

	/**
	 * Replaces every input filter on the field with a single length cap; for length 8, characters
	 * typed or pasted past the eighth are not accepted.
	 */
	public void setLineLength(int length) {
		textField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(length)});
	}

	public void addTextChangedListener(EditTextCustomListener listener) {
		_listener = listener;
	}

	public void setSecondVisibility(int visibility) {
		secondIcon.setVisibility(visibility);
	}

	/**
	 * Replaces the click handler the constructor installed, so a listener registered through
	 * onClick stops receiving icon clicks after this call.
	 */
	public void setSecondIconClickListener(OnClickListener click) {
		secondIcon.setOnClickListener(click);
	}

	/**
	 * Routes focus listeners to the inner field, so focus changes of the text field, not of this
	 * layout, are reported.
	 */
	@Override
	public void setOnFocusChangeListener(OnFocusChangeListener listener) {
		textField.setOnFocusChangeListener(listener);
	}

	public void onClick(ButtonCustomListener listener) {
		_ilistener = listener;
	}

	public EditText getEditText() {
		return textField;
	}

	public ImageView getFirstIconImageView() {
		return firstIcon;
	}

	public ImageView getSecondIconImageView() {
		return secondIcon;
	}

	/**
	 * Re-enables the field and icon with black text, but the icon image removed by disable is not
	 * put back, so callers must set it again with changeSecondIcon.
	 */
	public void enable() {
		textField.setEnabled(true);
		textField.setTextColor(getResources().getColor(R.color.black));
		secondIcon.setEnabled(true);

	}

	/**
	 * Greys the text and removes the trailing icon's image, as well as disabling both views.
	 */
	public void disable() {
		textField.setEnabled(false);
		textField.setTextColor(getResources().getColor(R.color.gray50));
		changeSecondIcon(null);
		secondIcon.setEnabled(false);
	}
}
