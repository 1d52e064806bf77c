package com.pelvaro.work.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.pelvaro.work.ServerType;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.fragments.MDMOnlyFragment;
import com.pelvaro.work.fragments.WebstoreAndAppsGridFragment;
import com.tellelin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/**
 * The home screen as the launch sends it: the content follows the account's server type; the drawer opens settings;
 * the device-management home shows its add-apps button once the agent has found a store that a browser opens.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private AllInOneActivity home(ServerType type) {
        Intent intent = new Intent(app, AllInOneActivity.class)
                .putExtra("accountDBRowIdIntentKey", 1)
                .putExtra("typeOfServerIntentKey", type.name());
        AllInOneActivity screen = Robolectric.buildActivity(AllInOneActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    @Test
    public void deviceManagementHomeOpensAboutAndShowsAddAppsOnceAStoreIsFound() throws Exception {
        AllInOneActivity screen = home(ServerType.MDM_TYPE);
        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.all_in_one_fragment) instanceof MDMOnlyFragment);

        screen.findViewById(R.id.about).performClick();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(PreferenceHolderActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(R.id.about, settings.getIntExtra("preferenceActivityFragementKey", -1));
        assertEquals(ServerType.MDM_TYPE, settings.getSerializableExtra("typeOfServerIntentKey"));

        Button addApps = screen.findViewById(R.id.fragment_mdmonly_add_apps);
        assertEquals(View.GONE, addApps.getVisibility());
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addDataScheme("http");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, view);
        Files.write(new File(app.getFilesDir().getParent(), "apkPullList.xml").toPath(),
                "<resources><string name=\"url\">http://127.0.0.1:1/store</string></resources>".getBytes());
        for (int i = 0; i < 100 && addApps.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertEquals(View.VISIBLE, addApps.getVisibility());
        assertEquals(app.getString(R.string.mdmonly_add_apps), addApps.getText().toString());
        addApps.performClick();
        assertEquals("http://127.0.0.1:1/store", shadowOf(screen).getNextStartedActivity().getDataString());
    }

    @Test
    public void storeAccountWithoutAStoreShowsMyApps() {
        AllInOneActivity screen = home(ServerType.MAM_TYPE);
        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.all_in_one_fragment) instanceof WebstoreAndAppsGridFragment);
    }

    @Test
    public void myAppsListsTheAccountsInstalledAppsAndATapLaunchesOne() throws Exception {
        com.pelvaro.work.database.Dao.Application notes = new com.pelvaro.work.database.Dao.Application(AndroidDatabaseHelper.getHelper(app));
        notes.m_fName = "Notes";
        notes.m_dsKeywords = "";
        notes.m_isInstalled = true;
        long row = notes.create(1);

        // the app's database helper outlives the test, so the app row goes when it is done
        try {
            AllInOneActivity screen = home(ServerType.MAM_TYPE);
            ListView apps = screen.findViewById(R.id.fragment_favorites_listview);
            for (int i = 0; i < 100 && (apps.getAdapter() == null || apps.getAdapter().getCount() == 0); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(20);
            }
            assertEquals(1, apps.getAdapter().getCount());
            View cell = apps.getAdapter().getView(0, null, apps);
            assertEquals("Notes", ((TextView) cell.findViewById(R.id.tablet_cr_home_grid_app_name)).getText().toString());
            // nobody has signed in to the store yet: the sign-in screen comes up for the account
            Intent signIn = shadowOf(screen).getNextStartedActivity();
            assertEquals(SignInActivity.class.getName(), signIn.getComponent().getClassName());

            apps.performItemClick(cell, 0, 0);
            Intent launch = shadowOf(screen).getNextStartedActivity();
            assertEquals("com.pelvaro.x1://AppMgmt/AppLaunch?profileId=1&appRowId=" + row, launch.getDataString());
        } finally {
            AndroidDatabaseHelper.getHelper(app).getDatabase().delete("Applications", "_id = ?", new String[] {String.valueOf(row)});
        }
    }
}
