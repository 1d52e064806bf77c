/*
 * Exercises UpgradeService in two ways: as the whole scheduled upgrade work over a preset server
 * address and a local discovery service, and through handleCertRenew alone with two previous
 * versions. The first test checks that the job request is queued under its tag and, once the work
 * has run, what it leaves in preferences; the second checks the force-renew flag and the service
 * start it causes.
 */
package com.tellelin.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.evernote.android.job.JobManager;
import com.pelvaro.work.job.UpgradeServiceJob;
import com.pelvaro.work.common.WorkUtils;
import com.tellelin.autodiscovery.DiscoveryManager;
import com.tellelin.communication.KernelService;
import com.tellelin.monitor.Monitor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.mdm.DiscoveryServiceStandIn;

/** M9: the upgrade tasks scheduled on a version change run over an enrolled install. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTasksTest {

    @Test
    public void upgradeWorkHidesReEnrollAndMarksFirstUseDone() throws Exception {
        Monitor app = (Monitor) RuntimeEnvironment.getApplication();
        app.getSharedPreferences("FileConn", Context.MODE_PRIVATE).edit().putString("ip", "127.0.0.1").commit();
        DiscoveryServiceStandIn ads = new DiscoveryServiceStandIn();
        ads.register("example.com", "127.0.0.1", 443, "zdm", true);
        app.getSharedPreferences(DiscoveryManager.DISCOVERY_SERVER_PREFS, Context.MODE_PRIVATE).edit()
                .putString(DiscoveryManager.DISCOVERY_SERVER_KEY, ads.getAddress()).commit();

        // what Monitor schedules on a version change over an enrolled install (Monitor's own check
        // is UpgradeVaultMigrationTest's)
        Intent work = new Intent(app, UpgradeService.class).setAction(UpgradeService.ACTION_UPGRADE)
                .putExtra(UpgradeService.EXTRA_PARAM_SERVER_NAME, "127.0.0.1")
                .putExtra(UpgradeService.EXTRA_PARAM_PREVIOUS_VERSION, "10.8.40");
        UpgradeServiceJob.scheduleOneTimeJob(work);
        // The request is looked up by the tag "upgrade_service_job_onetime", so a change to that
        // tag must be made here too.
        assertFalse(JobManager.instance().getAllJobRequestsForTag("upgrade_service_job_onetime").isEmpty());

        UpgradeService service = Robolectric.buildService(UpgradeService.class).create().get();
        // The work runs on its own thread, joined for up to 60 seconds, and the discovery service
        // is closed only after that join.
        Thread worker = new Thread(() -> service.onHandleWork(work));
        worker.start();
        worker.join(60000);
        ads.close();

        // the steps before the server lookup (the lookup itself is not asserted here)
        assertFalse(DiscoveryManager.getShowReEnroll(app));
        assertTrue(WorkUtils.isFtuComplete(app));
    }

    @Test
    public void onlyAnUpgradeFromBefore10855ForcesACertificateRenewal() {
        Monitor app = (Monitor) RuntimeEnvironment.getApplication();
        WorkUtils.setFtuComplete(app, true);
        UpgradeService service = Robolectric.buildService(UpgradeService.class).create().get();

        // Previous version 10.8.60 leaves the renewal flag unset; 10.8.40 then sets it and starts
        // KernelService, which the next started service shows. The test name puts the boundary at
        // 10.8.55.
        service.handleCertRenew(app, "10.8.60");
        assertFalse(KernelService.isForceRenewCertFlagged());
        service.handleCertRenew(app, "10.8.40");
        assertTrue(KernelService.isForceRenewCertFlagged());
        Intent started = org.robolectric.Shadows.shadowOf(app).getNextStartedService();
        assertEquals(KernelService.class.getName(), started.getComponent().getClassName());
    }
}
