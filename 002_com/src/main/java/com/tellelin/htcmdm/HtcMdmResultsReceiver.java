/*
 * Receives HTC device-admin status broadcasts and routes each result code to the matching result
 * callback on the shared executor from HtcMdmExecutorLoader. Only the DPM_ERROR_STATUS action is
 * handled, and its ERROR_CODE extra picks the callback; in the shown cases, codes of zero and
 * above are successes and negative codes are failures. Some cases first read extra data from the
 * intent: a storage path, VPN info or an ActiveSync device id. Any exception is logged and
 * swallowed, so onReceive never throws.
 */
package com.tellelin.htcmdm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelvaro.work.log.Logger;
import com.htc.app.admin.VpnConfigInfo;

public class HtcMdmResultsReceiver extends BroadcastReceiver {
    public Logger logger = Logger.getLogger("NFW_HTCMDM_Receiver");

    public HtcMdmResultsReceiver()
    {
        super();
    }


    @Override
    public void onReceive(Context context, Intent intent)
    {
        try
        {
            // Logs the top frame of a newly built exception, which is this method's own location,
            // as a trace marker; the exception is never thrown.
            logger.d("onReceive() stack trace:  " + (new Exception("Debug Tracing")).getStackTrace()[0].toString());

            // A null action makes the equals call below throw, which lands in the outer catch and
            // is only logged.
            String action = intent.getAction();
            logger.i("onReceive() got intent string [" + action + "]");

            if (action.equals("com.htc.app.admin.dpm.action.DPM_ERROR_STATUS"))
            {
                // -- HTC reports the outcome of our asynchronous calls as a result code, optionally with extra data
                int resultCode = intent.getIntExtra("com.htc.app.admin.dpm.extra.ERROR_CODE", -1);
                // A missing extra gives -1, which matches no case, so it falls to default and no
                // callback is made.
                logger.i("onReceive() got result code [" + resultCode + "]");

                // If setup has not run yet, this call triggers it; a null result means there is
                // nothing to report to.
                IZpHtcMdmExecutor executor = HtcMdmExecutorLoader.load(context);
                if (executor == null)
                {
                    logger.i("onReceive() will not handle result, ZpHtcMdmExecutor instance is not available");
                    return;
                }


                // For example, code -101 goes to result_wipeAllSdCards(-101, null), and code 1
                // goes to result_easAccountAdd(1).
                switch (resultCode)
                {
                    case 0:
                        String partitionName = null;
                        // If reading the path fails, partitionName stays null but success code 0
                        // is still reported.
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

                    // All three wipe failure codes share one callback and pass no partition.
                    case -100:
                    case -101:
                    case -103:
                        logger.e("onReceive() got wipe-all-sd-card-failure code [" + resultCode + "]");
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

                    // Add failures use the same callback as add success, so the callback must tell
                    // them apart by the code.
                    case -201:
                    case -202:
                        logger.e("onReceive() got exchange-active-sync-acct-add-failure code [" + resultCode + "]");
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
                        // A failed cast or read is logged and leaves vpnInfo null, and the
                        // callback below still receives code 6.
                        try
                        { vpnInfo = (VpnConfigInfo) intent.getParcelableExtra("com.htc.app.admin.dpm.extra.VPN_INFO"); }
                        catch (Exception error)
                        {
                            logger.e("onReceive() error retrieving VPN info during vpn-delete-by-config-id");
                            logger.e("", error);
                        }

                        // Only whether VPN info is present is logged, not its content.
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

                    // -400 goes to the get-by-config-id callback, not the delete one.
                    case -400:
                        logger.e("onReceive() got vpn-get-by-config-id failure code [" + resultCode + "]");
                        executor.result_getVpnInfoByConfigId(resultCode, null);
                        return;

                    case 3:
                    {
                        // This read has no local try, so an exception here goes to the outer catch
                        // and the callback is skipped; a missing extra is passed on as null.
                        String activeSyncDeviceId = intent.getStringExtra("com.htc.app.admin.dpm.extra.ACTIVE_SYNC_DEVICE_ID");
                        logger.i("onReceive() got ActiveSync device id [" + activeSyncDeviceId + "]");
                        executor.result_getActiveSyncId(activeSyncDeviceId);
                        return;
                    }

                    // Both low-level add error codes share the callback with success code 5.
                    case -401:
                    case -411:
                        logger.e("onReceive() got vpn-pptp-low-add error code [" + resultCode + "]");
                        executor.result_vpnAddLow(resultCode);
                        return;

                    case 5:
                        logger.i("onReceive() got vpn-pptp-low-add success code [" + resultCode + "]");
                        executor.result_vpnAddLow(resultCode);
                        return;

                    default:
                        // -- other codes are not reported
                        return;
                    }
            }
        }
        catch (Exception error)
        {
            // -- failures while logging are ignored
            try
            {
                // Logging inside this catch is itself wrapped, so an error while logging cannot
                // escape onReceive.
                logger.e("onReceive() error");
                logger.e("", error);
            }
            catch (Exception ignored) {}
        }
    }
}
