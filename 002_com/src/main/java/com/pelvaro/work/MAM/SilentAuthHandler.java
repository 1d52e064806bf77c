/*
 * Runs authentication in the background, with no user interaction, on behalf of managed apps, as
 * the IAuthHandler for AuthenticateToStoreThread. Each do* step the thread invokes either runs the
 * matching state object on the sender with executeUI, cancels it, or does nothing. Each static
 * entry point builds an MDXAgentParams carrying an operation flag and hands it to
 * runSilentAuthentication. That method starts the thread, usually waits for it, and then stores
 * the device and app state in the database. The same params object is both the request and the
 * reply: after the run, callers read their result from fields the thread filled in, mostly under
 * params.authInfo.
 */
package com.pelvaro.work.MAM;

import android.content.Context;
import android.os.Bundle;

import com.pelvaro.MAM.Android.ManagedAppHelper.Interface.MAMAppInfo;
import com.pelvaro.mdx.agent.Logger;
import com.pelvaro.mdx.agent.interfaces.MDXAgentParams;
import com.pelvaro.mdx.agent.subsystem.MDXAgent;
import com.pelvaro.mdx.agent.subsystem.MDXAgentParamsHelper;
import com.pelvaro.mdx.agent.subsystem.database.MASSAndroidDatabaseHelper;
import com.pelvaro.mdx.agent.subsystem.database.helpers.MobileAppManagementHelper;
import com.pelvaro.mdx.agent.vpn.VpnServiceMessenger;

public class SilentAuthHandler implements IAuthHandler {
	private static final Logger m_logger = Logger.getLogger(SilentAuthHandler.class);
	/**
	 * Name of the dictionary that getClientCertificateFromDictionary looks up through MAMProvider.
	 */
	private static final String MDX_CERT_STORE = "MDXCertStore";
	Context mContext = null;

	public SilentAuthHandler(Context c) {
		mContext = c;
	}

	public int getInterfaceHash() {
		return -2;
	}

	// host function implementation

	/** Clear the Access Gateway session state. */
	public void doAGClearSessionState(AuthenticateToStoreThread sender) {
		// Clears the gateway session only for the profile carried in the sender's params.
		MDXAgent.agent.authAPIs().clearAccessGatewaySessionState(sender.getParams().profileId);
	}

	public void doDiscovery(AuthenticateToStoreThread sender) {
		sender.wASDiscovery.executeUI(sender);
	}

	public void doCollectUserCredentialAndAuthenticate(AuthenticateToStoreThread sender) {
		// Unlike the other steps, this passes null as the first argument to executeUI.
		sender.wASCollectCredentialsAndSignIn.executeUI(null, sender);
	}

	public void doForcedLogon(AuthenticateToStoreThread sender) {
		// SILENT authentication not implemented yet
	}

	public void doResourcesRetrieval(AuthenticateToStoreThread sender) {
		sender.wASResources.executeUI(sender);
	}

	public void doSTATicket(AuthenticateToStoreThread sender) {
		sender.wASSTATicket.executeUI(sender);
	}

	public void doShareFileConnector(AuthenticateToStoreThread sender) {
		sender.wASShareFileConnector.executeUI(sender);
	}

	public void doInitialization(AuthenticateToStoreThread sender) {
		sender.wASInitialize.executeUI(sender);
	}

	public void doUpgrade(AuthenticateToStoreThread sender) {
		// SILENT authentication not implemented yet
	}

	public void doDeviceCheck(AuthenticateToStoreThread sender) {
		sender.wASDeviceCheck.executeUI(sender);
	}

	public void doDataSAMLToken(AuthenticateToStoreThread sender) {
		sender.wASDataSAMLToken.executeUI(sender);
	}

	public void doGetClientCertificates(AuthenticateToStoreThread sender) {
		sender.wASClientCerts.executeUI(sender);
	}

	public void doGetAGTicketingUrl(AuthenticateToStoreThread sender) {
		sender.wASAGTicketing.executeUI(sender);
	}

	public void doTerminate(AuthenticateToStoreThread sender) {
		// SILENT authentication does not need to terminate.
	}

	public void doCancel(AuthenticateToStoreThread sender) {
		// Cancels whichever state the thread currently records as current, so it works whatever
		// step is running.
		sender.wASCurrentState.cancel();
	}

