package com.tellelin;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The resources that aapt links reach the app under Robolectric through com.tellelin.R. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcePipelineTest {
    @Test
    public void appResourcesAreLinked() {
        assertEquals("Work Hub", RuntimeEnvironment.getApplication().getString(R.string.app_name));
    }
}
