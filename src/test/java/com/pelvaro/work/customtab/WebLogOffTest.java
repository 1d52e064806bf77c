/*
 * Installs fake browsers in the shadow package manager, some with a Custom Tabs service, then
 * calls WebLogOff.logoutSession and checks which activity, if any, it started. With a plain
 * browser and a Tabs-capable one both present, the logout screen starts with the URL as its launch
 * extra and CustomTabsHelper picks the Tabs-capable package. With only the plain browser, nothing
 * starts. The class runs under a bare Application instead of the manifest's application class.
 */
package com.pelvaro.work.customtab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.browser.customtabs.CustomTabsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;

/** Web logoff opens the logout page in a Custom Tab, only when a browser serves Custom Tabs. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WebLogOffTest {
    private static final String LOGOUT = "https://store.example.test/logoff";

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Registers pkg.Browser for browsable http VIEW intents and, only when customTabs is true,
     * pkg.TabsService answering the Custom Tabs connection action.
     */
    private void installBrowser(String pkg, boolean customTabs) {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName activity = new ComponentName(pkg, pkg + ".Browser");
        pm.addActivityIfNotPresent(activity);
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addCategory(Intent.CATEGORY_BROWSABLE);
        view.addDataScheme("http");
        pm.addIntentFilterForActivity(activity, view);
        if (customTabs) {
            ComponentName service = new ComponentName(pkg, pkg + ".TabsService");
            pm.addServiceIfNotPresent(service);
            pm.addIntentFilterForService(service, new IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION));
        }
    }

    @Test
    public void logoutPageOpensInTheCustomTabScreen() throws Exception {
        installBrowser("org.example.plain", false);
        installBrowser("org.example.tabs", true);

        new WebLogOff().logoutSession(app, LOGOUT);

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(CCTabDSAuthLogoutActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(LOGOUT, started.getStringExtra(CCTabDSAuthLogoutActivity.EXTRA_LAUNCH_URL));
        // Of the two installed browsers only org.example.tabs registers the connection service, so
        // it is the package chosen.
        assertEquals("org.example.tabs", new CustomTabsHelper().getPackageNameToUse(app));
    }

    @Test
    public void withoutACustomTabsBrowserNothingOpens() throws Exception {
        installBrowser("org.example.plain", false);

        new WebLogOff().logoutSession(app, LOGOUT);

        // getNextStartedActivity returns null when no activity was started.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
