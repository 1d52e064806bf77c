/*
 * Checks which managed apps of one profile are told about gateway events. setUp inserts a Sites
 * row under a fixed id and six app rows, each with its own policies. toldOf passes an event to
 * MDXAgent.onAGEvent and runs the service intent this produces through ManagedAppHelperService. It
 * then collects every service started on the app-manager class. tearDown removes the rows and the
 * account that ProfileManager cached, so the next setUp can insert the same site id again.
 */
package com.pelvaro.work.MAM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.pelvaro.mdx.agent.subsystem.MDXAgent;
import com.pelvaro.mdx.agent.subsystem.database.MASSAndroidDatabaseHelper;
import com.pelvaro.mdx.agent.subsystem.database.dao.MobileAppManagement;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.profile.ProfileManager;
import com.tellelin.start.DeviceVaults;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * X4: an expired gateway cookie is told only to the profile's apps whose policies send their web traffic
 * through the gateway (secure browse), by the network-access policy or, where that defers to the earlier
 * settings, by a tunnelled network access with the secure-browse mode; an event the agent does not know
 * is told to no app.
 */
@RunWith(RobolectricTestRunner.class)
public class GatewayCookieExpiryTest {
    /**
     * Only services started on this class count as an app being told; any other started service is
     * ignored.
     */
    private static final String APP_MANAGER = "com.pelvaro.MAM.Android.ManagedApp.CtxAppManager";

    /** The account's row id: one no other test uses. */
    private static final int PROFILE = 9501;

    /**
     * Every table and service here is reached through the single Robolectric application of the
     * test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Replacing on conflict lets a row left by an earlier run be overwritten instead of failing.
     * The policies are wrapped in one Policies element, so an empty string still stores an empty
     * Policies element.
     */
    private void managedApp(String pkg, String policies) {
        ContentValues row = new ContentValues();
        row.put("appPackageName", pkg);
        row.put("profileID", PROFILE);
        MASSAndroidDatabaseHelper.getHelper(app).getWritableDatabase()
                .insertWithOnConflict("MobileAppManagement", null, row, SQLiteDatabase.CONFLICT_REPLACE);
        MobileAppManagement.setAppPolicies(app, pkg, "<Policies>" + policies + "</Policies>");
    }

    @Before
    public void setUp() {
        // The vaults are set up first, before any app's policies are stored through
        // setAppPolicies.
        DeviceVaults.setUp(app);
        // insertOrThrow fails if a site with this id already exists. This is why tearDown has to
        // delete the row.
        ContentValues site = new ContentValues();
        site.put("_id", PROFILE);
        site.put("siteName", "Cookie store");
        site.put("DefaultGatewayId", -1); // no gateway recorded for the account
        AndroidDatabaseHelper.getHelper(app).getWritableDatabase().insertOrThrow("Sites", null, site);

        // Expected to be told: browser and both, whose network access includes web SSO.
        managedApp("org.example.cookie.browser", "<MvpnNetworkAccess>MvpnNetworkAccessTunneledWebSSO</MvpnNetworkAccess>");
        managedApp("org.example.cookie.both", "<MvpnNetworkAccess>MvpnNetworkAccessTunneledFullVPNWebSSO</MvpnNetworkAccess>");
        // Expected not to be told: a full VPN without web SSO.
        managedApp("org.example.cookie.vpn", "<MvpnNetworkAccess>MvpnNetworkAccessTunneledFullVPN</MvpnNetworkAccess>");
        // Expected to be told: the tunnelled NetworkAccess setting with SecureBrowse as the
        // preferred mode.
        managedApp("org.example.cookie.legacy", "<NetworkAccess>NetworkAccessTunneled</NetworkAccess>"
                + "<PreferredVpnMode>SecureBrowse</PreferredVpnMode>");
        // Expected not to be told: the same tunnelled setting with FullTunnel.
        managedApp("org.example.cookie.legacyvpn", "<NetworkAccess>NetworkAccessTunneled</NetworkAccess>"
                + "<PreferredVpnMode>FullTunnel</PreferredVpnMode>");
        // Expected not to be told: an app with no policies.
        managedApp("org.example.cookie.plain", "");
    }

    @After
    public void tearDown() {
        MASSAndroidDatabaseHelper.getHelper(app).getWritableDatabase()
                .delete("MobileAppManagement", "profileID = ?", new String[] { String.valueOf(PROFILE) });
        AndroidDatabaseHelper.getHelper(app).getWritableDatabase().delete("Sites", "_id = ?", new String[] { String.valueOf(PROFILE) });
        // the account manager keeps each account it loaded
        ReflectionHelpers.callInstanceMethod(ProfileManager.getInstance(), "deleteProfile", ClassParameter.from(int.class, PROFILE));
    }

    /** the event as the agent sends it, handled by the helper service */
    private List<String> toldOf(String event) {
        // Robolectric records started services without running them. onAGEvent only leaves a start
        // command in the queue, and the next line takes that command.
        MDXAgent.onAGEvent(app, PROFILE, event);
        Intent command = shadowOf(app).getNextStartedService();
        // The recorded command is run by hand through the helper service (flags 0, start id 1),
        // and that run starts the per-app services read below.
        Robolectric.buildService(ManagedAppHelperService.class, command).create().startCommand(0, 1);
        List<String> told = new ArrayList<>();
        // The queue is drained until empty. Each app-manager intent must carry the event as its
        // action, and its package is the app told.
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            if (APP_MANAGER.equals(i.getComponent().getClassName())) {
                assertEquals(event, i.getAction());
                told.add(i.getComponent().getPackageName());
            }
        }
        // The names are sorted so the comparison does not depend on the order the service started
        // them in.
        Collections.sort(told);
        return told;
    }

    @Test
    public void anExpiredCookieIsToldOnlyToTheAppsThatBrowseThroughTheGateway() {
        // Of the six apps, only both, browser and legacy are told, in sorted order.
        List<String> told = toldOf("AGCookieExpired");
        assertEquals(List.of("org.example.cookie.both", "org.example.cookie.browser", "org.example.cookie.legacy"), told);

        // AGRestarted is an event the agent does not handle here, so no app may be told of it.
        assertEquals(Collections.emptyList(), toldOf("AGRestarted"));
        assertNull(shadowOf(app).getNextStartedService());
    }
}
