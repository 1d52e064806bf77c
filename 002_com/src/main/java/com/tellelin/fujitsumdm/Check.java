package com.tellelin.fujitsumdm;

import android.content.Context;

import com.pelvaro.work.log.Logger;

public class Check {

	private static Logger logger = Logger.getLogger("fujitsumdm.Check");
	private static boolean mdmCheckDone = false;
	private static boolean haveMDM = false;
	private static boolean isMDMOnDevice = false;
	
	/**
	 * Checks if a Fujitsu MDM is on the device, alocates resources and returns TRUE is everything went well.
	 * The result is stored so that it can be called several times with no side-effects.
	 * @param context
	 * @return true if the Fujitsu MDM can be used
	 */
	public static synchronized boolean haveFujitsuAPI(Context context) {

		if (mdmCheckDone) {
			return haveMDM;
		}
		try {
			// The class is looked up by name so this code runs on devices without the vendor
			// library.
			Class.forName("com.fujitsu.mobilephone.facm.AccessControlManager");
		} catch (ClassNotFoundException e) {
			logger.i("Fujitsu MDM not found");
			mdmCheckDone = true;
			return false;
		}
		// Marked done before init, so a failed init is never retried: later calls return false
		// while isFujitsuAPIOnDevice still returns true.
		mdmCheckDone = true;
		isMDMOnDevice = true;
		try {
			Manager.init(context);
		} catch (Exception e) {
			logger.w("Fujitsu MDM cannot be used");
			logger.w(e.getMessage());
			return false;
		}
		logger.i("Fujitsu MDM can be used");
		haveMDM = true;
		return true;
	}
	
	/**
	 * Checks if a Fujitsu MDM is on the device.
	 * The result is stored so that it can be called several times with no side-effects.
	 * @param context
	 * @return true if the Fujitsu MDM API is present
	 */
	public static synchronized boolean isFujitsuAPIOnDevice(Context context) {
		
		if (!mdmCheckDone) {
			haveFujitsuAPI(context);
		}
		return isMDMOnDevice;
	}
}
