/*
 * Queues package uninstall requests in one static list shared by all callers and guarded by
 * locking on that list. request adds an entry and, only when no earlier entry is still unfinished,
 * launches the Uninstaller activity or, when Android Q blocks a background start, posts a
 * notification that opens it. The finished overloads look an entry up by package-name prefix or by
 * app reference, report the outcome through a Response when asked, and prune started entries. The
 * started flag is public and is never set inside this class, so callers must set it before
 * finished will accept an entry. The managed-app preference keys are also read and cleared here.
 */
package com.tellelin.configuration;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.pelvaro.work.EMM.EMMUtil;
import com.pelvaro.work.log.Logger;
import com.melveren.npcommon.ServicesEnumeration;
import com.tellelin.R;
import com.tellelin.Util;
import com.tellelin.communication.KernelService;
import com.tellelin.communication.Response;
import com.tellelin.gui.NPNotification;

import java.util.ArrayList;
import java.util.Iterator;

public class PackageDesinstallation {
	private static ArrayList<PackageDesinstallation> packageUnstallList = new ArrayList<PackageDesinstallation>();

    private static Logger logger = Logger.getLogger("PackageDesinstallation");

    public String packageName;
    public Long referenceApp;
    public Long reference;

    /**
     * 0 means success; finished reports any other value as failure code 1.
     */
    public int status;
    public boolean started;
    public boolean done;
    public boolean sendResponse;
    
    public static final String PREFS_MANAGED_APP = "managedApp";

    public PackageDesinstallation(String name, Long reference, Long referenceApp, boolean sendResponse){
    	this.packageName = name;
    	this.referenceApp = referenceApp;
    	this.reference = reference;
    	this.status = 0;
    	this.started = false;
    	this.done = false;
    	this.sendResponse = sendResponse;
    }

	public static PackageDesinstallation request(Context context, String name, Long reference, Long referenceApp, boolean sendResponse) {
		synchronized (packageUnstallList) {
			// Set before the queue check so the flag stays true while any entry is queued; the
			// private finished clears it once the queue empties.
			KernelService.responseAppInstall = true;
			// an uninstallation still in progress will start the next one itself
			boolean busy = false;
			// Entries not yet started count as busy too, so a request added behind a pending entry
			// is only queued.
			for (PackageDesinstallation packageDesinstallation : packageUnstallList) {				
				if (!packageDesinstallation.done){
					busy = true;
				}
			}
			
			PackageDesinstallation packageDesinstallation = new PackageDesinstallation(name, reference, referenceApp, sendResponse);
			packageUnstallList.add(packageDesinstallation);
			logger.d("packageUnstallList " + packageUnstallList.size());
			logger.d("" + busy);
			if (!busy) {
				Intent intent = new Intent(context, Uninstaller.class);
				intent.putExtra("mySelf", false);
				intent.putExtra("reference", referenceApp);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						
				// On Android Q, a background app without device-owner rights or overlay permission
				// does not start the activity directly; the same intent is wrapped in a
				// PendingIntent and shown as a notification instead.
				if (Util.ANDROID_Q && !Util.isAppOnForeground(context) && !EMMUtil.isDeviceOwner(context) && !Settings.canDrawOverlays(context)) {
					logger.d("Android Q and app is in background, so put a notification");
					logger.d("Putting up a notification");					
				    PendingIntent backgroundStartPendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
					NPNotification.backgroundActivitystartNotification(backgroundStartPendingIntent, 53, context.getString(R.string.Uninstallapp));
				} else {
					logger.d("Start activity if app is in foreground or OS version is not Q");
					context.startActivity(intent);
				}
			}
			
			return packageDesinstallation;
		}
	}

