/*
 * A fragment that reads a title string resource id from its arguments. On each resume it shows
 * that title either as a custom left-aligned action bar view with up navigation, or in the
 * layout's titleText view when the host has no action bar.
 */
package com.pelvaro.work;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;

import com.pelvaro.work.activities.ActivitiesManager;
import com.pelvaro.work.views.CustomTextView;
import com.tellelin.R;

public class SettingsFragmentUICallback extends FragmentUICallback
{
    /**
     * -1 means no arguments were supplied, and onResume then leaves the title alone.
     */
    private int titleId = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState); 
        
        // Save the arguments provided by parent
        if (getArguments() != null)
        {
            // Bundle.getInt returns 0 when the "Title" key is absent, so titleId only stays -1
            // when there are no arguments at all.
            titleId = getArguments().getInt("Title");
        }
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        // Registration runs on every resume, so ActivitiesManager sees this fragment each time it
        // becomes active again.
        ActivitiesManager.getInstance().registerContext(this);
        
        // The cast requires the hosting activity to be an AppcompatActionBarActivityUICallback;
        // any other host throws ClassCastException here.
        ActionBar actionBar = ((AppcompatActionBarActivityUICallback)getActivity()).getSupportActionBar();
        if (titleId != -1) 
        {
            if (actionBar != null)
            {
                CustomTextView customView = (CustomTextView) LayoutInflater.from(getActivity()).inflate(R.layout.custom_actionbar_title, null);
                customView.setText(titleId);
                actionBar.setCustomView(customView, new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.CENTER_VERTICAL));
                actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME);
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
            else
            {
                // This fallback needs the fragment's own layout to contain a CustomTextView with
                // id titleText.
                CustomTextView navTitle = (CustomTextView) getView().findViewById(R.id.titleText);
                navTitle.setText(titleId);

            }
        }
    }
}
