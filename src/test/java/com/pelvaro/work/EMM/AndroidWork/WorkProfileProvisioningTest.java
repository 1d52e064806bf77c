/*
 * Follows enrollment through both provider paths, each step taking the intent the previous screen
 * started and building the next activity from it. With Android Enterprise enabled and managed
 * users supported, AndroidWorkProvider opens ManageProvisioningActivity. That screen starts the
 * system's profile provisioning with the admin component and the enrollment map as admin extras.
 * SilentEnrollmentActivity, started with those extras in the new profile, stores the connection
 * settings and hands the map on to MDMEnrollActivity. Without Android Enterprise, DefaultProvider
 * goes through the device-admin request instead. Two further tests cover a device with no
 * provisioning activity and a work account that does not match the enrolling user.
 */
package com.pelvaro.work.EMM.AndroidWork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.PersistableBundle;

import com.pelvaro.work.EMM.DefaultProvider;
import com.pelvaro.work.EMM.EMMProvider;
import com.pelvaro.work.EMM.IntermediateActivity;
import com.pelvaro.work.EMM.EMMProviderFactory;
import com.pelvaro.work.authmanager.MDMEnrollActivity;
import com.pelvaro.work.common.WorkUtils;
import com.tellelin.R;
import com.tellelin.configuration.AdminFunction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

/** O1: Android Enterprise is chosen, the work profile is asked for, and the new profile picks the enrollment up. */
@RunWith(RobolectricTestRunner.class)
public class WorkProfileProvisioningTest {

    /**
     * Covers the whole Android Enterprise path, from the provider's choice to the enroll screen
     * inside the new profile.
     */
    @Test
    public void enrollmentTravelsThroughProfileProvisioningToTheEnrollScreen() {
        // The managed-users feature and the server's Android Enterprise flag are both set before
        // the factory is asked for a provider.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MANAGED_USERS, true);
        // the system's provisioning screen
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(
                new ComponentName("com.android.managedprovisioning", "ProvisioningActivity"));
        // With CATEGORY_DEFAULT the implicit provisioning intent resolves to the registered
        // screen; the test that registers none gets a toast instead.
        IntentFilter provisions = new IntentFilter(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE);
        provisions.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(
                new ComponentName("com.android.managedprovisioning", "ProvisioningActivity"), provisions);

        WorkUtils.setServerAWEnabled(app, true);
        EMMProvider provider = EMMProviderFactory.getEMMType(app);
        assertTrue(provider instanceof AndroidWorkProvider);

        // ip, port and path resurface later in the FileConn preferences; the port travels as the
        // string "4443" and is stored as the int 4443.
        HashMap<String, String> map = new HashMap<>();
        map.put("user", "alice");
        map.put("password", "pw");
        map.put("ip", "127.0.0.1");
        map.put("port", "4443");
        map.put("path", "/zdm");
        map.put("usePortSSL", "false");
        // A bare activity is the caller; only the intent it is made to start is checked.
        Activity enrollScreen = Robolectric.buildActivity(Activity.class).setup().get();
        provider.provision(enrollScreen, map, new Bundle());
        // getNextStartedActivity removes the intent it returns, so each step reads its own start.
        Intent toProvisioning = shadowOf(enrollScreen).getNextStartedActivity();
        assertEquals(ManageProvisioningActivity.class.getName(), toProvisioning.getComponent().getClassName());

        // Building the screen from the captured intent hands it the same extras the provider put
        // in.
        ManageProvisioningActivity screen = Robolectric.buildActivity(ManageProvisioningActivity.class, toProvisioning)
                .setup().get();
        // Provisioning is started for a result, so it is read from the for-result queue.
        Intent provisioning = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE, provisioning.getAction());
        assertEquals(new ComponentName(app, AdminFunction.class), provisioning.getParcelableExtra(
                DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME));
        // The enrollment map travels as the admin extras bundle; only the user is checked here,
        // and the rest is checked once the profile reads it.
        PersistableBundle extras = provisioning.getParcelableExtra(
                DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
        assertEquals("alice", extras.getString("user"));

        // inside the new profile the app is started with the admin extras
        Intent inProfile = new Intent(app, SilentEnrollmentActivity.class)
                .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras);
        // setup() runs the whole lifecycle, so the preferences and the next start exist once it
        // returns.
        SilentEnrollmentActivity silent = Robolectric.buildActivity(SilentEnrollmentActivity.class, inProfile)
                .setup().get();
        // Mode 0 is MODE_PRIVATE; FileConn is the file the silent enrollment writes the connection
        // to.
        SharedPreferences conn = app.getSharedPreferences("FileConn", 0);
        assertEquals("127.0.0.1", conn.getString("ip", null));
        assertEquals(4443, conn.getInt("port", 0));
        assertEquals("/zdm", conn.getString("path", null));
        // Storing the connection also marks the app as enrolled.
        assertTrue(WorkUtils.isMDMEnrolled(app));

