/*
 * Applies browser settings either inside a Knox container or on the device. In a container, two
 * browser packages are enabled or disabled through Container, and the container's BrowserPolicy is
 * fetched only when the browser stays enabled. On the device, the Android browser is enabled or
 * disabled through ApplicationPolicy and the device BrowserPolicy is used. When the browser is not
 * disabled, each allow flag is negated before it is passed to its setter, and the HTTP proxy is
 * set only when the Knox API level is at least 14.
 */
package com.tellelin.samsungmdm;

import android.content.Context;

import com.pelvaro.work.log.Logger;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.browser.BrowserPolicy;

/**
 * Browser settings.
 */

public class Browser {
	static Logger logger = Logger.getLogger("samsungmdm.Browser");

	/**
	 * With isContainer and isDisabled both true, bp stays null, and the settings block is skipped
	 * by the same isDisabled test. The method throws if the Knox API is unavailable or no
	 * container browser policy is returned.
	 */
	@SuppressWarnings("deprecation")
	public static void configure(Context context, boolean isContainer,
			boolean isDisabled, boolean allowPopupWindow, boolean allowJavaScript,
			boolean allowCookies, boolean allowAutoFill,
			boolean forceFraudWarning, String allowPopupWindowDomain,
			String blockPopupWindowDomain, String httpProxy) throws Exception {

		EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
		ApplicationPolicy ap = edm.getApplicationPolicy();
		BrowserPolicy bp = null;

		if (isContainer) {
			if (!Check.haveKnoxAPI(context))
				throw new Exception("Knox API not available");

			// Failures to toggle either package are only logged by enable; configuration continues
			// regardless.
			enable(context, "com.android.browser", !isDisabled);
			enable(context, "com.sec.android.app.sbrowser", !isDisabled);
			if (!isDisabled) {
				bp = Container.getBrowser(context);
				if (bp == null) {
					throw new Exception("Knox container not available");
				}
			}
		} else {
			bp = edm.getBrowserPolicy();
			if (isDisabled) {
				ap.disableAndroidBrowser();
			} else {
				ap.enableAndroidBrowser();
			}
		}

		if (!isDisabled) {
			// Example: allowJavaScript true passes false to setJavaScriptSetting.
			// forceFraudWarning is the one setting passed through without negation.
			bp.setPopupsSetting(!allowPopupWindow);
			bp.setJavaScriptSetting(!allowJavaScript);
			bp.setCookiesSetting(!allowCookies);
			bp.setAutoFillSetting(!allowAutoFill);
			bp.setForceFraudWarningSetting(forceFraudWarning);

			if (Version.getKnoxAPILevel(context) >= 14) {
				bp.setHttpProxy(httpProxy);
			}
		}

	}

	/**
	 * Turns any exception from Container.enableApp into a logged false, so one missing package
	 * cannot abort configure.
	 */
	private static boolean enable(Context context, String pname, boolean state) {

		try {
			Container.enableApp(context, pname, state);
			return true;
		} catch (Exception e) {
			logger.d(pname + " " + e.getMessage());
			return false;
		}
	}
}
