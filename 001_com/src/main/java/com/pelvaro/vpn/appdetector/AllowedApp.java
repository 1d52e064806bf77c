/*
 * Keeps the package names whose traffic is permitted and the uids the PackageManager resolves for
 * them, and answers per-uid allow checks. A list containing "*" switches to allow-all. Otherwise
 * names are resolved to uids at construction and again after removals, while additions resolve
 * only the new names. Every public method except setAllowedUid is synchronized, so checks do not
 * interleave with list changes.
 */
package com.pelvaro.vpn.appdetector;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.pelvaro.vpn.log.VpnLogger;

import java.util.ArrayList;
import java.util.Iterator;

public class AllowedApp {
	private ArrayList<String> mAllowedApp = new ArrayList<String>();
	private ArrayList<Integer> mAllowedUid = new ArrayList<Integer>();
	private PackageManager mPackageManager;
	private final static VpnLogger m_logger = VpnLogger
			.getLogger("AppDetector");
	private boolean mAllowAll = false;

	/**
	 * A null list leaves the empty default, so only this process's own uid passes checkUid.
	 */
	public AllowedApp(ArrayList<String> applist, Context con) {
		mPackageManager = con.getPackageManager();
		if (applist != null) {
			this.mAllowedApp = applist;
			if(mAllowedApp.contains("*"))
				mAllowAll = true;
			else 
				initAppDetector();
		} else {
			initAppDetector();
		}
		
	}
	
	/**
	 * Names that cannot be resolved are dropped through the iterator, which edits the same list
	 * object the constructor received.
	 */
	protected synchronized void initAppDetector() {

		ApplicationInfo appInfo;
		Iterator<String> iter = mAllowedApp.iterator();
		String appName;
		while (iter.hasNext()) {
			appName = iter.next();
			try {
				appInfo = mPackageManager.getApplicationInfo(appName, 0);
				mAllowedUid.add(appInfo.uid);
			} catch (PackageManager.NameNotFoundException e) {
				m_logger.i("App not found - 1" + appName);
				iter.remove();
			}
		}
	}
	
	/**
	 * Returns 1 when allow-all is set, when the uid was resolved, or when it equals this process's
	 * uid; otherwise returns 0.
	 */
	public synchronized int checkUid(int uid) {
		if (!mAllowAll && !mAllowedUid.contains(uid)
				&& android.os.Process.myUid() != uid) {
			m_logger.i("uid : " + uid + " not allowed ");
			return 0;
		} else {
			m_logger.i("allowed App uid " + uid);
			return 1;
		}
	}
	
	public synchronized void addApps(ArrayList<String> appList) {
		ApplicationInfo appInfo;
		for (String app : appList) {
			if (!mAllowedApp.contains(app)) {
				try {
					appInfo = mPackageManager.getApplicationInfo(app, 0);
					mAllowedUid.add(appInfo.uid);
					mAllowedApp.add(app);
				} catch (PackageManager.NameNotFoundException e) {
					m_logger.i("App not found - 2 " + app);
				}
			}
		}
	}
	/**
	 * Uids cannot be removed by name, so the uid list is cleared and rebuilt from the names that
	 * remain.
	 */
	public synchronized void removeApps(ArrayList<String> appList) {
		mAllowedApp.removeAll(appList);
		mAllowedUid.clear();
		initAppDetector();
	}
	
	protected void setAllowedUid(ArrayList<Integer> testUIds) {
		this.mAllowedUid = testUIds;
	}

}
