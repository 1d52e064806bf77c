/*
 * Runs one shell service command as soon as the object is built: code 2 installs an app, codes 0
 * and 3 open the Shell activity, and any other code is refused. Play Store links go through Google
 * Play. Other installs need this agent to be an active device admin and use the first vendor API
 * found, in the order Samsung, Amazon, Fujitsu, Zebra, falling back to PackageInstallation.
 * Results go back over shtpShell as Response packets, and any exception ends in a status 1 reply
 * carrying the command's reference.
 */
package com.tellelin.manager;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.pelvaro.work.EMM.EMMUtil;
import com.pelvaro.work.analytics.AnalyticsHelper;
import com.pelvaro.work.common.Constants;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.log.Logger;
import com.melveren.npcommon.DynamicDataHandler;
import com.melveren.npcommon.ServicesEnumeration;
import com.melveren.npcommon.services.ShellCommand;
import com.melveren.npcommon.services.ShellServiceHandler;
import com.tellelin.Util;
import com.tellelin.communication.Response;
import com.tellelin.communication.SHTP;
import com.tellelin.configuration.AdminFunction;
import com.tellelin.configuration.FileTransfer;
import com.tellelin.configuration.PackageInstallation;
import com.tellelin.configuration.Shell;
import com.tellelin.monitor.Monitor;
import com.tellelin.samsungmdm.Apps;
import com.tellelin.samsungmdm.Check;
import com.tellelin.samsungmdm.Container;
import com.tellelin.zebramdm.Profile;

import java.io.File;

public class ManagerShell {
	static Logger logger = Logger.getLogger("ManagerShell");
	private SHTP shtpShell = null;
	private DynamicDataHandler ddhShell = null;
	private Context ctxShell = null;

	/**
	 * The constructor does all the work: manager() runs here, so the three fields must be set
	 * before it.
	 */
	public ManagerShell(Context ctx, SHTP shtp, DynamicDataHandler ddh) {
		this.shtpShell = shtp;
		this.ddhShell = ddh;
		this.ctxShell = ctx;
		manager();
	}

