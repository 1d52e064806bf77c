/*
 * Stands in for an agent when none has been set: every operation of the eight implemented
 * interfaces logs one fixed error and returns a neutral value (false, null, 0, -1, an empty map or
 * a not-capable VPN status) without doing any work. Operations that take an IMDXAgentCallback also
 * report failure through it, synchronously, before returning false. The subsystem accessors at the
 * end return this same object, so a caller that fetches, say, vpnAPIs() and then calls into it
 * still reaches these stubs. No instance state exists; only the static logger is shared, so one
 * instance can serve any number of calls.
 */
package com.pelvaro.mdx.agent.subsystem;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.pelvaro.MAM.Android.ManagedAppHelper.Interface.MAMAppInfo;
import com.pelvaro.mdx.agent.Logger;
import com.pelvaro.mdx.agent.interfaces.IMDXAgent;
import com.pelvaro.mdx.agent.interfaces.IMDXAgentCallback;
import com.pelvaro.mdx.agent.interfaces.IMDXApplication;
import com.pelvaro.mdx.agent.interfaces.IMDXAsyncTask;
import com.pelvaro.mdx.agent.interfaces.IMDXAuth;
import com.pelvaro.mdx.agent.interfaces.IMDXDevice;
import com.pelvaro.mdx.agent.interfaces.IMDXProfile;
import com.pelvaro.mdx.agent.interfaces.IMDXSecretVault;
import com.pelvaro.mdx.agent.interfaces.IMDXVPN;
import com.pelvaro.mdx.agent.interfaces.MDXAgentParams;
import com.pelvaro.mdx.agent.interfaces.MDXAgentResult;
import com.pelvaro.mdx.agent.interfaces.MDXApplication;
import com.pelvaro.mdx.agent.interfaces.MDXApplicationInfo;
import com.pelvaro.mdx.agent.interfaces.MDXDevice;
import com.pelvaro.mdx.agent.interfaces.MDXProfileInfo;
import com.pelvaro.mdx.lib.PolicyParser;
import com.pelvaro.vpn.config.IVPNConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * One class implements every agent interface, so a single instance satisfies whichever subsystem
 * view a caller asks for, and each method body is independent of the others.
 */
