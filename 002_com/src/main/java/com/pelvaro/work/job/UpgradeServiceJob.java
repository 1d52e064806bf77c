/*
 * Hands an upgrade Intent to UpgradeService through a one-off job scheduled 10 ms ahead. The
 * Intent is kept in a static field and also saved in the request's extras as a URI string. At run
 * time the static value is used first and the saved URI is parsed only when the field is null.
 */
package com.pelvaro.work.job;

import android.content.Intent;

import java.net.URISyntaxException;

import com.pelvaro.work.log.Logger;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.support.PersistableBundleCompat;
import com.tellelin.monitor.Monitor;
import com.tellelin.service.UpgradeService;

public class UpgradeServiceJob extends Job {
    private static Logger logger = Logger.getLogger(UpgradeServiceJob.class.getSimpleName());
    /**
     * Static, and also stored with the request as a URI. The run uses whichever intent was
     * passed last, or the stored one when the process has restarted.
     */
    private static Intent intent;
    private static final String EXTRA_INTENT_URI = "intent_uri";

    /**
     * A null intent stores no extra, so a run after a process restart would find no URI to parse.
     */
    public static int scheduleOneTimeJob(final Intent intent) {
        UpgradeServiceJob.intent = intent;
        PersistableBundleCompat extras = new PersistableBundleCompat();
        if (intent != null) {
            extras.putString(EXTRA_INTENT_URI, intent.toUri(0));
        }

        // setUpdateCurrent replaces any pending request with this tag, so after two quick calls
        // only one run happens and it uses the later intent.
        int jid = new JobRequest.Builder("upgrade_service_job_onetime")
                .setExact(10L)
                .setUpdateCurrent(true)
                .setExtras(extras)
                .build()
                .schedule();
        logger.d("schedule a new one time for upgrade service Jobid : " + jid);
        return jid;
    }

    public static void cancelJobs() {
        logger.i("cancel existing jobs");
        int cancelledCount = JobManager.instance().cancelAllForTag("upgrade_service_job_onetime");
        logger.i("Cancelled " + cancelledCount + " jobs");
    }

    @Override
    protected Result onRunJob(Params params) {
        Intent work = UpgradeServiceJob.intent;
        // Null means the process restarted since scheduling, or a null intent was scheduled.
        if (work == null) {
            String uri = params.getExtras().getString(EXTRA_INTENT_URI, null);
            if (uri != null) {
                try {
                    work = Intent.parseUri(uri, 0);
                } catch (URISyntaxException e) {
                    logger.i("could not restore upgrade intent");
                }
            }
        }
        // Always returns SUCCESS, so the library never retries this job, even when the intent
        // could not be restored.
        UpgradeService.enqueueWork(Monitor.getAppContext(), work);
        return Result.SUCCESS;
    }
}