	public void doVpnInit(AuthenticateToStoreThread sender) {
		// Cancels the VPN state instead of executing it, as doSubscriptionTask and doSwitchAG do
		// for their states.
		sender.wASVPN.cancel();
	}

	public void doVpnMonitoring(AuthenticateToStoreThread sender) {
		// SILENT authentication does not need to monitor
	}

	public void doSubscriptionTask(AuthenticateToStoreThread sender) {
		sender.wASSubscribe.cancel();
	}

	public void doAppPolicyUpdates(AuthenticateToStoreThread sender) {
		sender.wASAppPolicies.executeUI(sender);
	}

	/*
	 * Starts the authentication thread to perform silent auth, optionally waiting for it to finish, then applies the
	 * resulting device and app state.
	 */
	public static void runSilentAuthentication(Context context, MDXAgentParams params, boolean waitForResponse) {
		// The helper is closed at the end of this method, after all database writes below.
		MASSAndroidDatabaseHelper dbHelper = MASSAndroidDatabaseHelper.getHelper(context);
		SilentAuthHandler handler = new SilentAuthHandler(context);

		// The params must be initialised before the thread starts, because the thread reads them.
		MDXAgentParamsHelper.initializeMDXAgentParams(context, dbHelper.getWritableDatabase(), params);

		// Per the log message below, a null thread means the engine is busy. In that case the
		// state handling below still runs, on whatever authInfo already holds.
		AuthenticateToStoreThread authThread = AuthenticateToStoreThread.startAuthThread(context, params, handler);

		if (authThread != null) {
			authThread.doResume(context);
			if (waitForResponse) {
				try {
					// join blocks the caller until the thread ends, so the authInfo results are
					// complete. When waitForResponse is false, the state checks below read params
					// while the thread may still be running.
					authThread.join();
				} catch (InterruptedException e) {
					// An interruption is only logged, and processing continues with whatever
					// results are present.
					m_logger.e("Exception occurred during silent auth ", e);
				}
			}
		} else {
			m_logger.w("SilentAuth failed as Authentication Engine is busy!");
		}

		// process device state
		if (params.authInfo.deviceState != MAMAppInfo.DeviceState.UNKNOWN) {
			// Invoke MDX wrapper with device state
			MDXAgent.agent.deviceAPIs().onDeviceStateChange(context, params.profileId, params.authInfo.deviceState);

			// Update MAM lock state
			switch (params.authInfo.deviceState) {
				// Only OK writes a lock state, and it is stored as the enum ordinal, so reordering
				// DeviceState changes what stored values mean.
				case OK:
					MobileAppManagementHelper.setMAMAppLockState(dbHelper.getWritableDatabase(), params.profileId,
							MAMAppInfo.DeviceState.OK.ordinal());
					break;
				// Any other known device state stops the VPN and leaves the stored lock state
				// untouched.
				default:
					// Stop vpn
					m_logger.i("Stopping any existing VPN due to device state");
					VpnServiceMessenger.instance().stopVPNService();
			}
		}

		if (params.authInfo.appState != MAMAppInfo.AppState.Unknown) {
			// The app state is stored as its ordinal, keyed by both profile and package.
			MobileAppManagementHelper.setMAMAppState(dbHelper.getWritableDatabase(), params.profileId, params.pkgName,
					params.authInfo.appState.ordinal());
		}

		dbHelper.close();
	}

	/**
	 * Runs a device check for a providers profile and package(application).
	 * 
	 * @param context
	 * @param pkgName
	 * @param profileId
	 */
	public static void getDeviceAndAppState(Context context, String pkgName, int profileId,
			int efsAuthFailureRegistration) {
		MDXAgentParams params = new MDXAgentParams(context, MDXAgentParams.AuthenticateToStoreOperations.DeviceCheck,
				0, pkgName, profileId);
		// Nothing is returned; the device and app state reach the database through
		// runSilentAuthentication.
		runSilentAuthentication(context, params, true);

	}

