/*
 * Groups device-admin helpers around the AdminFunction component: provisioning flags kept in the
 * adminSettings preferences, admin and capability checks, and the remote wipe. The work-profile
 * flag is also mirrored to direct-boot storage. wipe drives the wipe: it checks admin status and
 * drops vendor restrictions. A finally block then records wipe settings, resets enrollment,
 * schedules FactoryResetJob and reports to the server over KernelService.shtp, and only then does
 * doWipe call DevicePolicyManager.wipeData with flags from wipeFlag. Wipe and lock replies are
 * both a SecurityCommand with return code 0 or -1, wrapped in a handler and Packet and serialized
 * into a ByteBuffer.
 */
package com.tellelin.configuration;

import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.Display;

import com.pelvaro.work.EMM.EMMUtil;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.common.androidkeystore.crypto.Utils;
import com.pelvaro.work.enrollment.EnrollmentFactory;
import com.pelvaro.work.job.FactoryResetJob;
import com.pelvaro.work.log.Logger;
import com.melveren.npcommon.Packet;
import com.melveren.npcommon.services.SecurityCommand;
import com.melveren.npcommon.services.SecurityServiceHandler;
import com.tellelin.Util;
import com.tellelin.communication.KernelService;
import com.tellelin.communication.SHTP;
import com.tellelin.htcmdm.HtcMdmExecutorLoader;
import com.tellelin.htcmdm.IZpHtcMdmExecutor;
import com.tellelin.htcmdm.HtcMdmApiCheck;
import com.tellelin.htcmdm.opresult.OpResult_EncryptSdCards;
import com.tellelin.samsungmdm.Apps;
import com.tellelin.samsungmdm.Check;
import com.tellelin.samsungmdm.InternalKnoxVersion;
import com.tellelin.samsungmdm.Version;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AdminUtil {
	private static final Logger	logger									= Logger.getLogger(AdminUtil.class.getSimpleName());

	private final static String	SHARED_PREF_ADMIN_SETTINGS				= "adminSettings";
	/**
	 * Key used both in the adminSettings file and in the direct-boot store, so the two copies of
	 * the flag are read and written under the same name.
	 */
	private static final String	SHARED_PREF_WORK_PROFILE_PROVISIONED	= "workProfileProvisioned";
	private static final String	SHARED_PREF_AFW_APP_PROVISIONED			= "afwAppProvisioned";

	/** Records that provisioning through the Android Enterprise app finished. */
	public static void setAfwAppProvisioned(Context context, boolean isAfwAppProvisioned) {
		context.getSharedPreferences(SHARED_PREF_ADMIN_SETTINGS, Context.MODE_PRIVATE).edit()
				.putBoolean(SHARED_PREF_AFW_APP_PROVISIONED, isAfwAppProvisioned).apply();
	}

	/** Returns true once provisioning through the Android Enterprise app finished, else false. */
	public static boolean isAfwAppProvisioned(Context context) {
		return context.getSharedPreferences(SHARED_PREF_ADMIN_SETTINGS, Context.MODE_PRIVATE)
				.getBoolean(SHARED_PREF_AFW_APP_PROVISIONED, false);
	}

	public static void setWorkProfileProvisioned(Context context, boolean isWorkProfileProvisioned) {
		SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREF_ADMIN_SETTINGS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean(SHARED_PREF_WORK_PROFILE_PROVISIONED, isWorkProfileProvisioned);
		editor.apply();
		// Writes the flag to the direct-boot store as well, so isWorkProfileProvisioned gives the
		// same answer before and after the user unlocks.
		setWorkProfileProvisionedforDirectBoot(isWorkProfileProvisioned);
	}
	
	public static void setWorkProfileProvisionedforDirectBoot(boolean isWorkProfileProvisioned) {
		
		Utils.putBoolean(Utils.getDirectbootSharedPref(), AdminUtil.SHARED_PREF_WORK_PROFILE_PROVISIONED,
				isWorkProfileProvisioned, true);
			}
	
	public static boolean isWorkProfileProvisionedforDirectBoot() {

		return Utils.getBoolean(Utils.getDirectbootSharedPref(), AdminUtil.SHARED_PREF_WORK_PROFILE_PROVISIONED,
				false, true);
	
	}
	
	/** Returns true if the work profile has been provisioned, else false. */
	public static boolean isWorkProfileProvisioned(Context context) {

		// Ordinary SharedPreferences sit in credential-encrypted storage that cannot be read
		// before unlock, so in direct boot the mirrored copy is read instead.
		if(WorkUtils.isDirectBoot(context)){
			return isWorkProfileProvisionedforDirectBoot();
		}
		
		
		SharedPreferences preferences = context.getSharedPreferences(SHARED_PREF_ADMIN_SETTINGS, Context.MODE_PRIVATE);
		return preferences.getBoolean(SHARED_PREF_WORK_PROFILE_PROVISIONED, false);
	}

	private static DevicePolicyManager getDevicePolicyManager(Context c) {
		return (DevicePolicyManager) c.getSystemService(Context.DEVICE_POLICY_SERVICE);
	}

	/**
	 * When a vendor MDM API is present, uninstalling this package is allowed again before the
	 * admin is removed. Failures there are only logged, and removeActiveAdmin runs in every case.
	 */
	static void setAdminDisable(Context c, Logger logger) {
		logger.d("setAdminDisable");
		if(Check.haveSamsungAPI(c)){
			try {
				Apps.allowUninstall(c, Util.getPackageName(c), true);
			} catch (Exception e) {
				logger.e("", e);
			}

		}
		else if (com.tellelin.amazonmdm.Check.haveAmazonAPI(c)) {
			try {
				com.tellelin.amazonmdm.Apps.allowUninstall(c, Util.getPackageName(c), true);
			} catch (Exception e) {
				logger.e("", e);
			}
		}
		DevicePolicyManager dpm = getDevicePolicyManager(c);
		dpm.removeActiveAdmin(new ComponentName(c, AdminFunction.class));
	}

	public static void killBackgroundProcesses(ActivityManager activityManager, String packageName) {
		activityManager.killBackgroundProcesses(packageName);
	}

	public static int getRotation(Display display) {
		return display.getRotation();
	}

	public static boolean isActivePasswordSufficient(Context context) {
		// isActivePasswordSufficient throws, for example, a SecurityException when the caller is
		// not an active admin; any exception yields false.
		try {
			DevicePolicyManager dpm = getDevicePolicyManager(context);
			return dpm.isActivePasswordSufficient();
		} catch (Exception e) {
			logger.e("Unable to check if active password is sufficient: ", e);
			return false;
		}
	}

	/**
	 * Returns true only if the admin is active, the vendor API and executor are both available,
	 * and the operation reports encryption as active. Every other path, including thrown
	 * exceptions, returns false.
	 */
	public static boolean htcMdmEncryptSdCards(Context context, ArrayList<String> names, ArrayList<String> values, Logger logger) {
		try {
			DevicePolicyManager dm = getDevicePolicyManager(context);
			if (dm.isAdminActive(new ComponentName(context, AdminFunction.class))) {
				if (!HtcMdmApiCheck.checkForHtcAPI())
					throw new Exception("HTC-MDM-style SD card encryption cannot be done without HTC-MDM facilities");
				IZpHtcMdmExecutor executor = HtcMdmExecutorLoader.load(context);
				if (executor == null)
					throw new Exception("HTC-MDM-style SD card encryption cannot be done with incomplete HTC-MDM facilities");
				OpResult_EncryptSdCards result = executor.createOp_EncryptSdCards().perform();
				logger.i("Done attempting to encrypt SD cards via HTC MDM, result, timed-out: " + result.opFailedDueToTimeout() + ", success: " + result.opWasSuccessful() + ", failure: " + result.opWasFailure() + ", inited: " + result.opWasInitiated() + ", error: " + result.getResult_ErrorCondition() + ", encryption-active: " + result.getResult_EncryptionIsActive());
				return result.getResult_EncryptionIsActive();
			}
		} catch (Exception e) {
			logger.e("Failed in attempt to encrypt SD cards via HTC MDM:", e); 
		}
		return false;
	}

	public static boolean wipe(Context context, boolean wipeSdCard, Logger logger) {
		logger.i("Initiating wipe");
		boolean wipePerformed = false;
		DevicePolicyManager dpm = null;
		try {
			dpm = getDevicePolicyManager(context);
			// Throwing here skips the line that sets wipePerformed, so the finally block reports
			// failure and doWipe does nothing. If getDevicePolicyManager itself throws, dpm stays
			// null but is never used, because wipePerformed is still false.
			if (!isAdminActive(context, logger)) {
				throw new Exception("Could not wipe (agent is not an admin)");
			}

			if (Check.haveSamsungAPI(context)) {
				logger.i("Samsung api detected, so dropping all restrictions before wipe.");
				com.tellelin.samsungmdm.Restriction.selectiveWipe(context);
			}

			wipePerformed = true;	/* Be Positive :)*/
		} catch (Exception e) {
			logger.e("Could not perform full wipe : (agent is not an admin)", e);
		}finally {
			saveWipeSettings(context, wipeSdCard);
			resetEnrollment(context, logger);
			FactoryResetJob.scheduleOneTime();
			sendResponseToServer(wipePerformed, logger);
		}
		return doWipe(context, wipeSdCard, wipePerformed, dpm, logger);
	}

	static void saveWipeSettings(Context context, boolean wipeSdCard){
		WorkUtils.setFullWipePushed(context, true);
		WorkUtils.setFullWipeSdCard(context, wipeSdCard);
	}

	static boolean doWipe(Context context, boolean wipeSdCard, boolean wipePerformed, DevicePolicyManager dpm, Logger logger){

		try {
			if (wipePerformed) {
				if (wipeSdCard) {
					logger.i("External storage state=" + Environment.getExternalStorageState());
				}
				// For example, a device owner on Lollipop MR1 or later asking to wipe an inserted
				// SD card gets WIPE_RESET_PROTECTION_DATA | WIPE_EXTERNAL_STORAGE.
				int flags = wipeFlag(context, wipeSdCard);
				logger.i("Wipe flags: " + flags);

				dpm.wipeData(flags);
				SHTP.Sleep(5000);
				logger.i("wipe not yet done");
				// The flags equal WIPE_EXTERNAL_STORAGE alone only when the reset-protection flag
				// was not added and the SD card was requested and present.
				if (flags == DevicePolicyManager.WIPE_EXTERNAL_STORAGE) {
					/*
					 * Fall back on just wiping SD card in case one of the
					 * other options fail.
					 */
					logger.i("Attempting to wipe SD card at least");
					dpm.wipeData(0);
				}
			}
			logger.i("Returning " + wipePerformed + " for full wipe");
			return wipePerformed;
		} catch (Exception e) {
			logger.e("Could not perform Full wipe", e);
			return false;
		}
	}

	/**
	 * Any exception from the enrollment lookup or reset is logged and turned into false. wipe
	 * ignores this return value.
	 */
	static boolean resetEnrollment(Context context, Logger logger) {
		try {
			logger.i("Resetting the enrollment since we received a wipe");
			return EnrollmentFactory.getServerEnrollment(context).reset(context);
		} catch (Exception e) {
			logger.e("Exception occurred resetting the enrollment: ", e);
		}
		return false;
	}

	public static boolean sendResponseToServer(boolean wipeExecutionResult, Logger logger) {
		try {
			// Without a connection nothing is sent and false is returned; wipe still goes on to
			// doWipe.
			if (KernelService.shtp == null) {
				logger.w("Not connected to server to send response to wipe");
				return false;
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			SecurityCommand sadata = new SecurityCommand(1);
			sadata.setReturnCode(wipeExecutionResult ? 0 : -1);
			SecurityServiceHandler handler = new SecurityServiceHandler(sadata);
			Packet pkt = new Packet(handler);

			try {
				pkt.writeUncounted(baos, null);
			} catch (IOException e) {
				logger.e("", e);
			}
			ByteBuffer buffer = ByteBuffer.wrap(baos.toByteArray());
			logger.d(pkt.toString());
			// On the connection's own thread the packet is sent directly; any other thread queues
			// it with postPacket.
			if (KernelService.shtp.getThreadId() == Thread.currentThread().getId())
				KernelService.shtp.send(buffer, true);
			else
				KernelService.shtp.postPacket(buffer);

			// Only a success reply is flushed before returning, which puts it ahead of the
			// wipeData call that wipe makes next through doWipe.
			if (wipeExecutionResult)
				KernelService.shtp.waitForPendingPacketsToBeSent();
			return true;

		} catch (Exception e) {
			logger.w("", e);
		}
		return false;
	}

	public static boolean isAdminActive(Context context, Logger logger) {
		try {
			DevicePolicyManager dm = getDevicePolicyManager(context);
			ComponentName adminComponent = new ComponentName(context, AdminFunction.class);
			// Requires both that isAdminActive is true and that the component appears in
			// getActiveAdmins; a null list gives false.
			if (!dm.isAdminActive(adminComponent)) {
				return false;
			}
			List<ComponentName> adminsNames = dm.getActiveAdmins();
			if (adminsNames != null) {
				for (ComponentName name : adminsNames) {
					if (adminComponent.equals(name)) {
						return true;
					}
				}
			}
		} catch (Exception e) {
			logger.e("", e);
		}
		return false;
	}

	public static boolean isAndroidEnterpriseKnoxCapable(Context context) {

		logger.d("isAndroidEnterpriseKnoxCapable(): ");

		boolean isProfileOwner = EMMUtil.isProfileOwner(context);
		boolean admin = false;

		// Device owner is only queried when the app is not the profile owner.
		if (isProfileOwner || EMMUtil.isDeviceOwner(context)) {
			admin = true;
		}
		// retrieve the Knox version
		boolean isKnoxCapable = AdminUtil.isKnoxVersionAtLeast3(context) && admin;

		logger.d("isAndroidEnterpriseKnoxCapable: " + isKnoxCapable);

		return isKnoxCapable;
	}

	public static boolean isKnoxVersionAtLeast3(Context context) {

		// retrieve the Knox version
		String strKnoxVersion = InternalKnoxVersion.getKnoxVersionString(context);
		logger.d("Knox version: " + strKnoxVersion);
		int knoxVersion = Version.getKnoxAPILevel(context);
		return knoxVersion >= 24;
	}
	
	public static void clearSharedPrefs(Context context){
		SharedPreferences adminSettingsPref = context.getSharedPreferences(SHARED_PREF_ADMIN_SETTINGS, Context.MODE_PRIVATE);
		// Clears only the adminSettings file; the direct-boot copy of the work-profile flag is
		// left as it is.
		adminSettingsPref.edit().clear().apply();
	}

	static int wipeFlag(Context context, boolean wipeSdCard) {
		int flags = 0;
		// Reset-protection data is only requested when the app is device owner on Lollipop MR1 or
		// later. Otherwise flags starts at 0.
		if (Util.ATLEAST_LOLLIPOP_MR1 && EMMUtil.isDeviceOwner(context)) {
			//enabling the wipe reset protection flag
			logger.i("Adding Wipe reset protection flag");
			flags = DevicePolicyManager.WIPE_RESET_PROTECTION_DATA;
		}
		if (wipeSdCard) {
			// A requested SD-card wipe is dropped when the card is reported removed, so the result
			// can be 0 even when wipeSdCard is true.
			if (!Util.isSDCardRemoved()) {
				flags = flags | DevicePolicyManager.WIPE_EXTERNAL_STORAGE;
			}
		}
		return flags;
	}

	/*
	 * Load the map containing the KNOX SDK Version
	 */
	public static HashMap loadKNOXSDKVersion(){
		HashMap<Integer, String> map = new HashMap<Integer, String>();
		map.put(14, "2.3");
		map.put(15, "2.4");
		map.put(16, "2.4.1");
		map.put(17, "2.5");
		map.put(18, "2.5.1");
		map.put(19, "2.6");
		map.put(20, "2.7");
		map.put(21, "2.7.1");
		map.put(22, "2.8");
		map.put(23, "2.9");
		map.put(24, "3.0");
		return map;
	}

	/**
	 * Same packet layout as sendResponseToServer, but for the given command id. It is always
	 * queued with postPacket and never waits for the send.
	 */
	public static void sendResponseForLockCommand(boolean wipeExecutionResult, int command) {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		SecurityCommand sadata = new SecurityCommand(command);
		sadata.setReturnCode(wipeExecutionResult ? 0 : -1);
		SecurityServiceHandler handler = new SecurityServiceHandler(sadata);
		Packet pkt = new Packet(handler);

		try {
			pkt.writeUncounted(baos, null);
		} catch (IOException e) {
			logger.e("", e);
		}
		ByteBuffer buffer = ByteBuffer.wrap(baos.toByteArray());
		KernelService.shtp.postPacket(buffer);
	}

}
