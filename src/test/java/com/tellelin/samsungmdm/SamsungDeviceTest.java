package com.tellelin.samsungmdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;

import com.pelvaro.work.EMM.DefaultProvider;
import com.pelvaro.work.common.activities.LauncherActivity;
import com.pelvaro.work.log.Logger;
import com.tellelin.configuration.AdminFunction;
import com.tellelin.samsungmdm.be.BulkEnrollmentUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import standin.oem.SimulatedDevice;

/**
 * O5: the bulk-enrollment launch on a Samsung device, the maker's password rules refused on another device, and the
 * desktop mode's shortcuts, which the maker's SDK refuses without a licence.
 */
@RunWith(RobolectricTestRunner.class)
public class SamsungDeviceTest {
    private Application app;

    /** the bulk-enrollment agent's launch parameters, as the device publishes them */
    public static class LaunchParams extends ContentProvider {
        @Override public boolean onCreate() { return true; }

        @Override public Cursor query(Uri uri, String[] projection, String sel, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[] {"KEY_APP_PAYLOAD", "KEY_APP_SECRET"});
            c.addRow(new Object[] {"{\"mdmProfileCustomData\":\"{\\\"serverURL\\\":\\\"https://127.0.0.1:4443/zdm\\\"}\"}",
                    "s3cret"});
            return c;
        }

        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public String getType(Uri uri) { return null; }
    }

    @Before
    public void samsungDeviceWithTheAppAsAdmin() {
        app = RuntimeEnvironment.getApplication();
        ShadowBuild.setManufacturer("samsung");
        SimulatedDevice.clear();
        Check.resetState();
        shadowOf(app).setSystemService(Check.ENTERPRISE_POLICY, new Object());
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(new ComponentName(app, AdminFunction.class));
    }

    @After
    public void containerLookupAgain() {
        Container.setTest(false);
    }

    @Test
    public void bulkEnrollmentLaunchKeepsTheServerAndSecretAndOpensTheApp() {
        Robolectric.setupContentProvider(LaunchParams.class, "com.sec.enterprise.knox.cloudmdm.smdms.provider");
        app.sendBroadcast(new Intent("com.samsung.android.knox.intent.action.KNOX_MOBILE_ENROLLMENT_LAUNCH")
                .setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("https://127.0.0.1:4443/zdm", String.valueOf(BulkEnrollmentUtils.getServerURI()));
        assertEquals("s3cret", BulkEnrollmentUtils.getAppSecret(app));
        assertTrue(BulkEnrollmentUtils.isEnrollmentPending());
        assertEquals(LauncherActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    // as the server's password policy hands them over, with two rules only the maker's API can hold
    private int passwordPolicy() {
        return DefaultProvider.getInstance().setPassword(app,
                Arrays.asList("passwordMinimumLength", "forbiddenString1", "maximumCharacterOccurrences"),
                Arrays.asList("6", "1234", "2"), Logger.getLogger("ManagerXmlConfig"));
    }

    @Test
    public void samsungOnlyPasswordRulesAreRefusedOnAnotherDevice() {
        ShadowBuild.setManufacturer("Google");
        shadowOf(app).setSystemService(Check.ENTERPRISE_POLICY, null);
        assertEquals(1, passwordPolicy());
        ComponentName admin = new ComponentName(app, AdminFunction.class);
        assertEquals(0, app.getSystemService(DevicePolicyManager.class).getPasswordMinimumLength(admin));
    }

    @Test
    public void withoutALicenceDesktopModeAddsNoShortcutAndKeepsTheServersAppsPending() {
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail, launcher);
        HashMap<String, ComponentName> launchable = new HashMap<>();
        SamsungDexReceiver.setPackageMap(launchable);
        // as the server's desktop policy leaves them
        SharedPreferences prefs = app.getSharedPreferences("FileConfig", 0);
        prefs.edit().putStringSet("addShortCutToSamsungDeX", Collections.singleton("com.example.mail"))
                .putBoolean("addShortCutToSamsungDeXflag", true).putString("FirstConnectDeX", "no").commit();

        app.sendBroadcast(new Intent(SamsungDexReceiver.SEM_ACTION_ENTER_KNOX_DESKTOP_MODE).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(mail, launchable.get("com.example.mail"));
        assertEquals(Collections.emptyList(), SimulatedDevice.calls());
        assertTrue(prefs.getBoolean("addShortCutToSamsungDeXflag", false));
        assertNull(prefs.getString("usedPackageNameDeX", null));
    }

    @Test
    public void aDeviceOwnersKnoxPasswordPolicyLocksAfterTheServersSeconds() {
        Container.setTest(true);
        Container.setTestId(0);
        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        ComponentName admin = new ComponentName(app, AdminFunction.class);
        shadowOf(dpm).setDeviceOwner(admin);
        // 300 seconds, as the server's policy gives them; the maker's rules after it meet the SDK's licence refusal
        assertThrows(SecurityException.class, () -> Container.setPasswordPolicyOld(app, Collections.<String>emptyList(),
                0, 0, 0, 0, 300, 0, 0, 0, 0, false, null, 6, 0));
        assertEquals(300000L, dpm.getMaximumTimeToLock(admin));
    }

    @Test
    public void withoutAContainerItsLockIsNotApplicable() {
        Container.setTest(true);
        Container.setTestId(0);
        assertEquals(2, Container.lock(app));
    }
}
