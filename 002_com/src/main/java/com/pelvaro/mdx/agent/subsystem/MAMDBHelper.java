/*
 * Resolves which managed app is calling the agent and builds the data returned to it, using the
 * app database, PackageManager and the agent's profile, application and auth APIs. A caller's
 * identity comes from the Binder uid, narrowed by pid when one uid has several packages. A package
 * is accepted only if one certificate hash PackageManager reports for it is also stored in the
 * database, and that check yields its profile id. Bundle builders then merge database rows, live
 * application and profile state, location and auth state into one Bundle, and install/uninstall
 * helpers keep the installer and installed tables in step.
 */
package com.pelvaro.mdx.agent.subsystem;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelvaro.MAM.Android.ManagedAppHelper.Interface.MAMAppInfo;
import com.pelvaro.mdx.agent.Logger;
import com.pelvaro.mdx.agent.interfaces.MDXApplication;
import com.pelvaro.mdx.agent.interfaces.MDXApplicationInfo;
import com.pelvaro.mdx.agent.interfaces.MDXProfileInfo;
import com.pelvaro.mdx.agent.subsystem.broadcasts.PackageBroadcastHandler;
import com.pelvaro.mdx.agent.subsystem.database.dao.MobileAppManagement;
import com.pelvaro.mdx.agent.subsystem.database.helpers.MDXUserDictionary;
import com.pelvaro.mdx.agent.subsystem.database.helpers.MamAppInstallHelper;
import com.pelvaro.mdx.agent.subsystem.database.helpers.MobileAppInstalledSignaturesHelper;
import com.pelvaro.mdx.agent.subsystem.database.helpers.MobileAppManagementHelper;
import com.pelvaro.mdx.agent.vpn.VpnServiceMessenger;
import com.pelvaro.mdx.lib.PolicyParser;
import com.pelvaro.work.MAM.GeofenceUtils;
import com.pelvaro.work.MAM.MAMProvider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MAMDBHelper {
	/**
	 * Marker looked for in the parent folder name of an APK; deleteFiles removes that folder only
	 * when its name contains this text.
	 */
	public static final String MAM_APK = "mamapk_";
	private static final Logger m_logger = Logger.getLogger(MAMDBHelper.class);

	/**
	 * Returns the profile id stored for the package, but only after its PackageManager
	 * certificates match the stored signatures; -1 means the check failed, and callers such as
	 * getAuthorizedPackageFromDb treat -1 as not authorized.
	 */
	public static int getProfileId(SQLiteDatabase db, PackageManager pm, String pkgName) {
		if (isAppSignaturesMatch(pm, db, pkgName)) {
			return MobileAppManagementHelper.getMamAppProfileIdFromDb(db, pkgName);
		} else {
			m_logger.w("MDXApplication " + pkgName + " failed the signature check");
		}
		return -1;
	}

	/**
	 * Turns each signing certificate of the package into an int hash, so they can be compared with
	 * the integers kept in the signatures table. Returns null when the package is unknown or has
	 * no signatures; a signature that fails to parse leaves its slot in the array null.
	 */
	public static Integer[] getCertsFromPM(PackageManager pm, String pkgName) {

		Integer[] certIds = null;
		PackageInfo pkgInfo = null;

		try {
			// NameNotFoundException is dropped here; pkgInfo then stays null and the null branch
			// below logs it.
			pkgInfo = pm.getPackageInfo(pkgName, PackageManager.GET_SIGNATURES);

		} catch (PackageManager.NameNotFoundException e) {

		}

		if ((pkgInfo == null) || (pkgInfo.signatures == null) || (pkgInfo.signatures.length == 0)) {
			m_logger.d("Package is not known by PackageManager = " + pkgName);

		} else {
			int ix = 0;
			certIds = new Integer[pkgInfo.signatures.length];
			try {
				CertificateFactory cf = CertificateFactory.getInstance("X509");

				for (Signature sig : pkgInfo.signatures) {

					byte[] sigBytes = sig.toByteArray();

					InputStream certstream = new ByteArrayInputStream(sigBytes);

					try {
						X509Certificate cert = (X509Certificate) cf.generateCertificate(certstream);

						// generate the hash of the Android application cert
						byte[] certBlob = cert.getEncoded();
						// Position-weighted sum of the signed encoded bytes, wrapping silently on
						// int overflow; for bytes 0x30, 0x82, 0x01 it gives 0x30*0 + (-126)*1 +
						// 1*2 = -124. The first byte always has weight 0, and
						// setupMDMAppEntriesInDb stores hashes of this form, so any change here
						// breaks matching with existing rows.
						int certHash = 0;
						for (int i = 0, certIx = 0; i < certBlob.length; i++, certIx++) {
							certHash += certBlob[i] * certIx;
						}
						certIds[ix++] = certHash;

					} catch (CertificateException ce) {
						m_logger.e("Parsing error trying to generate x509 cert from Android application cert");
						m_logger.e(sig.toString());
					}

				} // end of for loop for pkgInfo.signatures

			} catch (CertificateException e) {
				m_logger.c("Parsing error trying to generate x509 cert", e);
			}
		}
		return certIds;
	} // end of function where we retrieve certs for a pkg from pm

	/**
	 * True when at least one hash from getCertsFromPM is also in the package's stored signature
	 * list; any one shared hash is enough, and an empty list on either side gives false.
	 */
	public static boolean isAppSignaturesMatch(PackageManager pm, SQLiteDatabase db, String pkg) {
		boolean bMatch = false;

		Integer[] installedSigs = getCertsFromPM(pm, pkg);

		if ((installedSigs == null) || (installedSigs.length <= 0)) {
			m_logger.w("Could not get any signatures from Package Manager for package=" + pkg);

		} else {
			// we did get some signatures

			// now retrieve the signatures from the db
			List<Integer> dbSigs = MobileAppInstalledSignaturesHelper.getMobileAppSignatures(db, pkg);

			if ((dbSigs == null) || (dbSigs.size() <= 0)) {

				m_logger.w("Could not get any installed signatures for package=" + pkg);
			} else {

				// we have signatures in both cases; check for a match

				dataCompare: for (Integer installedSig : installedSigs) {
					if (dbSigs.contains(installedSig)) {
						bMatch = true;
						break dataCompare;
					}
				}
			}
		}

		return bMatch;
	}

	/**
	 * Checks each package that the current Binder caller may belong to and returns the first one
	 * that passes getProfileId, or null when none does. It must run on a Binder thread during an
	 * incoming call, because getCallingAppPackages reads the calling uid and pid.
	 */
	public static String getAuthorizedPackageFromDb(Context context, SQLiteDatabase db) {

		String authPkg = null;
		PackageManager packageManager = context.getPackageManager();
		String[] pkgArray = getCallingAppPackages(context);

		if ((pkgArray == null) || (pkgArray.length <= 0)) {

			m_logger.w("getAuthorizedPackageFromDb: No package names to search");

		} else {
			for (String pkg : pkgArray) {
				int runningProfileId = getProfileId(db, packageManager, pkg);
				if (runningProfileId != -1) {
					authPkg = pkg;
					break;
				}
			}

			if (TextUtils.isEmpty(authPkg)) {
				m_logger.w("getAuthorizedPackageFromDb: searched " + pkgArray.length + " packages without a match");
			}
		}

		return authPkg;
	}

	public static String[] getApplicationPackagesFromUid(Context context, int uid) {
		return context.getPackageManager().getPackagesForUid(uid);
	}

	/**
	 * Returns the package list of the running process with this pid, or null when the pid is the
	 * agent's own, is not running, or Activity Manager gives no process list.
	 */
	public static String[] getApplicationPackagesFromPid(Context ctx, int pid) {
		ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
		String[] pkgs = null;
		List<ActivityManager.RunningAppProcessInfo> procs = am.getRunningAppProcesses();

		if (procs != null) {
			int myPid = android.os.Process.myPid();

			// During a local call the Binder calling pid is this process, so the agent's own
			// packages are never returned as the caller's.
			if (pid != myPid) {

				for (ActivityManager.RunningAppProcessInfo pinfo : procs) {

					if (pinfo.pid == pid) {
						pkgs = pinfo.pkgList;
						break;
					}
				}
			} else {
				m_logger.d("Calling pid is my pid = " + myPid);
			}
		} else {
			m_logger.e("didn't get any processes from Activity Manager");
		}

		return pkgs;
	}

	/**
	 * Never returns null: failures give an empty array. When the calling uid maps to one package
	 * that package is used as is; for a shared uid the list is cut down to packages also loaded in
	 * the calling pid, e.g. uid packages {a, b, c} and pid packages {b} give {b}.
	 */
	public static String[] getCallingAppPackages(Context ctx) {
		String[] retPkgs = null;
		int binderUid = Binder.getCallingUid();
		List<String> retList = new ArrayList<String>();

		String[] pkgs = getApplicationPackagesFromUid(ctx, binderUid);
		if ((pkgs == null) || (pkgs.length <= 0)) {
			m_logger.e("getCallingAppPackages: Got no package names from Uid");
		} else {
			if (pkgs.length > 1) {
				// try to correlate to pid
				m_logger.w("getCallingAppPackages: Got more than 1 package from Uid");
				int binderPid = Binder.getCallingPid();

				List<String> uidPkgs = new ArrayList<String>();
				uidPkgs.addAll(Arrays.asList(pkgs));

				String[] pidPkgs = getApplicationPackagesFromPid(ctx, binderPid);
				if ((pidPkgs == null) || (pidPkgs.length <= 0)) {
					m_logger.e("getCallingAppPackages: Got no package names from Pid");
				} else {

					// retainAll keeps the uid order, so the first entry that
					// getAuthorizedAppPackage picks follows the uid list.
					uidPkgs.retainAll(Arrays.asList(pidPkgs));
					retList.addAll(uidPkgs);
				}
			} else {
				retList.add(pkgs[0]);
			}
		}

		retPkgs = retList.toArray(new String[retList.size()]);
		return retPkgs;
	}

	public static int getApplicationInfo(Context ctx, String pkgName, SQLiteDatabase db, Bundle bundle) {
		// by default user entropy support is not checked
		return getApplicationInfoWithUECheck(ctx, pkgName, db, bundle, false);
	}

	/**
	 * Returns the profile id from the package's database row and fills the bundle, or returns -1
	 * and leaves the bundle unchanged when no row is found. Profile and application lookups may
	 * each fail; their exceptions are logged and the matching bundle fields are skipped.
	 */
	public static int getApplicationInfoWithUECheck(Context ctx, String pkgName, SQLiteDatabase db, Bundle bundle, boolean checkUESupport) {
		int profileid = -1;
		MAMPackageInfo mampkgInfo = new MAMPackageInfo();
		if (MAMDBHelper.readInfoFromPackageCursor(ctx, pkgName, db, mampkgInfo)) {
			profileid = mampkgInfo.profileId;

			PolicyParser pp = new PolicyParser(mampkgInfo.policies);

			MDXApplicationInfo applicationInfo = null;
			MDXProfileInfo profileInfo = null;
			try {
				profileInfo = MDXAgent.agent.profileAPIs().getProfileInfo(profileid);
			} catch (Exception e) {
				m_logger.e("Exception thrown from getProfileInfo", e);
			}

			try{
				applicationInfo = MDXAgent.agent.applicationAPIs().getMDXApplicationInfo(ctx, profileid, pkgName, mampkgInfo.resourceID, pp);
			} catch (Exception e) {
				m_logger.e("Exception thrown from getMDXApplicationInfo", e);
			}

			if (applicationInfo != null) {
				// The app counts as upgrading if either the install table has it in progress or
				// the agent reports an upgrade.
				mampkgInfo.isUpgrading = (MamAppInstallHelper.isAppInstalling(db, pkgName)) || (applicationInfo.bIsUpgrading);
				mampkgInfo.bVpnRequired = applicationInfo.bVPNEnabled;
				mampkgInfo.subState = applicationInfo.subscriptionState;
				mampkgInfo.isCrashReportingEnabled = applicationInfo.bIsCrashReportingEnabled;
				mampkgInfo.isLoggingEnabled = applicationInfo.bIsLoggingEnabled;
				mampkgInfo.mamAppState = applicationInfo.appState;
				mampkgInfo.xmSupportEmailAddress = applicationInfo.xmSupportEmailAddress;
			}

			// VpnRequired in the bundle ends up true only when the app needs VPN and the VPN
			// service is not on the preferred gateway for the app's policy FQDN; in that case the
			// service is stopped first. When already connected the flag is cleared.
			if (mampkgInfo.bVpnRequired) {
				if (!(VpnServiceMessenger.instance().isConnectedToPreferredGateway(mampkgInfo.profileId, pp.getAuthenticationAGFQDN()))) {
					VpnServiceMessenger.instance().stopVPNService();
				} else
					mampkgInfo.bVpnRequired = false;
			}

			if (profileInfo != null) {
				bundle.putLong("InactivityTimer", profileInfo.inactivityTimer);
				bundle.putString("NetworkLocation", profileInfo.networkLocation);
				bundle.putLong("ContainerSelfDestructPeriod", profileInfo.containerSelfDestructPeriod);
				bundle.putLong("MobileAppAggregation", profileInfo.mobileAppAggregation);
				bundle.putString("StoreID", profileInfo.storeId);
				bundle.putBoolean("BlockDnsFromUnmanagedAppInFullVpn", profileInfo.bBlockDNSFromUnmanagedAppInFullVPN);
				bundle.putBoolean("GatewaySupportsFullVpn", profileInfo.gatewaySupportsFullVpn);
				bundle.putString("ADDRESS", profileInfo.AGAddress);
				bundle.putString("appResourceId", mampkgInfo.resourceID);
				bundle.putString("deviceId", profileInfo.deviceId);
				bundle.putString("deviceToken", profileInfo.deviceToken);
				bundle.putString("deviceName", profileInfo.deviceName);
				bundle.putString("athenaAuthDomain", profileInfo.athenaAuthDomain);

				// These two values must be set before addPackageInfoToBundle below, which copies
				// them as LastStateCheckTime and DeviceState.
				mampkgInfo.lastStateCheck = profileInfo.lastDeviceCheckTime;
				mampkgInfo.devState = profileInfo.deviceState;
			} else {
				m_logger.e("Failed to get Profile Info for profileID = " + profileid);
			}

			// Runs after the application and VPN fields above are settled, because it copies them
			// from mampkgInfo.
			addPackageInfoToBundle(db, ctx, mampkgInfo, bundle, pkgName);

			GeofenceUtils.getLocationBundle(ctx, bundle);

			getAuthState(ctx, mampkgInfo.profileId, db, bundle);

			if (checkUESupport)
				UserEntropyHelper.checkUserEntropySupport(ctx, pkgName, bundle, pp);
		}

		return profileid;
	}

	/**
	 * Copies the row fields and the live state merged into mampkgInfo into fixed bundle keys,
	 * adding the last user interaction for the profile and user and analytics values taken from
	 * the agent.
	 */
	private static void addPackageInfoToBundle(SQLiteDatabase db, Context ctx, MAMPackageInfo mampkgInfo, Bundle bundle, String pkgName) {
		bundle.putString("PackageID", mampkgInfo.packageid);
		bundle.putString("AppPackage", pkgName);
		bundle.putString("Policies", mampkgInfo.policies);
		bundle.putLong("PolicyTime", mampkgInfo.policytime);
		bundle.putLong("UpdateTime", mampkgInfo.updateavailtime);
		bundle.putInt("Reason", mampkgInfo.ireason);
		bundle.putBoolean("VpnRequired", mampkgInfo.bVpnRequired);
		bundle.putSerializable("DeviceState", mampkgInfo.devState);
		bundle.putSerializable("AppState", mampkgInfo.mamAppState);
		bundle.putSerializable("SubscriptionState", mampkgInfo.subState);
		bundle.putLong("LastStateCheckTime", mampkgInfo.lastStateCheck);
		bundle.putString("AppName", mampkgInfo.appName);
		bundle.putBoolean("isupgrading", mampkgInfo.isUpgrading);
		bundle.putLong("lastUserInteraction", MAMProvider.getLastUserInteraction(ctx, db, mampkgInfo.profileId));
		bundle.putBoolean("enableCrashReporting", mampkgInfo.isCrashReportingEnabled);
		bundle.putBoolean("enableLogging", mampkgInfo.isLoggingEnabled);
		bundle.putBoolean("SharedDeviceMode", MDXUserDictionary.getSharedDeviceMode());
		bundle.putString("UserName", MDXUserDictionary.getUserName());
		bundle.putString("analyticsClientId", MDXAgent.agent.getAnalyticsClientId(ctx));
		bundle.putString("XMSupportEmailAddress", mampkgInfo.xmSupportEmailAddress);
		bundle.putString("UPN_DOMAIN_NAME",MDXAgent.agent.getUPNDomainForAnalytics(ctx));
		bundle.putString("EMAIL_DOMAIN_NAME",MDXAgent.agent.getEmailDomainForAnalytics(ctx));
	}

	protected static boolean readInfoFromPackageCursor(Context context, String pkg, SQLiteDatabase db, MAMPackageInfo mampkgInfo) {

		boolean bRet = MobileAppManagementHelper.getMamPackageInfo(context, db, pkg, mampkgInfo);

		return bRet;
	}

	public static void getAuthState(Context context, int profileId, SQLiteDatabase db, Bundle bundle) {
		MDXAgent.agent.authAPIs().getAuthState(context, profileId, bundle);
	}

	/**
	 * Lists the profile's packages whose policy names no authentication gateway, or one with the
	 * same host and port as agFQDN, and whose application info has VPN enabled. Rows that are not
	 * exactly package and resource id, and packages without policies, are skipped. Throws
	 * IllegalArgumentException for a null or empty agFQDN.
	 */
	public static ArrayList<String> getVpnAllowedApps(Context context, SQLiteDatabase db, int profileId, String agFQDN) {
		ArrayList<String> vpnAllowedApps = new ArrayList<String>();
		if (TextUtils.isEmpty(agFQDN)) {
			throw new IllegalArgumentException("agFQDN is null");
		}
		m_logger.d("Creating the list of allowed VPN applications");
		List<String[]> appList = MobileAppManagementHelper.getAllPackageNamesWithResourceIDs(db, profileId);
		for (String[] appInfo : appList) {
			if (appInfo.length != 2) {
				continue;
			}
			String app = appInfo[0];
			String resourceID = appInfo[1];
			boolean bValidVPNApp = false;
			String policies = MobileAppManagement.getAppPolicies(context, app);
			if (null != policies) {
				PolicyParser pp = new PolicyParser(policies);
				MDXApplicationInfo applicationInfo = MDXAgent.agent.applicationAPIs().getMDXApplicationInfo(context, profileId, app, resourceID, pp);

				String appAGFQDN = pp.getAuthenticationAGFQDN();

				bValidVPNApp = TextUtils.isEmpty(appAGFQDN) || Utils.isHostNameAndPortSame(agFQDN, appAGFQDN);
				if (bValidVPNApp && applicationInfo.bVPNEnabled) {
					m_logger.d("Adding " + app + " to the list of allowed VPN applications");
					vpnAllowedApps.add(app);
				}
			}
		}
		return vpnAllowedApps;
	}

	public static MAMAppState getMAMAppState(Context context, SQLiteDatabase db, String pkgName, int profileId) {
		MAMAppState mamAppState = new MAMAppState();
		MobileAppManagementHelper.getMAMStateValues(context, mamAppState, pkgName, db, profileId);
		return mamAppState;
	}

	/**
	 * Falls back when the caller is not yet authorized: it takes the first caller package, records
	 * an MDM install in the installer tables when MDM is installing it, finishes any pending
	 * install from the install table, and then repeats the authorization lookup once. Returns null
	 * when the caller still has no match.
	 */
	public static String getAuthorizedAppPackage(Context ctx, SQLiteDatabase db) {
		String pkgName = MAMDBHelper.getAuthorizedPackageFromDb(ctx, db);
		if (pkgName == null) {
			String[] pkgList = MAMDBHelper.getCallingAppPackages(ctx);
			if ((pkgList != null) && (pkgList.length > 0)) {
				pkgName = pkgList[0];
				if (MDXAgent.agent.profileAPIs().isMDMEnrolled(ctx)) {
					// check if package is being installed by MDM
					if (MDXAgent.agent.profileAPIs().isMDMInstallingApp(ctx, pkgName)) {
						m_logger.i("Checking for a MDM package");
						MDXApplication app = MDXAgent.agent.applicationAPIs().getMDXApplication(ctx, pkgName);
						if (app != null) {
							/* Found the app in agent. */
							MAMDBHelper.setupMDMAppEntriesInDb(ctx, db, app);
						}
					} else {
						m_logger.w("Query received for package not installed by MDM: " + pkgName);
					}
				}

				// let's first check the install DB table for the app
				MDXApplication appInfo = MamAppInstallHelper.getMDXApplication(ctx, db, pkgName);
				if (appInfo != null) {
					// An install row lacking a profile id, package name or resource id is replaced
					// with the agent's own record for the package.
					if (appInfo != null && (appInfo.profileId == -1 || TextUtils.isEmpty(appInfo.pkgName) || TextUtils.isEmpty(appInfo.resourceId))) {
						appInfo = MDXAgent.agent.applicationAPIs().getMDXApplication(ctx, pkgName, appInfo.resourceId);
					}
					/* if we got the MDXApplication, it has been installed */
					if (appInfo != null) {
						// Must come before the retry below, because it moves the pending
						// signatures into the installed table that isAppSignaturesMatch reads.
						MAMDBHelper.onAppInstallSuccess(ctx,db,appInfo);
						MDXAgent.agent.applicationAPIs().onAppInstalled(ctx, appInfo.profileId, appInfo.pkgName, appInfo.resourceId);
					}
				}

				pkgName = MAMDBHelper.getAuthorizedPackageFromDb(ctx, db);
			}
		}
		return pkgName;
	}

	/**
	 * Class-level synchronized, sharing one lock with onAppInstallSuccess, so an uninstall and an
	 * install finish for a package never interleave their table writes.
	 */
	public static synchronized void onAppUninstalled(Context ctx, SQLiteDatabase db, int profileid, String pkgName) {
		MobileAppManagementHelper.removeMAMApp(db, pkgName);
		MobileAppInstalledSignaturesHelper.removePackageSignatures(db, pkgName);
		PackageBroadcastHandler.onAppUninstallCalled(ctx, pkgName, profileid);
	}

	/**
	 * The signature move, app row update and installer cleanup run in one transaction; if any step
	 * throws, endTransaction without setTransactionSuccessful rolls all of them back.
	 */
	public static synchronized void onAppInstallSuccess(Context context, SQLiteDatabase db, MDXApplication app) {
		try {
			db.beginTransaction();
			MobileAppInstalledSignaturesHelper.moveSignaturesFromInstallerToInstalled(db, app.pkgName);
			MobileAppManagementHelper.updateApp(context, db, app);
			MAMDBHelper.cleanupMAMInstallerEntries(db, app.pkgName);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Deletes only the direct children of tmpdir and then tmpdir itself; a child that is a
	 * non-empty folder cannot be deleted, which also leaves tmpdir in place, and each failure is
	 * only logged. Either argument may be null or empty and is then skipped.
	 */
	public static void deleteFiles(String tmpdir, String apkfile) {
		// delete folder and all files
		if (!TextUtils.isEmpty(tmpdir)) {
			File tmp = new File(tmpdir);
			if (tmp != null && tmp.exists()) {
				File[] files = tmp.listFiles();
				if (files != null) {
					for (File file : files) {
						if (!file.delete()) {
							m_logger.w("Failed to delete file = " + file.getAbsolutePath());
						}
					}
				}

				if (!tmp.delete()) {
					m_logger.w("Failed to delete temp directory = " + tmp.getAbsolutePath());
				}
			}
		}

		if (!TextUtils.isEmpty(apkfile)) {
			File tmp = new File(apkfile);
			if (tmp != null && tmp.exists()) {
				File parent = tmp.getParentFile();

				if (!tmp.delete()) {
					m_logger.w("Failed to delete Apk File = " + tmp.getAbsolutePath());
				}

				// File.delete removes a folder only when it is empty, so the APK's folder is
				// removed only if it held nothing else.
				if ((parent != null) && (parent.isDirectory())) {
					String dLeaf = parent.getName();
					if (dLeaf.contains(MAM_APK) == true) {
						if (!parent.delete()) {
							m_logger.w("Failed to delete directory = " + parent.getAbsolutePath());
						}
					}
				}
			}
		}
	}

	public static void cleanupMAMInstallerEntries(SQLiteDatabase db, String pkgName) {
		MamAppInstallHelper.cleanupEntries(db, pkgName);
		MobileAppInstalledSignaturesHelper.removeInstallingPackageSignatures(db, pkgName);
	}

	/**
	 * Seeds the installer tables for an app that MDM is installing, so that onAppInstallSuccess
	 * can later move its signatures to the installed table. The app's own certificate hash is used
	 * when it is nonzero, otherwise hashes are read from PackageManager; if neither yields any, no
	 * signature rows are written and the app cannot pass the signature check. A null app does
	 * nothing.
	 */
	public static void setupMDMAppEntriesInDb(Context context, SQLiteDatabase db, final MDXApplication app) {

		if (app != null) {
			MamAppInstallHelper.updateOrInsertMAMInstallerPackage(db, app, 3);

			Integer[] certIds;
			if (app.certificatehash != 0) {
				certIds = new Integer[] { app.certificatehash };
			} else {
				certIds = getCertsFromPM(context.getPackageManager(), app.pkgName);
			}

			MobileAppManagementHelper.updateApp(context, db, app);

			if (certIds != null) {
				for (Integer certid : certIds) {
					MobileAppInstalledSignaturesHelper.insertInstallingPackageSignature(db, app.pkgName, certid, "");
				}
			}
		}
	}

	/**
	 * Builds the result Intent for offline authentication; application info and auth state are
	 * added only when a current package name is given.
	 */
	public static Intent getOfflineAuthResultIntent(Context context, String currentPackageName, int profileId, SQLiteDatabase db, MAMAppInfo.AuthResult result, boolean bChallenged) {
		Intent i = new Intent();
		Bundle bundle = new Bundle();
		bundle.putSerializable("AuthenticationType", MAMAppInfo.AuthenticationType.OFFLINE);
		bundle.putSerializable("AuthResult", result);
		bundle.putBoolean("userChallenged", bChallenged);

		// A cancelled result marks the user as not logged on; any LoggedOn value later written by
		// getAuthState replaces this one.
		if (result == MAMAppInfo.AuthResult.CANCELLED) {
			// Canceling offline authentication... don't log on user
			bundle.putBoolean("LoggedOn",false);
		}
		if (!TextUtils.isEmpty(currentPackageName)) {
			getApplicationInfo(context, currentPackageName, db, bundle);
			// Runs after getApplicationInfo, so the auth state for the given profileId is written
			// last and wins for any key both calls fill.
			getAuthState(context, profileId, db, bundle);
		}
		i.putExtras(bundle);
		return i;
	}

	/**
	 * True only when the BackgroundServices policy value is non-empty and secure browse is
	 * enabled.
	 */
	public static boolean hasBackgroundServiceAndSTA(PolicyParser pp, boolean secureBrowseEnabled) {
		boolean result = ((!TextUtils.isEmpty(pp.getString("BackgroundServices"))) && (secureBrowseEnabled));
		return result;
	}

	/**
	 * Only the tunnel web SSO policy decides the result; a null parser gives false, and the
	 * database, profile id and STA flag do not affect it.
	 */
	public static boolean isSBPolicyEnabled(PolicyParser pp, SQLiteDatabase db, int profileId, boolean STAUrlAvailable) {
		boolean result = false;
		if (pp != null) {
			result = pp.isTunnelWebSsoPolicyEnabled();
		}
		return result;
	}

	/**
	 * Returns an empty list when the profile is unknown; otherwise the profile's packages whose
	 * stored policies enable secure browse, skipping packages that have no policies.
	 */
	public static ArrayList<String> getSBEnabledApps(Context context, SQLiteDatabase db, int profileId) {
		ArrayList<String> mamAppList = MobileAppManagementHelper.getAllPackageNames(db, profileId);
		ArrayList<String> sbEnabledAppList = new ArrayList<String>();
		m_logger.d("Creating the list of allowed Secure Browse applications");
		MDXProfileInfo profile = MDXAgent.agent.profileAPIs().getProfileInfo(profileId);
		if (profile != null) {
			for (String app : mamAppList) {
				String policies = MobileAppManagement.getAppPolicies(context, app);
				if (null != policies) {
					PolicyParser pp = new PolicyParser(policies);
					boolean SBEnabled = isSBPolicyEnabled(pp, db, profileId, profile.bIsSTAUrlAvailable);
					if (SBEnabled) {
						m_logger.d("Adding " + app + " to the list of allowed Secure Browse applications");
						sbEnabledAppList.add(app);
					}
				}
			}
		}
		return sbEnabledAppList;

	}

	public static ArrayList<String> getAllMAMApps(Context context, SQLiteDatabase db, int profileId) {
		ArrayList<String> mamAppList = MobileAppManagementHelper.getAllPackageNames(db, profileId);
		return mamAppList;
	}

	/**
	 * Sends a PoliciesUpdated request to each listed app's managed-app service; a null secure
	 * browse list means every package is notified, otherwise only those also in that list.
	 */
	public static void onMAMVaultUnlocked(Context ctx, SQLiteDatabase db, int profileId, ArrayList<String> pkgsToNotify,
			ArrayList<String> pkgsWithSecureBrowsePolicy) {
		for (String pkg : pkgsToNotify) {
			if ((pkgsWithSecureBrowsePolicy == null) || (pkgsWithSecureBrowsePolicy.contains(pkg))) {
				m_logger.i("Notifying "+pkg +" of vault availability");
				Intent serviceIntent = new Intent("PoliciesUpdated");
				serviceIntent.setClassName(pkg, "com.pelvaro.MAM.Android.ManagedApp.CtxAppManager");
				try {
					ctx.startService(serviceIntent);
				} catch (IllegalStateException e) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						ctx.sendBroadcast(serviceIntent);
					}
				}
			
			}
		}
	}

}
