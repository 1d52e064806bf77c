package com.pelvaro.work.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * CustomPinHolder lays out its children like a LinearLayout. If their size
 * exceeds the width of the layout, then instead of clipping the child views,
 * it spaces the child views out evenly across its width.
 *
 */
public class CustomPinHolder extends LinearLayout {

	/**
	 * Public constructor to allow for inflating from layout files.
	 * 
	 * @param context
	 *            {@link Context}
	 * @param attrs
	 *            {@link AttributeSet}
	 * @param defStyle
	 *            int theme reference
	 */
	public CustomPinHolder(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * @param context {@link Context}
	 * @param attrs {@link AttributeSet}
	 */
	public CustomPinHolder(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// This is the layout's own width, from its left and right edges.
		int widthOfChildViews = r - l;
		
		if (fitsAllChildernViews(widthOfChildViews)) {
			super.onLayout(changed, l, t, r, b);
		} else {
			// Every child is placed with the first child's measured size, and margins are not
			// applied. Reached only with at least one child, since an empty layout counts as
			// fitting.
			int childViewWidth = getChildAt(0).getMeasuredWidth();
			int childViewHeight = getChildAt(0).getMeasuredHeight();
			// Example: width 400 and four 90px children with 10px margins each side need 440, so
			// they do not fit. The spare 40 is split into 8 halves of 5, placing children at 5,
			// 105, 205 and 305. A negative spare gives no gap and the children overflow.
			int spaceBetweenChildViews = widthOfChildViews
					- (childViewWidth * getChildCount());
			spaceBetweenChildViews = (spaceBetweenChildViews > 0 ? spaceBetweenChildViews
					/ (getChildCount() * 2) : 0);

			int currentLeftPosition = spaceBetweenChildViews;
			for (int childIdx = 0; childIdx < getChildCount(); childIdx++) {
				// Top is always 0, so children are aligned to the top of this layout.
				getChildAt(childIdx).layout(currentLeftPosition, 0,
						currentLeftPosition + childViewWidth, childViewHeight);

				currentLeftPosition += childViewWidth
						+ (2 * spaceBetweenChildViews);
			}
		}
	}

	/**
	 * Sees if all the children can fit into the space occupied by this view.
	 */
	private boolean fitsAllChildernViews(int widthOfChildViews) {
		
		if (getChildCount() > 0 ) {
			int childWidth = getChildAt(0).getMeasuredWidth();
			
			int requiredWidth = 0;
			int leftMargin = 0;
			int rightMargin = 0;
			
			// The first child's width and margins are taken for every child
			LayoutParams childLayoutParams = (LayoutParams) (getChildAt(0).getLayoutParams());
			
			if (childLayoutParams != null) {
				leftMargin = childLayoutParams.leftMargin;
				rightMargin = childLayoutParams.rightMargin;
			}
			
			for (int childIdx = 0; childIdx < getChildCount(); childIdx++) {
				// Total is child count times the first child's width plus its margins.
				requiredWidth += childWidth+ leftMargin+ rightMargin;
			}

			// If the total width of all the children is greater than parent's width, we cannot fit all the child views.
			return (requiredWidth > widthOfChildViews) ? false : true;			
		}		
		
		return true;
	}
}
