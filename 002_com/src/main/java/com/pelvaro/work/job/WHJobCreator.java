/*
 * Lets the job library build a Job instance from a stored tag by mapping each known tag string to
 * a new instance of its job class. It returns null for unknown tags, so this creator builds
 * nothing for them. cancelAllJobs calls cancelJobs on each job class this creator can build. Every
 * tag literal here has to match the string its job class schedules with, such as "wakeup_job" in
 * WakeupJob or the SimpleNetworkCallJob constants.
 */
package com.pelvaro.work.job;

import com.pelvaro.work.featureflag.FeatureFlagJob;
import com.pelvaro.work.location.geofence.LocationJob;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;

public class WHJobCreator implements JobCreator {
    @Override
    public Job create(String tag) {
        switch (tag) {
            case "INTENT_DEVICE_CHECKIN_VIA_JOBSCHEDULER":
                return new DeviceCheckinJob();
            // Repeating and one-time variants share a class, which then tells them apart by the
            // tag inside its own run method.
            case "job_scheduler_flag_refresh":
            case "job_scheduler_flag_refresh_once":
                return new FeatureFlagJob();
            // All three tags create the same class; SimpleNetworkCallJob.onRunJob chooses the task
            // from the tag.
            case "simpleNetworkCall_stockTake":
            case "simpleNetworkCall_updateDeviceWithMAM":
            case "simpleNetworkCall_sharedDeviceStatus":
                return new SimpleNetworkCallJob();
            case "job_scheduler_location_update":
            case "job_scheduler_location_update_onetime":
                return new LocationJob();
            case "passcode_compliance_job":
            case "passcode_compliance_job_ontime":
                return new AndroidWorkPasswordComplianceJob();
            case "upgrade_service_job_onetime":
                return new UpgradeServiceJob();
            case "mdxapp_iconupdate_service_job_onetime":
                return new MdxAppIconUpdateServiceJob();
            case "ads_refresh_alarm_job":
                return new AdsRefreshAlarmJob();
            case "factory_reset_job":
                return new FactoryResetJob();
            case "wakeup_job":
                return new WakeupJob();
            case "device_cert_renew_job":
                return new DeviceCertRenewJob();
            case "safetynet_attest_job":
            case "safetynet_attest_one_time_job":
                return new SafetyNetAttestJob();
            default:
                return null;
        }
    }

    /**
     * Cancels pending jobs for every class created above, in a fixed order. A new tag added to
     * create also needs its class's cancelJobs called here.
     */
    public static void cancelAllJobs() {
        DeviceCheckinJob.cancelJobs();
        FeatureFlagJob.cancelJobs();
        SimpleNetworkCallJob.cancelJobs();
        LocationJob.cancelJobs();
        AndroidWorkPasswordComplianceJob.cancelJobs();
        UpgradeServiceJob.cancelJobs();
        MdxAppIconUpdateServiceJob.cancelJobs();
        AdsRefreshAlarmJob.cancelJobs();
        FactoryResetJob.cancelJobs();
        WakeupJob.cancelJobs();
        DeviceCertRenewJob.cancelJobs();
        SafetyNetAttestJob.cancelJobs();
    }
}
