/*
 * Checks the sign-in notice that the MAM provider posts when managed apps ask, through an empty
 * update on one URI, for the user to sign in to the agent. askAs sets the calling package and
 * makes that request. notice() finds the notice by its title. An app without install rows is
 * refused and no notice appears. Two installed apps asking share one notice, whose info text
 * counts them. tearDown removes both apps from UserEntropyHelper's static waiting map, because
 * that map outlives each test.
 */
package com.pelvaro.work.MAM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Process;

import com.pelvaro.mdx.agent.subsystem.UserEntropyHelper;
import com.pelvaro.mdx.agent.subsystem.database.MASSAndroidDatabaseHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/**
 * X2: a managed app that needs the user to sign in to the agent asks the MAM provider, which posts one
 * notice opening the agent and counting the apps that wait; an app the store did not install is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class MAMLogonNoticeTest {
    /**
     * The provider URI these apps send their sign-in request to.
     */
    private static final Uri ENTROPY = Uri.parse("content://com.pelvaro.work.MAMProvider/p5?0=18");
    private static final String MAIL = "org.example.notice.mail";
    private static final String NOTES = "org.example.notice.notes";

    /** A profile no other test uses: the databases' helpers outlive a test. */
    private static final int PROFILE = 9701;

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // the apps waiting for the sign-in are kept for the process
        Map<String, Long> waiting = ReflectionHelpers.getStaticField(UserEntropyHelper.class, "appsRequiringEntropy");
        // Both apps are removed from the static waiting map so the next test does not start with
        // them already counted.
        waiting.remove(MAIL);
        waiting.remove(NOTES);
        SQLiteDatabase db = MASSAndroidDatabaseHelper.getHelper(app).getWritableDatabase();
        db.delete("MobileAppManagement", "profileID = ?", new String[] { String.valueOf(PROFILE) });
        db.delete("MobileInstalledAppSignatures", "appPackageName IN (?, ?)", new String[] { MAIL, NOTES });
    }

    /**
     * The update carries no values. Its return, 0 for refused or 1 for accepted, is the only
     * answer the app gets.
     */
    private int askAs(String pkg) {
        shadowOf(app.getPackageManager()).setPackagesForUid(Process.myUid(), pkg);
        return app.getContentResolver().update(ENTROPY, new ContentValues(), null, null);
    }

    private Notification notice() {
        // The notice is found by comparing its title with the resource string, not by id. null
        // means no such notice was posted.
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (shadowOf(n).getContentTitle() != null
                    && shadowOf(n).getContentTitle().toString().equals(app.getString(com.tellelin.R.string.mam_logon_required_title))) {
                return n;
            }
        }
        return null;
    }

    @Test
    public void oneNoticeOpensTheAgentAndCountsTheAppsWaiting() throws Exception {
        // A sideloaded package is refused before anything is posted.
        assertEquals(0, askAs("org.example.notice.sideloaded"));
        assertNull(notice());

        MDXProviderTest.installManagedApp(MAIL, PROFILE, true);
        MDXProviderTest.installManagedApp(NOTES, PROFILE, true);
        // Each installed app is accepted on its own request.
        assertEquals(1, askAs(MAIL));
        assertEquals(1, askAs(NOTES));

        Notification notice = notice();
        // The second request leaves a single notification, not two.
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().size());
        // The info text is the number of apps waiting: two after MAIL and NOTES.
        assertEquals("2", notice.extras.getString(Notification.EXTRA_INFO_TEXT));
        // The text names NOTES, the second app to ask.
        assertTrue(shadowOf(notice).getContentText().toString().contains(NOTES));
        // Tapping the notice opens a component in the agent's own package.
        assertEquals(app.getPackageName(), shadowOf(notice.contentIntent).getSavedIntent().getComponent().getPackageName());
    }
}
