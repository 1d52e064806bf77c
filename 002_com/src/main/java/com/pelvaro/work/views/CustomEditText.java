/*
 * Edit text that applies a font named in its CustomText styleable from the "fonts/" assets folder.
 * It also collapses any forward selection range to a cursor at the end of the text.
 */
package com.pelvaro.work.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

import com.pelvaro.Receiver.android.R;

public class CustomEditText extends EditText {
		
		public CustomEditText(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			createFont(context, attrs);	
		}

		public CustomEditText(Context context, AttributeSet attrs) {
			super(context, attrs);
			createFont(context, attrs);	
				
		}

		public CustomEditText(Context context) {
			super(context);
			createFont(context, null);		
					
		}

		public void createFont(Context context, AttributeSet attrs) {
			if (isInEditMode())
				return;
			// When attrs is null, as in the one-argument constructor, no font name is found and
			// nothing is applied.
			TypedArray customFont = context.obtainStyledAttributes(attrs,
					R.styleable.CustomText);
			String fontName = customFont.getString(0);
			customFont.recycle();
			if (fontName != null) {
				setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/"
						+ fontName));
			}
		}
		
		@Override
		public void setTypeface(Typeface tf) {
			super.setTypeface(tf);
		}
		  
		/*
		 * A range selection is not kept; the cursor is moved to the end of the text instead.
		 */
		@Override
		public void onSelectionChanged(int selStart, int selEnd) {
	        CharSequence text = getText(); 
	        if (text != null) { 
	            // Example: in "1234", selecting 1 to 3 moves the cursor to 4,4. That setSelection
	            // call fires this method again with equal ends, which then reaches super. A
	            // selection with selEnd below selStart passes through unchanged.
	            if (selEnd > selStart) { 
	                setSelection(text.length(), text.length()); 
	                return; 
	            } 
	        } 
	        super.onSelectionChanged(selStart, selEnd); 
	    } 
}
