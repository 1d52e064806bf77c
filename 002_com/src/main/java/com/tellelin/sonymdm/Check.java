package com.tellelin.sonymdm;

import android.content.Context;
import android.content.pm.PackageManager;

import com.pelvaro.work.log.Logger;
import com.tellelin.Util;
import com.tellelin.configuration.AdminUtil;

/**
 * Verifies and reports about Sony MDM.
 */
public class Check {
    private static Logger logger = Logger.getLogger("sonymdm.Check");
    private static boolean mdmCheckDone = false;
    private static boolean haveMDM = false;

    /**
     * Checks the device software for enterprise API, checks that ZDM is a device policy administrator.
     * @return true if device can be managed via Sony enterprise API
     */
    public static synchronized boolean haveSonyAPI(Context context) {
        // Admin state is read on every call. Losing admin clears the cached result, so the next
        // call made with admin runs the checks again.
        boolean admin = AdminUtil.isAdminActive(context, logger);

        if (!admin) {
            mdmCheckDone = false;
            haveMDM = false;
        }

        if (mdmCheckDone) {
            return haveMDM;
        }

        int version = Version.getSdkVersionInt(context);
        if (version == Version.ENTERPRISE_SDK_VERSION_NONE) {
            logger.i("no Sony MDM API");
            // A missing Sony SDK is cached as false until admin is lost.
            mdmCheckDone = true;
            return false;
        }

        if(!admin) {
            logger.w("Sony MDM not available until ZDM agent is a device administrator");
            // Not cached: mdmCheckDone stays false, so a call after admin is granted checks again.
            return false;
        }

        // Marked done before the permission check, so a denied permission is also cached as false.
        mdmCheckDone = true;

        int perm = context.getPackageManager().checkPermission("com.sonymobile.permission.ENTERPRISE_API", Util.getPackageName(context));
        if(perm == PackageManager.PERMISSION_DENIED) {
            logger.i("No permission for Sony MDM");

            return false;
        }

        haveMDM = true;
        logger.i("Sony MDM can be used");
        return true;
    }
}
