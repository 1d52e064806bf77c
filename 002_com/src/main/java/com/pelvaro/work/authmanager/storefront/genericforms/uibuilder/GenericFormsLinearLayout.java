/*
 * A LinearLayout built through the Context-and-AttributeSet constructor used for XML inflation; it
 * carries a public GenericFormsRequirement list that stays null until assigned.
 */
package com.pelvaro.work.authmanager.storefront.genericforms.uibuilder;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.pelvaro.auth.genericforms.GenericFormsRequirement;

import java.util.ArrayList;

public class GenericFormsLinearLayout extends LinearLayout {

	public ArrayList<GenericFormsRequirement> m_widgets;

	public GenericFormsLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
