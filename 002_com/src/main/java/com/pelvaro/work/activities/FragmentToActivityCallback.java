package com.pelvaro.work.activities;

import com.pelvaro.work.ServerType;

/**
 * An interface for fragment-activity communication
 */
public interface FragmentToActivityCallback {
    /* method called to switch fragment */
    void switchFragment(int profileRowId);

    /* method called to remove fragment */
    void removeFragment();

    /* method called to retrieve the current profile rowId. */
    int getProfileId();

    /* method called to get server type */
    ServerType getServerType();
}
