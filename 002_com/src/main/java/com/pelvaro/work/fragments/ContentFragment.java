/*
 * Provides a fragment that inflates content_fragment and keeps its all_in_one_fragment frame; it
 * is created through newInstance, and onMasterItemClicked only logs the call.
 */
package com.pelvaro.work.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.pelvaro.work.FragmentUICallback;
import com.pelvaro.work.log.Logger;
import com.tellelin.R;

public class ContentFragment extends FragmentUICallback {

    /*
     * Constants and logging
     */
    static final Logger logger = Logger.getLogger(ContentFragment.class.getSimpleName());

    /*
     * Members
     */
    FrameLayout allInOneFragment;

    public static ContentFragment newInstance() {
        logger.i("newInstance()");
        return new ContentFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        logger.i("onCreateView()");
        View view = inflater.inflate(R.layout.content_fragment, container, false);
        allInOneFragment = (FrameLayout) view.findViewById(R.id.all_in_one_fragment);
        return view;
    }

    /**
     * The id argument is not used; only the call itself is logged.
     */
    public void onMasterItemClicked(int id) {
        logger.i("onMasterItemClicked()");
    }
}
