/*
 * Turns an HTC device-admin result broadcast into a call on the shared MDM executor. The static
 * onResult reads the integer result code from the intent and gets the executor from
 * HtcMdmExecutorLoader.load, which runs its one-time setup on first use. When an executor is
 * available, it switches on the code to pick the matching result_ callback, reading a storage
 * path, VPN info or ActiveSync device id from the intent where that case needs it. The success and
 * failure codes of one operation reach the same callback, so the executor tells the outcome apart
 * by the code it is given.
 */
package com.tellelin.htcmdm;

import android.content.Context;
import android.content.Intent;

import com.pelvaro.work.log.Logger;
import com.htc.app.admin.VpnConfigInfo;

public class HTCMDMResultsUtil {
    /**
     * Returns without effect when there is no executor or the code is unknown, and every exception
     * is caught inside, so the caller never sees one. A null intent throws on getIntExtra and only
     * produces a log line in the outer catch.
     */
    public static void onResult(Context context, Intent intent, Logger logger)
    {
        try
        {
            // -- HTC reports the outcome of our asynchronous calls as a result code, optionally with extra data
            int resultCode = intent.getIntExtra("com.htc.app.admin.dpm.extra.ERROR_CODE", -1);
            // If the broadcast has no error-code extra, resultCode is -1, which no case matches,
            // so it is logged here and then dropped by default.
            logger.i("onReceive() got result code [" + resultCode + "]");

            // On the first call this may wait on the loader's lock while setup and the version
            // query run; null means setup produced no usable executor.
            IZpHtcMdmExecutor executor = HtcMdmExecutorLoader.load(context);
            if (executor==null)
            {
                logger.i("onReceive() will not handle result, ZpHtcMdmExecutor instance is not available");
                return;
            }

            // Codes group by operation: 0 and -100/-101/-103 wipe SD cards, 1/-201/-202 add and
            // 2/-203 delete an Exchange ActiveSync account, 6 deletes and 7/-400 get VPN info by
            // config id, 3 carries the ActiveSync device id, and 5/-401/-411 report a low-level
            // PPTP VPN add.
            switch (resultCode)
            {
                case 0:
                    String partitionName = null;
                    // A failed read is logged but not fatal: the executor is still told of the
                    // success, with a null partition.
                    try
                    {partitionName = intent.getStringExtra("com.htc.app.admin.dpm.extra.STORAGE_PATH");}
                    catch (Exception extractionError)
                    {
                        logger.e("onReceive() error retrieving partition during wipe-all-sd-card-success");
                        logger.e("", extractionError);
                    }
                    logger.i("onReceive() got wipe-all-sd-card-success code [" + resultCode + "], partition [" + partitionName + "]");
                    executor.result_wipeAllSdCards(resultCode, partitionName);
                    return;

                case -100:
                case -101:
                case -103:
                    logger.e("onReceive() got wipe-all-sd-card-failure code [" + resultCode + "]");
                    // Failure codes carry no storage path, so null is passed in place of the
                    // partition.
                    executor.result_wipeAllSdCards(resultCode, null);
                    return;

                case 1:
                    logger.i("onReceive() got exchange-active-sync-acct-add-success code [" + resultCode + "]");
                    executor.result_easAccountAdd(resultCode);
                    return;

                case 2:
                    logger.i("onReceive() got exchange-active-sync-acct-delete-success code [" + resultCode + "]");
                    executor.result_easAccountDelete(resultCode);
                    return;

                case -201:
                case -202:
                    logger.e("onReceive() got exchange-active-sync-acct-add-failure code [" + resultCode + "]");
                    // Add failures share result_easAccountAdd with success code 1, so only the
                    // code tells them apart.
                    executor.result_easAccountAdd(resultCode);
                    return;

                case -203:
                    logger.e("onReceive() got exchange-active-sync-acct-delete-failure code [" + resultCode + "]");
                    executor.result_easAccountDelete(resultCode);
                    return;

                case 6:
                {
                    // -- the VPN info comes back as a parcelable extra of the broadcast
                    VpnConfigInfo vpnInfo = null;
                    // If the extra is missing or the cast fails, vpnInfo stays null and the
                    // success code is still forwarded with null info.
                    try
                    { vpnInfo = (VpnConfigInfo) intent.getParcelableExtra("com.htc.app.admin.dpm.extra.VPN_INFO"); }
                    catch (Exception error)
                    {
                        logger.e("onReceive() error retrieving VPN info during vpn-delete-by-config-id");
                        logger.e("", error);
                    }

                    // Only whether the info arrived is logged, not its contents.
                    logger.i("onReceive() got vpn-delete-by-config-id success code [" + resultCode + "], have info [" + (vpnInfo == null ? false : true) + "]");
                    executor.result_deleteVpnInfoByConfigId(resultCode, vpnInfo);
                    return;
                }

                case 7:
                {
                    // -- the VPN info comes back as a parcelable extra of the broadcast
                    VpnConfigInfo vpnInfo = null;
                    try
                    { vpnInfo = (VpnConfigInfo) intent.getParcelableExtra("com.htc.app.admin.dpm.extra.VPN_INFO");}
                    catch (Exception error)
                    {
                        logger.e("onReceive() error retrieving VPN info during vpn-get-by-config-id");
                        logger.e("", error);
                    }

                    logger.i("onReceive() got vpn-get-by-config-id success code [" + resultCode + "], have info [" + (vpnInfo == null ? false : true) + "]");
                    executor.result_getVpnInfoByConfigId(resultCode, vpnInfo);
                    return;
                }

                case -400:
                    logger.e("onReceive() got vpn-get-by-config-id failure code [" + resultCode + "]");
                    // -400 is the only failure code in this switch routed to a VPN callback; the
                    // delete callback receives only success code 6.
                    executor.result_getVpnInfoByConfigId(resultCode, null);
                    return;

                case 3:
                {
                    // Read without its own try, so a failure here jumps to the outer catch and the
                    // callback is skipped; only the id is passed on, not the code.
                    String activeSyncDeviceId = intent.getStringExtra("com.htc.app.admin.dpm.extra.ACTIVE_SYNC_DEVICE_ID");
                    logger.i("onReceive() got ActiveSync device id [" + activeSyncDeviceId + "]");
                    executor.result_getActiveSyncId(activeSyncDeviceId);
                    return;
                }

                case 5:
                    logger.i("onReceive() got vpn-pptp-low-add success code [" + resultCode + "]");
                    // Success 5 and failures -401/-411 all reach result_vpnAddLow, which receives
                    // the code alone.
                    executor.result_vpnAddLow(resultCode);
                    return;

                case -401:
                case -411:
                    logger.e("onReceive() got vpn-pptp-low-add error code [" + resultCode + "]");
                    executor.result_vpnAddLow(resultCode);
                    return;

                default:
                    // -- other codes are not reported
                    return;
            }
        }
        catch (Exception error)
        {
            // -- failures while logging are ignored
            try
            {
                // Catches anything thrown by reading extras, by the loader or by a callback; the
                // callback that threw is not called again.
                logger.e("onReceive() error");
                logger.e("", error);
            }
            catch (Exception ignored) {}
        }
    }
}
