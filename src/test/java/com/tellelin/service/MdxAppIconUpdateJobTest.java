/*
 * Runs the icon-update job end to end over a fresh database row. The test creates a site and a
 * managed, installed app row named "Notes 1.0", installs a package of the same name labelled
 * "Notes" with an 8×8 bitmap icon, then executes the one-time job on the test thread through the
 * job library's JobProxy.Common. The job only queues MdxAppIconUpdateService with the platform
 * JobScheduler, so the test then builds that service, runs its work directly and reads the row
 * back to find the package manager's label and icon. Both rows are deleted in a finally block.
 */
package com.tellelin.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.util.JobCat;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.Dao.Application;
import com.pelvaro.work.database.Dao.Site;
import com.pelvaro.work.database.helpers.ApplicationHelper;
import com.pelvaro.work.database.helpers.SiteHelper;
import com.pelvaro.work.job.MdxAppIconUpdateServiceJob;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * V3/M9: the icon-update job, scheduled once as Monitor schedules it after an upgrade and run by the
 * job library through the app's JobCreator, queues MdxAppIconUpdateService; its work takes each
 * installed managed app's icon and name from the package manager into the account's app list.
 */
@RunWith(RobolectricTestRunner.class)
public class MdxAppIconUpdateJobTest {

    /**
     * Scans every pending platform job for one whose service class is MdxAppIconUpdateService,
     * returning false when none matches, which tells whether the job handed its work on.
     */
    private static boolean queued(Context context) {
        for (JobInfo job : ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs()) {
            if (job.getService().getClassName().equals(MdxAppIconUpdateService.class.getName())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void takesTheInstalledManagedAppsIconAndNameFromThePackageManager() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AndroidDatabaseHelper helper = AndroidDatabaseHelper.getHelper(context);
        Site site = new Site(helper);
        site.m_siteName = "Store";
        site.m_hostName = "http://127.0.0.1:1/stores/Roaming/Accounts";
        // create returns the new row id as a long; it is narrowed to int because deleteProfile
        // takes it in the finally block.
        int siteId = (int) site.create();
        // the account whose apps the upgrade takes
        int profileId = WorkUtils.getModifiedProfileId(-1);
        Application notes = new Application(helper);
        notes.m_fName = "Notes 1.0";
        notes.m_dsKeywords = "";
        notes.m_isInstalled = true;
        // The row is installed, flagged managed with 1 and names the package installed below,
        // which ties it to the package manager's entry; its name starts as "Notes 1.0" so the
        // change to the label "Notes" is visible afterwards.
        notes.m_isMAMApp = 1;
        notes.m_mamPackage = "com.example.notes";
        int row = (int) notes.create(profileId);
        // the app as the device has it now
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = "com.example.notes";
        pkg.applicationInfo = new ApplicationInfo();
        pkg.applicationInfo.packageName = "com.example.notes";
        pkg.applicationInfo.nonLocalizedLabel = "Notes";
        shadowOf(context.getPackageManager()).installPackage(pkg);
        shadowOf(context.getPackageManager()).setApplicationIcon("com.example.notes",
                new BitmapDrawable(context.getResources(), Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));

        // the app database helper outlives the test, so its rows go when it is done
        try {
            // Before the job runs, the row has no icon, so a non-null icon later can only come
            // from the service's work.
            assertNull(ApplicationHelper.getApplication(helper, row).m_icon);
            JobProxy.Common common = new JobProxy.Common(context, new JobCat("MdxAppIconUpdateJobTest"),
                    MdxAppIconUpdateServiceJob.scheduleOneTimeJob());
            // getPendingRequest(true, true) fetches the request that scheduleOneTimeJob created,
            // and executeJobRequest runs it on this thread; its SUCCESS is checked together with
            // the queued service on the next line.
            assertEquals(Job.Result.SUCCESS, common.executeJobRequest(common.getPendingRequest(true, true), null));
            assertTrue(queued(context));

            // the platform runs the queued work
            MdxAppIconUpdateService service = Robolectric.buildService(MdxAppIconUpdateService.class).create().get();
            // The work runs synchronously here, so its database writes are finished before the row
            // is read again.
            service.onHandleWork(new Intent(context, MdxAppIconUpdateService.class));

            Application updated = ApplicationHelper.getApplication(helper, row);
            assertEquals("Notes", updated.m_fName);
            assertNotNull(updated.m_icon);
        } finally {
            // The app row is deleted by its id and the site by siteId, so the shared helper's
            // database holds neither afterwards.
            helper.getDatabase().delete("Applications", "_id = ?", new String[] {String.valueOf(row)});
            SiteHelper.deleteProfile(helper, siteId);
        }
    }
}
