/*
 * Renews the device certificate as a periodic job by sending a certificate signing request over
 * the KernelService SHTP connection. onRunJob relies on KernelService state. The force-renew flag
 * decides whether to go on at all, the certRenewing flag stops a second renewal from starting, and
 * the connection state decides whether to send now or wait. While unconnected, the job asks
 * TellelinHelper to refresh policies and retries with doubling sleeps. When force renewal is no
 * longer requested, it cancels its own periodic requests.
 */
package com.pelvaro.work.job;

import com.pelvaro.work.activities.ConnectionState;
import com.pelvaro.work.common.TellelinHelper;
import com.pelvaro.work.log.Logger;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.melveren.npcommon.Packet;
import com.melveren.npcommon.S64;
import com.melveren.npcommon.services.SessionServiceHandler;
import com.tellelin.certificate.Cert;
import com.tellelin.communication.KernelService;
import com.tellelin.communication.SHTP;
import com.tellelin.monitor.Monitor;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class DeviceCertRenewJob extends Job {

    private static final int RETRY_BASE = 8;
    private static final int RETRY_COUNT = 5;
    private static Logger logger = Logger.getLogger(DeviceCertRenewJob.class.getSimpleName());

    static final String DEVICE_CERT_RENEW_JOB = "device_cert_renew_job";

    @Override
    protected Result onRunJob(Params params) {
        // Starting at 5 and looping while the count is at least 0 allows up to six unconnected
        // passes. These sleep 8, 16, 32, 64, 128 and 256 seconds (504 s in all) before the run
        // ends in FAILURE.
        int retryCount = RETRY_COUNT;
        int retryBase = RETRY_BASE;
        while (retryCount >= 0) {
            if (KernelService.getForceRenewCert()) {
                // return result as success if cert renew already in process
                if (KernelService.certRenewing.get()) {
                    logger.i("cert renew is already in process");
                    return Result.SUCCESS;
                }

                if (KernelService.connectionState == ConnectionState.STATE_CONNECTED) {
                    // The flag is set before sending, so a run that sees it set returns early. It
                    // stays set on success and is cleared only when renewCert fails.
                    KernelService.certRenewing.set(true);
                    boolean isSucceeded = renewCert();
                    if (isSucceeded == true) {
                        return Result.SUCCESS;
                    } else {
                        KernelService.certRenewing.set(false);
                        return Result.FAILURE;
                    }
                } else {
                    logger.i("shtp not connected, call safeRefreshMDMPolicies");
                    TellelinHelper.safeRefreshMDMPolicies(Monitor.getAppContext());
                    retryCount--;
                    long sleepInterval = retryBase * 1000; // seconds * 1000
                    try {
                        // Thread.sleep blocks this job's worker thread; an interruption is only
                        // logged, and the base still doubles for the next pass.
                        Thread.sleep(sleepInterval);
                    } catch (InterruptedException e) {
                        logger.w(e.getMessage());
                    }
                    retryBase *= 2;
                }
            } else {
                logger.i("KernelService.getForceRenewCert returned false, cancel the job");
                // Removes the periodic requests under this job's tag so it stops recurring once
                // renewal is no longer forced.
                cancelJobs();
                return Result.SUCCESS;
            }
        }
        return Result.FAILURE;
    }

    /**
     * Takes the period in minutes with no flex and requires a connected network; an existing
     * request under the tag is returned as is.
     */
    public static int scheduleJob(long duration) {

        logger.i(" schedule Job called with period : " + duration);
        int jobId = -1;
        Set<JobRequest> jobs = JobManager.instance().getAllJobRequestsForTag(DEVICE_CERT_RENEW_JOB);
        if (!jobs.isEmpty()) {
            jobId = jobs.iterator().next().getJobId();
            logger.i(" schedule Job already exists, returning it : " + jobId + " , is finished : " + jobs.toString());
        } else {
            jobId = new JobRequest.Builder(DEVICE_CERT_RENEW_JOB)
                    .setPeriodic(TimeUnit.MINUTES.toMillis(duration))
                    .setRequiredNetworkType(JobRequest.NetworkType.CONNECTED)
                    .setUpdateCurrent(true)
                    .build()
                    .schedule();
            logger.i(" schedule a new Jobid : " + jobId);
        }
        return jobId;
    }

    public static void cancelJobs() {
        logger.i("cancel existing Jobs");
        Set<JobRequest> Jobs = JobManager.instance().getAllJobRequestsForTag(DEVICE_CERT_RENEW_JOB);
        if (Jobs.isEmpty()) {
            logger.i(" No Jobs to cancel");
        } else {
            int cancelledJotCount = JobManager.instance().cancelAllForTag(DEVICE_CERT_RENEW_JOB);
            logger.i(" canceled job count =" + cancelledJotCount);
        }
    }

    /**
     * Builds a CSR for the connection's certificate device id and encodes it with S64.encodeBytes.
     * It wraps the result in a SessionServiceHandler packet with command code 7, writes the packet
     * into a byte buffer and sends it over KernelService.shtp. Returns true only when
     * SHTP.NP_FAILED reports the send result as not failed. A null CSR or any exception yields
     * false.
     */
    private boolean renewCert() {
        logger.i("Renewing Device Cert, sending CSR to XMS");
        try {
            byte[] CSR = Cert.getCSR(null, KernelService.shtp.getConnectionParameters().getCertDeviceId());
            if (CSR != null) {
                String sessionId = S64.encodeBytes(CSR);
                logger.d("CSR=[" + sessionId + "]");
                SessionServiceHandler sshDevice = new SessionServiceHandler();
                sshDevice.setCommandCode(7);
                sshDevice.setCSR(sessionId);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                Packet sshPacket = new Packet(sshDevice);
                sshPacket.writeUncounted(bos, null);
                ByteBuffer bbDeviceService = ByteBuffer.wrap(bos.toByteArray());
                return SHTP.NP_FAILED(KernelService.shtp.send(bbDeviceService, true)) == false;
            } else
                throw new Exception("can't get CSR...");
        } catch (Exception e) {
            Logger.e("got exception: ", e.getMessage());
            return false;
        }
    }
}
