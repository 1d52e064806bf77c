/*
 * Checks the logout screen against a browser faked entirely in the package manager: one activity
 * that handles http views, and one Custom Tabs service whose binding is routed to an in-process
 * BrowserTabs. The screen is built from its own intent factory and its tab intent is checked. The
 * page's navigation start and finish are then reported through the session callback that
 * BrowserTabs kept. After the looper clock moves six seconds the screen has restarted itself with
 * CLEAR_TOP, and delivering that intent back makes it finish.
 */
package com.pelvaro.work.customtab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsSessionToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;

/** The logout screen opens the logout page in the browser's tab and closes once the page has settled. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTabTest {
    private static final String BROWSER = "org.example.tabs";
    /**
     * Only compared with the data of the tab intent; the page is never loaded, and its progress is
     * reported by hand through the session callback.
     */
    private static final String LOGOUT = "https://127.0.0.1:1/logoff";

    private final Application app = RuntimeEnvironment.getApplication();

    /** The browser's side of the tab connection: accepts the session and keeps it to report page loads. */
    static class BrowserTabs extends CustomTabsService {
        /**
         * Apart from newSession, BrowserTabs's overrides answer fixed values. This field stays
         * null until the screen binds the service and asks for a session, and the test reads it
         * only after setup and an idle, to reach the screen's CustomTabsCallback.
         */
        CustomTabsSessionToken session;
        @Override protected boolean warmup(long flags) { return true; }
        @Override protected boolean newSession(CustomTabsSessionToken token) { session = token; return true; }
        @Override protected boolean mayLaunchUrl(CustomTabsSessionToken t, Uri u, Bundle b, List<Bundle> l) { return true; }
        @Override protected Bundle extraCommand(String c, Bundle b) { return null; }
        @Override protected boolean updateVisuals(CustomTabsSessionToken t, Bundle b) { return false; }
        @Override protected boolean requestPostMessageChannel(CustomTabsSessionToken t, Uri u) { return false; }
        @Override protected int postMessage(CustomTabsSessionToken t, String m, Bundle b) { return RESULT_FAILURE_DISALLOWED; }
        @Override protected boolean validateRelationship(CustomTabsSessionToken t, int r, Uri u, Bundle b) { return false; }
    }

    @Test
    public void logoutPageOpensInTheBrowsersTabAndTheScreenClosesAfterIt() {
        ComponentName browser = new ComponentName(BROWSER, BROWSER + ".Browser");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addDataScheme("http");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, view);
        ComponentName tabsService = new ComponentName(BROWSER, BROWSER + ".TabsService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(tabsService);
        shadowOf(app.getPackageManager()).addIntentFilterForService(tabsService,
                new IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION));
        BrowserTabs tabs = new BrowserTabs();
        Intent bind = new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION).setPackage(BROWSER);
        // Robolectric hands the binder from tabs.onBind to a bindService call made with this
        // intent, so the screen's Custom Tabs connection lands in this process's BrowserTabs.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, tabsService, tabs.onBind(bind));

        Intent intent = CCTabDSAuthLogoutActivity.Companion.getCCTabDSAuthLogoutActivityIntent(app, LOGOUT);
        ActivityController<CCTabDSAuthLogoutActivity> screen = Robolectric.buildActivity(CCTabDSAuthLogoutActivity.class, intent).setup();
        // Drains the main looper so the service connection callbacks and anything the screen
        // posted during setup run before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();

        // The tab is launched as a VIEW intent of the logout URL, restricted to the fake browser's
        // package.
        Intent tab = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals(LOGOUT, tab.getDataString());
        assertEquals(BROWSER, tab.getPackage());

        CustomTabsCallback page = tabs.session.getCallback();
        page.onNavigationEvent(CustomTabsCallback.NAVIGATION_STARTED, null);
        page.onNavigationEvent(CustomTabsCallback.NAVIGATION_FINISHED, null);
        // Advances the paused main looper's clock by six seconds, so work the screen delays after
        // the finished navigation runs; the assertions below rely on the screen reopening itself
        // within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));

        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(CCTabDSAuthLogoutActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // Robolectric only records started activities, so the reopening intent is handed to the
        // same controller as a new intent, after which the screen must be finishing.
        screen.newIntent(back);
        assertTrue(screen.get().isFinishing());
    }
}
