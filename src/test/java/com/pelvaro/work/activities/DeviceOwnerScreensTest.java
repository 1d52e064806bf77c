package com.pelvaro.work.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.UserManager;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelvaro.work.common.activities.LauncherActivity;
import com.pelvaro.work.common.activities.ProvisioningSuccessActivity;
import com.pelvaro.work.log.activities.CreateLogActivity;
import com.tellelin.R;
import com.tellelin.configuration.AdminFunction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Screens of a device the app owns: the kiosk launcher of a dedicated device, and the company-owned log screen. */
@RunWith(RobolectricTestRunner.class)
public class DeviceOwnerScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.name = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
    }

    @Test
    public void kioskListsTheAllowedInstalledAppsLaunchesThemAndLocksTheDevice() {
        ComponentName admin = new ComponentName(app, AdminFunction.class);
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setDeviceOwner(admin);
        install("org.example.scanner");
        Intent intent = new Intent(app, KioskActivity.class)
                .putExtra("lockTaskPackages", new String[] {"org.example.scanner", "org.example.absent"});

        ActivityController<KioskActivity> kiosk = Robolectric.buildActivity(KioskActivity.class, intent).setup();
        ListView apps = (ListView) ((ViewGroup) kiosk.get().findViewById(R.id.kiosk_bg)).getChildAt(0);
        List<Object> listed = new ArrayList<>();
        for (int i = 0; i < apps.getAdapter().getCount(); i++) {
            listed.add(apps.getAdapter().getItem(i));
        }
        assertEquals(List.of("org.example.scanner", app.getPackageName()), listed);

        apps.performItemClick(null, 0, 0);
        Intent started = shadowOf(kiosk.get()).getNextStartedActivity();
        assertEquals("org.example.scanner", started.getComponent().getPackageName());

        UserManager users = (UserManager) app.getSystemService(Context.USER_SERVICE);
        assertTrue(users.hasUserRestriction(UserManager.DISALLOW_SAFE_BOOT));
        assertTrue(users.hasUserRestriction(UserManager.DISALLOW_FACTORY_RESET));
        assertTrue(users.hasUserRestriction(UserManager.DISALLOW_ADD_USER));
        assertFalse(users.hasUserRestriction(UserManager.DISALLOW_ADJUST_VOLUME));

        kiosk.get().onBackPressed();
        assertFalse(kiosk.get().isFinishing());
    }

    private static List<Object> listed(KioskActivity kiosk) {
        ListView apps = (ListView) ((ViewGroup) kiosk.findViewById(R.id.kiosk_bg)).getChildAt(0);
        List<Object> listed = new ArrayList<>();
        for (int i = 0; i < apps.getAdapter().getCount(); i++) {
            listed.add(apps.getAdapter().getItem(i));
        }
        return listed;
    }

    /** The Play store is among the kiosk's allowed apps: it is listed once, on each return to the kiosk and each update of an allowed app. */
    @Test
    public void kioskListsAnAllowedPlayStoreOnceWhateverRefreshesTheList() {
        ComponentName admin = new ComponentName(app, AdminFunction.class);
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setDeviceOwner(admin);
        install("org.example.scanner");
        install(KioskActivity.GOOGLE_PLAY_APP);
        Set<String> allowed = new HashSet<>(List.of("org.example.scanner", KioskActivity.GOOGLE_PLAY_APP));
        app.getSharedPreferences(KioskActivity.KIOSK_PREFERENCE_FILE, Context.MODE_PRIVATE).edit()
                .putStringSet(KioskActivity.KIOSK_APPS_KEY, allowed).commit();

        ActivityController<KioskActivity> kiosk = Robolectric.buildActivity(KioskActivity.class,
                new Intent(app, KioskActivity.class)).setup();
        assertEquals(listed(kiosk.get()).toString(), 1, Collections.frequency(listed(kiosk.get()), KioskActivity.GOOGLE_PLAY_APP));

        kiosk.pause().stop().restart().start().resume();
        assertEquals(listed(kiosk.get()).toString(), 1, Collections.frequency(listed(kiosk.get()), KioskActivity.GOOGLE_PLAY_APP));

        LocalBroadcastManager.getInstance(app).sendBroadcastSync(new Intent(KioskActivity.ACTION_UPDATE_KIOSK_LIST)
                .putExtra(KioskActivity.KEY_ACTION, Intent.ACTION_PACKAGE_REPLACED)
                .putExtra(KioskActivity.KEY_PACKAGE_ID, "org.example.scanner"));
        List<Object> shown = listed(kiosk.get());
        assertEquals(shown.toString(), 1, Collections.frequency(shown, KioskActivity.GOOGLE_PLAY_APP));
        assertEquals(shown.toString(), 3, shown.size());
    }

    @Test
    public void companyOwnedScreenOpensTheLogScreenForTheAppItself() {
        Activity cope = Robolectric.buildActivity(CopeActivity.class, new Intent(app, CopeActivity.class)).setup().get();
        cope.findViewById(R.id.sendLogCopeDO).performClick();

        Intent logs = shadowOf(cope).getNextStartedActivity();
        assertEquals(CreateLogActivity.class.getName(), logs.getComponent().getClassName());
        // no app row: the log screen works on the app's own logs
        assertEquals(-1, logs.getIntExtra(CreateLogActivity.KEY_APP_ROW_ID, -1));
    }

    @Test
    public void afterProvisioningTheAppBecomesHomeAndStartsInLockTaskMode() throws Exception {
        ComponentName admin = new ComponentName(app, AdminFunction.class);
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setDeviceOwner(admin);
        Intent done = new Intent(DevicePolicyManager.ACTION_PROVISIONING_SUCCESSFUL).setPackage(app.getPackageName());
        done.setComponent(app.getPackageManager().resolveActivity(done, 0).getComponentInfo().getComponentName());
        assertEquals(ProvisioningSuccessActivity.class.getName(), done.getComponent().getClassName());

        Activity success = Robolectric.buildActivity(ProvisioningSuccessActivity.class, done).setup().get();
        Intent home = null;
        for (int i = 0; i < 100 && home == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            home = shadowOf(success).getNextStartedActivity();
            Thread.sleep(20);
        }
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(success.isFinishing());
        // home now resolves to the app's device-owner screen
        home.setPackage(app.getPackageName());
        ComponentName resolved = app.getPackageManager().resolveActivity(home, 0).getComponentInfo().getComponentName();
        assertEquals(DeviceOwnerActivity.class.getName(), resolved.getClassName());

        Activity owner = Robolectric.buildActivity(DeviceOwnerActivity.class, home.setComponent(resolved)).setup().get();
        Intent launch = shadowOf(owner).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(launch.getBooleanExtra(CosuActivity.EXTRA_ENABLE_LOCK_TASK, false));
        assertArrayEquals(new String[] {app.getPackageName()}, launch.getStringArrayExtra(CosuActivity.EXTRA_LOCK_TASK_PACKAGES));
        assertTrue(owner.isFinishing());
    }

    /**
     * The setup wizard of a device not yet provisioned starts the app: the launcher asks the system
     * to provision the device with the app as owner, waits for the answer and passes it back.
     */
    @Test
    public void fromTheSetupWizardTheLauncherWaitsForOwnerProvisioningAndPassesTheResultOn() throws Exception {
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 0);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent fromWizard = new Intent(app, LauncherActivity.class).putExtra("is_setup_wizard", true);

        Activity launcher = Robolectric.buildActivity(LauncherActivity.class, fromWizard).setup().get();
        ShadowActivity.IntentForResult provision = null;
        for (int i = 0; i < 100 && provision == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            provision = shadowOf(launcher).getNextStartedActivityForResult();
            Thread.sleep(20);
        }
        assertEquals(DevicePolicyManager.ACTION_PROVISION_MANAGED_DEVICE, provision.intent.getAction());
        assertFalse(launcher.isFinishing());

        shadowOf(launcher).receiveResult(provision.intent, Activity.RESULT_OK, null);
        assertEquals(Activity.RESULT_OK, shadowOf(launcher).getResultCode());
        assertTrue(launcher.isFinishing());
    }
}
