/*
 * Static helpers that open a URL in a separate browser app through that app's own view action,
 * show a short centered toast, and look up the browser's package id through PackageManagerUtils.
 * launchWebViewInWorxWeb returns whether the launch succeeded and shows the same error toast on
 * each failure path.
 */
package com.pelvaro.work.webview;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.pelvaro.work.log.Logger;
import com.pelvaro.work.util.PackageManagerUtils;
import com.tellelin.R;

public class WebViewLauncherUtils {

	public final static String WORK_WEB_PACKAGE_NAME = "com.pelvaro.browser";

	public final static String WORK_WEB_PLAY_STORE_PACKAGE_NAME = "com.pelvaro.browser.droid";

	private static final Logger m_logger = Logger.getLogger(WebViewLauncherUtils.class);

	private static final String WORK_WEB_VIEW_INTENT_ACTION_VIEW = "com.pelvaro.browser.intent.action.VIEW";

	/**
	 * Only URLs that URLUtil accepts are sent. The intent is browsable and carries the caller's
	 * package name as the browser application id extra. The result is true only when startActivity
	 * returned without throwing.
	 */
	public static boolean launchWebViewInWorxWeb(Activity activity, String url) {
		boolean result = false;
		if (URLUtil.isValidUrl(url)) {
			Uri uri = null;

			try {
				uri = Uri.parse(url);
				Intent intent = new Intent(WORK_WEB_VIEW_INTENT_ACTION_VIEW, uri);
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				intent.putExtra("com.android.browser.application_id",
						activity.getPackageName());
				// setFlags replaces any flags already on the intent, leaving only
				// CLEAR_WHEN_TASK_RESET.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				activity.startActivity(intent);
				result = true;
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
				showToastCore(activity, activity.getResources().getString(R.string.errorStartingUrl));
			} catch (NullPointerException e) {
				e.printStackTrace();
				showToastCore(activity, activity.getResources().getString(R.string.errorStartingUrl));
			}
		} else {
			showToastCore(activity, activity.getResources().getString(R.string.errorStartingUrl));
		}

		return result;
	}

	public static void showToastCore(Context context, String text) {
		Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/**
	 * Delegates to PackageManagerUtils with the store package name constant; the returned id
	 * depends on that helper.
	 */
	public static String getCustomSecureWebPackageId(Context context) {
		return PackageManagerUtils.getCustomPackageName(context, WORK_WEB_PLAY_STORE_PACKAGE_NAME);
	}

}
