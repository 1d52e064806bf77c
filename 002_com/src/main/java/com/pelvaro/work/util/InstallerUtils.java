package com.pelvaro.work.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.pelvaro.work.deliveryservices.utilities.DSHttpResponse;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.util.versionspecific.ICSHelper;
import com.tellelin.Util;

import java.io.File;

import org.apache.http.Header;

public class InstallerUtils {
	public static final String APK_EXT = ".apk";
	public static final String PNG_EXT = ".png";
	public static final String APK_DATA_TYPE = "application/vnd.android.package-archive";


	private static final Logger m_logger = Logger.getLogger(InstallerUtils.class);

	/**
	 * This function determines whether the setting for
	 * allowing non-market apps is enabled or not
	 * @param ctx
	 * @return true if non-market apps are allowed as this setting is enabled, else false
	 */
	public static boolean IsInstallOfNonMarketAppsEnabled(Context ctx) {
		int nonMarketKey = 0;

		if (Util.ATLEAST_OREO) {
			return ctx.getPackageManager().canRequestPackageInstalls();
		} else {
			nonMarketKey = Settings.Secure.getInt(ctx.getContentResolver(),
					Settings.Secure.INSTALL_NON_MARKET_APPS,0);
		}


		if (nonMarketKey == 1)
			return true;
		else
			return false;
	}
	
	/**
	 * This function opens the settings screen for installing
	 * apps from non-market sources.
	 * @param activity
	 */
	public static void EnableInstallOfNonMarketApps(Activity activity) {
		try {
			Intent intent = new Intent();

			if (Util.ATLEAST_OREO) {
				m_logger.d("Android O or above");
				intent.setAction(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
				intent.setData(Uri.parse(String.format("package:%s", "com.tellelin")));
			} else {
				intent.setAction(Settings.ACTION_SECURITY_SETTINGS);
			}

			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			m_logger.d("Activity Not Found - Go and Manually do the settings");
		}
	}

	/**
	 * Installs an application given the exact path of
	 * the app file.
	 *
	 * @param ctx
	 * @param pathOfAppToInstall
	 */
	public static void InstallApplication(Activity ctx,
			String pathOfAppToInstall, String packageName, int requestCode) {
		
		ICSHelper.launchInstaller(ctx, new File(pathOfAppToInstall), packageName, requestCode);
		
		m_logger.d("InstallApplication : Package installer Called for "
				+ packageName);
		
	}
	
	/**
	 * 
	 * This method only performs a basic check of the file path
	 * containing .apk and of the file existing.
	 * 
	 * @param downloadedFilePath
	 * @return true if the file exists
	 */
	public static boolean isApkExists(String downloadedFilePath) {
		boolean isApkExists = false;
		
		if(downloadedFilePath != null && downloadedFilePath.contains(InstallerUtils.APK_EXT)) {
			File f = new File(downloadedFilePath);
			isApkExists = f.exists();
		}
		
		return isApkExists;
	}

	public static boolean isDownloadedFileApk(DSHttpResponse response) {
		if (response != null) {
			Header disposition = response.getFirstHeader("Content-Disposition");
			if (disposition != null) {
				String fileName = disposition.getValue();
				if (fileName != null) {
					if (fileName.contains(InstallerUtils.APK_EXT))
						return true;
				}
			}
		}
		return false;
	}
}
