/*
 * Receives Samsung ELM license activation results, passes the status and error code to
 * License.setStatus, then returns the shared activity lock through TellelinHelper.
 */
package com.tellelin.configuration;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pelvaro.work.EMM.EMMUtil;
import com.pelvaro.work.common.TellelinHelper;
import com.pelvaro.work.log.Logger;
import com.tellelin.samsungmdm.Check;
import com.tellelin.samsungmdm.License;

/**
 * Receives broadcasts from a license activation.
 *
 */
public class LicenseReceiver extends BroadcastReceiver {
	
    private static Logger logger = Logger.getLogger("LicenseReceiver");

    /**
     * Receives and processes ELM license responses.
     * @param context This device's Context.
     * @param intent Intent is given validation result.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
			
			String action = intent.getAction();
			// Both action names are accepted, and only when no bind-device-admin target users
			// exist or the app is device owner; any other broadcast is ignored.
			if ((action.equals("edm.intent.action.license.status") || action.equals("com.samsung.android.knox.intent.action.LICENSE_STATUS")) &&
				(EMMUtil.getBindDeviceAdminTargetUsers(context).size() == 0 || EMMUtil.isDeviceOwner(context))){
				// Without ELM the exception goes to the catch, which only logs, so no status is
				// recorded and the lock is not returned.
				if (!Check.isELMOnDevice(context))  // no Samsung ELM API
					throw new Exception("no Samsung ELM API");
				Bundle bundle = intent.getExtras();
                // The status is read under the extra names that match the action. Bundle.getInt
                // yields 0 when the error-code extra is absent, and getString yields null for a
                // missing status.
                String licenseStatus = null;
                int errCode = 0;
                if (action.equals("edm.intent.action.license.status"))
                {
    				licenseStatus = bundle.getString("edm.intent.extra.license.status");
    				errCode = bundle.getInt("edm.intent.extra.license.errorcode");
                }
                else
                {
    				licenseStatus = bundle.getString("com.samsung.android.knox.intent.extra.LICENSE_STATUS");
    				errCode = bundle.getInt("com.samsung.android.knox.intent.extra.LICENSE_ERROR_CODE");                	
                }
			    logger.i("Samsung MDM license (ELM) status="+licenseStatus+  ",ErrCode="+errCode);
				License.setStatus(licenseStatus, errCode, context);	
				TellelinHelper.returnSharedActivityLock();
			}
	
        } catch (Exception e) { 
           logger.e("",e); 
        }
    }
}
