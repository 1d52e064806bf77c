package com.pelvaro.work.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;

import com.pelvaro.work.ServerType;
import com.pelvaro.work.fragments.AboutFragment;
import com.pelvaro.work.fragments.DeviceInfoFragment;
import com.tellelin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The settings screen as the drawer opens it: About, and the preferences leading to device info. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private PreferenceHolderActivity open(int item) {
        Intent intent = new Intent(app, PreferenceHolderActivity.class)
                .putExtra("accountDBRowIdIntentKey", 1)
                .putExtra("typeOfServerIntentKey", ServerType.MDM_TYPE)
                .putExtra("preferenceActivityFragementKey", item);
        PreferenceHolderActivity screen = Robolectric.buildActivity(PreferenceHolderActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private Fragment shown(PreferenceHolderActivity screen) {
        return screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void aboutShowsTheVersionUnderItsTitle() {
        PreferenceHolderActivity screen = open(R.id.about);

        assertTrue(shown(screen) instanceof AboutFragment);
        assertEquals(app.getString(R.string.about), ((TextView) screen.findViewById(R.id.titleText)).getText().toString());
        String version = ((TextView) screen.findViewById(R.id.version)).getText().toString();
        assertTrue(version, version.matches(".*\\d.*"));
    }

    @Test
    public void deviceInfoFromThePreferencesShowsTheDeviceAndBackReturns() {
        PreferenceHolderActivity screen = open(R.id.pref);
        PreferenceFragmentCompat top = (PreferenceFragmentCompat) shown(screen);
        // an MDM account has no account or apps entries
        assertNull(top.findPreference("Accountkey"));
        assertNotNull(top.findPreference("SecurityKey"));

        top.findPreference("DeviceInfoKey").performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(shown(screen) instanceof DeviceInfoFragment);
        assertEquals(app.getString(R.string.deviceInfo), ((TextView) screen.findViewById(R.id.titleText)).getText().toString());
        assertEquals(Build.MODEL, ((TextView) screen.findViewById(R.id.deviceModel)).getText().toString());
        // not enrolled in device management: nothing to refresh
        assertEquals(View.GONE, screen.findViewById(R.id.refreshPolicy).getVisibility());

        screen.findViewById(R.id.customback).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(screen) instanceof PreferenceFragmentCompat);
        assertEquals(app.getString(R.string.str_preferences), ((TextView) screen.findViewById(R.id.titleText)).getText().toString());
    }
}
