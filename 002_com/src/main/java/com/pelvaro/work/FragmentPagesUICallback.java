package com.pelvaro.work;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.pelvaro.work.activities.PageSwitchingActivityCallback;
import com.tellelin.R;

/**
 * Fragment that extends FragmentUICallback with left/right page navigation handlers
 */

public class FragmentPagesUICallback extends FragmentUICallback {
    private PageSwitchingActivityCallback m_activityCallback = null;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The Activity that are using this (in fact any Activity that hosts a
        // fragment like this) must implement PageSwitchingActivityCallback
        m_activityCallback = (PageSwitchingActivityCallback) getActivity();

        // Setup the arrow views
        setupViewHandlers();
    }

    /**
     * @return the hosting activity as a PageSwitchingActivityCallback
     */
    public PageSwitchingActivityCallback getActivityCallback() {
        return m_activityCallback;
    }

    /**
     * Call only once the view exists, since getView() is dereferenced. Either arrow may be absent
     * from the layout, and a missing one is skipped. Its click uses m_activityCallback, which
     * onActivityCreated sets before calling this.
     */
    public void setupViewHandlers() {
        if (getView().findViewById(R.id.leftNav) != null) {
            ((ImageButton) getView().findViewById(R.id.leftNav)).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    m_activityCallback.switchPageLeft();
                }
            });
        }

        if (getView().findViewById(R.id.rightNav) != null) {
            ((ImageButton) getView().findViewById(R.id.rightNav)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    m_activityCallback.switchPageRight();
                }
            });
        }
    }
}
