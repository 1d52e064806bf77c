/*
 * Runs three kinds of one-off background network work for the active store on the android-job
 * scheduler, chosen by the request's tag: a MAM device register or update, a MAM stock take, and a
 * shared-device status check. The schedule methods build the requests, and onRunJob dispatches on
 * the tag. Only the status check feeds its outcome back as a retry decision. The status check
 * reads the HTTP client from a static field that the scheduler sets, so that client must be stored
 * before the job runs.
 */
package com.pelvaro.work.job;

import com.pelvaro.auth.AuthMan;
import com.pelvaro.work.authcontroller.AuthManagerSingleton;
import com.pelvaro.work.common.TellelinHelper;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.http.HttpFactory;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.ProfileController;
import com.pelvaro.work.shareddevice.SharedDevice;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.tellelin.certificate.Cert;
import com.tellelin.monitor.Monitor;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SimpleNetworkCallJob extends Job {

    private static Logger m_logger = Logger.getLogger(SimpleNetworkCallJob.class.getSimpleName());

    /**
     * Retry limit for the status check only; the other tags never reschedule.
     */
    private static final int MAX_RETRIES = 5;

    private static final String CHECK_STATUS_URL_PATH = "/shareddevice/getshareddevicestatus";
    private static final String RESPONSE_PARAMETER_SHARED_STATUS = "sharedStatus";

    /**
     * These tags double as the switch labels in onRunJob, so a request scheduled with any other
     * tag does nothing and reports SUCCESS.
     */
    public static final String SIMPLE_NETWORK_CALL_UPDATE_DEVICE_WITH_MAM = "simpleNetworkCall_updateDeviceWithMAM";
    public static final String SIMPLE_NETWORK_CALL_STOCK_TAKE = "simpleNetworkCall_stockTake";
    public static final String SIMPLE_NETWORK_CALL_UPDATE_SHARED_DEVICE_STATUS = "simpleNetworkCall_sharedDeviceStatus";

    /**
     * Set by scheduleOneTimeJobToUpdateXMESharedDeviceStatus. The shared-status run uses
     * whichever client was passed most recently. It is static and is not stored with the job
     * request, so a run in a restarted process finds it unset and builds the check action's client.
     */
    private static HttpClient m_httpClient;

    @Override
    protected Job.Result onRunJob(Job.Params params) {
        String tag = params.getTag();
        m_logger.i("onRunJob called..." + params.getTag() + ":" + params.getId());
        try {
            switch (tag) {
                case SimpleNetworkCallJob.SIMPLE_NETWORK_CALL_UPDATE_DEVICE_WITH_MAM:
                    updateDeviceWithMAM();
                    break;
                case SimpleNetworkCallJob.SIMPLE_NETWORK_CALL_STOCK_TAKE:
                    stockTake();
                    break;
                case SimpleNetworkCallJob.SIMPLE_NETWORK_CALL_UPDATE_SHARED_DEVICE_STATUS:

                    // FAILURE from the check is treated the same as RESCHEDULE here: both count as
                    // not done, so network or parse errors are retried like a pending status until
                    // the limit is reached.
                    Job.Result result = updateXMESharedDeviceStatus();
                    boolean xmeSharedDeviceSuccess = (result == Job.Result.SUCCESS);

                    // The library's failure count grows with each rescheduled run; with
                    // MAX_RETRIES 5, a run that is still not done once five earlier runs have
                    // failed stops with FAILURE instead of RESCHEDULE.
                    if (!xmeSharedDeviceSuccess && params.getFailureCount() >= MAX_RETRIES) {
                        // we seem to be failing forever. Give up.
                        m_logger.i("SD status pending, but too many failures, so aborting");
                        return Job.Result.FAILURE;
                    }

                    return xmeSharedDeviceSuccess ? Job.Result.SUCCESS : Job.Result.RESCHEDULE;
            }
            // Reached by the MAM and stock-take tags and by unknown tags. The two MAM helpers
            // catch their own exceptions, so they end here as SUCCESS even when the server call
            // failed.
            return Job.Result.SUCCESS;
        } catch (Exception e) {
            m_logger.e("exception caught when invoking method!!!");
            e.printStackTrace();
        }
        return Job.Result.FAILURE;
    }

    public static int scheduleOneTime(final String tag) {
        // The window opens 100 ms after scheduling and closes 24 * 60 * 60 * 1000 = 86,400,000 ms
        // (one day) later. Because of setUpdateCurrent, a pending request with the same tag is
        // replaced, not duplicated.
        JobRequest.Builder builder = new JobRequest.Builder(tag).setExecutionWindow(100, 24 * 60 * 60 * 1000L);
        builder.setRequiredNetworkType(JobRequest.NetworkType.CONNECTED).setRequirementsEnforced(true).setUpdateCurrent(true);
        // This requires net connection to start

        int jId = builder.build().schedule();
        m_logger.i("scheduled for " + tag  +
                "job id: " + jId);
        return jId;
    }

    /**
     * Sums the cancelled counts over all three tags; a tag with nothing pending adds 0.
     */
    public static void cancelJobs() {
        int jobsCancelled = 0;
        m_logger.i(" cancel existing jobs");
        jobsCancelled += JobManager.instance().cancelAllForTag(SIMPLE_NETWORK_CALL_UPDATE_DEVICE_WITH_MAM);
        jobsCancelled += JobManager.instance().cancelAllForTag(SIMPLE_NETWORK_CALL_STOCK_TAKE);
        jobsCancelled += JobManager.instance().cancelAllForTag(SIMPLE_NETWORK_CALL_UPDATE_SHARED_DEVICE_STATUS);
        m_logger.i("Cancelled " + jobsCancelled + " jobs");
    }

    protected void updateDeviceWithMAM() {
        m_logger.i("---simpleNetworkCall_updateDeviceWithMAM called---");

        // Uses the cached logon status, so no network call is made to decide; when the active
        // store is not logged on the method returns without doing anything.
        boolean isActiveStoreLoggedOn =
                AuthManagerSingleton.get().getCachedLogonStatusForStore(AuthManagerSingleton.getActiveStoreId())
                        == AuthMan.LogonStatus.LoggedOn;

        if (isActiveStoreLoggedOn) {
            // The execution context is built with a null first argument and the application
            // context from Monitor, not the job's own context.
            DSClientExecutionContext ec =  new DSClientExecutionContext(null,
                                                                        Monitor.getAppContext());
            try {
                // Register or update the device with the MAM server
                m_logger.d("updating device with MAM server");
                ProfileController.getInstance(Monitor.getAppContext(),
                                              1).doOperation(
                        ec,
                        ProfileController.ProfileOperation.RegisterOrUpdateDeviceWithMAMServer);
            } catch (Exception e) {
                m_logger.e("exception at updating device with MAM server: " + e);
                e.printStackTrace();
            }
        }
    }

    protected void stockTake() {
        m_logger.i("---simpleNetworkCall_stockTake called---");

        // Same cached logon gate as updateDeviceWithMAM; only the profile operation differs.
        boolean isActiveStoreLoggedOn =
                AuthManagerSingleton.get().getCachedLogonStatusForStore(AuthManagerSingleton.getActiveStoreId())
                        == AuthMan.LogonStatus.LoggedOn;

        if (isActiveStoreLoggedOn) {
            DSClientExecutionContext ec = new DSClientExecutionContext(null, Monitor.getAppContext());
            try {
                m_logger.d("calling stock take");
                ProfileController.getInstance(Monitor.getAppContext(),
                                              1).doOperation(
                        ec, ProfileController.ProfileOperation.MAMStockTake);
            } catch (Exception e) {
                m_logger.e("exception at calling stock take: " + e);
                e.printStackTrace();
            }
        }
    }

    /**
     * The client is stored before scheduling, because the run reads it from the static field.
     */
    public static int scheduleOneTimeJobToUpdateXMESharedDeviceStatus(final String tag, HttpClient httpClient) {
        m_logger.i("scheduleOneTimeJobToUpdateXMESharedDeviceStatus");
        m_httpClient = httpClient;
        // A fixed 15 second delay gives a window of 15 s to 195 s after scheduling.
        return scheduleOneTimeWithDelay(tag, 15);
    }

    public static int scheduleOneTimeWithDelay(final String tag, long delayInSeconds) {
        // Example with delayInSeconds 15: start = 15,000 ms and end = (15 + 180) * 1000 = 195,000
        // ms. Rescheduled runs back off exponentially from a 2,000 ms base.
        JobRequest.Builder builder = new JobRequest.Builder(tag)
                .setExecutionWindow(TimeUnit.SECONDS.toMillis(delayInSeconds),
                                    TimeUnit.SECONDS.toMillis(delayInSeconds
                                                              + 3 * 60)).setBackoffCriteria(TimeUnit.SECONDS.toMillis(2),
                                                                                            JobRequest.BackoffPolicy.EXPONENTIAL)
                .setRequiredNetworkType(JobRequest.NetworkType.CONNECTED).setRequirementsEnforced(true).setUpdateCurrent(true);
        // This requires net connection to start. Window runs from the delay to the delay + 3 mins, with exponential backoff.
        int jId = builder.build().schedule();
        m_logger.i("scheduled for " + tag
                   +
                   "job id: " + jId + " with delay: " + delayInSeconds + " seconds");
        return jId;
    }

    protected Job.Result updateXMESharedDeviceStatus() {
        m_logger.i("---simpleNetworkCall_sharedDeviceStatus called---");
        URI checkSharedDeviceUri;
        // The check URL is the configured server base followed by the fixed path, so a malformed
        // server value ends in URISyntaxException and FAILURE.
        String url = TellelinHelper.getServerInfo(getContext().getApplicationContext()).getServer() + CHECK_STATUS_URL_PATH;

        try {
            checkSharedDeviceUri = new URI(url);

            HttpGet httpGet = new HttpGet();
            httpGet.setURI(checkSharedDeviceUri);

            // Once built, the client is kept in the static field and reused by later runs in the
            // same process.
            if (m_httpClient == null) {
                // the process was restarted since scheduling: the same client as the check action
                if (Cert.haveCerts(getContext().getApplicationContext())) {
                    Cert.getCertificates(getContext().getApplicationContext());
                }
                m_httpClient = HttpFactory.createHttpClientWithCustomClientAuth(Cert.getKeyManager(),
                        Cert.getTrustManager(), 10000, 60000);
            }
            HttpResponse response = m_httpClient.execute(httpGet);
            // Only a 200 response is parsed; any other status falls through to FAILURE, which
            // onRunJob retries.
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                // Get response entity
                String responseMessage = EntityUtils.toString(response.getEntity());
                JSONObject responseJson = new JSONObject(responseMessage);
                // getInt throws JSONException when sharedStatus is missing or not a number, which
                // ends the run as FAILURE.
                int xmeSharedDeviceStatus = responseJson.getInt(RESPONSE_PARAMETER_SHARED_STATUS);

                // The status is saved before the pending test, so every 200 response with a
                // readable status updates the stored value, including pending ones.
                SharedDevice.setStatus(Monitor.getAppContext(), xmeSharedDeviceStatus);

                // Status codes 2 and 4 are the pending states
                if (xmeSharedDeviceStatus == 2 ||
                    xmeSharedDeviceStatus == 4) {
                    m_logger.d("still pending - reschedule");
                    return Job.Result.RESCHEDULE;
                }

                m_logger.d("not pending");

                return Job.Result.SUCCESS;
            }
            // The skipped body is still read out, so its connection goes back to the client's pool.
            if (response.getEntity() != null) {
                response.getEntity().consumeContent();
            }
        } catch (URISyntaxException e) {
            m_logger.e("URISyntaxException: ", e);
        } catch (IOException e) {
            m_logger.e("IOException: ", e);
        } catch (JSONException e) {
            // Should not occur unless the message does not have the expected fields.
            m_logger.e("JSONException: ", e);
        }

        return Job.Result.FAILURE;
    }
}
