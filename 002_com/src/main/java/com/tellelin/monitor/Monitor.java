/*
 * Serves as the application object: on creation it checks whether per-user storage is still
 * locked, and if it is, it keeps a device-protected context and stops early; otherwise it
 * registers package and connectivity receivers, sets up logging, crash reporting and background
 * jobs, loads the stored monitor policy through init, and compares the running version with the
 * one saved in the "Version" preferences to start upgrade work. The instance also holds the
 * app-control policy (allow and block lists, enforcement flags, passwords, restart flag,
 * threshold, date, block message), which MonitorConfParse fills and other code reads through
 * synchronized accessors. It captures one proxy-change receiver instead of registering it, and
 * records the last user interaction time. Static getHandle and getAppContext give the rest of the
 * program this instance and a usable context.
 */
package com.tellelin.monitor;

import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Proxy;
import android.os.Handler;
import android.os.SystemClock;
import android.os.UserManager;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.pelvaro.mdx.agent.subsystem.broadcasts.PackageBroadcast;
import com.pelvaro.work.EMM.EMMUtil;
import com.pelvaro.work.MAM.MDXAgentImpl;
import com.pelvaro.work.MAM.MDXProvider;
import com.pelvaro.work.Utils;
import com.pelvaro.work.VERSION;
import com.pelvaro.work.authcontroller.AuthManagerSingleton;
import com.pelvaro.work.common.JNIUtil;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.crashreporting.CrashReportingHelper;
import com.pelvaro.work.job.MdxAppIconUpdateServiceJob;
import com.pelvaro.work.job.UpgradeServiceJob;
import com.pelvaro.work.job.WHJobCreator;
import com.pelvaro.work.log.Logger;
import com.evernote.android.job.JobManager;
import com.tellelin.Util;
import com.tellelin.configuration.MyStartupIn;
import com.tellelin.service.ADSRefreshWakefulService;
import com.tellelin.service.MdxAppIconUpdateService;
import com.tellelin.service.Upgrade64bitHelper;
import com.tellelin.service.UpgradeDirectBootHelper;
import com.tellelin.service.UpgradeService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class Monitor extends MultiDexApplication {

	private final static String LOG_TAG = Monitor.class.getSimpleName();
	private static Logger logger = new Logger("Monitor");

	/**
	 * Null until onCreate runs; set on both the locked direct-boot path and the normal path.
	 */
	private static Monitor mMonitorHandle;
	/**
	 * Filled lazily from MDXAgentImpl in getAppContext, and overwritten with the application
	 * context near the end of onCreate.
	 */
	private static Context mContext;

	/**
	 * add and isEmpty lock on the list object itself, while reset and the iterator getters lock on
	 * this Monitor instance.
	 */
	protected final ArrayList<String> mWhiteList = new ArrayList<String>();

	protected final ArrayList<String> mBlackList = new ArrayList<String>();

	/**
	 * Within this class it is only cleared, in reset.
	 */
	protected ArrayList<String> instsafelist = new ArrayList<String>();

	private BroadcastReceiver myStartupIn;
	private BroadcastReceiver myPackageBroadcast;
	private String mEnforceBlackList;
	private String mEnforceWhiteList;
	private String mPassword, mUserPassword;
	private String mDorestart;
	private String mThreshold;
	private String mBlockMsg;
	private static BroadcastReceiver mProxyChangeReceiver;
	// Logo Default to false. if prop is set then to true.
	private String hasappcontrolpolicylogo = "false";
	/**
	 * Null until set; reset makes it "false". Any non-null value other than "false" (ignoring
	 * case) makes isAppMonPolicyValidToRun return true.
	 */
	private String mUninstallPrevention;
	/**
	 * Milliseconds from SystemClock.elapsedRealtime, or 0 if setLastUserActionTime was never
	 * called.
	 */
	private long m_lastUserInteractionTime = 0;

	/**
	 * Returns null if onCreate has not yet run.
	 */
	public static synchronized Monitor getHandle() {
		return mMonitorHandle;
	}

	// Context used while in Direct Boot mode.
	private static Context directBootContext;

	/**
	 * Tries MDXAgentImpl's context first and caches it. Only if that is still null does it fall
	 * back to the device-protected context, which is not cached, so a later call can still pick up
	 * the normal context. Returns null when neither is available.
	 */
	public static synchronized Context getAppContext() {
		if (mContext == null) {
			mContext = MDXAgentImpl.getApplicationContext();
		}
		// this is context in case if it is Direct Boot mode.
		if(mContext == null && directBootContext !=null){
			return directBootContext;
		}
		return mContext;
	}

	/**
	 * On the locked direct-boot path this returns before MDXProvider, super.onCreate, receiver
	 * registration and init run, so only the handle, the logger and the direct-boot mark are in
	 * place.
	 */
	@Override
	public synchronized void onCreate() {
		// Check if this is direct boot mode. In direct reboot mode if
		// user is not unlocked then dont proceed further.

		DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
		// ENCRYPTION_STATUS_ACTIVE_PER_USER means file-based encryption, the only case in which
		// credential storage can still be locked at startup.
		int storageStatus = dpm.getStorageEncryptionStatus();
		Log.i(LOG_TAG, "Checking for Direct Boot mode: device started.");
		if(storageStatus == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_PER_USER){
			Log.i(LOG_TAG, "ENCRYPTION_STATUS_ACTIVE_PER_USER");
			UserManager um = (UserManager) getSystemService(Context.USER_SERVICE);
			if (Util.ATLEAST_NOUGAT) {
				// While the user is locked, only device-protected storage can be read, so the
				// method keeps that context for getAppContext and stops here.
				if (!um.isUserUnlocked()) {
					//expecting getDeviceProtectedContext to work after Nougat.
					directBootContext = createDeviceProtectedStorageContext();
					mMonitorHandle = this;
					Logger.initialize(this);
					Log.i(LOG_TAG, "user not unlocked yet");
					WorkUtils.markInDirectBootMode();
					return;
				}
			}
			Log.i(LOG_TAG, "user has unlocked");
		}else{
			Log.i(LOG_TAG, "NOT ENCRYPTION_STATUS_ACTIVE_PER_USER");
		}
		// Initialized only after the Direct Boot check.
		MDXProvider.initializeXMAgent(this);
		super.onCreate();

		logger.d("Registering the dynamic broadcast receiver for");

		// The same MyStartupIn instance is registered twice below, once with the package-scheme
		// filter and once with the data-less connectivity filter.
		myStartupIn = new MyStartupIn();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addAction(Intent.ACTION_BOOT_COMPLETED);
		filter.addAction(Intent.ACTION_LOCKED_BOOT_COMPLETED);
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		filter.addAction("melveren.EveryWAN.WAKEUP");
		filter.addAction("Intent.ACTION_MONITOR_STOP");
		filter.addAction("com.samsung.android.knox.intent.action.EXCHANGE_ACCOUNT_ADD_RESULT");
		filter.addDataScheme("package");
		// Broadcasts that carry no data need a filter without a data scheme. The manifest routes
		// boot, wake-up and stop to MyStartupIn; a network change reaches only a registered receiver.
		IntentFilter noDataFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		if (myStartupIn != null) {
			logger.d("MyStartup is not null, so registering");
			registerReceiver(myStartupIn, filter);
			registerReceiver(myStartupIn, noDataFilter);
		}

		//Registering PackageBroadcast
		IntentFilter pkgBroadCastFilter = new IntentFilter();
		pkgBroadCastFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
		pkgBroadCastFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
		pkgBroadCastFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		pkgBroadCastFilter.addAction(Intent.ACTION_BOOT_COMPLETED);
		pkgBroadCastFilter.addDataScheme("package");
		myPackageBroadcast = new PackageBroadcast();
		registerReceiver(myPackageBroadcast, pkgBroadCastFilter);

		logger.d("Done registering");

		Logger.initialize(getApplicationContext());
		logger.d6("!!!! not a jenkins build");
		logger.d("initializing crash reporting from monitor...");
		// Reporting is switched on or off from Utils.isCustomerNonFedRamp before any pending
		// reports are sent.
		CrashReportingHelper.setCrashReportingEnabled(this, Utils.isCustomerNonFedRamp(this));
		CrashReportingHelper.sendCrashReports();
		// A failure here is logged and not rethrown, so startup continues without the job creator.
		try {
			//for background job scheduler
			JobManager.create(this).addJobCreator(new WHJobCreator());
			logger.d("Background job creator added.");
		} catch (Exception e) {
			logger.e("Exception while adding background job creator.", e);
		}
		// Must precede checkUpgrade, which reads the version string and code from VERSION.
		VERSION.initialize(this);

		// Set before init because init calls isAppMonPolicyValidToRun, which reads every value
		// through getHandle(); without it those calls would hit a null handle.
		mMonitorHandle = this;

		init();

		mContext = this.getApplicationContext();

		if (WorkUtils.isFtuComplete(this)) {
			logger.i("FTU already completed");
			AuthManagerSingleton.getActiveStoreId();//dummy call just to initialize AuthManagerSingleton class for persisting cookie
			logger.d("initialize AuthManagerSingleton class for persisting cookie");
		}

		EMMUtil.startDeviceOwnerService(this);


		// By now getAppContext returns the mContext set just above.
		checkUpgrade();
		logger.i("Current Version:" + VERSION.getVersionString() + " Previous Version:" +
		getPreviousVersion(getAppContext()));
	}
	/**
	 * Keys in the private "Version" preferences file that checkUpgrade, getPreviousVersion,
	 * setUpgradeFlag and isUpgrade share.
	 */
	private static final String VERSION_MAJOR = "versionMajor";
	private static final String VERSION_MINOR = "versionMinor";
	private static final String VERSION_BUILD = "versionBuild";
	private static final String VERSION_CODE = "versionCode";
	private static final String Version_Prefs = "Version";

	private static final String PREVIOUS_VERSION = "previousVersion";

	/**
	 * Each stored component is compared on its own, so any single larger component counts as an
	 * upgrade. For example, stored 10.8.40 with code 100 and running 10.9.2 with code 105: minor 9
	 * > 8, so doUpgradeTask runs.
	 */
	private void checkUpgrade() {
		logger.d("Checking if this is upgrade or not");

		Context context = com.tellelin.monitor.Monitor.getAppContext();
		String version = VERSION.getVersionString();
		int versionCode = VERSION.getVersionCode();

		String[] versionComponents = null;
		if(version != null) {
			// The dot is escaped because split takes a regular expression; "10.9.2" gives ["10",
			// "9", "2"].
			versionComponents = version.split("\\.");
		}

		int versionMajor = com.tellelin.android.util.Utils.getMajorVersion(versionComponents);
		int versionMinor = com.tellelin.android.util.Utils.getMinorVersion(versionComponents);
		int versionBuild = com.tellelin.android.util.Utils.getBuildVersion(versionComponents);

		SharedPreferences sp = getSharedPreferences(Version_Prefs, Context.MODE_PRIVATE);
		// On the first run every stored value defaults to 0, so any positive running version
		// compares as newer.
		int prevVersionCode = sp.getInt(VERSION_CODE, 0);
		int prevVersionMajor = sp.getInt(VERSION_MAJOR, 0);
		int prevVersionMinor = sp.getInt(VERSION_MINOR, 0);
		int prevVersionBuild = sp.getInt(VERSION_BUILD, 0);

		ADSRefreshWakefulService refreshService = new ADSRefreshWakefulService();

		String serverURL = refreshService.getServerURL(context);
		String serverURLForADSQuery = refreshService.getServerURLForADSQuery(context);


		//in case of install, server url is null.
		if (serverURL == null) {
			logger.d("this is new install, just adding version");

		} else if (versionMajor > prevVersionMajor || versionMinor > prevVersionMinor ||
				versionBuild > prevVersionBuild || versionCode > prevVersionCode) {
			logger.d("this is upgrade : " + serverURL);

			// Falls back to the main server URL when no separate ADS query URL is stored.
			if(serverURLForADSQuery == null) {
				serverURLForADSQuery = serverURL;
			}

			doUpgradeTask(serverURLForADSQuery, prevVersionMajor, prevVersionMinor, prevVersionBuild, prevVersionCode);
		} else {
			// Returning here skips the write below, so the stored version is left unchanged.
			logger.d("this is not an upgrade");
			return;
		}

		SharedPreferences.Editor ed = sp.edit();
		ed.putInt(VERSION_BUILD, versionBuild);
		ed.putInt(VERSION_MAJOR, versionMajor);
		ed.putInt(VERSION_MINOR, versionMinor);
		ed.putInt(VERSION_CODE, versionCode);
		ed.putString(PREVIOUS_VERSION, prevVersionMajor + "." + prevVersionMinor + "." + prevVersionBuild + "." + prevVersionCode);
		ed.apply();
	}

	private void doUpgradeTask(String serverURL, int prevVersionMajor, int prevVersionMinor, int prevVersionBuild, int prevVersionCode) {

		Context context = com.tellelin.monitor.Monitor.getAppContext();

		//update mdx_app only if the previous version is less than 10.8.45
		String prevVersionName = prevVersionMajor + "." + prevVersionMinor + "." + prevVersionBuild;
		// A null result, or one that is not negative, skips the icon update.
		Integer compareVersion = Util.versionComparison(prevVersionName, "10.8.45");

		if (compareVersion != null && compareVersion < 0) {
			// From Oreo on, background service starts are restricted, so a one-time job is
			// scheduled instead of calling startService.
			if (Util.ATLEAST_OREO) {
				logger.d("Android O job for MdxAppIcon Update ");

				MdxAppIconUpdateServiceJob.scheduleOneTimeJob();
			} else {
				logger.i("Need to update MDX app");
				Intent mdxAppIconUpdateServiceIntent = new Intent(context, MdxAppIconUpdateService.class);
				context.startService(mdxAppIconUpdateServiceIntent);
			}
		} else {
			logger.d("No need to update MDX app");
		}

		// Set whether or not startUpgradeService finds a usable URL, so isUpgrade reports true
		// from here on.
		setUpgradeFlag(context, true);
		startUpgradeService(serverURL, prevVersionMajor, prevVersionMinor, prevVersionBuild, prevVersionCode);
	}

	/**
	 * A null or empty URL does nothing. Otherwise the vault migration and direct-boot data are
	 * prepared before UpgradeService is started or scheduled, and the service receives the URL and
	 * the previous version without the code, for example "10.8.40".
	 */
	void startUpgradeService(String serverURL, int prevVersionMajor, int prevVersionMinor, int prevVersionBuild, int prevVersionCode){
		Context context = com.tellelin.monitor.Monitor.getAppContext();

		if (serverURL != null && serverURL.length() > 0) {
			Upgrade64bitHelper helper = new Upgrade64bitHelper(context);
			helper.handleVaultMigrate(context, prevVersionMajor, prevVersionMinor, prevVersionBuild, JNIUtil.is64BitDevice());
			UpgradeDirectBootHelper directBootHelper = new UpgradeDirectBootHelper();
			directBootHelper.populateData(context);
			Intent upgradeServiceIntent = new Intent(context, UpgradeService.class);
			upgradeServiceIntent.putExtra("com.tellelin.extra.servername", serverURL);

			String previousVersion = prevVersionMajor + "." + prevVersionMinor + "." + prevVersionBuild;
			upgradeServiceIntent.putExtra("com.tellelin.extra.previous.version", previousVersion);
			upgradeServiceIntent.setAction("com.tellelin.action.upgarde");

			if (Util.ATLEAST_OREO) {
				UpgradeServiceJob.scheduleOneTimeJob(upgradeServiceIntent);
			} else {
				context.startService(upgradeServiceIntent);
			}
			logger.d("continuing with the upgrade...");
		} else {
			logger.d("nothing to upgrade...");
		}
	}

	/**
	 * Returns "" if checkUpgrade has never stored a value.
	 */
	public static String getPreviousVersion(Context context) {
		SharedPreferences sp = context.getSharedPreferences(Version_Prefs, Context.MODE_PRIVATE);
		return sp.getString(PREVIOUS_VERSION, "");
	}

	public static void setUpgradeFlag(Context context, boolean value) {
		SharedPreferences prefs = context.getSharedPreferences(Version_Prefs, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putBoolean(KEY_IS_UPGRADE, value);
		ed.apply();
	}

	/**
	 * Defaults to false until setUpgradeFlag has written the key.
	 */
	public static boolean isUpgrade(Context context) {
		SharedPreferences sp = context.getSharedPreferences(Version_Prefs, Context.MODE_PRIVATE);
		return sp.getBoolean(KEY_IS_UPGRADE, false);
	}

	private static final String KEY_IS_UPGRADE = "isUpgrade";

	/**
	 * Policy is reloaded from preferences first. A restart flag of "true" starts AppMonitorService
	 * when the policy is valid and stops it otherwise. "false" stops it. Any other value, such as
	 * "", does nothing. From Oreo on, every branch only logs.
	 */
	protected synchronized void init() {

		MonitorConfParse.readFromPrefs(this, getApplicationContext());
		// getDorestart turns null into "", so the restart flag is only ever compared as a string.
		if (this.getDorestart() != null) {
			if (this.getDorestart().equals("true")) {
				if (isAppMonPolicyValidToRun()) {
					if(Util.ATLEAST_OREO) {
						logger.d("App monitor service should not start above Android O");
					} else {
						startService(new Intent(getApplicationContext(),
								AppMonitorService.class));
					}

				} else{

					if(Util.ATLEAST_OREO) {
						logger.d("App monitor service: Android O and above");
					} else { //When dorestart is true and policy is false, then stop the service.(under Init)
						stopService(new Intent(getApplicationContext(),
								AppMonitorService.class));
					}
				}
			} else if (this.getDorestart().equals("false")) {

				if(Util.ATLEAST_OREO) {
					logger.d("App monitor service: Android O and above");
				} else {
					stopService(new Intent(getApplicationContext(),
							AppMonitorService.class));
				}
			}
		}

	}

	/**
	 * A config file takes precedence: the current policy is cleared, the file is read and deleted,
	 * and the result is written to preferences. Otherwise stored preferences are reloaded. Returns
	 * false, leaving the state as it was, when neither source exists.
	 */
	public synchronized boolean readIfConfigFileExistsandDel(Context ctx) {

		boolean repeatPolicyFound = false;
		boolean persistData = false;
		if (MonitorConfParse.configFileExists(ctx)) {
			reset();
			MonitorConfParse.readConfigFromFileandDel(this, ctx);
			persistData = true;
		} else if (MonitorConfParse.prefFileExists(ctx)) {
			MonitorConfParse.readFromPrefs(this, ctx);
			repeatPolicyFound = true;
		}

		if (persistData) {
			MonitorConfParse.storeInPrefs(this, ctx);
		}
		return repeatPolicyFound || persistData;
	}

	public synchronized List<String> getWhitelist() {
		return mWhiteList;
	}

	public synchronized List<String> getBlacklist() {
		return mBlackList;
	}

	public synchronized String getEnforceBlackList() {
		return mEnforceBlackList;
	}

	public synchronized String getEnforceWhiteList() {
		return mEnforceWhiteList;
	}

	/**
	 * Returns "" rather than null so callers can call equals on the result.
	 */
	public synchronized String getDorestart() throws NullPointerException{
		if (mDorestart == null) {
			return "";
		}
		return mDorestart;
	}

	/**
	 * Reads through getHandle(), which is this instance once onCreate has set it. Any non-null
	 * enforce value other than "false" in any case counts, so "TRUE" or "1" enable it. If both are
	 * null or "false", the uninstall-prevention value decides in the same way.
	 */
	public synchronized boolean isAppMonPolicyValidToRun() {
		if ((getHandle().getEnforceBlackList() != null && !getHandle()
				.getEnforceBlackList().equalsIgnoreCase("false"))
				|| (getHandle().getEnforceWhiteList() != null && !getHandle()
						.getEnforceWhiteList().equalsIgnoreCase("false"))) {
			return true;
		} else {
			if (getHandle().getmUninstallPrevention() != null && !getHandle().getmUninstallPrevention().equalsIgnoreCase("false")) {
				return true;
			}
			return false;
		}
	}

	public synchronized String getBlockMsg() {
		return mBlockMsg;
	}

	public synchronized String getPasswd() {
		return mPassword;
	}

	public synchronized String getUserPasswd() {
		return mUserPassword;
	}

	public void addWhiteListElement(String element) {
		synchronized (mWhiteList) {
			mWhiteList.add(element);
		}
	}

	/**
	 * Iterates the live list, so adding to it while iterating makes the iterator throw
	 * ConcurrentModificationException.
	 */
	public synchronized Iterator<String> getWhiteListIterator() {
		return mWhiteList.iterator();
	}

	public synchronized Iterator<String> getBlackListIterator() {
		return mBlackList.iterator();
	}

	public boolean isWhiteListEmpty() {
		synchronized (mWhiteList) {
			return mWhiteList.isEmpty();
		}
	}

	public boolean isBlackListEmpty() {
		synchronized (mBlackList) {
			return mBlackList.isEmpty();
		}
	}

	/**
	 * mUninstallPrevention becomes "false" rather than null, while mBlockMsg, mUserPassword and
	 * the logo flag keep their values.
	 */
	public synchronized void reset() {

		mWhiteList.clear();
		mBlackList.clear();
		instsafelist.clear();

		mPassword = null;
		mEnforceBlackList = null;
		mEnforceWhiteList = null;
		mDorestart = null;
		date = null;
		mThreshold = null;
		mUninstallPrevention = "false";

	}

	public void addBlackListElement(String element) {

		synchronized (mBlackList) {
			mBlackList.add(element);
		}
	}

	public synchronized void setEnforceWhiteList(String enforceWhiteList) {
		mEnforceWhiteList = enforceWhiteList;
	}

	/**
	 * Returns the argument it was given.
	 */
	public synchronized String setBlockMsg(String mBlockMsg) {
		this.mBlockMsg = mBlockMsg;
		return mBlockMsg;
	}

	public synchronized void setEnforceBlackList(String enforceBlackList) {
		mEnforceBlackList = enforceBlackList;
	}

	public synchronized void setPasswd(String password) {
		mPassword = password;
	}

	public synchronized void setUserPasswd(String password) {
		mUserPassword = password;
	}

	public synchronized void setDorestart(String dorestart) {
		mDorestart = dorestart;
	}

	public synchronized void setThreshold(String threshold) {
		mThreshold = threshold;
	}

	private Date date;
	/**
	 * A single static formatter shared by all instances, using the default locale to parse and
	 * print day and month names.
	 */
	static SimpleDateFormat FORMATTER = new SimpleDateFormat(
			"EEE, dd MMM yyyy HH:mm:ss Z");

	/**
	 * date is null after reset until setDate is called again.
	 */
	public synchronized String getDate() {
		return FORMATTER.format(date);

	}

	/**
	 * Appends "0" until the text ends in "00" so the zone offset has four digits, for example
	 * "+01" becomes "+0100". Text that already ends in "00" is left alone. A parse failure is
	 * rethrown unchecked.
	 */
	public synchronized void setDate(String date){
		String appendatthe00 = "0";
		while (!date.endsWith("00")) {
			date += appendatthe00;
		}
		try {
			this.date = FORMATTER.parse(date.trim());
		} catch (ParseException e) {
			throw new RuntimeException(e);
		}
	}

	public void debugPrintLists() {
	}

	/**
	 * Only the date and the password go into the hash.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((date == null) ? 0 : date.hashCode());
		result = prime * result
				+ ((mPassword == null) ? 0 : mPassword.hashCode());
		return result;
	}

	public synchronized String getThreshold() {
		return mThreshold;
	}

	public synchronized String getmUninstallPrevention() {
		return mUninstallPrevention;
	}

	public synchronized void setmUninstallPrevention(String mUninstallPrevention) {
		this.mUninstallPrevention = mUninstallPrevention;
	}

	public synchronized String getHasAppControlPolicyLogo() {
		return hasappcontrolpolicylogo;
	}

	public synchronized void setHasAppControlPolicyLogo(
			String mHasAppControlPolicyLogo) {
		this.hasappcontrolpolicylogo = mHasAppControlPolicyLogo;
	}

	/**
	 * Hook to store the handler for proxy change event.
	 */
	@Override
	public Intent registerReceiver(BroadcastReceiver receiver,
			IntentFilter filter) {
		// Only the named proxy receiver with a PROXY_CHANGE_ACTION filter is kept in the static
		// field and not registered, so it gets no system broadcasts and null is returned. A later
		// matching call replaces the stored receiver.
		if (receiver != null
				&& "com.android.org.chromium.net.ProxyChangeListener$ProxyReceiver"
						.equals(receiver.getClass().getName())) {
			if (filter != null && filter.hasAction(Proxy.PROXY_CHANGE_ACTION)) {
				mProxyChangeReceiver  = receiver;
				return null;
			}
		}
		return super.registerReceiver(receiver, filter);
	}

	/**
	 * Hook to store the handler for proxy change event
	 */
	@Override
	public Intent registerReceiver(BroadcastReceiver receiver,
			IntentFilter filter, String broadcastPermission, Handler scheduler) {
		// The same capture applies here; the permission and handler are used only when the call is
		// passed on to the platform.
		if (receiver != null
				&& "com.android.org.chromium.net.ProxyChangeListener$ProxyReceiver"
						.equals(receiver.getClass().getName())) {
			if (filter != null && filter.hasAction(Proxy.PROXY_CHANGE_ACTION)) {
				mProxyChangeReceiver  = receiver;
				return null;
			}
		}
		return super.registerReceiver(receiver, filter, broadcastPermission,
				scheduler);
	}

	/**
	 * Returns the receiver captured by either registerReceiver override, or null if none was
	 * captured.
	 */
	public BroadcastReceiver getProxyChangeListener() {
		return mProxyChangeReceiver ;
	}

	/**
	 * elapsedRealtime keeps counting during deep sleep and does not move when the wall clock is
	 * changed, so differences between stored times stay consistent.
	 */
	public synchronized void setLastUserActionTime() {
		m_lastUserInteractionTime = SystemClock.elapsedRealtime();
		logger.i("InactivityTimer setLastUserActionTime() to " + m_lastUserInteractionTime);
	}

	public synchronized long getLastUserActionTime() {
		logger.d("InactivityTimer getLastUserActionTime to return " + m_lastUserInteractionTime);
		return m_lastUserInteractionTime;
	}
}
