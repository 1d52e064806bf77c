package com.tellelin.service;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.core.app.JobIntentService;

import com.pelvaro.work.Utils;
import com.pelvaro.work.analytics.AnalyticsHelper;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.common.TellelinHelper;
import com.pelvaro.work.common.discover.AutoDiscoverClient;
import com.pelvaro.work.common.discover.automation.AutomationProviderFactory;
import com.pelvaro.work.common.discover.multimode.MultiModeFactory;
import com.pelvaro.work.featureflag.FeatureFlagController;
import com.pelvaro.work.featureflag.FeatureFlagJob;
import com.pelvaro.work.job.AdsRefreshAlarmJob;
import com.pelvaro.work.job.SimpleNetworkCallJob;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.securityutils.SecurityUtil;
import com.tellelin.Util;
import com.tellelin.autodiscovery.DiscoveryManager;
import com.tellelin.autodiscovery.NetworkDiscoveryException;
import com.tellelin.certificate.Cert;
import com.tellelin.communication.KernelService;
import com.tellelin.communication.Pwd;
import com.tellelin.configuration.TouchDownActivate;
import com.tellelin.monitor.Monitor;
import com.tellelin.samsungmdm.Check;
import com.tellelin.samsungmdm.ExchangeActiveSync;
import com.tellelin.samsungmdm.Kiosk;
import com.tellelin.samsungmdm.PendingAccount;
import com.tellelin.samsungmdm.Restriction;
import com.tellelin.samsungmdm.Version;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * A {@link JobIntentService} subclass for upgrade actions (ADS refresh etc.)
 */
public class UpgradeService extends JobIntentService {

    private static Logger logger = new Logger("UpgradeService");
    public static final String BROADCAST_UPGRADE = "com.tellelin.broadcast.upgarde";
    public static final String BROADCAST_UPGRADE_STATUS = "com.tellelin.broadcast.upgarde.status";
    /**
     * onHandleWork acts only on intents whose action equals this exact string; any other action is
     * ignored.
     */
    public static final String ACTION_UPGRADE = "com.tellelin.action.upgarde";
    public static final String VERSION_VAULT_MIGRATE = "20.2.0";
    public static final String EXTRA_PARAM_SERVER_NAME = "com.tellelin.extra.servername";
    public static final String EXTRA_PARAM_PREVIOUS_VERSION = "com.tellelin.extra.previous.version";
    /**
     * Base unit of the retry wait in ADSWithRetry, in milliseconds: each wait is 2^retryCount
     * times this value.
     */
    final long HOUR = 1 * 1000;
    /**
     * Total attempts in one ADSWithRetry call that starts at retryCount 0.
     */
    private static final int MAX_RETRIES = 3;


    @Override
    public void onCreate() {
        super.onCreate();
        logger.d("onCreate of Upgradeservice");
        // Initialize crypto providers
        try {
            // A failure is only logged; onCreate completes and queued work still runs.
            SecurityUtil.initCryptoProviders(this);
        } catch (Exception ex) {
            logger.e("Exception occured initializing crypto library", ex);
        }
    }


    /**
     * Enqueues the given work for this service. If the service is already
     * performing a task this work will be queued.
     */
    static final int JOB_ID = 10;

    /**
     * All work for this service is enqueued under JOB_ID; JobIntentService expects one job id per
     * service class.
     */
    public static void enqueueWork(Context context, Intent intent) {
        JobIntentService.enqueueWork(context, UpgradeService.class, JOB_ID, intent);
    }


    /**
     * Runs on the JobIntentService worker thread. Null intents and other actions do nothing. The
     * steps run in this order, and an exception escaping one skips those after it.
     */
    @Override
    protected void onHandleWork( Intent intent) {
        String action = null;
        logger.i("UpgradeService: starting upgrade service");

        if (intent != null) {
            action = intent.getAction();
            if (ACTION_UPGRADE.equals(action)) {

                // disable re enroll button when launch upgrade service.
                DiscoveryManager.setShowReEnroll(this, false);

                // Set ftuComplete during upgrade.
                logger.i("Setting ftuComplete during upgrade");
                // Set before the handlers below, three of which return early when
                // WorkUtils.isFtuComplete is false.
                WorkUtils.setFtuComplete(this, true);

                String serverName = intent.getStringExtra(EXTRA_PARAM_SERVER_NAME);
                // Null means this is not an upgrade, and the disabled-apps, cert-renew and SHA
                // steps then do nothing. handleTouchDown reads the previous version from Monitor
                // instead.
                String previousVersion = intent.getStringExtra(EXTRA_PARAM_PREVIOUS_VERSION);

                // Scheduled before handleActionUpgrade, which reads the use-vnext-ads flag status.
                this.handleScheduleFeatureFlagsFetch();

                this.handleActionUpgrade(this, serverName);

                this.handleRefreshGetServerInfo(this, serverName);

                this.handleTouchDown(this);
                this.handleExchangeAccounts(this);
                this.handleFetchDisabledAppsList(this, previousVersion);
                this.handleGADimensions(this);
                this.handleCertRenew(this, previousVersion);
                this.handleKioskModeAppOptimization(this);
                this.handleShaMigration(this, previousVersion);
            }
        }
    }

