/*
 * Runs as queued background work that refreshes server information. Each job reads the stored ADS
 * query from the PREF_AUTOD preferences and passes it to TellelinHelper to fetch the server
 * information. A job with a null intent or with no stored query does nothing beyond logging.
 * getServerURL is a separate helper that derives a server host from preferences, the app URL or
 * the site database.
 */
package com.tellelin.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.app.JobIntentService;

import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.common.TellelinHelper;
import com.pelvaro.work.database.helpers.SiteHelper;
import com.pelvaro.work.log.Logger;
import com.tellelin.autodiscovery.NetworkDiscoveryException;

/**
 * Refreshes the server information from the ADS query in {@link JobIntentService#onHandleWork(Intent)}.
 */
public class ADSRefreshWakefulService extends JobIntentService {

    private static Logger logger = new Logger(ADSRefreshWakefulService.class.getSimpleName());

    /**
     * JobIntentService needs one stable job id per service class, and enqueueWork always passes
     * this one.
     */
    static final int JOB_ID = 1000;

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, ADSRefreshWakefulService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        logger.d("onHandleIntent");
        if (intent != null) {
            String serverURL = getServerURLForADSQuery(ADSRefreshWakefulService.this);
            logger.d("Server Address = " + serverURL);
            // With nothing saved under adsQuery the refresh is skipped; a
            // NetworkDiscoveryException from the lookup is only logged, so the job still ends
            // normally.
            if (serverURL != null) {
                try {
                    logger.i("Starting the ADS refresh task");
                    TellelinHelper.getServerInfoFromTellelinDatabase(ADSRefreshWakefulService.this, serverURL);
                } catch (NetworkDiscoveryException e) {
                    logger.e("some exception ", e);
                }
            } else {
                logger.w("Server URL is null. Cannot start ADS refresh task.");
            }
        }
    }

    /**
     * getServerURL would return ip if it is found in the preferences. Parse out the protocol if the
     * ip is null.
     * @param context : context
     * @return ip
     */
    public String getServerURL(Context context) {
        SharedPreferences appPrefs = context.getSharedPreferences("FileConn", Context.MODE_PRIVATE);
        String ip = appPrefs.getString("ip", null);
        String appCURL = WorkUtils.getAppCURL(context);
        String server = null;

        // Both values missing is read as a device without MDM enrollment, so the site server
        // address is used, and an exception there leaves server null. If ip is set, server becomes
        // appCURL but ip is what gets returned.
        if (ip == null && appCURL == null) {
            /*
             * Devices not yet enrolled for MDM would not have downloaded the appcURL
             */
            logger.d("This could be a MAM Only deployment");
            try{
                server = SiteHelper.getServerAddress(context);
            } catch (Exception e) {
                logger.e("Error getting Mam server URL : ", e);
            }
        }
        else {
            server = appCURL;
        }
        if (ip == null && server != null && server.startsWith("https://")) {
            server = server.substring(8);
        }
        if (ip == null) {
            ip = server;
        }

        return ip;
    }

    public String getServerURLForADSQuery(Context context) {
        SharedPreferences appPrefs = context.getSharedPreferences("PREF_AUTOD", Context.MODE_PRIVATE);
        String serverURL = appPrefs.getString("adsQuery", null);
        logger.d("ADS query will be :" + serverURL);
        return serverURL;
    }
}
