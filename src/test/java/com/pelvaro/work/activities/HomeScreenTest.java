package com.pelvaro.work.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.pelvaro.work.ServerType;
import com.pelvaro.work.fragments.MDMOnlyFragment;
import com.pelvaro.work.fragments.WebstoreAndAppsGridFragment;
import com.tellelin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The home screen as the launch sends it: the content follows the account's server type; the drawer opens settings. */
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
    public void deviceManagementAccountShowsItsHomeAndTheDrawerOpensAbout() {
        AllInOneActivity screen = home(ServerType.MDM_TYPE);
        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.all_in_one_fragment) instanceof MDMOnlyFragment);

        screen.findViewById(R.id.about).performClick();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(PreferenceHolderActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(R.id.about, settings.getIntExtra("preferenceActivityFragementKey", -1));
        assertEquals(ServerType.MDM_TYPE, settings.getSerializableExtra("typeOfServerIntentKey"));
    }

    @Test
    public void storeAccountWithoutAStoreShowsMyApps() {
        AllInOneActivity screen = home(ServerType.MAM_TYPE);
        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.all_in_one_fragment) instanceof WebstoreAndAppsGridFragment);
    }
}