    private void handleKioskModeAppOptimization(Context context){
        logger.i("Attempting to optimize SH in Kiosk mode");
        Kiosk.addToBatteryOptimization(context);
    }

    /**
     * Refresh getserverinfo.
     */
    public void handleRefreshGetServerInfo(Context context, String serverName) {
        logger.i("Refreshing getserverinfo from : " + serverName);
        // Failures and a false result are only logged; the caller is not told.
        try {
            boolean isSuccess = TellelinHelper.loadZDMAttributesFromXMS(context, serverName);
            logger.i("getserverinfo success ? " + isSuccess);
        } catch (Exception e){
            logger.e("Got exception when calling getserverinfo ", e);
        }
    }


    /**
     * Sets the cdomain if it is missing and sends the upgrade analytics dimension.
     * @return the cdomain
     */
    public String handleGADimensions(Context context) {
        String cdomain;
        SharedPreferences settings = context.getSharedPreferences("workSettings", Context.MODE_PRIVATE);
        // The stored UPN domain is reused only when both keys exist. Otherwise the FileConn "ip"
        // value, possibly null, becomes the UPN domain, the email domain is set to empty, and that
        // value is returned.
        if(settings.contains("upn_domain") && settings.contains("email_domain")) {
            cdomain = WorkUtils.getUPNDomain(context);
            logger.d("CDomain already set to  : " +  cdomain);
        } else {
            logger.w("No CDomain info was found. adding one");
            String FILECONN_SETTINGS = "FileConn";
            SharedPreferences settingsFC = getSharedPreferences(FILECONN_SETTINGS, MODE_PRIVATE);
            cdomain = settingsFC.getString("ip", null);
            WorkUtils.setUPNDomain(context, cdomain);
            WorkUtils.setEmailDomain(context, "");
            logger.d("CDomain will be set to  : " + cdomain);
        }

        //now we have a Domain to send our hit
        AnalyticsHelper.sendDimension(context, "Upgrade");
        return cdomain;
    }

    /**
     * Handle fetching the disabled app list from Samsung
     * @param context the app context
     * @param previousVersion the old version number, null means not upgrade scenario
     */
    private void handleFetchDisabledAppsList(Context context, String previousVersion) {
        // check if is upgrade scenario
        if (null == previousVersion) {
            return;
        }

        if (!WorkUtils.isFtuComplete(context)) {
            return;
        }

        // check if we have Samsung API
        if (!Check.haveSamsungAPI(context)) {
            return;
        }

        // check if before 10.8.10,
        Integer result = Util.versionComparison(previousVersion,"10.8.10");
        // A negative result is read as previousVersion older than 10.8.10. A null or non-negative
        // result means no fetch. The same test gates handleCertRenew against 10.8.55.
        if (result == null || result >= 0) {
            return;
        }

        // the old version is before 10.8.10, need fetch the disabled apps
        // list from Samsung, and set in preferences
        logger.i("The old version is before 10.8.10, need to fetch disabled apps list from Samsung");
        WorkUtils.setDisabledAppsList(context,
                Restriction.getDisabledAppsSetBySamsung(context));
    }

    void handleCertRenew(Context context, String previousVersion) {
        // check if is upgrade scenario
        if (null == previousVersion) {
            return;
        }

        if (!WorkUtils.isFtuComplete(context)) {
            return;
        }

        // check if before 10.8.55,
        Integer result = Util.versionComparison(previousVersion,"10.8.55");
        if (result == null || result >= 0) {
            return;
        }

        // the old version is before 10.8.55, need set flag to renew client cert
        logger.i("The old version is before 10.8.55, need to force renew" +
                " device cert to 2048-key size");
        // The flag is set before the kernel service starts.
        KernelService.setForceRenewCert(true);
        TellelinHelper.startKernelService(context);
    }
    
