/*
 * Builds a horizontal row with an icon, a text field, a second icon and a divider, inflated from
 * custom_edittextcompound into this layout itself. Text changes of the inner field are forwarded
 * to one EditTextCustomListener, and clicks on the second icon to one ButtonCustomListener. Both
 * are held in fields that the constructor's handlers read on each event, so they can be set or
 * replaced at any time. Most other methods pass straight through to the inner views, adding a
 * fixed text colour or an enabled state where noted.
 */
package com.pelvaro.work.customviews;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.tellelin.R;

public class EditTextCustom extends LinearLayout {

    private ImageView firstIcon;
    private EditText textField;
    private ImageView secondIcon;
    private View divider;
    private EditTextCustomListener _listener;
    private ButtonCustomListener _ilistener;

    /**
     * Delegates to the attrs constructor, so it inflates the same layout and registers the same listeners.
     */
    public EditTextCustom(Context context) {
        this(context, null);

        firstIcon = (ImageView) findViewById(R.id.image1);
        textField = (EditText) findViewById(R.id.field1);
        secondIcon = (ImageView) findViewById(R.id.image2);
        divider = findViewById(R.id.divide);
    }

    /**
     * Inflating with attachToRoot set to true adds the layout's views as children of this
     * LinearLayout, so findViewById below finds them within this view.
     */
    public EditTextCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setOrientation(HORIZONTAL);
        this.setGravity(Gravity.CENTER_VERTICAL);

        LayoutInflater li;
        li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.custom_edittextcompound, this, true);
        firstIcon = (ImageView) findViewById(R.id.image1);
        textField = (EditText) findViewById(R.id.field1);
        secondIcon = (ImageView) findViewById(R.id.image2);
        divider = findViewById(R.id.divide);
        // Each of the three callbacks checks _listener on every call, so text changes before
        // addTextChangedListener is called are ignored and not queued.
        textField.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (_listener != null) {
                    _listener.onTextChanged(s, start, before, count);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (_listener != null) {
                    _listener.beforeTextChanged(s, start, count, after);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (_listener != null) {
                    _listener.afterTextChanged(s);
                }
            }
        });
        // Both inner views carry this compound view as their tag, so a handler that receives the
        // inner view can get back to the EditTextCustom.
        textField.setTag(this);
        secondIcon.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (_ilistener != null)
                    _ilistener.onClick(v);
            }
        });
        secondIcon.setTag(this);
    }

    public void setHint(String hintText) {
        textField.setHint(hintText);
    }

    public String getText() {
        return textField.getText().toString();
    }

    public void setText(String message) {
        textField.setText(message);
        // Setting text also forces black text, which undoes the grey set by disable. The
        // no-argument setText only clears the field and leaves the colour unchanged.
        textField.setTextColor(Color.BLACK);
    }

    public void grabFocus() {
        textField.requestFocus();
    }

    public void setText() {
        textField.setText("");
    }

    public void changeFirstIcon(Drawable source) {
        firstIcon.setImageDrawable(source);
    }

    public void changeSecondIcon(Drawable source) {
        secondIcon.setImageDrawable(source);
    }

    /**
     * Sizes come from fractions of the parent, with the decimals cut off; for example, a 1080 x
     * 1920 parent gives 54 x 113 icons and a divider 1 pixel high (1920 x 0.001 = 1.92).
     */
    public void setViewDimensions(int parentWidth, int parentHeight) {
        firstIcon.getLayoutParams().width = (int) (parentWidth * 0.05);
        firstIcon.getLayoutParams().height = (int) (parentHeight * 0.059);

        secondIcon.getLayoutParams().width = (int) (parentWidth * 0.05);
        secondIcon.getLayoutParams().height = (int) (parentHeight * 0.059);


        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (parentHeight * 0.001));
        divider.setLayoutParams(lp);

    }

    /**
     * Replaces any earlier listener, since only one is kept; passing null stops the forwarding.
     */
    public void addTextChangedListener(EditTextCustomListener listener) {
        _listener = listener;
    }

    public void onClick(ButtonCustomListener listener) {
        _ilistener = listener;
    }

    public void setFirstIconClickListener(OnClickListener listener) {
        firstIcon.setOnClickListener(listener);
    }

    /**
     * This replaces the forwarding listener set in the constructor, so after this call the
     * ButtonCustomListener given to onClick is no longer called.
     */
    public void setSecondIconClickListener(OnClickListener listener) {
        secondIcon.setOnClickListener(listener);
    }

    public void setInputType(int inputType) {
        textField.setInputType(inputType);
    }

    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener listener) {
        textField.setOnFocusChangeListener(listener);
    }

    public void setTextTypeAsPassword() {
        textField.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Sets the typeface back to the default after the password input type is set, since
        // setting the input type can change the typeface.
        textField.setTypeface(Typeface.DEFAULT);
        textField.setTextAlignment(TEXT_ALIGNMENT_VIEW_START);


    }

    public String getHint() {
        return textField.getHint().toString();
    }

    public void setHint(int resId) {
        textField.setHint(resId);
    }

    public int getFirstIconVisibility() {
        return firstIcon.getVisibility();
    }

    public void setFirstIconVisibility(int visibility) {
        firstIcon.setVisibility(visibility);
    }

    public int getSecondIconVisibility() {
        return secondIcon.getVisibility();
    }

    public void setSecondIconVisibility(int visibility) {
        secondIcon.setVisibility(visibility);
    }

    public Drawable getFirstIconDrawable() {
        return firstIcon.getDrawable();
    }

    public Drawable getSecondIconDrawable() {
        return secondIcon.getDrawable();
    }

    public ImageView getFirstIconImageView() {
        return firstIcon;
    }

    public ImageView getSecondIconImageView() {
        return secondIcon;
    }

    public void enable() {
        textField.setEnabled(true);
        textField.setTextColor(getResources().getColor(R.color.black));
        secondIcon.setEnabled(true);
    }

    public void disable() {
        textField.setEnabled(false);
        textField.setTextColor(getResources().getColor(R.color.gray50));
        // Disabling removes the second icon's image, and enable does not put it back, so callers
        // must call changeSecondIcon again if it is needed.
        this.changeSecondIcon(null);
        secondIcon.setEnabled(false);
    }

    public EditText getEditText() {
        return textField;
    }

}
