package com.tellelin.sonymdm;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

/** O6: on a Sony device the enterprise SDK's level is read from the methods it offers. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SonyVersionTest {
    @Test
    public void aSonyDeviceWithAllMarkerMethodsIsLevelFive() {
        ShadowBuild.setManufacturer("Sony");
        assertEquals("5", Version.getSdkVersion(RuntimeEnvironment.getApplication()));
    }
}
