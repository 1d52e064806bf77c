/*
 * Drives PreferenceHolderActivity under Robolectric for a device-management-only enrollment. Each
 * test opens the screen on the About, preferences or help item and checks which fragment holds the
 * fragment container, the title text, and the intents that taps start. open() gives every test the
 * same extras and idles the main looper, so work posted while the screen was created has run
 * before shown() reads the container. Steps that finish on other threads are waited on with
 * bounded loops that advance the main looper and sleep, rather than with a single idle.
 */
package com.pelvaro.work.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.pelvaro.work.ServerType;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.fragments.AboutFragment;
import com.pelvaro.work.fragments.DeviceInfoFragment;
import com.pelvaro.work.log.activities.CreateLogActivity;
import com.pelvaro.work.log.activities.SendLogsActivity;
import com.tellelin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** The settings screen as the drawer opens it: About, and the preferences leading to device info. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    /**
     * Robolectric's application, used to build intents and to read the string resources that
     * titles are compared with.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds the screen through create, start and resume with setup(), then runs everything queued
     * on the main looper, so callers see the screen after its posted work. item is the menu id
     * that picks the first fragment.
     */
    private PreferenceHolderActivity open(int item) {
        // a device-management-only enrollment has no store account row
        Intent intent = new Intent(app, PreferenceHolderActivity.class)
                .putExtra("accountDBRowIdIntentKey", -1)
                .putExtra("typeOfServerIntentKey", ServerType.MDM_TYPE)
                .putExtra("preferenceActivityFragementKey", item);
        PreferenceHolderActivity screen = Robolectric.buildActivity(PreferenceHolderActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /**
     * Returns whatever fragment holds R.id.fragment_container at the moment of the call. The tests
     * check it with instanceof, so an empty container fails the assertion instead of throwing.
     */
    private Fragment shown(PreferenceHolderActivity screen) {
        return screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void aboutShowsTheVersionUnderItsTitle() {
        PreferenceHolderActivity screen = open(R.id.about);

        assertTrue(shown(screen) instanceof AboutFragment);
        assertEquals(app.getString(R.string.about), ((TextView) screen.findViewById(R.id.titleText)).getText().toString());
        String version = ((TextView) screen.findViewById(R.id.version)).getText().toString();
        // Passes for any text holding at least one digit, such as "1.2" or "v7". The text itself
        // is the failure message.
        assertTrue(version, version.matches(".*\\d.*"));
    }

    @Test
    public void deviceInfoFromThePreferencesShowsTheDeviceAndBackReturns() {
        PreferenceHolderActivity screen = open(R.id.pref);
        PreferenceFragmentCompat top = (PreferenceFragmentCompat) shown(screen);
        // an MDM account has no account or apps entries
        assertNull(top.findPreference("Accountkey"));
        assertNotNull(top.findPreference("SecurityKey"));

        // The idle after the click lets any queued fragment transaction commit before the
        // container is read.
        top.findPreference("DeviceInfoKey").performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(shown(screen) instanceof DeviceInfoFragment);
        assertEquals(app.getString(R.string.deviceInfo), ((TextView) screen.findViewById(R.id.titleText)).getText().toString());
        assertEquals(Build.MODEL, ((TextView) screen.findViewById(R.id.deviceModel)).getText().toString());
        // not enrolled in device management: nothing to refresh
        assertEquals(View.GONE, screen.findViewById(R.id.refreshPolicy).getVisibility());

        // Uses the screen's own back button. After idling, the container must hold a preference
        // fragment again and the title must be the preferences string.
        screen.findViewById(R.id.customback).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(screen) instanceof PreferenceFragmentCompat);
        assertEquals(app.getString(R.string.str_preferences), ((TextView) screen.findViewById(R.id.titleText)).getText().toString());
    }

    @Test
    public void helpDeskWithOnlyAPhoneNumberDialsIt() throws Exception {
        WorkUtils.setSupportPhone(app, "+15550100");
        PreferenceHolderActivity screen = open(R.id.help);
        PreferenceFragmentCompat help = (PreferenceFragmentCompat) shown(screen);
        Preference desk = help.findPreference("ITHelpDeskkey");
        // Up to 100 rounds, each moving the main looper 50 ms ahead and sleeping 20 ms so other
        // threads can progress: at most 5 s of looper time and 2 s of sleep. String.valueOf turns
        // a null summary into "null", so the check never throws.
        for (int i = 0; i < 100 && !"+15550100".equals(String.valueOf(desk.getSummary())); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertEquals("+15550100", String.valueOf(desk.getSummary()));

        desk.performClick();
        Intent dial = null;
        // The dial intent is polled the same way. getNextStartedActivity removes the intent it
        // returns, so dial keeps the first start not yet read.
        for (int i = 0; i < 100 && dial == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            dial = shadowOf(screen).getNextStartedActivity();
            Thread.sleep(20);
        }
        assertNotNull("nothing was dialled", dial);
        // The intent dials rather than calls, and the tel URI's scheme-specific part is the stored
        // number unchanged, +15550100.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel", dial.getData().getScheme());
        assertEquals("+15550100", dial.getData().getSchemeSpecificPart());
    }

    @Test
    public void sendLogsFromHelpListsTheAppItselfAndOpensItsLogScreen() throws Exception {
        PreferenceHolderActivity screen = open(R.id.help);
        ((PreferenceFragmentCompat) shown(screen)).findPreference("SendLogsKey").performClick();
        // Read straight after the click with no idling, so the log list has to be started inside
        // the click itself.
        Intent toList = shadowOf(screen).getNextStartedActivity();
        assertEquals(SendLogsActivity.class.getName(), toList.getComponent().getClassName());

        // The list screen is built from the exact intent the help screen started, so the extras on
        // that intent reach it.
        Activity list = Robolectric.buildActivity(SendLogsActivity.class, toList).setup().get();
        ListView apps = list.findViewById(R.id.list);
        // Waits for the list to fill, for at most 100 rounds. The next lines then read row 0
        // whether or not it arrived.
        for (int i = 0; i < 100 && apps.getAdapter().getCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        View first = apps.getAdapter().getView(0, null, apps);
        assertEquals(app.getString(R.string.app_name),
                ((TextView) first.findViewById(R.id.tablet_cr_home_grid_app_name)).getText().toString());
        apps.performItemClick(first, 0, 0);

        Intent toLog = shadowOf(list).getNextStartedActivity();
        assertEquals(CreateLogActivity.class.getName(), toLog.getComponent().getClassName());
        // Both extras echo open(): row id -1 and the MDM server type travel from the settings
        // screen through the list to the log screen. getIntExtra's default of 0 makes a missing
        // row id fail.
        assertEquals(-1, toLog.getIntExtra(CreateLogActivity.KEY_APP_ROW_ID, 0));
        assertEquals(ServerType.MDM_TYPE, toLog.getSerializableExtra(CreateLogActivity.KEY_SERVER_TYPE));
    }
}
