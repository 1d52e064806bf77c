/*
 * Runs a store sign-in workflow for a calling app and returns the result to that app. The activity
 * turns the request extras into a bitmask of operations, looks up the caller's profile and starts
 * an AuthenticateToStoreThread. That thread calls back through the IAuthHandler do* methods from
 * its own thread, and each of those posts a UIMessage to a Handler on the main thread. The Handler
 * checks that the sender is still the current thread and that the activity is in the foreground,
 * then runs the matching step's executeUI. When the run ends, or fails to start,
 * postResultsFromAuthThread builds a result Bundle, sets it as the activity result and finishes.
 */
package com.pelvaro.work.MAM;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.pelvaro.MAM.Android.ManagedAppHelper.Interface.MAMAppInfo.AppState;
import com.pelvaro.MAM.Android.ManagedAppHelper.Interface.MAMAppInfo.AuthResult;
import com.pelvaro.MAM.Android.ManagedAppHelper.Interface.MAMAppInfo.DeviceState;
import com.pelvaro.mdx.agent.Logger;
import com.pelvaro.mdx.agent.R;
import com.pelvaro.mdx.agent.authstate.AuthStateVPN;
import com.pelvaro.mdx.agent.interfaces.MDXAgentParams;
import com.pelvaro.mdx.agent.interfaces.MDXAgentParams.AuthenticateToStoreOperations;
import com.pelvaro.mdx.agent.interfaces.MDXAgentResult;
import com.pelvaro.mdx.agent.subsystem.MAMDBHelper;
import com.pelvaro.mdx.agent.subsystem.MDXAgent;
import com.pelvaro.mdx.agent.subsystem.MDXAgentParamsHelper;
import com.pelvaro.mdx.agent.subsystem.UserEntropyHelper;
import com.pelvaro.mdx.agent.subsystem.database.MASSAndroidDatabaseHelper;
import com.pelvaro.mdx.agent.subsystem.database.helpers.MobileAppManagementHelper;
import com.pelvaro.mdx.agent.vpn.VpnServiceMessenger;
import com.pelvaro.mdx.lib.TunnelWhitelistResolver;
import com.pelvaro.vpn.config.IVPNConfiguration;

import java.util.ArrayList;

/**
 * The auth thread receives this activity as its IAuthHandler and calls the do* methods from its
 * own thread, so those methods only enqueue messages; the UI work happens in the handler.
 */
public class AuthenticateToStore extends Activity implements IAuthHandler {

	private static final Logger m_logger = Logger.getLogger(AuthenticateToStore.class);

	/**
	 * Opened in onCreate before handleIntent, which needs it for profile lookup, and used again
	 * when results are assembled; the helper that owns it is closed in onDestroy.
	 */
	private SQLiteDatabase mDb;
	private MASSAndroidDatabaseHelper mHelper;

	/**
	 * The only thread whose messages are honoured; a new intent aborts and replaces it, and the
	 * handler discards messages from any other thread.
	 */
	private AuthenticateToStoreThread mThread;
	/**
	 * Set from the return value of the VPN and sign-in executeUI calls, and cleared when
	 * onActivityResult delivers the answer.
	 */
	private boolean m_IsActivityWaitingForResult;
	private Handler m_handler;

	/**
	 * True from onCreate/onResume until onPause; while it is false the handler aborts the sending
	 * thread instead of running UI steps.
	 */
	boolean bForeground = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		m_logger.d("onCreate");

		super.onCreate(savedInstanceState);
		if (MDXAgent.bPortraitOnly) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// Handler() with no Looper binds to the calling thread; onCreate runs on the main thread,
		// so every queued step executes there.
		m_handler = getHandler();
		mHelper = MASSAndroidDatabaseHelper.getHelper(this);
		mDb = mHelper.getWritableDatabase();

		bForeground = true;

		handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stores the new intent so later getIntent calls see the latest request rather than the
		// one that created the activity.
		setIntent(intent);

		// A previous run is stopped and forgotten before the new request starts; otherwise
		// onResume could post the old thread's params as this request's result.
		if (mThread != null) {
			if (mThread.isAlive()) {
				MDXAgent.agent.asyncTaskAPIs().dismissAsyncTaskEventHandler(mThread.getParams());
				mThread.doAbort();
			}
			mThread = null;
		}

