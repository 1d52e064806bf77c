/*
 * Mutable holder that MobileAppManagementHelper fills from the database, MAMDBHelper enriches with
 * agent data, and addPackageInfoToBundle copies into bundle keys.
 */
package com.pelvaro.mdx.agent.subsystem;

import com.pelvaro.MAM.Android.ManagedAppHelper.Interface.MAMAppInfo;

public class MAMPackageInfo {

	/**
	 * Stays -1 when no record was read, which is the value getApplicationInfoWithUECheck returns
	 * for an unknown package.
	 */
	public int profileId = -1;
	public String packageid;
	public String appName;
	public String policies;
	public long policytime;
	public long updateavailtime;
	public int ireason;
	public String resourceID;
	public boolean bVpnRequired;
	/**
	 * These defaults are what gets published when profile or application info cannot be obtained.
	 */
	public MAMAppInfo.DeviceState devState = MAMAppInfo.DeviceState.OK;
	public MAMAppInfo.SubscriptionState subState = MAMAppInfo.SubscriptionState.NOT_AVAILABLE;
	public MAMAppInfo.AppState  mamAppState = MAMAppInfo.AppState.Unknown;
	public long lastStateCheck;
	public boolean isUpgrading;
	public boolean isCrashReportingEnabled = DEFAULT_CRASH_REPORTING;
	public boolean isLoggingEnabled = DEFAULT_ENABLE_LOGGING;
	public String xmSupportEmailAddress;
	public static final boolean DEFAULT_CRASH_REPORTING = false;
	public static final boolean DEFAULT_ENABLE_LOGGING = true;
	
}
