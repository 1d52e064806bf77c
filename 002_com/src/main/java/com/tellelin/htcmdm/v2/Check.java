package com.tellelin.htcmdm.v2;

import android.content.Context;

import com.pelvaro.work.log.Logger;
import com.tellelin.configuration.AdminUtil;

public class Check {

    private static Logger logger = Logger.getLogger("htcmdm.v2.Check");

    private static boolean mdmCheckDone = false;
    private static boolean haveMDM = false;

    private static boolean isMDMOnDevice = false;

    /**
     * Returns true only when the HTC MDM v2 classes exist, the agent is a device administrator and
     * a test call succeeds. The answer is cached until admin rights are lost.
     */
    public static synchronized boolean haveHTCAPI (Context ctx) {

        boolean admin = AdminUtil.isAdminActive(ctx,logger);

        // Reset results when not admin, so we can check again next time admin is enabled
        if (!admin) {
            mdmCheckDone = false;
            haveMDM = false;
        }

        if (mdmCheckDone) {
            return haveMDM;
        }

        try {
            Class.forName("com.htc.app.admin.mdmapi.HtcMdmApi");
        } catch (java.lang.ClassNotFoundException ex) {
            logger.i("HTC MDM v2 not found");
            mdmCheckDone = true;
            return false;
        }

        // Set before the admin check, so isHTCAPIOnDevice reports that the API is present even
        // without admin rights.
        isMDMOnDevice = true;

        if (!admin) {
            logger.w("HTC MDM v2 not available until agent is a device administrator");
            return false;
        }

        // Subsequent checks return the cached result from now on
        mdmCheckDone = true;

        // Try an HTC MDM call; if it fails the API cannot be used.
        try {
            // Any Throwable from this probe, including linking errors, marks the API as unusable.
            ExchangeActiveSync.postActiveSyncIdRequest (ctx);
        } catch (Throwable thr) {
            logger.w("postActiveSyncIdRequest failed");
            return false;
        }

        haveMDM = true;
        logger.i("HTC(v2) MDM can be used");
        return true;
    }

    // Returns true if the HTC MDM v2 API is present on the device
    public static synchronized boolean isHTCAPIOnDevice (Context ctx) {

        // While the agent is not admin, haveHTCAPI resets mdmCheckDone on every call, so the
        // device is probed again each time.
        if (mdmCheckDone == false) {
            haveHTCAPI(ctx);
        }

        return isMDMOnDevice;
    }
}