	private void manager() {
		ShellCommand shellCommand = ((ShellServiceHandler) ddhShell.getDataHandler()).getCommand();
		try {

			if (shellCommand.getCommandCode() == 2) {
				String parameters;

				// expand variables in the parameters if requested
				if (shellCommand.isExpandParameter()) {
					parameters = FileTransfer.replaceVariables(ctxShell, shellCommand.getParameters());
				} else {
					parameters = shellCommand.getParameters();
				}
				// On Nougat and later, an APK requested from the private data
				// area is taken from Constants.apkFilePath instead
				if (Util.ATLEAST_NOUGAT && parameters.startsWith(Monitor.getAppContext().getFilesDir().getParent()) && parameters.endsWith(".apk")) {
					logger.d("requested file path is in private data area, now change it to private fileDir");
					// Keeps only the last path segment with its slash, e.g. <dataDir>/files/a.apk
					// becomes Constants.apkFilePath + "/a.apk".
					parameters = Constants.apkFilePath + parameters.substring(parameters.lastIndexOf("/"));
				}
				String packageName = shellCommand.getData();
				logger.d("installing " + packageName + " from " + parameters + " uninstallable=" + shellCommand.isUninstallable() + " delete=" + shellCommand.isDeleteFile());

				DevicePolicyManager dpm = (DevicePolicyManager) ctxShell.getSystemService(Context.DEVICE_POLICY_SERVICE);
				ComponentName componentName = new ComponentName(ctxShell, AdminFunction.class);

				// Any URL scheme except one starting with "file" is treated as a Play Store link;
				// file URLs and plain paths fall through to the admin branches.
				if (packageName.contains("://") && !packageName.startsWith("file")) {
					// apps deployed from Google Play
					boolean isAppInstalled = false;
					PackageManager packMan = ctxShell.getPackageManager();
					String appPackageName = null;
					if (packageName.startsWith("market://details?id=")) {
						appPackageName = packageName.substring(20);
					}
					try {
						packMan.getPackageInfo(appPackageName, 0);
						isAppInstalled = true;
					} catch (Exception ignore) {
						// This means package is not installed
					}
					// A first request for a missing app records it as pending with the command's
					// reference and sends no reply; a repeat request, or one for an installed app,
					// takes the else branch.
					if (!isAppInstalled && !WorkUtils.isGooglePlayAppAddedToSharedPreferences(ctxShell, appPackageName)) {
						logger.d("Add pending installation Google Play app " + appPackageName + " to SharedPreferences");
						WorkUtils.addGooglePlayAppToSharedPreferences(ctxShell, appPackageName, shellCommand.getReference());
						// In case the device is not AFW (Android for Work)
						// enrolled, show the app in the Play Store activity
						if (!EMMUtil.isAFWEnrolled(ctxShell)) {
							Intent playStoreIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(packageName));
							playStoreIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							ctxShell.startActivity(playStoreIntent);
						}
					} else {
						// Only an installed app gets a status 0 reply; the pending entry is
						// cleared either way, so a still-missing app is recorded again on the next
						// request.
						if (isAppInstalled) {
							new Response(shtpShell, ServicesEnumeration.NPC_SHELL, 0, shellCommand.getReference());
							logger.d("SHTP response sent for successful installation of " + appPackageName);
						}
						if (WorkUtils.isGooglePlayAppAddedToSharedPreferences(ctxShell, appPackageName)) {
							WorkUtils.removeGooglePlayAppFromSharedPreferences(ctxShell, appPackageName);
							logger.d("Removed pending installation for Google Play app " + appPackageName + " from SharedPreferences");
						}
					}

				} else if (dpm.isAdminActive(componentName)) {
					if (Check.haveSamsungAPI(ctxShell)) {
						boolean onKnox = shellCommand.isApplyOnContainer();
						if (onKnox) {
							if (!Check.haveKnoxAPI(ctxShell)) {
								// Status 4 is returned when installing into the Knox container is
								// asked for but the Knox API is absent; return skips both the
								// install and the generic status 1 reply.
								new Response(shtpShell, ServicesEnumeration.NPC_SHELL, 4, shellCommand.getReference());
								logger.w("KNOX not available");
								return;
							}

							if (!Container.exists(ctxShell)) {
								Container.create(ctxShell);
							}
						}
						Apps.install(ctxShell, parameters, packageName, shellCommand.isUninstallable(), shellCommand.isDeleteFile(), onKnox);
						// Status 0 is sent as soon as Apps.install returns; an exception from it
						// goes to the catch and yields status 1.
						new Response(shtpShell, ServicesEnumeration.NPC_SHELL, 0, shellCommand.getReference());
					} else if (com.tellelin.amazonmdm.Check.haveAmazonAPI(ctxShell)) {
						// This branch and the Fujitsu one send no Response here; the command and,
						// for Amazon, shtpShell are passed on.
						com.tellelin.amazonmdm.Apps.install(ctxShell, shtpShell, parameters, shellCommand);
					} else if (com.tellelin.fujitsumdm.Check.haveFujitsuAPI(ctxShell)) {
						shellCommand.setPath(parameters);
						com.tellelin.fujitsumdm.Apps.install(parameters, shellCommand);
					} else if (com.tellelin.zebramdm.Check.haveZebraAPI(ctxShell)) {
						logger.d("path= " + parameters);
						shellCommand.setPath(parameters);
						// parameters is reassigned above, so it is not effectively final and
						// cannot be captured by the listener; this copy can.
						String path = parameters;
						// Only the text before the first ";" is used as the package name, e.g.
						// "com.a.b;x" gives "com.a.b"; the reply is sent from the listener's
						// onResult rather than here.
						Profile.process(com.tellelin.zebramdm.Apps.build(parameters, packageName.split(";")[0]), new Profile.Listener() {
							public void onResultXml(String result) {
							}

							public void onResult(int code) {
								// The Zebra result code is sent unchanged as the status; it counts
								// as success only when it equals the ordinal of ERROR_SUCCESS.
								Response.build(shtpShell, ServicesEnumeration.NPC_SHELL).withReference(shellCommand.getReference()).withStatus(code).withPostPacket(true).send();
								if (Profile.Result.ERROR_SUCCESS.ordinal() == code) {
									PackageInstallation.setManaged(ctxShell, packageName);
									AnalyticsHelper.sendCustomEvent("appInstall", "install", "zebraSuccess");
								} else {
									AnalyticsHelper.sendCustomEvent("appInstall", "install", "zebraFailed");
								}
								try {
									if (shellCommand.isDeleteFile()) {
										(new File(path)).delete();
									}
								} catch (Exception e) {
									logger.w("", e);
								}
							}
						});
					} else {
						PackageInstallation.request(ctxShell, packageName, shellCommand.getReference(), parameters, shellCommand.isDeleteFile());
					}
				} else {
					// Caught below, so an inactive admin yields a status 1 reply.
					throw new Exception("Could not install apps (agent is not an admin)");
				}
			} else if (shellCommand.getCommandCode() == 0 || shellCommand.getCommandCode() == 3) {

				// Unlike code 2, the path here always has its variables expanded;
				// FLAG_ACTIVITY_NEW_TASK is needed because the context need not be an Activity.
				Intent intent = new Intent(ctxShell.getApplicationContext(), Shell.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("commandCode", shellCommand.getCommandCode());
				intent.putExtra("path", FileTransfer.replaceVariables(ctxShell, shellCommand.getPath()));
				intent.putExtra("reference", shellCommand.getReference());
				ctxShell.startActivity(intent);
			} else {
				throw new Exception("Unknown shell command " + shellCommand.getCommandCode());
			}

		} catch (Exception e) {
			logger.w("", e);
			new Response(shtpShell, ServicesEnumeration.NPC_SHELL, 1, shellCommand.getReference());
		}
	}

}
