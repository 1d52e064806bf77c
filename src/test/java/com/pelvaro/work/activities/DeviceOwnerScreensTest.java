package com.pelvaro.work.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.UserManager;
import android.view.ViewGroup;
import android.widget.ListView;

import com.pelvaro.work.log.activities.CreateLogActivity;
import com.tellelin.R;
import com.tellelin.configuration.AdminFunction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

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

    @Test
    public void companyOwnedScreenOpensTheLogScreenForTheAppItself() {
        Activity cope = Robolectric.buildActivity(CopeActivity.class, new Intent(app, CopeActivity.class)).setup().get();
        cope.findViewById(R.id.sendLogCopeDO).performClick();

        Intent logs = shadowOf(cope).getNextStartedActivity();
        assertEquals(CreateLogActivity.class.getName(), logs.getComponent().getClassName());
        // no app row: the log screen works on the app's own logs
        assertEquals(-1, logs.getIntExtra(CreateLogActivity.KEY_APP_ROW_ID, -1));
    }
}
