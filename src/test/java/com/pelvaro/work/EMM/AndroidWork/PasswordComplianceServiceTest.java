/*
 * Checks that the password compliance job hides launcher apps while the device password is
 * insufficient, and shows them again once it is sufficient. The one test makes the app an active
 * admin and device owner, registers fake apps through the helper, then runs the same job instance
 * twice. Between the runs the shadow DevicePolicyManager's password-sufficiency flag is flipped.
 * Hidden state and the posted notification are read back from the same shadow managers after each
 * run.
 */
package com.pelvaro.work.EMM.AndroidWork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.tellelin.configuration.AdminFunction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** O3: the compliance job's service hides the work apps while the password falls short and shows them again after. */
@RunWith(RobolectricTestRunner.class)
public class PasswordComplianceServiceTest {

    /**
     * Registers pkg + ".Main" with an ACTION_MAIN filter in the given category. Calling it again
     * for the same package adds a second filter to that one activity, so com.example.home ends up
     * with both a HOME and a LAUNCHER filter.
     */
    private static void app(ShadowPackageManager pm, String pkg, String category) {
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(category);
        // Android matches implicit intents given to startActivity only against filters that also
        // carry CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(main, filter);
    }

    @Test
    public void appsAreHiddenWhileThePasswordIsInsufficientAndShownOnceItIs() {
        Application context = RuntimeEnvironment.getApplication();
        DevicePolicyManager dpm = context.getSystemService(DevicePolicyManager.class);
        ComponentName admin = new ComponentName(context, AdminFunction.class);
        shadowOf(dpm).setActiveAdmin(admin);
        // a dedicated device the app owns (a profile owner's parent profile is out of the test host's reach)
        shadowOf(dpm).setDeviceOwner(admin);
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        // mail is a plain launcher app and is expected to be hidden; home is both a home and a
        // launcher app and is expected to stay visible.
        app(pm, "com.example.mail", Intent.CATEGORY_LAUNCHER);
        app(pm, "com.example.home", Intent.CATEGORY_HOME);
        app(pm, "com.example.home", Intent.CATEGORY_LAUNCHER);

        // The first run sees a password that falls short.
        shadowOf(dpm).setActivePasswordSufficient(false);
        AndroidWorkPasswordComplianceIntentService job =
                Robolectric.buildService(AndroidWorkPasswordComplianceIntentService.class).create().get();
        // The work is run synchronously on the service instance instead of being enqueued, so the
        // checks below see its effects at once.
        job.onHandleWork(new Intent(context, AndroidWorkPasswordComplianceIntentService.class));

        assertTrue(dpm.isApplicationHidden(admin, "com.example.mail"));
        assertFalse(dpm.isApplicationHidden(admin, "com.example.home"));
        // The agent's own package must stay visible, or the user could not reach it to fix the
        // password.
        assertFalse(dpm.isApplicationHidden(admin, context.getPackageName()));
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        // Exactly one notification tells the user about the shortfall.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());

        // The same job instance runs again, now with a sufficient password.
        shadowOf(dpm).setActivePasswordSufficient(true);
        job.onHandleWork(new Intent(context, AndroidWorkPasswordComplianceIntentService.class));
        assertFalse(dpm.isApplicationHidden(admin, "com.example.mail"));
        // The second run also removes the notification posted by the first.
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }
}
