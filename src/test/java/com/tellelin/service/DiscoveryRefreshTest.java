/*
 * Runs the app's server discovery against a local discovery service whose address is written into
 * the discovery-server preferences before each test and which is closed after it. Lookups that go
 * over the network run through inBackground, on a separate thread with a 30-second limit, and
 * their exceptions come back wrapped in ExecutionException. The refresh test drives broadcasts,
 * the alarm and job scheduler and then the job's work in that order, and reads the stored results
 * through DiscoveryManager; the other two tests call the lookup entry points directly.
 */
package com.tellelin.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import com.pelvaro.work.common.TellelinHelper;
import com.pelvaro.work.networkservices.mdm.MDMNetworkServiceClient;
import com.tellelin.autodiscovery.ADSClient;
import com.tellelin.autodiscovery.DiscoveryException;
import com.tellelin.autodiscovery.DiscoveryManager;
import com.tellelin.autodiscovery.ServerInfo;
import com.tellelin.receiver.ADSRefreshBroadCastReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import standin.mdm.DiscoveryServiceStandIn;

/** M3: server discovery through the discovery service, first from an e-mail, then its periodic refresh. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryRefreshTest {
    private Context context;
    private DiscoveryServiceStandIn ads;

    @Before
    public void discoveryServiceOnLoopback() throws Exception {
        context = RuntimeEnvironment.getApplication();
        ads = new DiscoveryServiceStandIn();
        // The discovery server address is stored where DiscoveryManager reads it, so every lookup
        // in the test goes to this local service.
        context.getSharedPreferences(DiscoveryManager.DISCOVERY_SERVER_PREFS, Context.MODE_PRIVATE).edit()
                .putString(DiscoveryManager.DISCOVERY_SERVER_KEY, ads.getAddress()).commit();
    }

    @After
    public void stop() throws Exception {
        ads.close();
    }

    private static <T> T inBackground(java.util.concurrent.Callable<T> call) throws Exception {
        java.util.concurrent.FutureTask<T> task = new java.util.concurrent.FutureTask<>(call);
        Thread thread = new Thread(task);
        thread.start();
        // get waits at most 30 seconds and throws TimeoutException if the lookup hangs; an
        // exception thrown inside call surfaces as ExecutionException with the original as its
        // cause.
        return task.get(30, java.util.concurrent.TimeUnit.SECONDS);
    }

    @Test
    public void refreshAlarmRediscoversTheServerOfTheStoredQuery() throws Exception {
        DiscoveryServiceStandIn.Record record = ads.register("example.com", "127.0.0.1", 4443, "tenant2", false);
        // These record flags come back at the end of the test as getCheckServerCert false and
        // getShowReEnroll true.
        record.requireTrustedCA = false;
        record.displayReenrollLink = true;
        context.getSharedPreferences(DiscoveryManager.AUTODISCOVERY_PERSIST, Context.MODE_PRIVATE).edit()
                .putString(DiscoveryManager.ADS_QUERY_PARAM, "127.0.0.1:4443/zdm").commit();

        // the upgrade broadcast only schedules the refresh alarm (every 72 h)
        android.app.AlarmManager alarms = context.getSystemService(android.app.AlarmManager.class);
        JobScheduler jobs = context.getSystemService(JobScheduler.class);
        context.sendBroadcast(new Intent("com.tellelin.broadcast.upgarde").setPackage(context.getPackageName()));
        ShadowLooper.idleMainLooper();
        // No job is pending yet, since this broadcast only sets the repeating alarm; 259200000 ms
        // is 72 h × 3600000 ms.
        assertNull(jobs.getPendingJob(ADSRefreshWakefulService.JOB_ID));
        assertEquals(259200000L, org.robolectric.Shadows.shadowOf(alarms).getNextScheduledAlarm().getIntervalMs());

        // the alarm that first rings after a reboot refreshes now and schedules the alarm again
        context.sendBroadcast(new Intent(ADSRefreshBroadCastReceiver.ACTION_ADS_REFRESH).setPackage(context.getPackageName())
                .putExtra(ADSRefreshBroadCastReceiver.KEY_REBOOT_ALARM, true)
                .putExtra(ADSRefreshBroadCastReceiver.KEY_REFRESH_INTERVAL, 3600000L));
        ShadowLooper.idleMainLooper();
        // The reboot alarm's interval extra of 3600000 ms, one hour, becomes the new repeat
        // interval in place of the 72-hour one.
        assertEquals(3600000L, org.robolectric.Shadows.shadowOf(alarms).peekNextScheduledAlarm().getIntervalMs());

        // Ringing the alarm also leaves a pending job whose service is ADSRefreshWakefulService;
        // getPendingJob would return null otherwise and the next line would throw.
        JobInfo job = context.getSystemService(JobScheduler.class).getPendingJob(ADSRefreshWakefulService.JOB_ID);
        assertEquals(ADSRefreshWakefulService.class.getName(), job.getService().getClassName());
        // the job's work, off the main thread as the job's worker does it
        ADSRefreshWakefulService service = Robolectric.buildService(ADSRefreshWakefulService.class).create().get();
        inBackground(() -> {
            // An empty intent is enough here; the refresh takes its query from the preferences
            // stored above.
            service.onHandleWork(new Intent());
            return null;
        });

        assertTrue(ads.requests.contains("GET /discovery/api/j?host=127.0.0.1&port=4443"));
        assertEquals("tenant2", DiscoveryManager.getInstanceName(context));
        assertEquals(4443, DiscoveryManager.getServerPort(context));
        assertFalse(DiscoveryManager.getCheckServerCert(context));
        assertTrue(DiscoveryManager.getShowReEnroll(context));
        // The exception flag stays false because the lookup found the registered record.
        assertFalse(DiscoveryManager.getDiscoveryExceptionOccured(context));
    }

    @Test
    public void anEmailFindsItsDomainsServerAndAnUnknownDomainMarksTheFailure() throws Exception {
        ads.register("example.com", "127.0.0.1", 8443, "zdm", true);

        ServerInfo info = inBackground(() -> TellelinHelper.getZDMServerAddressFromTellelinDatabase(
                context, "j.doe@example.com"));
        assertEquals("127.0.0.1", info.getHost());
        assertEquals(8443, info.getPort());
        assertTrue(info.getSsl());
        // After a successful lookup the server certificate check is stored as on.
        assertTrue(DiscoveryManager.getCheckServerCert(context));

        assertNull(inBackground(() -> TellelinHelper.getZDMServerAddressFromTellelinDatabase(
                context, "bob@unknown.example")));
        assertTrue(DiscoveryManager.getDiscoveryExceptionOccured(context));
        // A failed lookup returns null, sets the exception flag and turns the certificate check
        // off, overwriting what the first lookup stored.
        assertFalse(DiscoveryManager.getCheckServerCert(context));
    }

    @Test
    public void nextGenerationLookupByHostAndItsMissingRecord() throws Exception {
        ads.register("example.com", "127.0.0.1", 8443, "zdm3", false);
        // the client the app's discovery hands on
        ServerInfo info = inBackground(() -> ADSClient.getCEMServerInfo(context, "127.0.0.1", 8443,
                new MDMNetworkServiceClient(true, 7 * 1000)));
        assertEquals("zdm3", info.getTenant());
        assertEquals("example.com", info.getDomainName());
        try {
            inBackground(() -> ADSClient.getCEMServerInfo(context, "nobody@other.example",
                    new MDMNetworkServiceClient(true, 7 * 1000)));
            // This AssertionError is thrown outside the lambda, so it is not an ExecutionException
            // and escapes the catch, failing the test if the lookup returned.
            throw new AssertionError("a domain without a record must fail");
        } catch (java.util.concurrent.ExecutionException expected) {
            assertTrue(expected.getCause() instanceof DiscoveryException);
        }
    }
}
