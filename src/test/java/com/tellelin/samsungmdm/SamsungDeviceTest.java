/*
 * Runs the agent's maker-specific features against a simulated device: SimulatedDevice records
 * calls and answers policy queries, and the setup resets Check and registers placeholder services
 * so the device reads as the maker's, with the app as active admin. Tests either call a feature
 * directly (XML restrictions, password rules), send a broadcast and idle the main looper so the
 * receiver runs, or hand a server command to ManagerSecurity through an SHTP that posts outgoing
 * packets back so the reply can be read. Each test then checks the simulated device, the
 * preferences, the started activity or that reply.
 */
package com.tellelin.samsungmdm;

import static org.junit.Assert.assertEquals;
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

import com.melveren.npcommon.services.SecurityCommand;
import com.melveren.npcommon.services.SecurityServiceHandler;
import com.melveren.npcommon.services.XmlConfigCommand;
import com.pelvaro.work.EMM.AndroidWork.EnterpriseAgentTest;
import com.pelvaro.work.EMM.DefaultProvider;
import com.pelvaro.work.common.activities.LauncherActivity;
import com.pelvaro.work.log.Logger;
import com.samsung.android.knox.container.KnoxContainerManager;
import com.tellelin.communication.SHTP;
import com.tellelin.configuration.AdminFunction;
import com.tellelin.manager.ManagerSecurity;
import com.tellelin.samsungmdm.be.BulkEnrollmentUtils;
import com.tellelin.xmlConfig.XmlPolicyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;

import standin.oem.SimulatedDevice;

/** O5: on a Samsung device, the server's restrictions, password rules and workspace lock, the bulk-enrollment launch and the desktop mode's shortcuts. */
@RunWith(RobolectricTestRunner.class)
public class SamsungDeviceTest {
    private Application app;

    /** the bulk-enrollment agent's launch parameters, as the device publishes them */
    public static class LaunchParams extends ContentProvider {
        @Override public boolean onCreate() { return true; }

        /**
         * Returns the same single row for any query: a payload whose nested JSON holds the server
         * URL, and the secret that the enrollment test expects to be kept.
         */
        @Override public Cursor query(Uri uri, String[] projection, String sel, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[] {"KEY_APP_PAYLOAD", "KEY_APP_SECRET"});
            c.addRow(new Object[] {"{\"mdmProfileCustomData\":\"{\\\"serverURL\\\":\\\"https://127.0.0.1:4443/zdm\\\"}\"}",
                    "s3cret"});
            return c;
        }

