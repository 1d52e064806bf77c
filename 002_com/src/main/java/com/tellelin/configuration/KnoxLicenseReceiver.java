/*
 * Receives Knox license (KLMS) activation results, records them through KnoxLicense.setStatus,
 * then calls TellelinHelper.returnSharedActivityLock. The older and newer action names are handled
 * the same way, and only when the app has no bind-device-admin target users or is device owner. A
 * key stored beforehand through put_backwards_compatibility_key is activated with
 * EnterpriseLicenseManager when a success arrives on Knox API level 20 or lower.
 */
package com.tellelin.configuration;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pelvaro.work.EMM.EMMUtil;
import com.pelvaro.work.common.TellelinHelper;
import com.pelvaro.work.log.Logger;
import com.samsung.android.knox.license.EnterpriseLicenseManager;
import com.tellelin.samsungmdm.Check;
import com.tellelin.samsungmdm.KnoxLicense;
import com.tellelin.samsungmdm.Version;

/**
 * Receives broadcasts from a Knox license activation.
 *
 */
public class KnoxLicenseReceiver extends BroadcastReceiver {
	
    private static Logger logger = Logger.getLogger("KnoxLicenseReceiver");
    /**
     * Holds the key for activateBackwardsCompatibleKey. The length check in onReceive skips
     * activation while it is empty.
     */
    static String backwards_compatibility_key="";

    /**
     * Receives and processes Knox license responses.
     * @param context This device's Context.
     * @param intent Intent is given validation result.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

      logger.i("KnoxLicenseReceiver() onReceive");
      try {
  		
		String action = intent.getAction();
		logger.d("the action is:"+action);
		//older samsung build use edm.intent.action.knox_license.status
		//While newer samsung build use com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS
		if (action.equals("edm.intent.action.knox_license.status") &&
				(EMMUtil.getBindDeviceAdminTargetUsers(context).size() == 0 || EMMUtil.isDeviceOwner(context))){
			// The thrown exception is caught below and only logged, so without KLMS no status is
			// stored and the shared lock is not returned.
			if (!Check.isKLMSOnDevice(context))  // no Samsung KLMS API
				throw new Exception("no Samsung KLMS API");
			Bundle bundle = intent.getExtras();
			String licenseStatus = bundle.getString("edm.intent.extra.knox_license.status");
		    int errCode = bundle.getInt("edm.intent.extra.knox_license.errorcode");
		    logger.i("Samsung Knox license (KLMS) status="+licenseStatus+  ",ErrCode="+errCode);
            // The backwards key is activated before the status is stored, and only for a "success"
            // status. For example, "success" at API level 20 with a stored key activates it, while
            // at level 21 it does not.
            if ( licenseStatus != null && licenseStatus.equals("success") && Version.getKnoxAPILevel(context) <= 20 && backwards_compatibility_key.length()!=0)
        	  activateBackwardsCompatibleKey(context);
		    KnoxLicense.setStatus(licenseStatus, errCode, context);	
		    TellelinHelper.returnSharedActivityLock();
		}
		else if (action.equals("com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS") &&
				(EMMUtil.getBindDeviceAdminTargetUsers(context).size() == 0 || EMMUtil.isDeviceOwner(context))){
			if (!Check.isKLMSOnDevice(context))  // no Samsung KLMS API
				throw new Exception("no Samsung KLMS API");
			Bundle bundle = intent.getExtras();
			// Logs every extra name in the broadcast before the two known ones are read.
			for(String key:bundle.keySet())
			{
			   logger.i("the key set in bundle:" + key);
			}
			String licenseStatus = bundle.getString("com.samsung.android.knox.intent.extra.KNOX_LICENSE_STATUS");
		    int errCode = bundle.getInt("com.samsung.android.knox.intent.extra.KNOX_LICENSE_ERROR_CODE");
		    logger.i("Samsung Knox license (KLMS) status="+licenseStatus+  ",ErrCode="+errCode);
            if ( licenseStatus != null && licenseStatus.equals("success") && Version.getKnoxAPILevel(context) <= 20 && backwards_compatibility_key.length()!=0)
        	  activateBackwardsCompatibleKey(context);
		    KnoxLicense.setStatus(licenseStatus, errCode, context);	
		    TellelinHelper.returnSharedActivityLock();
		}
	
        } catch (Exception e) { 
           logger.e("",e); 
        }
    }
    
    public static void put_backwards_compatibility_key(String key)
    {
    	backwards_compatibility_key=key;
    }
    
    /**
     * Activates whatever key backwards_compatibility_key holds at call time; onReceive calls this
     * only after checking that the key is non-empty.
     */
    public void activateBackwardsCompatibleKey(Context context)
    {
        EnterpriseLicenseManager licenseUtils = EnterpriseLicenseManager.getInstance(context);
        // Activate the backwards compatible license key
        logger.i("Active backwards key");
        licenseUtils.activateLicense(backwards_compatibility_key);      
    }
}
