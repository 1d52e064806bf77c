package com.pelvaro.work.MAM;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.security.GenericSecretVault;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility class for policy related checks such as Network, WiFi, and device root check
 */

public class PolicyCheck
{
	/**
	 * Application Logger
	 */
	private static final Logger m_logger = Logger.getLogger(PolicyCheck.class);

	/**
	 * Check if device is connected to wifi
	 * 
	 * @param context
	 *            Application context
	 * @return true if the wifi network is connected
	 */
	public static boolean isWifiConnected(Context context)
	{
		// A null context yields false.
		boolean isConnected = false;
		ConnectivityManager cm = null;

		if (null != context)
		{
			cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo wifiNetworkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			// No Wi-Fi network info counts as not connected.
			if (wifiNetworkInfo != null)
			{
				isConnected = wifiNetworkInfo.isConnected();
			}

		}
		return isConnected;
	}

	/**
	 * Check if device is connected to authorized wifi
	 * 
	 * @param context
	 *            Application context
	 * @return true if the current SSID is one of the given ones
	 */
	public static boolean isOnAuthorizedInternalWifiNetwork(Context context, String[] wifiProxy)
	{
		// Exact, case-sensitive match; getSSID returns the name in double quotes when it decodes
		// as UTF-8, so entries must match that form.
		WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		if (wifiInfo != null)
		{
			String ssid = wifiInfo.getSSID();

			for (String s : wifiProxy)
			{
				if (s.equals(ssid))
					return true;
			}
		}
		return false;
	}

	/**
	 * A stored SafetyNet result overrides the local checks; the null check keeps the returned
	 * value from being unboxed as null.
	 */
	public static boolean isRooted(Context c)
	{
		// use the SafetyNet result when attestation is enabled and a result is stored
		if (WorkUtils.isSafetyNetAttestEnabled(c) && (null != GenericSecretVault.getSafetyNetBasicIntegrity(c)))
		{
			m_logger.i("Return safetynet root check result");
			return !GenericSecretVault.getSafetyNetBasicIntegrity(c);
		}
		else
		{
			m_logger.i("Run local root check");
			return isRootedLocalCheck(c);
		}
	}

	public static boolean isRootedLocalCheck(Context context)
	{

		/*
		 * Runs the build tag, superuser app and su-in-path checks and logs
		 * their results.
		 */
		StringBuilder sb = new StringBuilder("");

		// All three checks always run so each result is logged, even though only the su check
		// decides.
		boolean isCheckTagsForTest = isTestBuild();
		sb.append(isCheckTagsForTest == true ? "BuildTag Test advisory ----- > is probably rooted" : "BuildTag Test ----- > is NOT rooted");
		sb.append("\n");

		boolean isCheckSuperUserApkExists = isSuperUserAppInstalled(context);
		sb.append(isCheckSuperUserApkExists == true ? "SuperUser APKs Test advisory ---- > is probably rooted"
				: "SuperUser APKs Test ---- > is NOT rooted");
		sb.append("\n");

		boolean isSuInPath = isSuInPath();
		sb.append(isSuInPath == true ? "su In Path Test --- > is rooted" : "su In Path Test --- > is NOT rooted");
		sb.append("\n");
		m_logger.d(sb.toString());

		/*
		 * Only the su check decides; the other two checks are advisory.
		 */
		return isSuInPath;
	}

	/*
	 * Check if the current build is signed with test keys.
	 * 
	 * @return true - if the build tags contain "test-keys"
	 */
	private static boolean isTestBuild()
	{
		String tags = Build.TAGS;
		// Build.TAGS may be null.
		if (tags != null && tags.contains("test-keys"))
		{
			return true;
		}
		else
			return false;
	}

	/**
	 * Check if Superuser.apk exists or a user installed app with a root
	 * related package name is present
	 * 
	 * @return true if such an app was found
	 */
	private static boolean isSuperUserAppInstalled(Context context)
	{
		File superuser = new File("/system/app/Superuser.apk");
		if (superuser.exists())
		{
			return true;
		}

		PackageManager pm = context.getPackageManager();
		/*
		 * Package names of known root related apps
		 */
		String writeSuperuserPermissions = "[\\w\\.]+(unrooting4nakyup|hidemyroot|superuser|su|supersu|otarootkeeper|rommanger|busybox)$";
		Pattern p = Pattern.compile(writeSuperuserPermissions);

		List<ApplicationInfo> appInformation = pm.getInstalledApplications(PackageManager.GET_META_DATA);
		for (ApplicationInfo ai : appInformation)
		{
			int apiFlags = ai.flags;

			// Only user-installed packages count, neither system apps nor updated system apps.
			if ((apiFlags & ApplicationInfo.FLAG_SYSTEM) == 0 && (apiFlags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0)
			{
				// Found a user installed APK
				String apkIdentifier = ai.packageName;

				Matcher matchPattern = p.matcher(apkIdentifier);

				if (matchPattern.matches())
				{
					m_logger.d("Found an APK requiring rooted device: " + apkIdentifier);
					return true;
				}
			}
		}

		return false;

	}

	/**
	 * Check if an executable su or mu exists in a PATH directory
	 * 
	 * @return true if one was found
	 */
	private static boolean isSuInPath()
	{
		Map<String, String> env = System.getenv();
		if (null != env)
		{
			String path = env.get("PATH");
			if (null != path)
			{
				boolean isSu = false;
				// A PATH of "/sbin:/system/bin" checks /sbin/su, /sbin/mu, /system/bin/su and
				// /system/bin/mu; an empty segment checks /su and /mu.
				String[] pathStr = path.split(":");
				for (String strLoopVar : pathStr)
				{
					String suPath = strLoopVar + "/su";
					File suFile = new File(suPath);
					String muPath = strLoopVar + "/mu";
					File muFile = new File(muPath);

					// The loop does not stop at the first hit, so every match is logged.
					if (suFile.canExecute())
					{
						m_logger.d("Root detection - Found executable SU in path: " + suPath);
						isSu = true;
					}
					if (muFile.canExecute())
					{
						m_logger.d("Root Detection - Found executable MU in path: " + muPath);
						isSu = true;
					}

				}
				return isSu;
			}
		}

		return false;
	}

}