	/**
	 * Retrieves the Policies XML that apply to profileId and pkgName. If the XML is not available the result holds an
	 * empty string.
	 * 
	 * @param context
	 * @param pkgName
	 * @param profileId
	 * @return The app and device state and the policies xml in the SilentAuthGetPoliciesResult.
	 */
	public static SilentAuthGetPoliciesResult getPoliciesXML(Context context, String pkgName, int profileId) {
		SilentAuthGetPoliciesResult policies = new SilentAuthGetPoliciesResult();
		MDXAgentParams params = new MDXAgentParams(context, MDXAgentParams.AuthenticateToStoreOperations.GetPolicies, 0,
				pkgName, profileId);
		runSilentAuthentication(context, params, true);

		String policiesXML = "";
		// If the thread produced no policies, the result keeps the empty string and the stored
		// policies are not updated.
		if (params.policiesXML != null) {
			policiesXML = new String(params.policiesXML);
			// Update app policies
			MobileAppManagementHelper.updateMAMAppPolicies(params.context, params.profileId, params.pkgName,
					params.resourceId, params.policiesXML);
		}
		policies.policiesXML = policiesXML;

		// Set device and application status
		policies.appState = MAMAppInfo.AppState.fromString(params.authInfo.appState.name());
		// Both states are carried over by name through fromString, so the enum names the thread
		// sets must be ones that fromString accepts.
		policies.devState = MAMAppInfo.DeviceState.fromString(params.authInfo.deviceState.name());

		return policies;
	}

	// Returns the DataSAMLToken XML at index 0 and the auth result at index 1.
	public static String[] getDataSAMLToken(Context context, String pkgName, int profileId, String sfDeviceId) {
		// Either slot stays null when the thread supplies no token or no auth result.
		String[] params = new String[2];

		MDXAgentParams agentParams = new MDXAgentParams(context,
				MDXAgentParams.AuthenticateToStoreOperations.GetSAMLToken, 0, pkgName, profileId);
		// Set before the run so the thread can use it for the SAML token request.
		agentParams.shareFileDeviceId = sfDeviceId;

		runSilentAuthentication(context, agentParams, true);

		if (agentParams.authInfo.wSAMLTokenXML != null) {
			params[0] = agentParams.authInfo.wSAMLTokenXML;
		}
		MAMAppInfo.AuthResult result = agentParams.authInfo.getAuthResult();
		if (result != null) {
			params[1] = result.toString();
		}

		return params;
	}

	public static Bundle getClientCertificateFromDictionary(Context context, String certLabel, String pkgName, byte[] key) {
		Bundle out = null;
		// Reads the certificate dictionary directly, with no authentication run, and returns null
		// if the dictionary or the label is missing.
		Bundle certStore = MAMProvider.getDictionaryBundle(context, MDX_CERT_STORE, pkgName, key);
		if (certStore != null) {
			// Each certificate is stored as a nested bundle under its label.
			out = certStore.getBundle(certLabel);
			if (out != null) {
				m_logger.i("Found " + certLabel + " in " + MDX_CERT_STORE);
			}
		} else {
			m_logger.w("Did not find dictionary " + MDX_CERT_STORE);
		}
		return out;
	}

	public static Bundle getClientCertificate(Context context, String pkgName, int profileId, String certLabel, String certSource) {
		Bundle out = null;

		MDXAgentParams params = new MDXAgentParams(context, MDXAgentParams.AuthenticateToStoreOperations.GetClientCerts, 0, pkgName, profileId);
		// The label tells the thread which certificate to fetch, and the reply comes back in
		// wResponseBundle.
		params.certLabel = certLabel;

		runSilentAuthentication(context, params, true);

		// Returns null when the thread produced no response bundle.
		if (params.authInfo.wResponseBundle != null) {
			out = params.authInfo.wResponseBundle;
		}

		return out;
	}

	/**
	 * Returns an AG translated URL to its 'token' based URL.
	 * 
	 * @param context
	 * @param pkgName
	 * @param profileId
	 * @param agUrl
	 */
	public static Bundle getAGUrlWithTicket(Context context, String pkgName, int profileId, String agUrl, boolean secureBrowserEnabled) {
		Bundle out = null;

		MDXAgentParams params = new MDXAgentParams(context,
				MDXAgentParams.AuthenticateToStoreOperations.GetAGOneTimeUrl, 0, pkgName, profileId);
		// The URL to translate and the secure-browse flag must be set before the run starts the
		// thread.
		params.agUrlToBeTranslated = agUrl;
		params.secureBrowseEnabled = secureBrowserEnabled;

		runSilentAuthentication(context, params, true);

		if (params.authInfo.wResponseBundle != null) {
			out = params.authInfo.wResponseBundle;
		}

		return out;
	}

