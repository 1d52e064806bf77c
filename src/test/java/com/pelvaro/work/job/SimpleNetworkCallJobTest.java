package com.pelvaro.work.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.JobCat;
import com.pelvaro.work.http.HttpFactory;
import com.pelvaro.work.shareddevice.SharedDevice;
import com.sun.net.httpserver.HttpServer;
import com.tellelin.certificate.Cert;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.client.HttpClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.services.SharedDeviceServerStandIn;

/**
 * V3: the shared-device status call, scheduled as a check-out that the server left pending schedules
 * it (with the client of that check-out) and run by the job library through the app's job creator:
 * the status the server now gives is kept; a server that can't be reached is tried again, five times.
 */
@RunWith(RobolectricTestRunner.class)
public class SimpleNetworkCallJobTest {

    private static Job.Result runWhenDue(Context context, int jobId) {
        JobProxy.Common common = new JobProxy.Common(context, new JobCat("SimpleNetworkCallJobTest"), jobId);
        return common.executeJobRequest(common.getPendingRequest(true, true), null);
    }

    @Test
    public void pendingCheckOutEndsWithTheStatusTheServerGives() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the client the check-out was made with
        HttpClient client = HttpFactory.createHttpClientWithCustomClientAuth(Cert.getKeyManager(), Cert.getTrustManager(), 10000, 60000);
        int jobId;
        try (SharedDeviceServerStandIn server = new SharedDeviceServerStandIn("zdm")) {
            app.getSharedPreferences("FileConn", Context.MODE_PRIVATE).edit().putString("ip", "127.0.0.1")
                    .putInt("port", server.getPort()).putBoolean("usePortSSL", false).putString("path", "zdm").commit();
            // alice asked to check out; the server answered pending
            server.checkedInUser = "alice";
            server.checkOutPending = true;
            SharedDevice.setStatus(app, SharedDevice.STATUS_CHECK_OUT_PENDING);

            jobId = SimpleNetworkCallJob.scheduleOneTimeJobToUpdateXMESharedDeviceStatus(
                    SimpleNetworkCallJob.SIMPLE_NETWORK_CALL_UPDATE_SHARED_DEVICE_STATUS, client);
            assertEquals(Job.Result.SUCCESS, runWhenDue(app, jobId));
            assertEquals(SharedDevice.STATUS_CHECKED_OUT, SharedDevice.getStatus(app));
            assertNull(server.checkedInUser);
        }

        // the server is gone: the call is tried again, five times, then given up; the status is kept
        SimpleNetworkCallJob.scheduleOneTimeJobToUpdateXMESharedDeviceStatus(
                SimpleNetworkCallJob.SIMPLE_NETWORK_CALL_UPDATE_SHARED_DEVICE_STATUS, client);
        for (int retry = 0; retry < 5; retry++) {
            assertEquals(Job.Result.RESCHEDULE, runWhenDue(app, pendingStatusCall().getJobId()));
        }
        assertEquals(5, pendingStatusCall().getFailureCount());
        assertEquals(Job.Result.FAILURE, runWhenDue(app, pendingStatusCall().getJobId()));
        assertTrue(JobManager.instance().getAllJobRequestsForTag(SimpleNetworkCallJob.SIMPLE_NETWORK_CALL_UPDATE_SHARED_DEVICE_STATUS).isEmpty());
        assertEquals(SharedDevice.STATUS_CHECKED_OUT, SharedDevice.getStatus(app));
        SimpleNetworkCallJob.cancelJobs();
        SharedDevice.setStatus(app, SharedDevice.STATUS_NOT_SHARED);
    }

    @Test
    public void aStatusCallScheduledBeforeTheProcessRestartedStillFetchesTheStatus() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HttpClient client = HttpFactory.createHttpClientWithCustomClientAuth(Cert.getKeyManager(), Cert.getTrustManager(), 10000, 60000);
        try (SharedDeviceServerStandIn server = new SharedDeviceServerStandIn("zdm")) {
            app.getSharedPreferences("FileConn", Context.MODE_PRIVATE).edit().putString("ip", "127.0.0.1")
                    .putInt("port", server.getPort()).putBoolean("usePortSSL", false).putString("path", "zdm").commit();
            server.checkedInUser = "alice";
            server.checkOutPending = true;
            SharedDevice.setStatus(app, SharedDevice.STATUS_CHECK_OUT_PENDING);
            int jobId = SimpleNetworkCallJob.scheduleOneTimeJobToUpdateXMESharedDeviceStatus(
                    SimpleNetworkCallJob.SIMPLE_NETWORK_CALL_UPDATE_SHARED_DEVICE_STATUS, client);
            // the process is restarted: the job request is kept, the client the check-out passed is gone
            Field passedClient = SimpleNetworkCallJob.class.getDeclaredField("m_httpClient");
            passedClient.setAccessible(true);
            passedClient.set(null, null);

            assertEquals(Job.Result.SUCCESS, runWhenDue(app, jobId));
            assertEquals(SharedDevice.STATUS_CHECKED_OUT, SharedDevice.getStatus(app));
            assertNull(server.checkedInUser);
        } finally {
            SimpleNetworkCallJob.cancelJobs();
            SharedDevice.setStatus(app, SharedDevice.STATUS_NOT_SHARED);
        }
    }

    @Test
    public void aStatusCallTheServerTurnedDownTwiceGetsTheStatusOnceTheServerAnswers() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HttpClient client = HttpFactory.createHttpClientWithCustomClientAuth(Cert.getKeyManager(), Cert.getTrustManager(), 10000, 60000);
        AtomicInteger asked = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        // busy for the first two calls, then the device is checked out
        server.createContext("/zdm/shareddevice/getshareddevicestatus", exchange -> {
            boolean busy = asked.incrementAndGet() <= 2;
            byte[] body = (busy ? "Service Unavailable" : "{\"sharedStatus\":1}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(busy ? 503 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            app.getSharedPreferences("FileConn", Context.MODE_PRIVATE).edit().putString("ip", "127.0.0.1")
                    .putInt("port", server.getAddress().getPort()).putBoolean("usePortSSL", false).putString("path", "zdm").commit();
            SharedDevice.setStatus(app, SharedDevice.STATUS_CHECK_OUT_PENDING);
            int jobId = SimpleNetworkCallJob.scheduleOneTimeJobToUpdateXMESharedDeviceStatus(
                    SimpleNetworkCallJob.SIMPLE_NETWORK_CALL_UPDATE_SHARED_DEVICE_STATUS, client);

            assertEquals(Job.Result.RESCHEDULE, runWhenDue(app, jobId));
            assertEquals(Job.Result.RESCHEDULE, runWhenDue(app, pendingStatusCall().getJobId()));
            assertEquals(Job.Result.SUCCESS, runWhenDue(app, pendingStatusCall().getJobId()));
            assertEquals(3, asked.get());
            assertEquals(SharedDevice.STATUS_CHECKED_OUT, SharedDevice.getStatus(app));
        } finally {
            server.stop(0);
            SimpleNetworkCallJob.cancelJobs();
            SharedDevice.setStatus(app, SharedDevice.STATUS_NOT_SHARED);
        }
    }

    private static JobRequest pendingStatusCall() {
        return JobManager.instance().getAllJobRequestsForTag(SimpleNetworkCallJob.SIMPLE_NETWORK_CALL_UPDATE_SHARED_DEVICE_STATUS).iterator().next();
    }
}