        /**
         * The enrollment test only reads from the provider, so writes do nothing.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public String getType(Uri uri) { return null; }
    }

    @Before
    public void samsungDeviceWithTheAppAsAdmin() {
        app = RuntimeEnvironment.getApplication();
        ShadowBuild.setManufacturer("samsung");
        // Clears recorded calls and stored policy values so each test starts from an empty
        // simulated device.
        SimulatedDevice.clear();
        Check.resetState();
        // A placeholder object is registered under the maker's policy service name; the refusal
        // test clears it again together with the manufacturer.
        shadowOf(app).setSystemService(Check.ENTERPRISE_POLICY, new Object());
        // The app's admin component is active, which the password tests rely on to read back the
        // minimum length.
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(new ComponentName(app, AdminFunction.class));
    }

    @Test
    public void serverRestrictionsReachTheDevicesPolicies() {
        XmlConfigCommand command = new XmlConfigCommand(0);
        command.setXmlContent("<wap-provisioningdoc><POLICY-TYPE>samsungRestrictions</POLICY-TYPE>"
                + "<characteristic type=\"restrictions\"><parm name=\"allowCamera\" value=\"0\"/>"
                + "<parm name=\"allowScreenCapture\" value=\"1\"/></characteristic></wap-provisioningdoc>");
        // Starts at 1 so that the check for 0 can only pass if process ran and answered success.
        int result = 1;
        try {
            result = XmlPolicyManager.getInstance(app, "samsungRestrictions", command).process();
        } catch (Exception e) {
            // Any exception from the policy becomes a test failure with its cause kept.
            throw new AssertionError(e);
        }
        assertEquals(0, result);
        // Each query passes the opposite of the expected value as its default, so a policy that
        // was never set fails the check.
        assertEquals(Boolean.FALSE, SimulatedDevice.query("RestrictionPolicy", "getCameraState", Boolean.TRUE));
        assertEquals(Boolean.TRUE, SimulatedDevice.query("RestrictionPolicy", "getScreenCapture", Boolean.FALSE));
    }

    @Test
    public void bulkEnrollmentLaunchKeepsTheServerAndSecretAndOpensTheApp() {
        // Registers the launch parameters under the authority the enrollment receiver reads from.
        Robolectric.setupContentProvider(LaunchParams.class, "com.sec.enterprise.knox.cloudmdm.smdms.provider");
        app.sendBroadcast(new Intent("com.samsung.android.knox.intent.action.KNOX_MOBILE_ENROLLMENT_LAUNCH")
                .setPackage(app.getPackageName()));
        // Idling the main looper runs the broadcast receiver, and anything it posts, before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("https://127.0.0.1:4443/zdm", String.valueOf(BulkEnrollmentUtils.getServerURI()));
        assertEquals("s3cret", BulkEnrollmentUtils.getAppSecret(app));
        assertTrue(BulkEnrollmentUtils.isEnrollmentPending());
        assertEquals(LauncherActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    // as the server's password policy hands them over, with two rules only the maker's API can hold
    private int passwordPolicy() {
        // One platform rule and two maker-only rules; the tests expect the call to answer 2 when
        // all are applied and 1 when they are refused.
        return DefaultProvider.getInstance().setPassword(app,
                Arrays.asList("passwordMinimumLength", "forbiddenString1", "maximumCharacterOccurrences"),
                Arrays.asList("6", "1234", "2"), Logger.getLogger("ManagerXmlConfig"));
    }

    @Test
    public void samsungOnlyPasswordRulesGoToTheDevicesPasswordPolicy() {
        // The platform length and both maker rules are applied in one call.
        assertEquals(2, passwordPolicy());
        ComponentName admin = new ComponentName(app, AdminFunction.class);
        assertEquals(6, app.getSystemService(DevicePolicyManager.class).getPasswordMinimumLength(admin));
        assertEquals(Collections.singletonList("1234"),
                SimulatedDevice.query("PasswordPolicy", "getForbiddenStrings", null));
        assertEquals(Integer.valueOf(2), SimulatedDevice.query("PasswordPolicy", "getMaximumCharacterOccurrences", 0));
    }

    @Test
    public void samsungOnlyPasswordRulesAreRefusedOnAnotherDevice() {
        ShadowBuild.setManufacturer("Google");
        // With another manufacturer and no policy service the call answers 1, and even the
        // platform's length rule stays unset at 0.
        shadowOf(app).setSystemService(Check.ENTERPRISE_POLICY, null);
        assertEquals(1, passwordPolicy());
        ComponentName admin = new ComponentName(app, AdminFunction.class);
        assertEquals(0, app.getSystemService(DevicePolicyManager.class).getPasswordMinimumLength(admin));
    }

    @Test
    public void enteringDesktopModePutsTheServersAppsOnTheDesktop() {
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Main");
        // The mail app gets a launcher activity so it can be resolved to the component the
        // shortcut names.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail, launcher);
        // as the server's desktop policy leaves them
        app.getSharedPreferences("FileConfig", 0).edit()
                .putStringSet("addShortCutToSamsungDeX", Collections.singleton("com.example.mail"))
                .putBoolean("addShortCutToSamsungDeXflag", true)
                .putString("FirstConnectDeX", "no").commit();

        // The enter-desktop-mode broadcast, delivered to the app's own package, starts the
        // placement of the stored shortcut set.
        app.sendBroadcast(new Intent(SamsungDexReceiver.SEM_ACTION_ENTER_KNOX_DESKTOP_MODE).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();

        // The recorded call names the mail app's launcher component after two zero arguments.
        assertTrue(SimulatedDevice.calls().contains("DexManager.addShortcut[0, 0, " + mail + "]"));
        SharedPreferences prefs = app.getSharedPreferences("FileConfig", 0);
        // usedPackageNameDeX lists the placed packages, each followed by #, and DeXy reads 1 after
        // the one placement.
        assertEquals("com.example.mail#", prefs.getString("usedPackageNameDeX", null));
        assertEquals(1, prefs.getInt("DeXy", 0));
    }

    @Test
    public void theServersWorkspaceLockLocksTheKnoxContainerAndAnswers() throws Exception {
        // A second placeholder service, under the Knox policy name, added on top of the one
        // registered in the setup.
        shadowOf(app).setSystemService(Check.KNOX_ENTERPRISE_POLICY, new Object());
        // the device's Knox workspace
        KnoxContainerManager.createContainer("knox-b2b");
        // send posts each outgoing packet back instead of writing it to a connection, so the reply
        // can be read from what was posted.
        SHTP shtp = new SHTP(app) {
            @Override
            public long send(ByteBuffer byteBuffer, boolean record) {
                postPacket(byteBuffer);
                return 0;
            }
        };

        SecurityCommand lock = new SecurityCommand(SecurityServiceHandler.CONTAINER_LOCK_REQUEST);
        lock.setData("");
        // The constructor alone handles the command: the checks below show it locked the container
        // and sent its reply through shtp.
        new ManagerSecurity(app, shtp, EnterpriseAgentTest.fromServer(new SecurityServiceHandler(lock)));

        assertTrue(SimulatedDevice.calls().contains("KnoxContainerManager.lock[]"));
        SecurityCommand reply = ((SecurityServiceHandler) EnterpriseAgentTest.posted(shtp).getDataHandler())
                .getCmdList().get(0);
        assertEquals(11, reply.getCommandCode());
        assertEquals(0, reply.getReturnCode());
    }
}
