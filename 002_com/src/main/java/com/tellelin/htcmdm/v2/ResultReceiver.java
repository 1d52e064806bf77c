/*
 * Receives HTC MDM status broadcasts, turns each status code into a log line and, for the Exchange
 * codes, feeds results back into ExchangeActiveSync. Only the DPM_ERROR_STATUS action is examined;
 * its integer extra selects a case. Negative codes are grouped by the operation that failed, and
 * non-negative codes mark success or carry returned data. Codes 1 and -202 record account creation
 * as succeeded and -201 as failed, which ends the wait in ExchangeActiveSync.configure; code 3
 * stores the ActiveSync device id requested by postActiveSyncIdRequest.
 */
package com.tellelin.htcmdm.v2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelvaro.work.log.Logger;
import com.htc.app.admin.mdmapi.HtcVpnConfigInfo;

public class ResultReceiver extends BroadcastReceiver {

	/** Logger for this class. */
	static Logger logger = Logger.getLogger("htcmdm.v2.ResultReceiver");

	/**
	 * The context is accepted but not used; every message goes to the debug log.
	 */
	void log(final Context ctx, final CharSequence statusMessage) {
        logger.d(statusMessage.toString());
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
        logger.d(" ResultReceiver.onReceive ");
        final String action = intent.getAction();

        logger.d("onReceive(), received intent:" + action);
        if (action.equals("com.htc.app.admin.dpm.action.DPM_ERROR_STATUS")) {
            // A broadcast without this extra yields -1 and is handled as the in-progress case.
            final int code = intent.getIntExtra("com.htc.app.admin.dpm.extra.ERROR_CODE", -1);

            log(context,  " Code: " + code);

            // HTC MDM status codes: negative values are failures, non-negative values are results
            switch (code) {
                case -309:
                case -308:
                case -307:
                case -306:
                case -305:
                case -304:
                case -303:
                case -302:
                case -301:
                    log(context, "Install Certificate failed.");
                    break;

                case -411:
                case -410:
                case -409:
                case -408:
                case -407:
                case -406:
                case -405:
                case -404:
                case -403:
                case -402:
                case -401:
                case -400:
                    log(context, "Config VPN failed.");
                    break;

                case -503:
                case -502:
                case -501:
                case -500:
                    log(context, "Encrypt SD card failed.");
                    break;

                // These codes only log; -201 and -202 are matched separately below because they
                // change the stored account creation result.
                case -204:
                case -203:
                case -200:
                    log(context, "Config Email Account (EAS) failed.");
                    break;

                case -104:
                case -103:
                case -102:
                    logger.d("Config Wipe SD cards failed.");
                    // -9999 marks an absent extra so the log prints "none"; for example, with only
                    // a removable status of 5 present, the message reads "Wipe storage status:5,
                    // none".
                    int internalSdCardStatus = -9999;
                    int externalSdCardStatus = -9999;

                   if (intent.hasExtra("com.htc.app.admin.dpm.extra.REMOVABLE_STORAGE_STATUS")) {
                       externalSdCardStatus = intent.getIntExtra("com.htc.app.admin.dpm.extra.REMOVABLE_STORAGE_STATUS",
                               -101);
                   }
                   if (intent.hasExtra("com.htc.app.admin.dpm.extra.FIXED_STORAGE_STATUS")) {
                       internalSdCardStatus = intent.getIntExtra("com.htc.app.admin.dpm.extra.FIXED_STORAGE_STATUS",
                               -101);
                   }

                   log(context, "Wipe storage status:"
                           + (externalSdCardStatus == -9999 ? "none" : externalSdCardStatus )
                           + ", "
                           + (internalSdCardStatus == -9999 ? "none" : internalSdCardStatus));
                   break;

                case 4:
                    log(context, "Install Certificate successfully.");
                    break;

                case 8:
                    log(context, "Encrypt SD card successfully");
                    break;

                case 5:
                case 6:
                    log(context, "Config VPN successfully.");
                    break;

                case 1:
                    // One of the two codes that set the creation result to true and end
                    // configure's polling loop with success.
                    ExchangeActiveSync.setAccountCreationResult(true);
                    log(context, "Config Email Account (EAS) successfully.");
                    break;

                // Logs the same success text as code 1 but leaves the creation result unchanged,
                // so configure keeps waiting.
                case 2:
                    log(context, "Config Email Account (EAS) successfully.");
                    break;

                // Counted as a successful creation without logging.
                case -202:
                    ExchangeActiveSync.setAccountCreationResult(true);
                    break;

                // Stores false, so configure stops polling and throws.
                case -201:
                    ExchangeActiveSync.setAccountCreationResult(false);
                    log(context, "Config Email Account (EAS) failed.");
                    break;

                case 0:
                    log(context, "Wipe SD card successfully");
                    break;

                case -1:
                    logger.d("MDM request is still in progress!");
                    break;

                case 7:
                    HtcVpnConfigInfo vpnInfo =
                            (HtcVpnConfigInfo) intent.getParcelableExtra("com.htc.app.admin.dpm.extra.VPN_INFO");
                    log(context, "Get VpnConfigInfo=" + vpnInfo);
                    break;

                case 3:
                    String getactiveSyncId =
                            intent.getStringExtra("com.htc.app.admin.dpm.extra.ACTIVE_SYNC_DEVICE_ID");

                    log(context, "activeSyncId=" + getactiveSyncId);
                    // The id may be null if the extra is missing; it is stored as is, replacing
                    // any earlier value.
                    ExchangeActiveSync.setActiveSyncId(getactiveSyncId);
                    break;

                // Any code not listed above is only logged.
                default:
                    log(context, "No This error code");
                    break;
            }
        }
	}
}
