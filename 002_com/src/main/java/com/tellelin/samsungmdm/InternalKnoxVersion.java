/*
 * Maps the Knox API level to a Knox version string through AdminUtil.loadKNOXSDKVersion. It
 * returns "3.1" for any level above 24 and the map's value otherwise. An empty map or a level with
 * no entry gives "-99".
 */
package com.tellelin.samsungmdm;

import android.content.Context;

import com.pelvaro.work.log.Logger;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.tellelin.configuration.AdminUtil;

import java.util.HashMap;

public class InternalKnoxVersion  {
    private static Logger logger = Logger.getLogger("samsungmdm.InternalKnoxVersion");


    public static String getKnoxVersionString(Context context) {
        String version = "-99";
        try {
            HashMap<Integer, String> map = AdminUtil.loadKNOXSDKVersion();
            // Checked before the API level is read, so an empty map gives "-99" even above 24.
            if (map.isEmpty()) {
                return version;
            }
            int apiLevelKnox=EnterpriseDeviceManager.getAPILevel(); 
            if ( apiLevelKnox > 24 ) {
                version = "3.1";
            } else {
                if ( map.containsKey(apiLevelKnox) ) {
                    version = map.get(apiLevelKnox);
                }
            }


        } catch (NoClassDefFoundError e) {
            // A missing Knox class is logged and "-99" returned; other exceptions propagate.
            logger.d("Caught exception: " + e.getMessage() + " \nMust be a non-Samsung device.");
        }

        return version;
    }

}
