package com.pelvaro.mdx.agent.subsystem;

import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import com.pelvaro.mdx.agent.Logger;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * Device and network policy checks.
 */

public class PolicyCheck {

	public enum PolicyResult {
		PASS, /* Check passed */
		FAIL, /* Check failed, for example "Require Pin" is enabled and no pin found */
		CAN_NOT_CHECK /*
					 * Check not done - for example "Require Pin" is never failed on platforms where it can not be checked
					 */
	};

	static private final Logger m_logger = Logger.getLogger(PolicyCheck.class);

	/**
	 * Returns false for a null context or when no Wi-Fi NetworkInfo exists. Only the TYPE_WIFI
	 * network is examined, not the active network.
	 */
	public static boolean isWifiConnected(Context context) {

		// Get Wifi Status
		if (context != null) {
			ConnectivityManager connMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ninfo = connMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (ninfo != null) {
				return ninfo.isConnected();
			}

		}
		return false;
	}

	/**
	 * Checks whether encryption is enabled on this device.
	 * 
	 * Will return true if the DevicePolicyManager reports that the storage encryption is active.
	 * 
	 * @return true if encryption is enabled.
	 */
	public final static boolean isEncryptionEnabled(Context context) {
		// context must be non-null; isEncrypted checks for null before calling this. Any status
		// other than the three active ones yields false.
		DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context
				.getSystemService(Context.DEVICE_POLICY_SERVICE);
		switch (devicePolicyManager.getStorageEncryptionStatus()) {
		case DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE:
		case DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_DEFAULT_KEY:
		case DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_PER_USER:
			return true;
		}
		return false;
	}

	/*
	 * Answers true if either pin or password enabled - either being sufficient for DPM to enforce a password on the thing.
	 */
	public final static boolean isPinOrPasswordEnabled(Context context) {
		KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		return keyguardManager.isKeyguardSecure();
	}

	/**
	 * Returns CAN_NOT_CHECK for a null context or below API 11. Otherwise the result is PASS or
	 * FAIL from isEncryptionEnabled.
	 */
	public static PolicyResult isEncrypted(Context context) {

		PolicyResult encrypted = PolicyResult.CAN_NOT_CHECK;
		if (context != null && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			encrypted = isEncryptionEnabled(context) ? PolicyResult.PASS : PolicyResult.FAIL;
		}

		return encrypted;
	}

	/**
	 * ssids and each of its entries must be non-null. The match is exact and case-sensitive
	 * against the string getSSID returns.
	 */
	public static boolean isOnAuthorizedInternalWifiNetwork(Context context, String[] ssids) {

		WifiInfo wifiInfo = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();

		if (wifiInfo != null) {
			String currentSSID = wifiInfo.getSSID();
			for (String ssid : ssids) {
				if (ssid.equals(currentSSID)) {
					return true;
				}
			}
		}

		return false;
	}