public class MDXInvalidAgent implements IMDXAgent, IMDXAsyncTask, IMDXSecretVault, IMDXAuth, IMDXProfile, IMDXApplication,
		IMDXDevice, IMDXVPN {

	static private final Logger m_logger = Logger.getLogger(MDXInvalidAgent.class);
	/**
	 * Every stub logs this same message, so all calls that reach this class produce identical log
	 * text and differ only in the stack attached to them.
	 */
	final static private String ERROR_MSG = "MDXAgent has not been set";

	/**
	 * Builds a Throwable without throwing it. Its constructor records the current call stack, so
	 * the log entry can show which caller reached the stub while execution carries on normally.
	 */
	private void logError() {
		Throwable e = new Throwable(ERROR_MSG);
		m_logger.e(ERROR_MSG, e);
	}

	/**
	 * Completes a callback-style request with a failure result. The callback must not be null:
	 * onFailure is called on it directly, so a null callback ends in a NullPointerException before
	 * the caller gets its false.
	 */
	private void invalidMDXStorefront(IMDXAgentCallback callback) {

		final MDXAgentResult res;
		res = new MDXAgentResult();
		// -1 is the only field set on the result, and every callback-based stub hands its callback
		// a result carrying this code.
		res.iResult = -1;
		callback.onFailure(res);
	}

	/**
	 * All fifteen callback-based requests from here through getUpgrade follow the same steps: log,
	 * fire onFailure at once on the calling thread, then return false. Callers must therefore cope
	 * with the callback running before the method returns.
	 */
	@Override
	public boolean getNetworkDiscovery(MDXAgentParams params, IMDXAgentCallback callback) {
		logError();
		invalidMDXStorefront(callback);
		return false;
	}

	@Override
	public boolean getPolicies(MDXAgentParams params, IMDXAgentCallback callback) {
		logError();
		invalidMDXStorefront(callback);
		return false;
	}

	@Override
	public boolean getResources(MDXAgentParams params, IMDXAgentCallback callback) {
		logError();
		invalidMDXStorefront(callback);
		return false;
	}

	@Override
	public boolean getClientCert(MDXAgentParams params, IMDXAgentCallback callback) {
		logError();
		invalidMDXStorefront(callback);
		return false;
	}

	@Override
	public boolean getSAML(MDXAgentParams params, IMDXAgentCallback callback) {
		logError();
		invalidMDXStorefront(callback);
		return false;
	}

	@Override
	public boolean getSTA(MDXAgentParams params, IMDXAgentCallback callback) {
		logError();
		invalidMDXStorefront(callback);
		return false;
	}

	@Override
	public boolean getShareFileConnector(MDXAgentParams params, IMDXAgentCallback callback) {
		logError();
		invalidMDXStorefront(callback);
		return false;
	}

	@Override
	public boolean getDeviceCheck(MDXAgentParams params, IMDXAgentCallback callback) {
		logError();
		invalidMDXStorefront(callback);
		return false;
	}

	@Override
	public boolean getSessionCheck(MDXAgentParams params, IMDXAgentCallback callback) {
		logError();
		invalidMDXStorefront(callback);
		return false;
	}

	@Override
	public boolean getSubscription(MDXAgentParams params, IMDXAgentCallback callback) {
		logError();
		invalidMDXStorefront(callback);
		return false;
	}

	@Override
	public boolean getSignInGateway(MDXAgentParams params, IMDXAgentCallback callback) {
		logError();
		invalidMDXStorefront(callback);
		return false;
	}

	@Override
	public boolean getAGTicketing(MDXAgentParams params, IMDXAgentCallback callback) {
		logError();
		invalidMDXStorefront(callback);
		return false;
	}

	@Override
	public boolean getEncryptionKeys(MDXAgentParams params, IMDXAgentCallback callback) {
		logError();
		invalidMDXStorefront(callback);
		return false;
	}

	@Override
	public boolean getNetworkConnectivity(MDXAgentParams params, IMDXAgentCallback callback) {
		logError();
		invalidMDXStorefront(callback);
		return false;
	}

	@Override
	public boolean getUpgrade(MDXAgentParams params, IMDXAgentCallback callback) {
		logError();
		invalidMDXStorefront(callback);
		return false;
	}

	/**
	 * authStateResult is left untouched, so the caller's Bundle keeps whatever it already held.
	 */
	@Override
	public void getAuthState(Context context, int profileId, Bundle authStateResult) {
		logError();
	}

	/**
	 * Null stands for "no location known"; a caller that uses the result has to check for it
	 * first.
	 */
	@Override
	public MAMAppInfo.NetworkLocation getNetworkLocation(MDXAgentParams params) {
		logError();
		return null;
	}

	@Override
	public void clearNetworkLocation(MDXAgentParams params) {
		logError();
	}

	@Override
	public boolean isLoggedOnToPreferredAG(MDXAgentParams params) {
		logError();
		return false;
	}

	@Override
	public boolean isConfiguredWithPreferredAG(MDXAgentParams params) {
		logError();
		return false;
	}

	@Override
	public boolean getUserEntropyEnabled() {
		logError();
		return false;
	}

	@Override
	public boolean isEntropySercretVaultOpen() {
		logError();
		return false;
	}

	/**
	 * The secret-vault stubs from here to setGenericVaultValue neither read nor store anything.
	 * Reads give null and writes report false, so a value written here can never be read back.
	 */
	@Override
	public boolean deleteGenericVaultItem(Context context, String genericVaultItemName) {
		logError();
		return false;
	}

	@Override
	public String getGenericVaultString(Context context, String genericVaultItemName) {
		logError();
		return null;
	}

	@Override
	public boolean setGenericVaultString(Context context, String genericVaultItemName,
			String genericVaultStringItemValue) {
		logError();
		return false;
	}

	@Override
	public byte[] getGenericVaultValue(Context context, String genericVaultItemName) {
		logError();
		return null;
	}

	@Override
	public boolean setGenericVaultValue(Context context, String genericVaultItemName, byte[] genericVaultValueItemValue) {
		logError();
		return false;
	}

	@Override
	public boolean loadAuthInfoFromDatabase(MDXAgentParams params) {
		logError();
		return false;
	}

	/**
	 * Void stubs like this one only log. The requested action, here logging off every profile,
	 * does not happen, and the caller gets no signal of that apart from the log entry.
	 */
	@Override
	public void logOffAllProfiles(Context context) {
		logError();
	}

	@Override
	public Context getAppContext() {
		logError();
		return null;
	}

	@Override
	public MDXProfileInfo getProfileInfo(int profileId) {
		logError();
		return null;
	}

	@Override
	public void clearAccessGatewaySessionState(int profileId) {
		logError();
	}

	@Override
	public boolean upgradeSecretVault(Context appContext) {
		logError();
		return false;
	}

	/**
	 * Both logon paths report false and start nothing from the passed Activity.
	 */
	@Override
	public boolean logonOffline(Activity activity, String packageName) {
		logError();
		return false;
	}

	@Override
	public boolean logonOnline(Activity activity, MDXAgentParams params) {
		logError();
		return false;
	}

	@Override
	public byte[] getUsername(Context context) {
		logError();
		return null;
	}

	/**
	 * Reports 0 as the vault status; getProfileHash and getIconResourceID return the same 0.
	 */
	@Override
	public int getUEVaultStatus(Context appContext) {
		logError();
		return 0;
	}

	/**
	 * Gives null rather than an empty list, so looping over the result without a null check throws
	 * a NullPointerException.
	 */
	@Override
	public ArrayList<IMDXProfile.ProfileID> enumProfiles(Context context, IMDXProfile.AppID appID) {
		logError();
		return null;
	}

	@Override
	public MDXApplication findMDXApplication(Context context, IMDXProfile.AppID appID) {
		logError();
		return null;
	}

	@Override
	public MDXApplication getMDXApplication(Context context, String packageName) {
		logError();
		return null;
	}

	@Override
	public MDXApplication getMDXApplication(Context context, String packageName, String resourceId) {
		logError();
		return null;
	}

	@Override
	public MDXApplicationInfo getMDXApplicationInfo(Context appContext, int profileID, String appBundleID,
			String appPackageName, PolicyParser mdxAppPolicies) {
		logError();
		return null;
	}

	@Override
	public int getProfileHash(Context context, int profileId) {
		logError();
		return 0;
	}

	/**
	 * Returns -1 as the profile id, the same number the callback stubs put in their failure
	 * result.
	 */
	@Override
	public int getProfileId(Context context) {
		logError();
		return -1;
	}

	@Override
	public boolean getIsCertPinned(Context context) {
		logError();
		return false;
	}

	@Override
	public Map<String, byte[]> getPinnedKeys() {
		logError();
		return null;
	}

	@Override
	public Map<String, ArrayList<String>> getPinnedKeysPKToArrayList() {
		logError();
		return null;
	}

	@Override
	public boolean isMDMEnrolled(Context context) {
		logError();
		return false;
	}

	@Override
	public boolean isMDMUnenrolling() {
		logError();
		return false;
	}

	@Override
	public void onAppUninstalled(int profileID, String packageName) {
		logError();
	}

	@Override
	public void onAppInstalled(Context appContext, int profileID, String packageName, String resourceId) {
		logError();
	}

	@Override
	public void onDeviceStateChange(Context context, int profileID, MAMAppInfo.DeviceState deviceState) {
		logError();
	}

	@Override
	public void onAppStateChange(Context context, String packageName, MAMAppInfo.AppState appState) {
		logError();
	}

	@Override
	public void newAsyncTaskEventHandler(MDXAgentParams params) {
		logError();
	}

	@Override
	public void dismissAsyncTaskEventHandler(MDXAgentParams params) {
		logError();
	}

	@Override
	public void cancelAsyncTaskEventHandler(MDXAgentParams params) {
		logError();
	}

	@Override
	public MDXDevice getMDXDevice(Context appContext, int profileID) {
		logError();
		return null;
	}

	@Override
	public MDXAgentResult getSignInResult(MDXAgentParams params, int requestCode, Intent data) {
		logError();
		return null;
	}

	@Override
	public void initializeAuthCustomArgs(MDXAgentParams params) {
		logError();
	}

	/**
	 * The only enum-valued result. It reports VPN_NOT_CAPABLE whatever the two connection flags
	 * say, so the status never reads as connected through this stub.
	 */
	@Override
	public IMDXVPN.VPNStatus getVPNStatus(MDXAgentParams params, boolean vpnConnected, boolean otherVpnConnected) {
		logError();
		return IMDXVPN.VPNStatus.VPN_NOT_CAPABLE;
	}

	/**
	 * No database is opened or created; callers receive null.
	 */
	@Override
	public SQLiteDatabase getSQLiteDatabase(Context appContext) {
		logError();
		return null;
	}

	@Override
	public void restartVPNService(Context context, int profileId) {
		logError();
	}

	@Override
	public IVPNConfiguration getVPNConfig(Context context, int profileId) {
		logError();
		return null;
	}

	@Override
	public ArrayList<String> getGateways(Context appContext, int profileID) {
		logError();
		return null;
	}

	@Override
	public Bundle revokeAGCertificate(Context context, int profileID, String certId) {
		logError();
		return null;
	}

	@Override
	public Bundle getAGCertificate(Context context, int profileID) {
		logError();
		return null;
	}

	@Override
	public void wipeAllApps(Context appContext, int profileID) {
		logError();
	}

	@Override
	public void revokeCertificate(Context context, int profileID, String certificateLabel) {
		logError();
	}

	@Override
	public String getSharedPrefsSecureBrowsePolicy(Context context) {
		logError();
		return null;
	}

	@Override
	public String getAppState(Context appContext, int profileID, String packageName, String resourceId) {
		logError();
		return null;
	}

	/**
	 * Every argument, including both HashMaps, is ignored; nothing is added to or removed from the
	 * maps.
	 */
	@Override
	public void createLaunchNotification(Context appContext, String appName, boolean launchNewApp, int LOGON_NOTIFICATION_ID,
			int UPGRADE_NOTIFICATION_ID, HashMap<String, Long> appsRequiringEntropy,
			HashMap<String, Long> appsRequiringUpgrade) {
		logError();
	}

	@Override
	public boolean getMigrationCompleted(Context context) {
		logError();
		return false;
	}

	@Override
	public boolean isMDMInstallingApp(Context appContext, String packageName) {
		logError();
		return false;
	}

	@Override
	public boolean isPublicStoreApp(Context appContext, String packageName) {
		logError();
		return false;
	}

	@Override
	public int getIconResourceID() {
		logError();
		return 0;
	}

	@Override
	public void startUpgradeActivity(Activity parentActivity, String packageName, File apkFile) {
		logError();
	}

	@Override
	public boolean isAuthenticated(MDXAgentParams params) {
		logError();
		return false;
	}

	@Override
	public IMDXVPN.KeyManagerData getKeyManagerData(Context context, int profileId) {
		logError();
		return null;
	}

	@Override
	public boolean isAccountConfigured(Context appContext) {
		logError();
		return false;
	}

	/**
	 * Unlike the other map-returning stubs, which give null, this returns a new empty HashMap, so
	 * callers can iterate it or look up keys without a null check.
	 */
	@Override
	public Map<String, String> getClientProperties(Context context, int profileId) {
		logError();
		return new HashMap<String, String>();
	}

	@Override
	public String getServerType(Context appContext) {
		logError();
		return null;
	}

	@Override
	public String getAnalyticsClientId(Context appContext) {
		logError();
		return null;
	}

	@Override
	public String getEmailDomainForAnalytics(Context appContext) {
		logError();
		return null;
	}

	@Override
	public String getUPNDomainForAnalytics(Context appContext) {
		logError();
		return null;
	}

	/**
	 * The seven accessors from here to the end skip logError and return this same object. Asking
	 * for a subsystem view therefore succeeds quietly, and only the later operation on that view
	 * logs the error.
	 */
	@Override
	public IMDXApplication applicationAPIs() {
		return this;
	}

	@Override
	public IMDXAsyncTask asyncTaskAPIs() {
		return this;
	}

	@Override
	public IMDXAuth authAPIs() {
		return this;
	}

	@Override
	public IMDXDevice deviceAPIs() {
		return this;
	}

	@Override
	public IMDXProfile profileAPIs() {
		return this;
	}

	@Override
	public IMDXSecretVault secretVaultAPIs() {
		return this;
	}

	@Override
	public IMDXVPN vpnAPIs() {
		return this;
	}
}
