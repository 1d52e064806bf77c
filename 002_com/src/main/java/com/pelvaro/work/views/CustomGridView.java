package com.pelvaro.work.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * The apps grid. Its column width is set by the fragment from the screen width; getNumColumns
 * tells the adapter where a row ends (for the dividers).
 */
public class CustomGridView extends GridView {

	public CustomGridView(Context context) {
		super(context);
	}

	public CustomGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
