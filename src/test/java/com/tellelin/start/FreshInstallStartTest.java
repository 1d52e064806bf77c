package com.tellelin.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.pelvaro.work.common.activities.FTUActivity;
import com.tellelin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's start on a fresh install: the launcher routes to first-time use, which asks for the address. */
@RunWith(RobolectricTestRunner.class)
public class FreshInstallStartTest {
    @Test
    public void launchReachesFirstTimeUseWithItsAddressField() {
        Activity screen = AppHost.launch();

        assertTrue(screen.getClass().getName(), screen instanceof FTUActivity);
        View address = screen.findViewById(R.id.test);
        assertEquals(View.VISIBLE, address.getVisibility());
    }
}
