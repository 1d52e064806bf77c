/*
 * Activates a Knox license key and reports the outcome back over the command channel. configure
 * stores the key's CRC32 and the key in the "klmsSettings" preferences and keeps the command
 * channel and reference in static fields. When the key was already activated, it answers at once;
 * otherwise it starts activation and leaves the answer to setStatus, which reads the same static
 * reference, sends the response and clears it. configure raises the pending-work counter in
 * KernelService, and setStatus lowers it.
 */
package com.tellelin.samsungmdm;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelvaro.work.EMM.AndroidWork.cope.ProfileOwnerService;
import com.pelvaro.work.common.TellelinHelper;
import com.pelvaro.work.log.Logger;
import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager;
import com.melveren.npcommon.ServicesEnumeration;
import com.tellelin.communication.KernelService;
import com.tellelin.communication.Response;
import com.tellelin.communication.SHTP;
import com.tellelin.configuration.ReadConfig;

import java.util.zip.CRC32;

public class KnoxLicense
{

	private static Logger logger = Logger.getLogger("SamsungKnoxLicense");

	/**
	 * Set by configure and read by setStatus when it sends the deferred response.
	 */
	private static SHTP commandShtp;

	/**
	 * Non-null only while an activation started by configure awaits its result in setStatus.
	 */
	private static Long commandReference;

	/**
	 * Clears every stored value in "klmsSettings", including the key CRC, so the next configure
	 * call with the same key activates again.
	 */
	public static void selectiveWipe(Context context)
	{
		SharedPreferences settings = context.getSharedPreferences("klmsSettings", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.clear();
		editor.commit();
	}

	public static void configure(SHTP shtp, Context context, String key, Long reference) throws Exception
	{
		KnoxEnterpriseLicenseManager klMgr = KnoxEnterpriseLicenseManager.getInstance(context);

		KnoxLicense.commandShtp = shtp;

		// The CRC32 of the key bytes is compared with the stored one to recognise a key that was
		// already activated.
		CRC32 crc = new CRC32();
		crc.update(key.getBytes());

		if (ReadConfig.isValidKLMS(context) && crc.getValue() == getKeyCRC32(context))
		{
			logger.d("KLMS license already activated ");
			setKey(context, key);
			if (ProfileOwnerService.maybeRespondInProfileOwnerScopeForCope(context, reference, 0, logger))
			{
				logger.i("Response will be sent in the profile owner scope. Not sending it here");
				return;
			}
			new Response(commandShtp, ServicesEnumeration.XML_CONFIG, 0, reference);
		}
		else
		{
			// The CRC is stored before activation, so it remains stored even when activateLicense
			// throws.
			setKeyCRC32(context, crc.getValue());
			try
			{
				logger.i("Setting new KLMS license key ");
				KnoxLicense.commandReference = reference;
				klMgr.activateLicense(key);
				setKey(context, key);
				TellelinHelper.getSharedActivityLock();
			}
			catch (Exception e)
			{
				// Clearing the reference stops setStatus from answering a command that has already
				// failed here.
				KnoxLicense.commandReference = null;
				throw e;
			}
			// increment the number of signal to wait to receive preferences acknowledgement
			KernelService.cptXmlAndActionTDStillCurrent++;
		}
	}

	public static void deActivateLicense(Context context)
	{
		KnoxEnterpriseLicenseManager klMgr = KnoxEnterpriseLicenseManager.getInstance(context);
		String key = getKey(context);
		logger.i("Deactivating License key... ");
		klMgr.deActivateLicense(key);


	}

	public static void setStatus(String result, int resultCode, Context context)
	{
		// Reset the cached check status
		Check.resetStatus();
		// Any result other than "success" (ignoring case) counts as invalid; validChanged is
		// computed before the stored flag is overwritten.
		boolean valid = result.equalsIgnoreCase("success");

		boolean validChanged = valid != ReadConfig.isValidKLMS(context);
		ReadConfig.setValidKLMS(context, valid);

		Long reference = commandReference;
		if (ProfileOwnerService.maybeRespondInProfileOwnerScopeForCope(
				context, reference, valid ? 0 : resultCode, logger))
		{
			logger.i("Response will be sent in the profile owner scope. Not sending it here");
			return;
		}

		if (commandShtp != null && commandReference != null)
		{
			if (valid)
				new Response(commandShtp, ServicesEnumeration.XML_CONFIG, 0, commandReference, true);
			else
				new Response(commandShtp, ServicesEnumeration.XML_CONFIG, resultCode, commandReference,
						true);

			commandReference = null;
			// Lowered only while positive, so repeated status calls cannot push the counter below
			// zero.
			if (KernelService.cptXmlAndActionTDStillCurrent > 0)
				KernelService.cptXmlAndActionTDStillCurrent--;
			// Request a critical policy list refresh if the licence status has changed since the last check
			if (validChanged)
				TellelinHelper.safeRefreshMDMPolicies(context);
		}
	}

	private static void setKeyCRC32(Context context, long k)
	{
		if (k == getKeyCRC32(context))
			return;
		SharedPreferences settings = context.getSharedPreferences("klmsSettings", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong("keyCRC32", k);
		editor.commit();
	}

	private static long getKeyCRC32(Context context)
	{
		SharedPreferences settings = context.getSharedPreferences("klmsSettings", 0);
		return settings.getLong("keyCRC32", 0);

	}

	private static void setKey(Context context, String k)
	{
		SharedPreferences settings = context.getSharedPreferences("klmsSettings", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("KLMkey", k);
		editor.commit();
	}

	private static String getKey(Context context)
	{
		SharedPreferences settings = context.getSharedPreferences("klmsSettings", 0);
		return settings.getString("KLMkey", "");
	}

}