    void handleShaMigration(Context context, String previousVersion) {

        if (previousVersion == null) {
            return;
        }

        if (!WorkUtils.isFtuComplete(context)) {
            return;
        }

        // check if before 19.6.0,
        Integer result = Util.versionComparison(previousVersion,"19.6.0");
        // Unlike the checks above, a null comparison result does not return here. A previous
        // version the comparison cannot handle therefore still runs the migration.
        if (result != null && result >= 0) {
            return;
        }

        // the old version is before 19.6.0, need to do client auth hash migration
        logger.i("The old version is before 19.6.0, need to do SHA256 migration");

        //Set status to 0
        WorkUtils.setShaMigrationTotalStatus(context, 0);
        checkAndMigrateShaHash(context);
    }

    private void handleExchangeAccounts(Context context) {
        if( Version.getSdkVersionInt(context) >= 14)  {
            Set<String> accountsToRecover = null;
            ArrayList<PendingAccount> pendingAccounts = ExchangeActiveSync.retrievePendingAccounts(context);

            accountsToRecover = new HashSet<>();
            // setManaged runs once per account with the set built so far, so the last call holds
            // every email and server. Duplicates collapse in the set, and an empty list never
            // calls it.
            for(PendingAccount account : pendingAccounts) {
                if(null != account.getEmail()) {
                    accountsToRecover.add(account.getEmail());
                }
                if(null != account.getServer()) {
                    accountsToRecover.add(account.getServer());
                }
                ExchangeActiveSync.setManaged(context, accountsToRecover);
            }
        }
    }

    private void handleTouchDown(Context context) {
        // Uses the previous version stored by Monitor, not the intent extra.
        String previousVersion = Monitor.getPreviousVersion(context);

        //old version should contain the major and minior version
        int oldMajor = 0;
        int oldMinior = 0;

        boolean needWipeTouchDown = false;

        // Null or empty leaves 0.0, which passes the version test below, so TouchDown is flagged
        // whenever it is installed. Otherwise the value needs at least two numeric dot-separated
        // parts; "10" or "10.x" throws here.
        if (previousVersion != null && previousVersion.length() != 0) {
            /* Split the old version with delimiter as '.' */
            String[] version = previousVersion.split("\\.");
            oldMajor = Integer.parseInt(version[0]);
            oldMinior = Integer.parseInt(version[1]);
        }

        //set the flag to wipe touchdown if touchdown is installed
        if (TouchDownActivate.getTDPackageName(context) != null) {
            needWipeTouchDown = true;
        }

        //if user is updating from a version before 10.7, and touchdown has been installed,
        //wipe it
        if ((oldMajor < 10 || (oldMajor == 10 && oldMinior < 7)) && needWipeTouchDown == true) {
            // This only records RECEIVED under touchdownkey in FileConn; nothing is removed here.
            logger.d("Will wipe the touch down, in this case , no matter it is configured by " +
                    "user or server policy");
            //mark the flag as wipe in the local file
            context.getSharedPreferences("FileConn", Context.MODE_PRIVATE)
                    .edit()
                    .putString("touchdownkey", "RECEIVED")
                    .apply();
        }
    }


    private void handleScheduleFeatureFlagsFetch() {
        logger.i("Fetching feature flags on upgrade...");
        // A one-time fetch now, plus the periodic schedule.
        FeatureFlagJob.scheduleOneTimeJob();
        FeatureFlagJob.schedulePeriodicJob();
    }