        Intent enroll = shadowOf(silent).getNextStartedActivity();
        assertEquals(MDMEnrollActivity.class.getName(), enroll.getComponent().getClassName());
        // The map is handed on under silentEnrollmentMap, with its password kept and a state of
        // "MDMsuccess" added.
        HashMap<?, ?> handed = (HashMap<?, ?>) enroll.getSerializableExtra("silentEnrollmentMap");
        assertEquals("alice", handed.get("user"));
        assertEquals("pw", handed.get("password"));
        assertEquals("MDMsuccess", handed.get("state"));
    }

    /**
     * Nothing here turns Android Enterprise on, so the factory falls back to DefaultProvider.
     */
    @Test
    public void withoutAndroidEnterpriseTheUserIsAskedForDeviceAdminAndEnrollmentGoesOn() {
        Application app = RuntimeEnvironment.getApplication();
        EMMProvider provider = EMMProviderFactory.getEMMType(app);
        assertTrue(provider instanceof DefaultProvider);

        HashMap<String, String> map = new HashMap<>();
        map.put("user", "bob");
        map.put("password", "pw");
        Activity enrollScreen = Robolectric.buildActivity(Activity.class).setup().get();
        provider.provision(enrollScreen, map, new Bundle());
        Intent toController = shadowOf(enrollScreen).getNextStartedActivity();
        assertEquals(AdminFunction.Controller.class.getName(), toController.getComponent().getClassName());

        AdminFunction.Controller controller = Robolectric.buildActivity(AdminFunction.Controller.class, toController)
                .setup().get();
        // The controller asks the system for device-admin rights and waits for the answer as an
        // activity result.
        Intent ask = shadowOf(controller).getNextStartedActivityForResult().intent;
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, ask.getAction());
        ComponentName admin = ask.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN);
        assertEquals(new ComponentName(app, AdminFunction.class), admin);

        // the user accepts
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(admin);
        // The admin is made active before the result is delivered, as the system would have done
        // by the time it answers.
        shadowOf(controller).receiveResult(ask, Activity.RESULT_OK, null);

        // The controller may start more than one screen; the loop drops each until
        // IntermediateActivity. If none was started, next ends null and the test fails at the next
        // line.
        Intent next = shadowOf(controller).getNextStartedActivity();
        while (next != null && !IntermediateActivity.class.getName().equals(next.getComponent().getClassName())) {
            next = shadowOf(controller).getNextStartedActivity();
        }
        assertEquals("bob", ((HashMap<?, ?>) next.getSerializableExtra("silentEnrollmentMap")).get("user"));
    }

    /**
     * No provisioning activity is registered here, so the provisioning intent cannot resolve.
     */
    @Test
    public void withoutTheSystemsProvisioningTheScreenSaysSoAndStaysOpen() {
        Application app = RuntimeEnvironment.getApplication();
        HashMap<String, String> map = new HashMap<>();
        map.put("user", "alice");
        ManageProvisioningActivity screen = Robolectric.buildActivity(ManageProvisioningActivity.class,
                new Intent(app, ManageProvisioningActivity.class).putExtra("silentEnrollmentMap", map)).setup().get();

        // The screen reports the missing provisioning with a toast and stays open.
        assertEquals("Device provisioning is not enabled. Stopping.", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        // Drains every for-result start and checks that none of them is the provisioning request.
        for (ShadowActivity.IntentForResult started; (started = shadowOf(screen).getNextStartedActivityForResult()) != null; ) {
            assertNotEquals(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE, started.intent.getAction());
        }
    }

    /**
     * Starts from the state the silent enrollment leaves in the new profile: the app is profile
     * owner and Android Enterprise is on.
     */
    @Test
    public void aWorkAccountOtherThanTheEnrollingUsersWipesTheNewProfileAndTellsTheUser() {
        Application app = RuntimeEnvironment.getApplication();
        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        ComponentName admin = new ComponentName(app, AdminFunction.class);
        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf(dpm).setProfileOwner(admin);
        // as the new profile's silent enrollment leaves it
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MANAGED_USERS, true);
        WorkUtils.setServerAWEnabled(app, true);
        HashMap<String, String> map = new HashMap<>();
        map.put("user", "alice@example.com");

        AddAccountActivity screen = Robolectric.buildActivity(AddAccountActivity.class,
                new Intent(app, AddAccountActivity.class).putExtra("silentEnrollmentMap", map)).setup().get();
        // on the account screen the user signs in as someone else
        shadowOf(AccountManager.get(app)).addAccount(new Account("bob@example.com", "com.google"));
        // Runs the main-thread work queued by the account addition before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        // The mismatch is reported with the Google-account error, the screen closes and the app's
        // package is disabled.
        assertEquals(app.getString(R.string.afw_error_google_account), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                app.getPackageManager().getApplicationEnabledSetting(app.getPackageName()));
    }
}
