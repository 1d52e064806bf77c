/*
 * Detects once, under the class lock, whether the EMDK classes can be loaded, and caches the
 * outcome in static flags. On success it initializes the Manager singleton before reporting true.
 */
package com.tellelin.zebramdm;

import android.content.Context;

import com.pelvaro.work.log.Logger;

public class Check {
    private static Logger logger = Logger.getLogger("zebramdm.Check");
    private static boolean mdmCheckDone = false;
    private static boolean haveMDM = false;
    private static boolean isMDMOnDevice = false;

    public static synchronized boolean haveZebraAPI(Context context) {
        if (mdmCheckDone) {
            return haveMDM;
        }
        try {
            // Loading the class by name tests for the library at run time; a missing class
            // surfaces as either of the errors caught below.
            Class.forName("com.symbol.emdk.EMDKManager");
        } catch (ClassNotFoundException | NoClassDefFoundError e) {
            logger.i("Zebra MDM not found");
            mdmCheckDone = true;
            return false;
        }
        mdmCheckDone = true;
        isMDMOnDevice = true;
        Manager.getInstance().init(context);
        logger.i("Zebra MDM can be used");
        haveMDM = true;
        return true;
    }

    public static synchronized boolean isZebraAPIOnDevice(Context context)
    {
        // Runs the detection first if needed, so both methods share the cached flags.
        if ( !mdmCheckDone )
            haveZebraAPI(context);
        return isMDMOnDevice;
    }
}
