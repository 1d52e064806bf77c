package com.pelvaro.work.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;

import com.pelvaro.work.EMM.AndroidWork.AndroidWorkProvider;
import com.pelvaro.work.common.WorkUtils;
import com.tellelin.start.DeviceVaults;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * X5: the kiosk launcher reads the configuration the app stored for it from the launcher provider,
 * and asks it to make the launcher the home screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherConfigProviderTest {
    private static final Uri CONFIG = Uri.parse("content://com.pelvaro.work.launcher.v1.LauncherConfigProvider/ConfigProperties");
    private static final Uri DEFAULT_LAUNCHER = Uri.parse("content://com.pelvaro.work.launcher.v1.LauncherConfigProvider/setDefaultLauncher");

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    private final DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);

    @After
    public void leaveTestMode() {
        ReflectionHelpers.setStaticField(LauncherConfigProvider.class, "unitTestMode", false);
    }

    /** The provider's own switch for callers that run unsigned, as a test does. */
    private static void callerUnchecked() {
        ReflectionHelpers.setStaticField(LauncherConfigProvider.class, "unitTestMode", true);
    }

    @Test
    public void theLauncherReadsTheConfigurationTheServerSent() throws Exception {
        // the app's vaults, as enrollment leaves them
        DeviceVaults.setUp(app);
        ComponentName admin = AndroidWorkProvider.getComponentName(app);
        shadowOf(dpm).setDeviceOwner(admin);
        String payload = "{\"apps\":[{\"appid\":\"com.example.mail\"},{\"appid\":\"com.example.notes\"}]}";

        // the server's launcher configuration, as the app applies it
        assertTrue(new LauncherAppConfig().configureApp(app, payload));

        assertArrayEquals(new String[]{"com.example.mail", "com.example.notes"}, dpm.getLockTaskPackages(admin));
        Intent told = shadowOf(app).getNextStartedService();
        assertEquals(new ComponentName("com.pelvaro.launcher", "com.pelvaro.launcher.services.ContentQueryingService"), told.getComponent());
        assertEquals("launcherProperties", told.getStringExtra("launcherCommunication"));
        assertEquals(CONFIG.toString(), told.getStringExtra("uriExtra"));

        // a caller whose signature is not the launcher's gets nothing
        assertNull(resolver.query(CONFIG, null, "launcherProperties", null, null));

        callerUnchecked();
        try (Cursor config = resolver.query(CONFIG, null, "launcherProperties", null, null)) {
            assertEquals(1, config.getCount());
            assertTrue(config.moveToFirst());
            assertEquals(payload, config.getString(config.getColumnIndexOrThrow("launcherProperties")));
        }
        try (Cursor agent = resolver.query(CONFIG, null, "agentPackageNameKey", null, null)) {
            assertTrue(agent.moveToFirst());
            assertEquals(app.getPackageName(), agent.getString(0));
        }
        // a key nothing stored has no row
        assertNull(resolver.query(CONFIG, null, "launcherExitKey", null, null));
    }

    @Test
    public void theLauncherOrTheAgentBecomesTheHomeScreen() {
        shadowOf(dpm).setDeviceOwner(AndroidWorkProvider.getComponentName(app));
        callerUnchecked();

        try (Cursor asked = resolver.query(DEFAULT_LAUNCHER, null, null, new String[]{"setCitrixLauncherAsDefault"}, null)) {
            assertEquals("SUCCESS", asked.getColumnName(0));
        }
        assertEquals(new ComponentName("com.pelvaro.launcher.droid", "com.pelvaro.launcher.activities.HomeScreen"), home());

        // any other action gives the home screen back to the agent's kiosk screen
        try (Cursor back = resolver.query(DEFAULT_LAUNCHER, null, null, new String[]{"exit"}, null)) {
            assertEquals("SUCCESS", back.getColumnName(0));
        }
        assertEquals(new ComponentName(app.getPackageName(), "com.pelvaro.work.activities.KioskActivity"), home());
    }

    @Test
    public void aWipeOnADedicatedDeviceReachesTheDedicatedLauncher() {
        shadowOf(dpm).setDeviceOwner(AndroidWorkProvider.getComponentName(app));
        WorkUtils.setCosuDeviceId(app, "cosu-1");

        new LauncherAppConfig().wipeAppConfiguration(app, "selective wipe");

        Intent told = shadowOf(app).getNextStartedService();
        assertEquals(new ComponentName("com.pelvaro.launcher.droid", "com.pelvaro.launcher.services.ContentQueryingService"), told.getComponent());
        assertEquals("wipeLauncherConfig", told.getStringExtra("launcherCommunication"));
    }

    private ComponentName home() {
        List<IntentFilter> filters = new ArrayList<>();
        List<ComponentName> activities = new ArrayList<>();
        shadowOf(app.getPackageManager()).getPersistentPreferredActivities(filters, activities, null);
        ComponentName found = null;
        for (int i = 0; i < filters.size(); i++) {
            if (filters.get(i).hasCategory(Intent.CATEGORY_HOME)) {
                assertNull("one home screen", found);
                found = activities.get(i);
            }
        }
        return found;
    }
}
