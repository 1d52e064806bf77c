/*
 * Sends Android intents that open a store listing, the system install screen or the uninstall
 * screen for a package. Each method logs and returns quietly when the context is null. Otherwise
 * it lets startActivity throw ActivityNotFoundException to the caller when no installed app
 * handles the intent.
 */
package com.pelvaro.xmhl;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * 使用Android机制安装和卸载
 */
public class Installer {

	private static final String TAG = "XMHL:Installer";

	protected static void goToPlayStore(Context context, String packageName) throws ActivityNotFoundException {

		if (context == null) {
			Log.d(Installer.TAG, "Received null context for goToPlayStore()");
			return;
		}

		Log.d(Installer.TAG, "goToPlayStore: " + packageName);

		Intent go = new Intent(Intent.ACTION_VIEW);
		go.setData(Uri.parse("market://details?id=" + packageName));
		// FLAG_ACTIVITY_NEW_TASK lets an application or service context, not only an Activity,
		// start the store screen.
		go.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(go);
	}

	protected static void goToPlayStoreForSecureHub(Context context) throws ActivityNotFoundException {
		goToPlayStore(context, "com.tellelin");
	}

	protected static void goToPlayStoreForReceiver(Context context) throws ActivityNotFoundException {
		goToPlayStore(context, "com.pelvaro.Receiver");
	}

	protected static void goToStore(Context context, Uri apkOrAppUri) throws ActivityNotFoundException {

		if (context == null) {
			Log.d(Installer.TAG, "Received null context for goToStore()");
			return;
		}

		Log.d(Installer.TAG, "goToStore() Uri: " + apkOrAppUri);

		// The Uri is passed on as given, and unlike the store and uninstall intents no
		// FLAG_ACTIVITY_NEW_TASK is added.
		Intent install = new Intent(Intent.ACTION_INSTALL_PACKAGE);
		install.setData(apkOrAppUri);
		context.startActivity(install);
	}

	protected static void uninstall(Context context, String packageName) throws ActivityNotFoundException {

		if (context == null) {
			Log.d(Installer.TAG, "Received null context for uninstall()");
			return;
		}

		Intent uninstall = new Intent(Intent.ACTION_UNINSTALL_PACKAGE);
		// The package scheme names the app to remove, so uninstall(ctx, "com.tellelin") sends the
		// Uri package:com.tellelin.
		String packageURI = "package:" + packageName;
		uninstall.setData(Uri.parse(packageURI));
		uninstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		Log.i(Installer.TAG, "Uninstall sending Intent = " + uninstall);
		context.startActivity(uninstall);
	}

	protected static void uninstallSecureHub(Context context) throws ActivityNotFoundException {
		uninstall(context, "com.tellelin");
	}
}
