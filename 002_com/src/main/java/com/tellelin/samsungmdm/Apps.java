package com.tellelin.samsungmdm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.pelvaro.work.log.Logger;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.tellelin.configuration.PackageDesinstallation;
import com.tellelin.configuration.PackageInstallation;
import com.tellelin.configuration.TouchDownActivate;

import java.io.File;
import java.util.ArrayList;
import java.util.Set;

/**
 * Managed apps through the Samsung MDM application policy: install and uninstall on the device or in the
 * Knox container, the uninstall block, and the wipe of the managed apps.
 */
public class Apps {

	private static Logger logger = Logger.getLogger("samsungmdm.Apps");

	public final static String PREFS_UNINSTALL_RESTR = "samsungNoUninstall";

	private static ApplicationPolicy policy(Context context) {
		return EnterpriseDeviceManager.getInstance(context).getApplicationPolicy();
	}

	/**
	 * Installs an APK silently, on the device or into the Knox container. The package, when named, is
	 * marked as managed and its uninstall block set.
	 */
	public static void install(Context context, String apkPath, String packageName, boolean uninstallable,
							   boolean deleteFile, boolean onKnox) throws Exception {
		try {
			if (onKnox) {
				Container.appInstall(context, apkPath);
			} else if (!policy(context).installApplication(apkPath, false)) {
				throw new Exception("Could not install " + apkPath);
			}
			if (packageName != null) {
				PackageInstallation.setManaged(context, packageName);
				if (!onKnox) {
					allowUninstall(context, packageName, uninstallable);
				}
			}
		} finally {
			if (deleteFile && !new File(apkPath).delete()) {
				logger.w("could not delete " + apkPath);
			}
		}
	}

	public static void uninstall(Context context, String packageName, boolean onContainer) throws Exception {
		if (onContainer) {
			Container.appRemove(context, packageName);
		} else {
			allowUninstall(context, packageName, true);
			if (!policy(context).uninstallApplication(packageName, false)) {
				throw new Exception("Could not uninstall " + packageName);
			}
		}
		PackageDesinstallation.clearManaged(context, packageName);
	}

	public static boolean isManaged(Context context, String packageName) {
		if (packageName == null)
			return false;
		return PackageInstallation.isManaged(context, packageName);
	}

	public static void allowUninstall(Context context, String packageName, boolean allow) {
		ApplicationPolicy appPolicy = policy(context);
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_UNINSTALL_RESTR, Context.MODE_PRIVATE).edit();
		if (allow) {
			appPolicy.setApplicationUninstallationEnabled(packageName);
			editor.remove(packageName);
		} else {
			appPolicy.setApplicationUninstallationDisabled(packageName);
			editor.putBoolean(packageName, true);
		}
		editor.apply();
	}

	public static Set<String> getDoNotUninstall(Context context) {
		return context.getSharedPreferences(PREFS_UNINSTALL_RESTR, Context.MODE_PRIVATE).getAll().keySet();
	}

	/**
	 * Installs the named apps, as they are installed on the device, into the Knox container.
	 * @return true when every app was copied
	 */
	public static boolean copyAppInKnox(Context context, ArrayList<String> packageNames) {
		boolean all = true;
		PackageManager pm = context.getPackageManager();
		for (String packageName : packageNames) {
			try {
				ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
				Container.appInstall(context, info.sourceDir);
			} catch (Exception e) {
				logger.w("could not copy " + packageName + " into the container", e);
				all = false;
			}
		}
		return all;
	}

	/**
	 * The CPU use of a package. Any failure of the MDM API is thrown to the caller, which uses this call
	 * as a probe of the API.
	 */
	public static long getCPU(Context context, String packageName) {
		return policy(context).getApplicationCpuUsage(packageName);
	}

	/**
	 * Lifts the uninstall blocks and removes the managed apps, except the mail app.
	 */
	public static void selectiveWipe(Context context) throws SecurityException {
		for (String packageName : new ArrayList<>(getDoNotUninstall(context))) {
			allowUninstall(context, packageName, true);
		}
		ArrayList<String> appManaged = PackageDesinstallation.getAppManaged(context);
		if ((appManaged == null) || appManaged.isEmpty()) {
			logger.i("no managed app to wipe");
			return;
		}
		String packageToAvoid = TouchDownActivate.getTDPackageName(context);
		for (String packageName : appManaged) {
			if ((packageToAvoid == null) || !packageName.equals(packageToAvoid)) {
				logger.i("wiping " + packageName);
				try {
					uninstall(context, packageName, false);
				} catch (Exception e) {
					logger.w(packageName, e);
				}
			}
		}
	}
}