	public static String getSTATicket(Context context, String pkgName, int profileId) {
		// Returns an empty string, not null, when no ticket was obtained.
		String out = "";

		MDXAgentParams params = new MDXAgentParams(context, MDXAgentParams.AuthenticateToStoreOperations.GetSTATicket,
				0, pkgName, profileId);

		runSilentAuthentication(context, params, true);

		if (params.authInfo.wSTATicket != null) {
			out = new String(params.authInfo.wSTATicket);
		}

		return out;
	}

	public static Bundle getShareFileConnector(Context context, String pkgName, int profileId) {
		MDXAgentParams params = new MDXAgentParams(context,
				MDXAgentParams.AuthenticateToStoreOperations.GetShareFileConnector, 0, pkgName, profileId);

		runSilentAuthentication(context, params, true);

		// Returned as is, so it may be null.
		return params.authInfo.wShareFileConnector;
	}

	public static void backgroundRefreshResources(Context context, String pkgName, int profileId) {
		m_logger.d("backgroundRefreshResources");

		MDXAgentParams params = new MDXAgentParams(context, MDXAgentParams.AuthenticateToStoreOperations.GetResources,
				0, pkgName, profileId);

		// Does not wait: it returns once the thread has started, and the state handling in
		// runSilentAuthentication may see results not yet filled in.
		runSilentAuthentication(context, params, false);
	}

	@Override
	public void doEncryptionKeys(AuthenticateToStoreThread sender) {
		sender.wASEncryptionKeys.executeUI(sender);
	}

	/**
	 * Returns the keys for a package, optionally with the policies XML and a device check.
	 */
	public static Bundle getEncryptionKeys(Context context, String pkgName, int profileId, boolean withPolicies,
			boolean withDeviceCheck) {

		// Operations are bit flags. For example, withDeviceCheck true and withPolicies false yield
		// GetEncryptionKeys OR DeviceCheck, so a single request carries every selected operation.
		long params = MDXAgentParams.AuthenticateToStoreOperations.GetEncryptionKeys;

		if (withDeviceCheck)
			params |= MDXAgentParams.AuthenticateToStoreOperations.DeviceCheck;

		if (withPolicies)
			params |= MDXAgentParams.AuthenticateToStoreOperations.GetPolicies;

		MDXAgentParams result = new MDXAgentParams(context, params, 0, pkgName, profileId);

		runSilentAuthentication(context, result, true);

		// The policies are added under "Policies" only when they were requested and both the XML
		// and the key bundle exist.
		if (withPolicies && result.policiesXML != null && result.authInfo.wKeyBundle != null) {
			result.authInfo.wKeyBundle.putString("Policies", result.policiesXML);
		}

		// May be null if the thread produced no keys.
		return result.authInfo.wKeyBundle;
	}

	/**
	 * Calls a session check for the profileId with package pkgName
	 * 
	 * @param context
	 * @param pkgName
	 * @param profileId
	 * @return 0 if the session is valid, otherwise the session error.
	 */
	public static int getSessionCheck(Context context, String pkgName, int profileId) {
		m_logger.i("Session Check...");

		// background call to authentication to check the session for a silent authentication
		MDXAgentParams authParams = new MDXAgentParams(context,
				MDXAgentParams.AuthenticateToStoreOperations.GetSessionCheck, 0, pkgName, profileId);
		runSilentAuthentication(context, authParams, true);

		// A sessionError of zero means the session is valid; any other value is passed back to the
		// caller unchanged.
		if (authParams.sessionError == 0)
			m_logger.i("Session is valid.");
		else
			m_logger.i("Session is not valid.");

		return authParams.sessionError;
	}

	public void doSwitchAG(AuthenticateToStoreThread sender) {
		sender.wASSwitchAg.cancel();
	}

	public void doSessionCheck(AuthenticateToStoreThread sender) {
		sender.wASSessionCheck.executeUI(sender);
	}


}