	public static PolicyResult isPinOrPassEnabled(Context context) {

		PolicyResult pinOrPass = PolicyResult.CAN_NOT_CHECK;
		if (context != null) {
			if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				// Below API 16 this type of policy check can not be applied.
				pinOrPass = PolicyResult.CAN_NOT_CHECK;
			} else {
				// The pattern check comes first because isKeyguardSecure is also true for a
				// pattern lock. A pattern therefore gives FAIL even though the keyguard is secure.
				if (isPatternEnabled(context)) {
					pinOrPass = PolicyResult.FAIL;
				} else if (isPinOrPasswordEnabled(context)) {
					pinOrPass = PolicyResult.PASS;
				} else {
					pinOrPass = PolicyResult.FAIL;
				}
			}
		}
		return pinOrPass;
	}

	public static boolean isPatternEnabled(Context context) {
		boolean pattern = false;

		// k stays 0 if the setting is missing, so a missing setting counts as no pattern. Only the
		// value 1 counts as a pattern.
		int k = 0;
		try {
			k = Settings.Secure.getInt(context.getContentResolver(), android.provider.Settings.Secure.LOCK_PATTERN_ENABLED);

		} catch (Settings.SettingNotFoundException snfe) {
		}

		if (k == 1) {
			pattern = true;
		}
		return pattern;
	}

	/**
	 * Indicates if the device is in some kind of rooted/insecure state.
	 */
	public static boolean isRooted(Context context) {

		// Results collection
		String rootedDeviceAnalysis = "";

		// BuildTag heuristic
		boolean testBuild = isTestBuild();
		if (testBuild) {
			rootedDeviceAnalysis += "BuildTag Test advisory ----- > is probably rooted\n";

		} else {
			rootedDeviceAnalysis += "BuildTag Test ----- > is NOT rooted\n";
		}

		// SuperUser APKs detection heuristic
		boolean suApksPresent = isSuperUserAppInstalled(context);

		if (suApksPresent) {
			rootedDeviceAnalysis += "SuperUser APKs Test advisory ---- > is probably rooted\n";

		} else {
			rootedDeviceAnalysis += "SuperUser APKs Test ---- > is NOT rooted\n";
		}

		// Check if SU is in the PATH
		boolean suInPath = isSuInPath();

		if (suInPath) {
			rootedDeviceAnalysis += "su In Path Test --- > is rooted\n";

		} else {
			rootedDeviceAnalysis += "su In Path Test --- > is NOT rooted\n";
		}

		m_logger.w(rootedDeviceAnalysis);

		// Only the su/mu PATH check decides the result. The build-tag and package checks are only
		// logged.
		return suInPath;
	}

	private static boolean isTestBuild() {
		boolean isTest = false;
		String tags = android.os.Build.TAGS;
		// A null TAGS value counts as not a test build.
		if (tags != null && tags.contains("test-keys")) {
			isTest = true;
		} else {
			isTest = false;
		}
		return isTest;
	}

	private static boolean isSuperUserAppInstalled(Context context) {
		boolean suApkInstalled = false;

		// When this file exists, the package scan is skipped.
		if ((new File("/system/app/Superuser.apk")).exists()) {
			suApkInstalled = true;

		} else {
			final PackageManager pm = context.getPackageManager();
			// Most common SU groups
			Pattern pattern = Pattern.compile("[\\w\\.]+(unrooting4nakyup|hidemyroot|superuser|su|supersu|otarootkeeper|rommanger|busybox)$");
			// getting all applications
			List<ApplicationInfo> apps = pm.getInstalledApplications(PackageManager.GET_META_DATA);

			Iterator<ApplicationInfo> it = apps.iterator();
			while (it.hasNext()) {
				ApplicationInfo info = it.next(); // get info
				// Skip system apps and updated system apps (APKs built into ROMs)
				if ((info.flags & (ApplicationInfo.FLAG_UPDATED_SYSTEM_APP | ApplicationInfo.FLAG_SYSTEM)) == 0) {
					// Does package match SU grouping
					String pkgName = info.packageName;
					// matches() must cover the whole package name. The suffix need not follow a
					// dot: "com.example.supersu" and "a.bsu" both match, but "com.example.su.app"
					// does not.
					Matcher matcher = pattern.matcher(pkgName);
					if (matcher.matches()) {
						suApkInstalled = true;
						m_logger.w("Found an APK requiring rooted device: " + pkgName);
						// Stops at the first match, so only one package name is logged.
						break;
					}
				}
			}

		}
		return suApkInstalled;
	}

	private static boolean isSuInPath() {
		boolean suInPath = false;

		final Map<String, String> envMap = System.getenv();

		if (envMap != null) {
			final String pathEnv = envMap.get("PATH");
			if (pathEnv != null) {

				// For PATH "/system/bin:/system/xbin", this checks /system/bin/su, /system/bin/mu,
				// /system/xbin/su and /system/xbin/mu. There is no break, so every hit is logged.
				String paths[] = pathEnv.split(":");
				for (String path : paths) {
					final String suPathName = path + "/su";
					final File suFile = new File(suPathName);

					final String muPathName = path + "/mu";
					final File muFile = new File(muPathName);

					if (suFile.canExecute()) {
						suInPath = true;
						m_logger.w("Root detection - Found executable SU in path: " + suPathName);
					}
					if (muFile.canExecute()) {
						suInPath = true;
						m_logger.w("Root Detection - Found executable MU in path: " + muPathName);
					}

				}
			}
		}
		return suInPath;
	}

	/**
	 * Clears every sibling of the cache directory, the cache directory included, inside its
	 * parent. Only the entry named "lib" is kept.
	 */
	protected static void wipeData(Context context) {
		File cacheDir = context.getCacheDir();
		File baseDir = new File(cacheDir.getParent());

		if (baseDir.exists()) {
			String[] children = baseDir.list();

			// The lib directory is kept
			for (String child : children) {
				if (!child.equals("lib")) {
					if (!delRecur(new File(baseDir, child))) {
						m_logger.e("Failed to clear " + baseDir.getPath() + File.separator + child);
					}
				}
			}
		}
	}

	/**
	 * Returns false if the path does not exist. For a directory, only its contents are deleted and
	 * the directory itself stays. One failed child makes the result false, but the remaining
	 * children are still attempted. An empty directory returns true.
	 */
	public static boolean delRecur(File fileOrDirectory) {
		if (!fileOrDirectory.exists()) {
			return false;
		}

		if (fileOrDirectory.isFile()) {
			return fileOrDirectory.delete();
		} else if (fileOrDirectory.isDirectory()) {
			boolean childDeletionStatus = true;
			File[] children = fileOrDirectory.listFiles();
			if (children != null) {
				for (File child : children) {
					childDeletionStatus &= delRecur(child);
				}
			}
			return childDeletionStatus;
		}
		// Neither a file nor a directory
		return false;
	}

}