    /**
     * Handle action in the provided background thread with the provided
     * parameters.
     * @return true if the ADS task succeeded
     */
    public boolean handleActionUpgrade(Context context, String servername) {

        boolean isUPN = false;

        // A non-empty server name that Utils.isUPN accepts selects the ZDM-address lookup in
        // ADSWithRetry. Anything else uses the server-info lookup.
        if (!TextUtils.isEmpty(servername) && Utils.isUPN(servername)) {
            isUPN = true;
        }

        boolean status = false;

        // check for ADS vNext
        if (FeatureFlagController.getFlagStatus("use-vnext-ads") == 2) {
            logger.d("FeatureToggle: FTUActivity: ads vNext");
            DiscoveryManager.updateADSvNext(context, true);
            status = ADSWithRetry(servername, 0, isUPN);
        }

        // if all other fails, use our old code
        if (!status) {
            DiscoveryManager.updateADSvNext(context, false);
            status = ADSWithRetry(servername, 0, isUPN);
        }

        //start alarm job to refresh ADS every 3 days
        AdsRefreshAlarmJob.schedulePeriodicJob(3 * AlarmManager.INTERVAL_DAY);

        // The ADS refresh above and this call are scheduled whatever the status is; 3 *
        // INTERVAL_DAY is 259,200,000 ms.
        SimpleNetworkCallJob.scheduleOneTime("simpleNetworkCall_updateDeviceWithMAM");

        // Store ADS query parameter as it can be used later
        AutoDiscoverClient client = new AutoDiscoverClient(MultiModeFactory.buildClient(),
                AutomationProviderFactory.build());
        // Saved, and the upgrade flag cleared, even when ADS failed; servername may be null here.
        client.saveADSQueryParam(UpgradeService.this, servername);

        // Reset any upgrade flags
        Monitor.setUpgradeFlag(UpgradeService.this, false);

        logger.i("UpgradeService: finished the ADS task with status : " + status);
        return status;
    }


    /**
     * Always makes at least one attempt. Only NetworkDiscoveryException is retried; other
     * exceptions propagate to the caller.
     */
    public boolean ADSWithRetry(String serverUrl, int retryCount, boolean isUPN) {
        boolean status = false;

        do {
            logger.d6("UpgradeService: server URL = : " + serverUrl);
            // Before each retry it waits 2^retryCount * HOUR ms: 2,000 ms, then 4,000 ms, when
            // starting at 0. An interrupt ends the wait early and the attempt goes ahead.
            if (retryCount != 0) {
                logger.d("UpgradeService: sleeping: " + (long)(Math.pow(2, retryCount) * HOUR));
                try {
                    Thread.sleep( (long)(Math.pow(2, retryCount) * HOUR));
                } catch (InterruptedException e) {}
            }

            try {
                logger.d("UpgradeService: starting the ADS task");
                if (!isUPN) {
                    TellelinHelper.getServerInfoFromTellelinDatabase(this, serverUrl);
                } else {
                    TellelinHelper.getZDMServerAddressFromTellelinDatabase(this, serverUrl);
                }
                logger.d("UpgradeService: finished the ADS task");
                status = true;

            } catch (NetworkDiscoveryException e) {
                logger.e("UpgradeService: some exception " , e);
            }

            if (status) {
                logger.d("UpgradeService: finished the ADS task with Success....");
            }
            // The pre-increment below counts this attempt. Starting from 0, attempts run at 0, 1
            // and 2, then stop; starting from 2 or more, only the first attempt runs.
            logger.d("UpgradeService: finished the ADS task. Retry Count == : " + retryCount);
        } while ( (status != true) && ( ((++retryCount) < MAX_RETRIES)));

        return status;
    }

    /*
     * Calls helper migrate method to perform one time migration of SHA-1 to SHA-256 hashes
     * */
    public static void checkAndMigrateShaHash(Context context) {
        // Each step has its own status slot (0, 1, 2), set only on success. A failed step is
        // retried on a later call, a finished one is skipped, and one step failing does not stop
        // the next.
        logger.i("checkAndMigrateShaHash: enter");

        /*
         * Check if client cert password (in shared pref) needs to be migrated to using SHA-256 hash instead of SHA-1
         * */
        if(!WorkUtils.getShaMigrationStatus(context, 0)) {
            if (Cert.migrateEnrollmentCertPassword(context)) {
                WorkUtils.setShaMigrationStatus(context, 0, true);
            }
        }

        /*
         * Check if email attachment cert (in shared pref) needs to be migrated to using SHA-256 hash instead of SHA-1
         * */
        if(!WorkUtils.getShaMigrationStatus(context, 1)) {
            if (Cert.migrateEmailAttachmentCert(context)) {
                WorkUtils.setShaMigrationStatus(context, 1, true);
            }
        }

        /*
          Check if client auth passwords (in shared pref) needs to be migrated to using SHA-256 hash instead of SHA-1
         */
        if(!WorkUtils.getShaMigrationStatus(context, 2)) {
            SharedPreferences settings = context.getSharedPreferences( "FileConn",
                    Context.MODE_PRIVATE);
            if (Pwd.migratePwdKey(context, settings)) {
                WorkUtils.setShaMigrationStatus(context, 2, true);
            }
        }
    }
}
