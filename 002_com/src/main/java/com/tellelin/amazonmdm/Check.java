/*
 * Detects, and caches in static flags, whether the Amazon policy API is present and usable.
 * haveAmazonAPI clears its cache whenever device admin is inactive. isAmazonAPIOnDevice runs the
 * check once and reports class presence regardless of admin state.
 */
package com.tellelin.amazonmdm;

import android.content.Context;

import com.pelvaro.work.log.Logger;
import com.tellelin.configuration.AdminUtil;

public class Check {

	private static Logger logger = Logger.getLogger("amazonmdm.Check");

	private static boolean mdmCheckDone = false;
	private static boolean haveMDM= false;
	private static boolean isMDMOnDevice= false;

	public static boolean haveAmazonAPI(final Context context)
	{
		boolean adminActive = AdminUtil.isAdminActive(context, logger);
		if (!adminActive)
		{
			mdmCheckDone = false;
			haveMDM= false;
		}

		if (mdmCheckDone) 
			return haveMDM;

		mdmCheckDone = true;

		try 
		{
			Class.forName("com.amazon.policy.AmazonPolicyManager");
		}
		catch (ClassNotFoundException cnfe)
		{
			logger.i("Amazon MDM not found");
			// mdmCheckDone is already true here, so later calls return the cached false until
			// admin becomes inactive.
			return false;
		}
		isMDMOnDevice = true;

		if (adminActive && Admin.canDo(context))
		{
			haveMDM = true;

			logger.i("Amazon MDM can be used");

			return true;
		}

		return false;
	}

	public static synchronized boolean isAmazonAPIOnDevice(Context context) 
	{
		if (!mdmCheckDone)
			haveAmazonAPI(context);

		return isMDMOnDevice;
	}
}
