/*
 * Test activity that implements FragmentToActivityCallback with fixed answers: both fragment calls
 * do nothing, the server type is INAVLID and the profile id is -1.
 */
package com.pelvaro.work.common.activities;

import com.pelvaro.work.ServerType;
import com.pelvaro.work.activities.FragmentToActivityCallback;

public class TestWorxHomeFragmentActivity extends TestWorxHomeActivity implements FragmentToActivityCallback {
    @Override
    public void switchFragment(int currentFragment) {

    }

    @Override
    public ServerType getServerType() {
        return ServerType.INAVLID;
    }

    @Override
    public int getProfileId() {
        // -1 is returned in place of any real profile id.
        return -1;
    }

    @Override
    public void removeFragment() {

    }
}