	/**
	 * Expects status to be set already; marks the entry done first, so later calls to the public
	 * finished overloads reject it.
	 */
	private static void finished(Context context, PackageDesinstallation packageDesinstallation) {
		// clean up
		packageDesinstallation.done = true;
		// For example, status 0 builds a Response with code 0 and status 2 builds one with code 1,
		// both against the entry's reference rather than referenceApp.
		if (packageDesinstallation.status == 0) {
			if (packageDesinstallation.sendResponse){
				new Response(KernelService.shtp, ServicesEnumeration.XML_CONFIG, 0, packageDesinstallation.reference, true);
			}
			logger.d(packageDesinstallation.packageName + " Uninstalled");
		} else {
			if (packageDesinstallation.sendResponse){
				new Response(KernelService.shtp, ServicesEnumeration.XML_CONFIG, 1, packageDesinstallation.reference, true);
			}
			logger.d(packageDesinstallation.packageName + " not Uninstalled");
		}
		synchronized (packageUnstallList) {
			// Collecting first and removing afterwards avoids a ConcurrentModificationException
			// from removing inside the for-each; entries not yet started stay queued for
			// getFirstPending.
			ArrayList<PackageDesinstallation> list = new ArrayList<PackageDesinstallation>();
			for (PackageDesinstallation packageDesinstallation2 : packageUnstallList) {
				if (packageDesinstallation2.started){
					list.add(packageDesinstallation2);
				}
			}
			//remove the object that already started from packageUnstallList
			for (PackageDesinstallation packageDesinstallation2 : list) {
				packageUnstallList.remove(packageDesinstallation2);
			}
			if (packageUnstallList.isEmpty()) {
				KernelService.responseAppInstall = false;
			}
		}
		logger.d("packageUnstallList " + packageUnstallList.size());
		
	}

	/**
	 * Returns the finished entry, or null when nothing matches, the entry has not started, or it
	 * is already done; Java monitors are reentrant, so the private finished can lock the list
	 * again here.
	 */
	public static PackageDesinstallation finished(Context context, String name) {
		logger.d(name);
		synchronized (packageUnstallList) {
			PackageDesinstallation desinstallation = get(name);
			if (desinstallation != null && desinstallation.started && !desinstallation.done){
				logger.d("finished " + name);
				finished(context, desinstallation);
			} else {
				desinstallation = null;
			}
			return desinstallation;
		}
	}

	/**
	 * Same checks as the name overload, but the entry is matched through get(Long).
	 */
	public static PackageDesinstallation finished(Context context, Long reference) {
		synchronized (packageUnstallList) {
			PackageDesinstallation packageDesinstallation = get(reference);
			if (packageDesinstallation != null && packageDesinstallation.started && !packageDesinstallation.done){
				finished(context, packageDesinstallation);
			} else {
				packageDesinstallation = null;
			}
			return packageDesinstallation;
		}
	}
	
	/**
	 * Matches on referenceApp, the value request puts in the intent's "reference" extra, not on
	 * reference.
	 */
	public static PackageDesinstallation get(Long reference) {
		synchronized (packageUnstallList) {
			for (PackageDesinstallation packageDesinstallation : packageUnstallList) {
				if (packageDesinstallation.referenceApp.equals(reference)) {
					return packageDesinstallation;
				}
			}
			return null;
		}
	}

	/**
	 * Prefix match: the name "com.a" matches an entry for "com.abc", and the first match in queue
	 * order wins.
	 */
	public static PackageDesinstallation get(String name) {
		synchronized (packageUnstallList) {
			for (PackageDesinstallation packageDesinstallation : packageUnstallList) {
				if (packageDesinstallation.packageName.startsWith(name)) {
					return packageDesinstallation;
				}
			}
			return null;
		}
	}

	/**
	 * The list keeps insertion order, so this yields the oldest entry not yet started, or null.
	 */
	public static PackageDesinstallation getFirstPending() {
		synchronized (packageUnstallList) {
			for (PackageDesinstallation packageDesinstallation : packageUnstallList) {
				if (!packageDesinstallation.started) {
					return packageDesinstallation;
				}
			}
			return null;
		}
	}
	
	/**
	 * Returns the key names of the managed-app preferences; their values are ignored.
	 */
	public static ArrayList<String> getAppManaged(Context context) {
		SharedPreferences managedApp = context.getSharedPreferences(PackageDesinstallation.PREFS_MANAGED_APP, Context.MODE_PRIVATE);
		ArrayList<String> list = new ArrayList<String>();
        for (Iterator<String> it = managedApp.getAll().keySet().iterator(); it.hasNext();) {
        	list.add(it.next());
			it.remove();
		}
		return list;
	}

	public static void clearManaged(Context context, String packageName) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				PackageDesinstallation.PREFS_MANAGED_APP, 0).edit();
		logger.d("clearManaged " + packageName);
		editor.remove(packageName);
		editor.commit();
	}
	
	/**
	 * Counts entries still waiting to start as well as the one in progress.
	 */
	public static int getPackageDeinstallQueueSize(Context context) {
        synchronized (packageUnstallList) {
            int size = packageUnstallList.size();
            logger.d("packageUnstallList queue size: " + size);
            return size;
        }
    }
	
}
