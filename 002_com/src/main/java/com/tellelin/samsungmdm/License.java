/*
 * Activates an enterprise license key, or hands keys that start with "KLM" to KnoxLicense. Other
 * keys follow the same two-step pattern: configure records the command channel and reference in
 * static fields. It answers immediately when the key's CRC32 matches the one stored in
 * "elmSettings" and the Samsung API is available; otherwise it starts activation and leaves the
 * answer to setStatus. setStatus sends the response, clears the reference and lowers the
 * pending-work counter.
 */
package com.tellelin.samsungmdm;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelvaro.work.EMM.AndroidWork.cope.ProfileOwnerService;
import com.pelvaro.work.common.TellelinHelper;
import com.pelvaro.work.log.Logger;
import com.samsung.android.knox.license.EnterpriseLicenseManager;
import com.melveren.npcommon.ServicesEnumeration;
import com.tellelin.communication.KernelService;
import com.tellelin.communication.Response;
import com.tellelin.communication.SHTP;

import java.util.zip.CRC32;

/**
 * Enterprise license management
 */
public class License
{

	private static Logger logger = Logger.getLogger("SamsungLicense");

	private static SHTP commandShtp;

	private static Long commandReference;

	public static final String ELM_SETTINGS = "elmSettings";

	public static void configure(SHTP shtp, Context context, String key, Long reference) throws Exception
	{
		// A key that starts with "KLM" takes the Knox license path only if Check.isKLMSOnDevice
		// reports support; otherwise it throws before anything is stored.
		if (key.startsWith("KLM"))
		{
			if (!Check.isKLMSOnDevice(context))
				throw new Exception("device is not KLMS capable");
			KnoxLicense.configure(shtp, context, key, reference);
		}
		else
		{
			EnterpriseLicenseManager elmMgr = EnterpriseLicenseManager.getInstance(context);

			License.commandShtp = shtp;


			CRC32 crc = new CRC32();
			crc.update(key.getBytes());

			// A matching CRC alone is not enough: without the Samsung API the key is activated
			// again.
			if (crc.getValue() == getKeyCRC32(context) && Check.haveSamsungAPI(context))
			{
				logger.d("ELM license already activated");
				if (ProfileOwnerService.maybeRespondInProfileOwnerScopeForCope(context, reference, 0, logger))
				{
					logger.i("Response will be sent in the profile owner scope. Not sending it here");
					return;
				}

				Response.build(commandShtp, ServicesEnumeration.XML_CONFIG)
						.withName("samsungMDMLicenseKey")
						.withStatus(0)
						.withReference(reference)
						.send();
			}
			else
			{
				// Stored before activation, so the CRC of a key whose activation throws is still
				// recorded.
				setKeyCRC32(context, crc.getValue());
				try
				{
					logger.i("Setting new ELM license key");
					License.commandReference = reference;
					elmMgr.activateLicense(key);
					TellelinHelper.getSharedActivityLock();
				}
				catch (Exception e)
				{
					License.commandReference = null;
					throw e;
				}
				// increment the number of signal to wait to receive preferences acknowledgement
				KernelService.cptXmlAndActionTDStillCurrent++;
			}
		}
	}

	public static void setStatus(String result, int resultCode, Context context)
	{
		// Reset the cached check status
		Check.resetStatus();

		Long reference = commandReference;
		// Unlike KnoxLicense, this passes the raw resultCode even when the result is a success.
		if (ProfileOwnerService.maybeRespondInProfileOwnerScopeForCope(context, reference, resultCode, logger))
		{
			logger.i("Response will be sent in the profile owner scope. Not sending it here");
			return;
		}

		logger.i("Attempting to send response after license activation");
		if (commandShtp != null && commandReference != null)
		{
			boolean valid = result.equalsIgnoreCase("success");
			if (valid)
			{
				Response.build(commandShtp, ServicesEnumeration.XML_CONFIG)
						.withName("samsungMDMLicenseKey")
						.withStatus(0)
						.withReference(commandReference)
						.withPostPacket(true)
						.send();
			}
			else
			{
				Response.build(commandShtp, ServicesEnumeration.XML_CONFIG)
						.withName("samsungMDMLicenseKey")
						.withStatus(resultCode)
						.withReference(commandReference)
						.withPostPacket(true)
						.send();
			}

			commandReference = null;
			if (KernelService.cptXmlAndActionTDStillCurrent > 0)
				KernelService.cptXmlAndActionTDStillCurrent--;
			// Request a critical policy list refresh
			if (Check.haveSamsungAPI(context))
			{
				TellelinHelper.safeRefreshMDMPolicies(context);
			}
		}
	}

	/**
	 * An unchanged value skips the write; apply writes asynchronously, whereas KnoxLicense uses
	 * commit.
	 */
	private static void setKeyCRC32(Context context, long k)
	{
		if (k == getKeyCRC32(context))
			return;
		SharedPreferences settings = context.getSharedPreferences(ELM_SETTINGS, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong("keyCRC32", k);
		editor.apply();
	}

	private static long getKeyCRC32(Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(ELM_SETTINGS, 0);
		return settings.getLong("keyCRC32", 0);

	}
}
