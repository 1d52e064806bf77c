package com.pelvaro.work.activities;

import com.pelvaro.work.ServerType;

/**
 * Implemented by the activity that hosts the paged fragments (FragmentPagesUICallback): it moves
 * to the neighbouring page and tells the pages which account they serve.
 */
public interface PageSwitchingActivityCallback {

    void switchPageLeft();

    void switchPageRight();

    ServerType getServerType();

    int getProfileId();
}
