/*
 * Applies the server's kiosk, user-restriction and app-permission policies with the app as device
 * owner, and checks the result through the device policy manager and UserManager that the base
 * test provides. Before each test the admin is made device owner and a camera app is installed as
 * a system app, so the kiosk can enable it. The kiosk and permission policies are read from JSON
 * with Gson into the same classes the app uses, then applied.
 */
package com.pelvaro.work.EMM.AndroidWork;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.UserManager;

import com.google.gson.Gson;
import com.pelvaro.work.EMM.AndroidWork.pojo.AllowedAppsInKiosk;
import com.pelvaro.work.EMM.AndroidWork.pojo.AppPermissions;
import com.pelvaro.work.common.WorkUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

/** O2: the server's kiosk, restriction and app-permission policies on a dedicated device the app owns. */
@RunWith(RobolectricTestRunner.class)
public class DeviceOwnerPoliciesTest extends EnterpriseAgentTest {
    /**
     * Two apps: only the kiosk app asks for lock task; the camera is allowed without it.
     */
    private static final String KIOSK = "{\"allowedApps\":[{\"packageInfo\":\"com.example.kiosk\",\"lockTaskStatus\":\"true\"},"
            + "{\"packageInfo\":\"com.android.camera\",\"lockTaskStatus\":\"false\"}]}";

    @Before
    public void deviceOwnedByTheApp() {
        shadowOf(dpm).setDeviceOwner(admin);
        PackageInfo camera = new PackageInfo();
        camera.packageName = "com.android.camera";
        camera.applicationInfo = new ApplicationInfo();
        camera.applicationInfo.packageName = camera.packageName;
        // The system flag lets the kiosk enable the camera as a system app rather than just allow
        // it.
        camera.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        shadowOf(app.getPackageManager()).installPackage(camera);
    }

    private boolean kiosk() {
        // as ManagerXmlConfig reads the server's kiosk policy
        return new ManageKiosk(app, new Gson().fromJson(KIOSK, AllowedAppsInKiosk.class)).apply();
    }

    @Test
    public void kioskPinsTheLockTaskAppsAndEnablesTheAllowedSystemApps() {
        // A COSU device id marks the device as dedicated; without it the kiosk is refused, as the
        // next test shows.
        WorkUtils.setCosuDeviceId(app, "cosu-1");
        assertTrue(kiosk());
        // Only the app with lockTaskStatus "true" becomes a lock task package.
        assertArrayEquals(new String[] {"com.example.kiosk"}, dpm.getLockTaskPackages(admin));
        assertTrue(shadowOf(dpm).wasSystemAppEnabled("com.android.camera"));
        // Both allowed apps are kept in the COSUPackages preferences, whether or not they are
        // pinned.
        assertEquals(new HashSet<>(Arrays.asList("com.example.kiosk", "com.android.camera")),
                app.getSharedPreferences("COSUPackages", 0).getStringSet("AllowedApps", null));
    }

    @Test
    public void kioskIsRefusedOnADeviceThatIsNotDedicated() {
        // No COSU id is set here, so apply() returns false and no lock task package is set.
        assertFalse(kiosk());
        assertEquals(0, dpm.getLockTaskPackages(admin).length);
    }

    @Test
    public void restrictionsBecomeUserRestrictionsOnlyThe1Allows() {
        // Debugging is disallowed beforehand, so the check below shows the policy lifting it.
        dpm.addUserRestriction(admin, UserManager.DISALLOW_DEBUGGING_FEATURES);
        ArrayList<String> names = new ArrayList<>(Arrays.asList(
                AndroidWorkProvider.KEY_USB_DEBUGGING, AndroidWorkProvider.KEY_ALLOW_BLUETOOTH));
        // A value of "1" allows the feature and clears its restriction, while "true" is not taken
        // as allowing, so Bluetooth ends up disallowed.
        ArrayList<String> values = new ArrayList<>(Arrays.asList("1", "true"));
        AndroidWorkProvider.getInstance().applyRestrictions(app, dpm, admin, names, values);

        UserManager um = app.getSystemService(UserManager.class);
        assertFalse(um.hasUserRestriction(UserManager.DISALLOW_DEBUGGING_FEATURES));
        assertTrue(um.hasUserRestriction(UserManager.DISALLOW_BLUETOOTH));
    }

    @Test
    public void appPermissionsGrantAWholeGroupOrDenyTheNamedPermission() {
        // globalStatus 2 sets the auto-deny policy. An appName with no permission grants the whole
        // group of its list, here camera. "app--permission" names a single permission, here denied
        // with grantStatus 2.
        String json = "{\"globalStatus\":2,\"calendar\":[],\"storage\":[],\"sensors\":[],\"phone\":[],\"sms\":[],"
                + "\"microphone\":[],\"contacts\":[],"
                + "\"camera\":[{\"appName\":\"com.example.scanner\",\"grantStatus\":1}],"
                + "\"location\":[{\"appName\":\"com.example.maps--android.permission.ACCESS_FINE_LOCATION\",\"grantStatus\":2}]}";
        assertTrue(new AwAppPermissions(app, new Gson().fromJson(json, AppPermissions.class)).apply());

        assertEquals(DevicePolicyManager.PERMISSION_POLICY_AUTO_DENY, dpm.getPermissionPolicy(admin));
        assertEquals(DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED,
                dpm.getPermissionGrantState(admin, "com.example.scanner", "android.permission.CAMERA"));
        // Only the named fine-location permission is denied; coarse location in the same group
        // stays at its default.
        assertEquals(DevicePolicyManager.PERMISSION_GRANT_STATE_DENIED,
                dpm.getPermissionGrantState(admin, "com.example.maps", "android.permission.ACCESS_FINE_LOCATION"));
        assertEquals(DevicePolicyManager.PERMISSION_GRANT_STATE_DEFAULT,
                dpm.getPermissionGrantState(admin, "com.example.maps", "android.permission.ACCESS_COARSE_LOCATION"));
    }
}