		handleIntent(intent);
	}

	/**
	 * Builds the operation set and profile from the intent, then either starts the auth thread or,
	 * with bSuccess left false, posts a failure result right away.
	 */
	private void handleIntent(Intent intent) {
		MDXAgentParams params;
		boolean bSuccess = false;
		String shareFileDeviceID = null;
		long wrapperVersion = 0;

		int operations = 0;
		int logonAttempts = 1;
		int subscribeProfileId = -1;


		// Android returns null here unless the activity was started with startActivityForResult,
		// which is why a null package leads to a CANCELLED result below.
		String pkgName = getCallingPackage();

		// Analyze intent, and set parameters according to intent
		Bundle extras = intent.getExtras();
		// Each true boolean extra ORs in one operation flag; for example Refresh and VpnRequired
		// both true give GetResources | StartVPN, and missing extras add nothing.
		if (extras != null) {
			if (extras.getBoolean("Refresh", false)) {
				operations |= AuthenticateToStoreOperations.GetResources;
			}

			if (extras.getBoolean("GetPolicies", false)) {
				operations |= AuthenticateToStoreOperations.GetPolicies;
			}

			if (extras.getBoolean("Update", false)) {
				operations |= AuthenticateToStoreOperations.Upgrade;
			}

			if (extras.getBoolean("GetDataSAMLToken", false)) {
				operations |= AuthenticateToStoreOperations.GetSAMLToken;
			}

			if (extras.getBoolean("GetSTATicket", false)) {
				operations |= AuthenticateToStoreOperations.GetSTATicket;
			}

			if (extras.getBoolean("GetShareFileConnector", false)) {
				operations |= AuthenticateToStoreOperations.GetShareFileConnector;
			}

			if(extras.getBoolean("DoDeviceCheck",false))
			{
				operations |= AuthenticateToStoreOperations.DeviceCheck;
			}

			if (extras.getBoolean("VpnRequired", false)) {
				operations |= AuthenticateToStoreOperations.StartVPN;
			}

			if (extras.getBoolean("GetEncryptionKeys", false)) {
				operations |= AuthenticateToStoreOperations.GetEncryptionKeys;
			}

			if (extras.getBoolean("GetSFClientCertificate", false)) {
				operations |= AuthenticateToStoreOperations.GetClientCerts;
			}

			logonAttempts = extras.getInt("LogonAttempts", 1);

			// -1 means no subscription was requested; any other value adds SubscribeApp and lets
			// the request go ahead even without a resolved profile.
			subscribeProfileId = extras.getInt("Subscribe", -1);
			if (subscribeProfileId != -1) {
				operations |= AuthenticateToStoreOperations.SubscribeApp;
			}

			shareFileDeviceID = extras.getString("ShareFileDeviceId");
			// A missing wrapperversion extra reads as 0.
			wrapperVersion = extras.getLong("wrapperversion");

			String LogonReason = extras.getString("LogonReason");
			if (!TextUtils.isEmpty(LogonReason)) {
				m_logger.i(LogonReason);
			}
		}

		if (pkgName != null) {
			int profileId = MAMDBHelper.getProfileId(mDb, getPackageManager(), pkgName);

			// Only a Refresh request falls back to the agent's profile lookup when the package has
			// no profile of its own.
			if ((profileId == -1) && ((operations & AuthenticateToStoreOperations.GetResources) != 0)) {
				// Refresh needs profileId check. 
				// Obtain and update profileID of first profile that supports this application.
				profileId = MDXAgent.agent.profileAPIs().getProfileId(this);				  
			}

			// Example: unknown package, no Refresh and no Subscribe gives profileId -1 and
			// subscribeProfileId -1, so a PROFILE_INVALID result is posted and the activity
			// finishes.
			if ((profileId == -1) && (subscribeProfileId == -1)) {
				m_logger.e("Invalid profile ID without any subscribe option");
				bSuccess = false;
				params = new MDXAgentParams(this, 0, 0, pkgName, profileId);
				params.authInfo.setAuthResult(AuthResult.PROFILE_INVALID);
			} else {
				bSuccess=true;

				m_logger.i("Launching auth thread");
				params = new MDXAgentParams(this, operations, logonAttempts, pkgName, profileId);
				params.attemptsAllowed = logonAttempts;
				params.wrapperVersion = wrapperVersion;
				params.shareFileDeviceId = shareFileDeviceID;
				params.subscribeProfileId = subscribeProfileId;
				// Params are fully filled before the async event handler is registered and the
				// thread started, since the thread reads them as soon as it runs.
				MDXAgentParamsHelper.initializeMDXAgentParams(this, mDb, params);

				MDXAgent.agent.asyncTaskAPIs().newAsyncTaskEventHandler(params);

				// Start processing thread
				mThread = AuthenticateToStoreThread.startAuthThread(this, params, this);
			}
		} else {
			m_logger.e("Calling package is null");
			bSuccess = false;
			params = new MDXAgentParams(this, 0, 0, pkgName, -1);
			params.authInfo.setAuthResult(AuthResult.CANCELLED);
		}

		// If thread initialization failed - results are set here
		if (!bSuccess) {
			m_logger.e("Failed to launch auth thread. Posting results");
			postResultsFromAuthThread(this, params);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		setContentView(R.layout.mam_logon);
	}

	@Override
	public void onResume() {
		m_logger.d("onResume");
		super.onResume();
		bForeground = true;
		// A thread that ended while the activity was paused had its DO_TERMINATE dropped by the
		// handler, so its collected params are posted here instead.
		if (mThread != null) {
			if (mThread.isAlive()) {
				mThread.doResume(this);
			} else {
				postResultsFromAuthThread(this, mThread.getParams());
			}
		}
	}

	@Override
	protected void onPause() {
		m_logger.d("onPause");
		super.onPause();
		bForeground = false;
		if (mThread != null) {
			// A finishing activity ends the thread for good; a plain pause only suspends it until
			// onResume calls doResume.
			if (isFinishing()) {
				mThread.doAbort();
			} else {
				mThread.doPause();
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		m_logger.d("onStop");
	}

	@Override
	protected void onDestroy() {
		m_logger.d("onDestroy");
		// The event handler is cancelled and dismissed before the abort, and only for a live
		// thread that has not already been killed.
		if (mThread != null && !mThread.isKillThreadCalled() && mThread.isAlive()) {
			MDXAgent.agent.asyncTaskAPIs().cancelAsyncTaskEventHandler(mThread.getParams());
			MDXAgent.agent.asyncTaskAPIs().dismissAsyncTaskEventHandler(mThread.getParams());
			mThread.doAbort();
		}

		if (mHelper != null) {
			mHelper.close();
		}

		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any activity result means the outstanding request, VPN or sign-in, has been answered.
		m_IsActivityWaitingForResult = false; // Received result from our
		// previous request - reset flag

		switch (requestCode) {
		// VPN permission answer: with consent and a valid auth result the VPN service is launched
		// from the thread's VPN state; otherwise that state is cancelled so the thread can go on.
		case 1001: // VPN permission request
			if (mThread != null) {
				if (resultCode == RESULT_OK) {
					if (MDXAgent.agent.authAPIs().isAuthenticated(mThread.getParams())) {
						// Resume background thread processing - start service
						AuthStateVPN.launchVpnService(this, mDb, mThread.getParams().profileId, mThread.wASVPN, mThread.keyManagerData);
					} else {
						m_logger.d("VPN could not be launched as auth result was null");
						mThread.wASVPN.cancel();
					}
				} else {
					m_logger.d("VPN launch was Cancelled by user with responseCode: " + resultCode);
					// Resume background thread processing - cancel service
					mThread.wASVPN.cancel();
					// Reported back to the caller as the VpnTrust extra in
					// postResultsFromAuthThread.
					mThread.getParams().bVPNTrustFailed = true;
				}
			} else {
				m_logger.e("Unhandled response from VPN launch. AuthStateVPN no longer valid");
			}

			break;

		// Sign-in answer: the result is converted by the agent and handed to the thread's sign-in
		// state, which resumes the background workflow.
		case 10000: // sign in request

			if (mThread != null) {

				MDXAgentResult mdxResult = MDXAgent.agent.authAPIs().getSignInResult(mThread.getParams(), resultCode, data);

				// Resume background thread processing - completion
				mThread.wASCollectCredentialsAndSignIn.onSuccess(mdxResult);
				UserEntropyHelper.clearLogonNotification(getApplicationContext());
			}
			else
			{
				m_logger.e("Unhandled response from Sign in Activity. mCurrentThread is null");
			}
			break;

		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	/**
	 * Ordinals double as Message.what codes, so reordering constants changes the codes; both sides
	 * use this enum, which keeps them in step within the process.
	 */
	protected enum UIMessage {
		UNKNOWN, DO_CANCEL, DO_FORCED_LOGON, DO_RESOURCES_RETRIEVAL, DO_DISCOVERY, DO_CLEAR_AUTH_STATE, DO_TERMINATE, DO_UPGRADE, DO_DATA_SAML_TOKEN, DO_STA_TOKEN, DO_HTTP_INIT, DO_DEVICE_CHECK, DO_VPN_INIT, DO_APP_POLICIES_UPDATES, DO_SUBSCRIPTION_TASK, DO_GET_ENCRYPTION_KEYS, DO_GET_CLIENT_CERTIFICATES, DO_GET_AG_ONETIME_URL, DO_SWITCH_AG, DO_SIGN_IN, DO_SESSION_CHECK, DO_VPN_START, DO_SHAREFILE_CONNECTOR;

		/**
		 * Linear search by ordinal; example 3 gives DO_RESOURCES_RETRIEVAL (UNKNOWN 0, DO_CANCEL
		 * 1, DO_FORCED_LOGON 2), and an out-of-range value gives UNKNOWN, which the handler logs
		 * as unknown.
		 */
		public static UIMessage fromInt(int x) {
			UIMessage val = UIMessage.UNKNOWN;
			UIMessage[] values = UIMessage.class.getEnumConstants();

			for (UIMessage msg : values) {
				if (msg.ordinal() == x) {
					val = msg;
					break;
				}
			}
			return val;
		}

		public static int toInt(UIMessage msg) {
			return msg.ordinal();
		}
	};

	/**
	 * Called from the auth thread; the thread is attached as obj so the handler can check which
	 * thread sent the message.
	 */
	protected void sendUImessage(AuthenticateToStoreThread t, UIMessage msg) {
		Message message;
		message = m_handler.obtainMessage(UIMessage.toInt(msg));
		message.obj = t;
		m_handler.sendMessage(message);
	}

	private Handler getHandler() {
		return new Handler() {

			@Override
			public void handleMessage(Message msg) {
				AuthenticateToStoreThread t;

				// Security first!
				if (msg.obj.getClass() != AuthenticateToStoreThread.class) {
					m_logger.e("Got message with Invalid object argument");
					return; // Invalid object!
				}

				t = (AuthenticateToStoreThread) msg.obj;
				// Check authenticity and lifecycle of sender
				if ((t != mThread) || (AuthenticateToStore.this == null) || !bForeground) {
					if (t.wASCurrentState != null) {
						t.wASCurrentState.cancel();
					}
					t.doAbort(); // Clean up thread so it can die
									// without waiting for us
					return;
				}

				switch (UIMessage.fromInt(msg.what)) {
				case DO_GET_CLIENT_CERTIFICATES:
					t.wASClientCerts.executeUI(t);
					break;

				case DO_GET_ENCRYPTION_KEYS:
					t.wASEncryptionKeys.executeUI(t);
					break;

				case DO_DATA_SAML_TOKEN:
					t.wASDataSAMLToken.executeUI(t);
					break;

				case DO_RESOURCES_RETRIEVAL:
					t.wASResources.executeUI(t);
					break;

				case DO_DISCOVERY:
					t.wASDiscovery.executeUI(t);
					break;

				case DO_HTTP_INIT:
					t.wASInitialize.executeUI(t);
					break;

				case DO_DEVICE_CHECK:
					t.wASDeviceCheck.executeUI(t);
					break;

				case DO_CANCEL:
					t.wASCurrentState.cancel();
					break;

				case DO_VPN_INIT:

					// VpnService requires API 14 (ICE_CREAM_SANDWICH); on older systems the VPN
					// step is cancelled so the workflow continues without it.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						m_IsActivityWaitingForResult = t.wASVPN.executeUI(t);
					} else {
						m_logger.w("VPN not supported, sdk version = " + Build.VERSION.SDK_INT);
						t.wASVPN.cancel();
					}

					break;

				// Ends the run: if the user is authenticated but resources were not fetched,
				// ManagedAppHelperService is asked to refresh them in the background, then results
				// are returned to the caller.
				case DO_TERMINATE:
					MDXAgent.agent.asyncTaskAPIs().dismissAsyncTaskEventHandler(t.getParams());
					if (t.getParams().isAuthenticated && !t.getParams().isGotResources) {
						m_logger.d("Requesting refresh of resources for profileId = " + t.getParams().profileId);
						Intent emptyResourcesIntent = new Intent();
						emptyResourcesIntent.setClassName(getApplicationInfo().packageName, ManagedAppHelperService.class.getName());
						emptyResourcesIntent.setAction("RefreshResources");
						emptyResourcesIntent.putExtra("pkgName", t.getParams().pkgName);
						emptyResourcesIntent.putExtra("profileId", t.getParams().profileId);
						startService(emptyResourcesIntent);
					}

					postResultsFromAuthThread(AuthenticateToStore.this, t.getParams());
					break;

				case DO_UPGRADE:
					t.getASAppOpen().executeUI(t);
					break;

				case DO_STA_TOKEN:
					t.wASSTATicket.executeUI(t);
					break;

				case DO_SHAREFILE_CONNECTOR:
					t.wASShareFileConnector.executeUI(t);
					break;

				case DO_APP_POLICIES_UPDATES:
					t.wASAppPolicies.executeUI(t);
					break;

				case DO_SUBSCRIPTION_TASK:
					t.wASSubscribe.executeUI(t);
					break;

				case DO_CLEAR_AUTH_STATE:
					MDXAgent.agent.authAPIs().clearAccessGatewaySessionState(t.getParams().profileId);
					break;

				case DO_GET_AG_ONETIME_URL:
					t.wASAGTicketing.executeUI(t);
					break;

				case DO_SWITCH_AG:
					t.wASSwitchAg.executeUI(t);
					break;

				case DO_SIGN_IN:
					// Receives the activity so the step can start the sign-in screen; its answer
					// arrives in onActivityResult under request code 10000.
					m_IsActivityWaitingForResult = t.wASCollectCredentialsAndSignIn.executeUI(AuthenticateToStore.this, t);
					break;

				case DO_SESSION_CHECK:
					t.wASSessionCheck.executeUI(t);
					break;

				default:
					m_logger.e("Unknown command sent to UI handler!");
					break;
				}
			}
		};
	}

	/**
	 * Static and given the activity explicitly, so it serves both the failure path in handleIntent
	 * and the handler. The result code is always RESULT_OK, and the outcome travels in the
	 * AuthResult extra; with null params the caller gets an intent with no extras.
	 */
	private static void postResultsFromAuthThread(AuthenticateToStore a, MDXAgentParams params) {
		Intent result = new Intent();

		if (params != null) {
			Bundle keys = new Bundle();

			if (params.policiesXML != null) {
				MobileAppManagementHelper.updateMAMAppPolicies(a, params.profileId, params.pkgName, params.resourceId, params.policiesXML);
			}

			if (params.authInfo.wSAMLTokenXML != null) {
				keys.putString("DataSAMLToken", params.authInfo.wSAMLTokenXML);
				AuthResult samlResult = params.authInfo.getAuthResult();
				if (samlResult != null) {
					keys.putString("DataSAMLResult", samlResult.toString());
				}
			}

			if (params.authInfo.wSTATicket != null) {
				keys.putString("STATicket", params.authInfo.wSTATicket);
			}

			// The VPN is stopped only when the device state changed during this run and ended as
			// LOCK or WIPE.
			if (params.startingDeviceState != params.authInfo.deviceState) {
				if (DeviceState.LOCK == params.authInfo.deviceState || DeviceState.WIPE == params.authInfo.deviceState) {
					m_logger.d("Stopping any existing VPN due to device state");
					VpnServiceMessenger.instance().stopVPNService();
				}
			}

			if (params.authInfo.wKeyBundle != null && !params.authInfo.wKeyBundle.isEmpty()) {
				keys.putAll(params.authInfo.wKeyBundle);
			}

			// Merged after the key bundle, so on a clashing key the response value wins.
			if (params.authInfo.wResponseBundle != null && !params.authInfo.wResponseBundle.isEmpty()) {
				keys.putAll(params.authInfo.wResponseBundle);
			}

			// Profile-level data is added only for a known profile; the failure path with
			// profileId -1 skips it.
			if (params.profileId != -1) {
				MAMDBHelper.getAuthState(a, params.profileId, a.mDb, keys);
				if (params.pkgName != null) {
					MAMDBHelper.getApplicationInfo(a, params.pkgName, a.mDb, keys);

					// The app state is persisted as its ordinal and reported only when this run
					// changed it.
					if (params.startingAppState != params.authInfo.appState) {
						MobileAppManagementHelper.setMAMAppState(a.mDb, params.profileId, params.pkgName, params.authInfo.appState.ordinal());
						keys.putSerializable("AppState", AppState.fromString(params.authInfo.appState.name()));
					}
				}

				IVPNConfiguration config = null;
				// A failing VPN config lookup is logged and leaves config null, so the exclude
				// lists below are still added without split-tunnel settings.
				try {
					config = MDXAgent.agent.vpnAPIs().getVPNConfig(params.context, params.profileId);
				} catch (Exception e) {
					m_logger.e("Exception thrown from getVPNConfig", e);
				}

				keys.putStringArrayList("ExcludeIPs", new ArrayList<String>(TunnelWhitelistResolver.getWhitelistIps()));
				keys.putStringArrayList("ExcludeDomains", new ArrayList<String>(TunnelWhitelistResolver.getWhitelistDomains()));

				if (config != null) {
					// The returned bundle replaces keys, so later puts go into whatever the config
					// returns.
					keys = config.addSplitTunnelSettingsToBundle(keys);
				} else {
					m_logger.w("Failed to get VPN Config for postResultsFromAuthThread.");
				}
			}

			// Written last, so these three keys override any same-named entries merged from
			// earlier bundles.
			keys.putSerializable("AuthResult", params.authInfo.getAuthResult());
			keys.putBoolean("userChallenged", params.authInfo.bUserChallenged);
			keys.putBoolean("VpnTrust", params.bVPNTrustFailed);
			result.putExtras(keys);

			MDXAgent.agent.asyncTaskAPIs().dismissAsyncTaskEventHandler(params);
		}
		a.setResult(RESULT_OK, result);
		a.finish();
	}

	/**
	 * Each of these IAuthHandler callbacks only queues a message; the matching step runs later on
	 * the main thread.
	 */
	public void doCancel(AuthenticateToStoreThread t) {
		sendUImessage(t, UIMessage.DO_CANCEL);
	}

	public void doInitialization(AuthenticateToStoreThread t) {
		sendUImessage(t, UIMessage.DO_HTTP_INIT);
	}

	public void doDiscovery(AuthenticateToStoreThread t) {
		sendUImessage(t, UIMessage.DO_DISCOVERY);
	}

	public void doCollectUserCredentialAndAuthenticate(AuthenticateToStoreThread t) {
		sendUImessage(t, UIMessage.DO_SIGN_IN);
	}

	public void doResourcesRetrieval(AuthenticateToStoreThread t) {
		sendUImessage(t, UIMessage.DO_RESOURCES_RETRIEVAL);
	}

	public void doTerminate(AuthenticateToStoreThread t) {
		sendUImessage(t, UIMessage.DO_TERMINATE);
	}

	public void doUpgrade(AuthenticateToStoreThread t) {
		sendUImessage(t, UIMessage.DO_UPGRADE);
	}

	public void doDataSAMLToken(AuthenticateToStoreThread t) {
		sendUImessage(t, UIMessage.DO_DATA_SAML_TOKEN);
	}

	public void doSTATicket(AuthenticateToStoreThread t) {
		sendUImessage(t, UIMessage.DO_STA_TOKEN);
	}
	
	public void doShareFileConnector(AuthenticateToStoreThread t) {
		sendUImessage(t, UIMessage.DO_SHAREFILE_CONNECTOR);
	}	
	
	public void doDeviceCheck(AuthenticateToStoreThread t) {
		sendUImessage(t, UIMessage.DO_DEVICE_CHECK);
	}

	public void doVpnInit(AuthenticateToStoreThread t) {
		sendUImessage(t, UIMessage.DO_VPN_INIT);
	}

	/**
	 * Unlike the other callbacks, this one starts ManagedAppHelperService directly from the
	 * calling thread without going through the handler.
	 */
	@Override
	public void doVpnMonitoring(AuthenticateToStoreThread t) {
		Intent startVpnIntent = new Intent();
		startVpnIntent.setClassName(getApplicationInfo().packageName, ManagedAppHelperService.class.getName());
		startVpnIntent.setAction("startVPN");
		startService(startVpnIntent);
	}

	public void doAppPolicyUpdates(AuthenticateToStoreThread t) {
		sendUImessage(t, UIMessage.DO_APP_POLICIES_UPDATES);
	}

	public void doAGClearSessionState(AuthenticateToStoreThread t) {
		sendUImessage(t, UIMessage.DO_CLEAR_AUTH_STATE);
	}

	private static NetworkInfo getActiveNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo();
	}

	private static final String WIFI = "WIFI";

	/**
	 * Returns -1 when there is no WifiManager or no current connection info.
	 */
	private static int getWifiNetworkId(Context context) {
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if (wm != null) {
			WifiInfo currentWifi = wm.getConnectionInfo();
			if (currentWifi != null) {
				return currentWifi.getNetworkId();
			}
		}
		return -1;
	}

	/**
	 * Hashes the active network's type name, and for Wi-Fi adds the network id, so joining a
	 * different Wi-Fi network changes the value. Example: Wi-Fi with id 3 hashes "WIFI3"; no
	 * connected network gives -1.
	 */
	public static int getActiveInterfaceHash(Context context) {
		int result = -1;

		NetworkInfo nwinfo = getActiveNetwork(context);
		if (nwinfo != null && nwinfo.isConnected()) {
			String name = nwinfo.getTypeName();
			if (WIFI.equals(name)) {
				int id = getWifiNetworkId(context);
				name = name + Integer.toString(id, 10);
			}
			result = name.hashCode();
		}

		return result;
	}

	/**
	 * Instance form of getActiveInterfaceHash, using this activity as the context.
	 */
	public int getInterfaceHash() {
		return AuthenticateToStore.getActiveInterfaceHash(this);
	}

	public void doSubscriptionTask(AuthenticateToStoreThread t) {
		sendUImessage(t, UIMessage.DO_SUBSCRIPTION_TASK);
	}

	public void doEncryptionKeys(AuthenticateToStoreThread t) {
		sendUImessage(t, UIMessage.DO_GET_ENCRYPTION_KEYS);
	}

	public void doGetClientCertificates(AuthenticateToStoreThread t) {
		sendUImessage(t, UIMessage.DO_GET_CLIENT_CERTIFICATES);
	}

	public void doGetAGTicketingUrl(AuthenticateToStoreThread t) {
		sendUImessage(t, UIMessage.DO_GET_AG_ONETIME_URL);
	}

	public void doSwitchAG(AuthenticateToStoreThread t) {
		sendUImessage(t, UIMessage.DO_SWITCH_AG);

	}

	public void doForcedLogon(AuthenticateToStoreThread t) {
		sendUImessage(t, UIMessage.DO_FORCED_LOGON);
	}

	public void doSessionCheck(AuthenticateToStoreThread t) {
		sendUImessage(t, UIMessage.DO_SESSION_CHECK);

	}
}
