/*
 * Turns a stored account profile into the authentication state the agent asks for, and starts
 * sign-in screens when a logon is needed. loadAuthInfoFromDatabase looks up the profile and stores
 * it in mdxParams.authInfo.wProfileData. The later checks (isAuthenticated,
 * isLoggedOnToPreferredAG, isConfiguredWithPreferredAG, getNetworkLocation) cast that field back
 * to ProfileData instead of reading the database again. Database methods get a helper, do their
 * lookups and close it before returning. Sign-in screens are started with request code 10000, and
 * their outcome is read back through getSignInResult.
 */
package com.pelvaro.work.MAM;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelvaro.MAM.Android.ManagedAppHelper.Interface.MAMAppInfo;
import com.pelvaro.mdx.agent.interfaces.IMDXAuth;
import com.pelvaro.mdx.agent.interfaces.MDXAgentParams;
import com.pelvaro.mdx.agent.interfaces.MDXAgentResult;
import com.pelvaro.mdx.agent.interfaces.MDXAuthInfo;
import com.pelvaro.mdx.agent.subsystem.enums.AsyncTaskStatus;
import com.pelvaro.mdx.lib.PolicyParser;
import com.pelvaro.work.activities.SignInActivity;
import com.pelvaro.work.activities.params.SignInActivityParams;
import com.pelvaro.work.activities.results.SignInActivityResult;
import com.pelvaro.work.authmanager.networklocation.NetworkLocationDiscoveryUtil;
import com.pelvaro.work.authmanager.storefront.AuthCustomArgs;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.helpers.DeviceManagementTableHelper;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesAuthenticationException;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.ProfileData;
import com.pelvaro.work.profile.ProfileHelper;
import com.pelvaro.work.profile.ProfileManager;
import com.pelvaro.work.security.GenericSecretVault;
import com.pelvaro.work.shareddevice.SharedDevice;
import com.pelvaro.work.shareddevice.SharedDeviceCheckInActivity;
import com.pelvaro.work.util.ConnectivityUtils;
import com.tellelin.monitor.Monitor;

import java.nio.ByteBuffer;

/**
 * Stateless apart from the shared logger, so any instance can serve any profile id passed in the
 * params.
 */
public class MDXAuthHelper implements IMDXAuth {
    private static final Logger m_logger = Logger
        .getLogger(MDXAuthHelper.class);

    /**
     * Returns true only when the profile exists and its site type is 2, 3 or 4. authInfo is partly
     * filled in either case, and wAuthResult is set only on failure.
     */
    @Override
    public boolean loadAuthInfoFromDatabase(MDXAgentParams mdxParams) {
        m_logger.d("loadAuthInfoFromDatabase");

        Context context = mdxParams.context;

        // Starts true and is cleared either when the profile is missing or when its type is
        // rejected, so a single flag drives the return value, the device lookup and the logging.
        boolean bValidProfile = true; // Assume true - tested below
        ProfileData pd = null;

        // Get the database helper
        AndroidDatabaseHelper dbh = AndroidDatabaseHelper.getHelper(context);

        // Try to get the ProfileData for this profile
        try {
            // If the lookup throws, the trace is printed and pd stays null, so the code falls into
            // the PROFILE_MISSING branch below rather than failing.
            pd = ProfileManager.getProfile(dbh, mdxParams.profileId);

            // Save ProfileData object reference in wProfileData
            mdxParams.authInfo.wProfileData = pd;
        }
        catch (DeliveryServicesException e) {
            e.printStackTrace();
        }

        // make sure that the ProfileData object exists...
        if (pd != null) {
            // Save some relevant data in their old-style fields
            mdxParams.authInfo.wProfileName = pd.m_site.getUserName();
            mdxParams.authInfo.wProfileType = pd.m_site.m_siteType;
            mdxParams.authInfo.wResourcesAddress = pd.getAccountServices().m_resourceAddress;

            // Make sure profile type is accepted
            if ((mdxParams.authInfo.wProfileType != 4)
                && (mdxParams.authInfo.wProfileType != 3)
                && (mdxParams.authInfo.wProfileType != 2))
            {
                // A type outside 2, 3 and 4 (for example 1) still leaves the name, type and
                // resource address copied into authInfo, but the result is PROFILE_INVALID and the
                // method returns false.
                bValidProfile = false;
                mdxParams.authInfo.wAuthResult = MAMAppInfo.AuthResult.PROFILE_INVALID;
            }

            if (pd.m_agInfo != null) {
                // Set only when gateway info exists: auth mode 4 gives true and any other mode
                // gives false. With no gateway info the earlier value of bCertAuthOnly is kept.
                mdxParams.authInfo.bCertAuthOnly = (pd.m_agInfo.getAgAuthMode() == 4);
            }
        }
        else {
            mdxParams.authInfo.wAuthResult = MAMAppInfo.AuthResult.PROFILE_MISSING;
            bValidProfile = false;
        }
        
        // A valid result already implies pd is non-null; both are tested before the profile is
        // dereferenced.
        if (bValidProfile && pd != null) {
            mdxParams.authInfo.deviceManagementId = pd.getDeviceManagementId();
            // Optimization - Only get device state if the profile supports device management
            if (mdxParams.authInfo.deviceManagementId != -1) {
                // An id of -1 means the profile has no device management, so the state lookup is
                // skipped and deviceState keeps whatever value it already held.
                mdxParams.authInfo.deviceState = MAMAppInfo.DeviceState.fromInt(DeviceManagementTableHelper.getLastKnownDeviceState(dbh, mdxParams.profileId));
            }        	
        }


        dbh.close();
        
        if (bValidProfile) {
        	// Runs only for a valid profile, because logProfileCapabilities casts and dereferences
        	// wProfileData without a null check.
        	logProfileCapabilities(mdxParams.authInfo);
        }

        return bValidProfile;
    }

    /**
     * Builds the arguments for the store sign-in screen from the profile's store name and the
     * caller's attempt counts, app name, icon and gateway FQDN, then attaches them to authInfo.
     */
    @Override
    public void initializeAuthCustomArgs(MDXAgentParams mdxParams) {
        AuthCustomArgs sfcArgs = new AuthCustomArgs();

        // Try to get the ProfileData for this profile
        AndroidDatabaseHelper dbh = AndroidDatabaseHelper.getHelper(mdxParams.context);

        try {
            ProfileData pd = ProfileManager.getProfile(dbh, mdxParams.profileId);

            if (pd != null) {
                // When no profile is found, storeDescription keeps the default from
                // AuthCustomArgs; only a lookup exception falls back to "Store".
                sfcArgs.storeDescription = pd.getProfileStoreName();
            }
        }
        catch (DeliveryServicesException e) {
            // If we're unable to get the store name, we'll just set it to
            // something generic
            sfcArgs.storeDescription = "Store";
            e.printStackTrace();
        }

        sfcArgs.attempts = mdxParams.attempts;
        sfcArgs.attemptsAllowed = mdxParams.attemptsAllowed;
        sfcArgs.appName = mdxParams.appName;
        sfcArgs.appIcon = mdxParams.appIcon;
        sfcArgs.setAuthenticationAGFQDN(mdxParams.agFQDN);

        mdxParams.authInfo.authCustomArgs = sfcArgs;

        dbh.close();
    }

    /**
     * Converts the sign-in activity's result into the agent's form. The status is matched by enum
     * constant name, so both enums need the same names. iResult carries the number of attempts
     * made, not a success code.
     */
    @Override
    public MDXAgentResult getSignInResult(MDXAgentParams mdxParams,
        int requestCode, Intent data) {
        MDXAgentResult rc = new MDXAgentResult();
        SignInActivityResult signonresult = SignInActivity.getAuthResponseStatus(requestCode, data);
        rc.asyncTaskStatus = AsyncTaskStatus.fromString(signonresult.m_authStatus.name());
        rc.iResult = signonresult.m_NumOfAttemptsDone;
        return rc;
    }

    /**
     * Logging only: reports each account service the profile lacks, and whether it is currently
     * logged in. It changes no state.
     */
    private static void logProfileCapabilities(MDXAuthInfo authInfo) {
        if (authInfo.deviceManagementId == -1) {
            m_logger.e("*** Profile does not support device management");
        }
        ProfileData profileData = (ProfileData) authInfo.wProfileData;
        if (!profileData.getAccountServices().isSTATicketServiceConfigured()) {
            m_logger.e("*** Profile does not support STA Ticket Service");
        }
        if (!profileData.getAccountServices().isShareFileConnectorServiceConfigured()) {
            m_logger.e("*** Profile does not support ShareFile Connector Service");
        }
        if (!profileData.getAccountServices().isPolicyServiceConfigured()) {
            m_logger.e("*** Profile does not support Policy Service");
        }
        if (profileData.isLoggedIn()) {
            m_logger.d("*** Profile currently logged in");
        }
        else {
            m_logger.d("*** Profile currently logged out");
        }        	
    }
    
    
    /**
     * Fills the bundle with logon state. If profileId is -1, or no profile can be loaded, the
     * defaults go out: LoggedOn false, LogOnOffTime 0, NetworkLocation Unknown, UsingAG false, no
     * switch needed and an empty logon reason.
     */
    @Override
    public void getAuthState(Context context, int profileId,
    							Bundle bundle) {
        m_logger.d("getAuthState");

        boolean loggedIn = false;
        long logonOffTime = 0;
        String networkLocation = NetworkLocationDiscoveryUtil.NetworkLocation.Unknown.name();
        String enterpriseLogonReason = "";
        boolean isUsingAG = false;

        boolean switchGatewaysRequired = false;

        // Get the database helper
        AndroidDatabaseHelper dbh = AndroidDatabaseHelper.getHelper(context);

        // Try to get the ProfileData for this profile
        ProfileData pd = null;
        try {
            // -1 is treated as "no profile" and skips the database lookup entirely.
            pd = profileId == -1 ? null : ProfileManager.getProfile(dbh, profileId);
        }
        catch (DeliveryServicesException e) {
            e.printStackTrace();
        }

        if (pd != null) {
            byte [] ba = null;
            ProfileData profileData = pd;

            // get currently persisted LogonOffTime
            ba = GenericSecretVault.getValue(context, "UpdatedTime");
            if (ba != null) {
                // ByteBuffer reads the first eight stored bytes as a big-endian long.
                logonOffTime = ByteBuffer.wrap(ba).getLong();
            }

            // Get currently persisted enterpriseLogonReason
            ba = GenericSecretVault.getValue(context, "enterpriseLogonReason");
            if (ba != null) {
                int reason = ByteBuffer.wrap(ba).getInt();
                // A stored reason of 0 yields an empty string, while for example 3 yields
                // "enterpriseLogonRequired:3".
                enterpriseLogonReason = (reason == 0) ? "" : ("enterpriseLogonRequired:" + reason);
            }

			// The same bundle carries the caller's policies in and the results out, so the
			// Policies key must be present before this call.
			String policies = bundle.getString("Policies");
			String agFQDN = new PolicyParser(policies).getAuthenticationAGFQDN();

            // Get Logged In status
            NetworkLocationDiscoveryUtil.NetworkLocation nl = profileData.getNetworkLocation(context);
            networkLocation = nl.name();
            // Online logon state, narrowed to the preferred gateway when one is configured and the
            // device is not inside the network; see isLoggedOn.
            loggedIn = isLoggedOn(profileData, agFQDN, nl);


            // check if the AG is over TCP and if the preference gateway is the control gateway
            if ((!loggedIn) && (profileData.m_agInfo != null) && !TextUtils.isEmpty(agFQDN)) {

                // we appear to have pre-configured the AG to some URL
                // we also have not logged on yet
                // we should see if we can switch the AG that we're logged onto
                if (nl != NetworkLocationDiscoveryUtil.NetworkLocation.Inside) {

                    // A switch is flagged only when the user is not logged on, gateway info
                    // exists, a preferred FQDN is set, the location is not Inside, and the profile
                    // is not already configured with that gateway.
                    switchGatewaysRequired = !ProfileHelper.isConfiguredWithPrefferedAG(profileData, agFQDN);
                    m_logger.d("Is switch to preffered gateway required = " + switchGatewaysRequired);
                }
            }

            // An online logon only counts while the network is connected;
            // valid offline authentication counts either way
            loggedIn = (ConnectivityUtils.isNetworkConnected(context) && loggedIn) || pd.isOfflineAuthValid();

            // Computed after the logon checks; it depends only on the profile's stored gateway
            // authentication info.
            isUsingAG = profileData.getAGAuthenticationInfo().isGoingViaAG();
    }

        // These key names form the contract with the bundle's reader; renaming one silently drops
        // that value on the other side.
        bundle.putBoolean("LoggedOn", loggedIn);
        bundle.putLong("LogOnOffTime", logonOffTime);
        bundle.putString("NetworkLocation", networkLocation);
        bundle.putBoolean("UsingAG", isUsingAG);
        bundle.putBoolean("switchGatewaysRequired", switchGatewaysRequired);
        bundle.putString("enterpriseLogonReason",
            enterpriseLogonReason);

        dbh.close();
    }

    /**
     * Starts an offline-only sign-in not tied to a profile (id -1). It allows one attempt and
     * shows no error on that last attempt. It returns true once the screen is launched; the
     * outcome arrives later through the activity result.
     */
    @Override
    public boolean logonOffline(Activity activity, String pkgName) {
    	m_logger.i("logonOffline called for package : " + pkgName);
        boolean baseView = true;
        SignInActivityParams params = new SignInActivityParams(-1, baseView, SignInActivity.SignInMode.OFFLINE_ONLY);
        params.m_appPackage = pkgName;
        params.m_maxNumAttemptsAllowed = 1;
        params.m_showErrorOnLastAttempt = false;
        Intent signInIntent = SignInActivity.getLaunchIntent(activity, params);
        // Request code 10000 is shared by every sign-in launch here, so the caller's result
        // handler passes it to getSignInResult.
        activity.startActivityForResult(signInIntent, 10000);
        return true;
    }

    /**
     * Returns false only when no activity is given. Otherwise it launches either the shared-device
     * check-in screen or an online-only sign-in, and the result arrives later under request code
     * 10000.
     */
    @Override
    public boolean logonOnline(Activity activity,
        MDXAgentParams mdxParams) {
    	m_logger.i("logonOnline called");

        boolean bResult = true;
		if (activity != null) {
            m_logger.i("logonOnline called for profileId : " + mdxParams.profileId);
	        boolean baseView = true;
	        Intent launchIntent;
			// Shared devices go through check-in instead of the normal sign-in screen. That screen
			// is told the server type and the profile's database row id.
			if (SharedDevice.isXMESharedDevice(activity)) {
                m_logger.i("logonOnline launching SharedDeviceCheckInActivity");
				launchIntent = new Intent(activity, SharedDeviceCheckInActivity.class);
				launchIntent.putExtra("typeOfServerIntentKey",WorkUtils.getServerType(activity).name());
				launchIntent.putExtra("accountDBRowIdIntentKey",mdxParams.profileId);
				// Set before launch so the check-in activity reports a result back to this
				// caller's activity.
				SharedDeviceCheckInActivity.setReturnResult(true);
				activity.startActivityForResult(launchIntent, 10000);				
			} else {
                m_logger.i("logonOnline launching SignInActivity");
	        	DeliveryServicesAuthenticationException authException = null;
				// wSFChallenge is filled by isSFAuthException. Only an authentication exception is
				// used, so its last login result can be passed to the sign-in screen; any other
				// stored value is ignored.
				if (mdxParams.authInfo.wSFChallenge instanceof DeliveryServicesAuthenticationException) {
		            authException = (DeliveryServicesAuthenticationException)mdxParams.authInfo.wSFChallenge;
		        }
				SignInActivityParams params;
				Integer attemptsAllowed = mdxParams.attemptsAllowed;
		        String agFQDN = mdxParams.agFQDN;

				if (authException != null) {
			        params = new SignInActivityParams(mdxParams.profileId, baseView, SignInActivity.SignInMode.ONLINE_ONLY, authException.getLastLoginResult(), attemptsAllowed, agFQDN);
				}
				else {
					params = new SignInActivityParams(mdxParams.profileId, baseView, SignInActivity.SignInMode.ONLINE_ONLY, attemptsAllowed, agFQDN);
				}
		        params.m_appPackage = mdxParams.pkgName;
                params.m_showErrorOnLastAttempt = false;
                Intent signInIntent = SignInActivity.getLaunchIntent(activity, params);
				activity.startActivityForResult(signInIntent, 10000);
			}
		} else {
			bResult = false;
		}
        return bResult;
    }

    /**
     * Left empty, so calling it has no effect on any stored network location.
     */
    @Override
    public void clearNetworkLocation(MDXAgentParams mdxParams) {
    }

    /**
     * No context is passed in, so the application context is taken from Monitor. A profile that is
     * missing or fails to load leaves nothing to clear.
     */
    @Override
    public void clearAccessGatewaySessionState(int profileId) {
        m_logger.d("clearAccessGatewaySessionState");

        Context context = Monitor.getAppContext();
        
        // Get the database helper
        AndroidDatabaseHelper dbh = AndroidDatabaseHelper.getHelper(context);

        try {
            // Get the ProfileData and clear its AG session state
            ProfileData pd = ProfileManager.getProfile(dbh, profileId);
            if (pd != null) {
            	pd.clearAGSessionState(context);
            }
        }
        catch (DeliveryServicesException e) {
            // Only the message is logged. The helper is still closed below because the exception
            // is caught here.
            m_logger.e("clearAccessGatewaySessionState exception = "	+ e.getMessage());
        }

        dbh.close();
    }

    /**
     * Returns at once. The logoff and the database access run on a new thread that owns its own
     * helper, so the caller must not assume profiles are logged off when this returns.
     */
    @Override
    public void logOffAllProfiles(final Context context) {
        m_logger.d("logOffAllProfiles");

        new Thread() {

            @Override
            public void run() {
                // Get the database helper
                AndroidDatabaseHelper dbh = AndroidDatabaseHelper.getHelper(context);

                ProfileManager.getInstance().logOffAllProfiles(context, dbh);

                dbh.close();
            }
        }.start();
    }

    /**
     * Depends on loadAuthInfoFromDatabase having stored the profile in wProfileData.
     */
    @Override
    public boolean isLoggedOnToPreferredAG(MDXAgentParams mdxParams) {
        boolean isLoggedOnToPrefferredAG = ProfileHelper.isLoggedOnToPrefferedAG((ProfileData) mdxParams.authInfo.wProfileData, mdxParams.agFQDN);
        m_logger.d("isLoggedOnTo " + mdxParams.agFQDN + " = " + isLoggedOnToPrefferredAG);
        return isLoggedOnToPrefferredAG;
    }

    /**
     * Same dependency on wProfileData; it reports whether the profile is set up for the given
     * FQDN, not whether it is logged on to it.
     */
    @Override
    public boolean isConfiguredWithPreferredAG(MDXAgentParams mdxParams) {
        boolean isConfiguredWithPrefferedAG = ProfileHelper.isConfiguredWithPrefferedAG((ProfileData) mdxParams.authInfo.wProfileData, mdxParams.agFQDN);
        m_logger.d("isConfiguredWith " + mdxParams.agFQDN + " = " + isConfiguredWithPrefferedAG);
        return isConfiguredWithPrefferedAG;
    }

    /**
     * True only when the profile has gateway info and that info reports it is authenticated.
     * wProfileData must already be loaded.
     */
    @Override
    public boolean isAuthenticated(MDXAgentParams mdxParams)
    {
    	ProfileData profileData = (ProfileData) mdxParams.authInfo.wProfileData;
        return ((profileData.m_agInfo != null) && (profileData.m_agInfo.isAuthenticated()));
    }

    /**
     * Maps between the two location enums by constant name, and yields Unknown when no profile is
     * loaded. Enum valueOf throws IllegalArgumentException if a name has no match.
     */
    @Override
    public MAMAppInfo.NetworkLocation getNetworkLocation(MDXAgentParams mdxParams) {
		ProfileData pd = (ProfileData) mdxParams.authInfo.wProfileData;
    	MAMAppInfo.NetworkLocation nl = (pd == null) ? MAMAppInfo.NetworkLocation.Unknown : MAMAppInfo.NetworkLocation.valueOf(pd.getNetworkLocation(mdxParams.context).name());
        m_logger.d("getNetworkLocation = " + nl);
        return nl;
    }

    /**
     * Starts from the profile's own logged-in flag. Only when that is true, gateway info exists, a
     * preferred FQDN is given and the location is not Inside is the answer narrowed to being
     * logged on to that preferred gateway. For example, logged in but outside and on another
     * gateway gives false.
     */
    private static boolean isLoggedOn(ProfileData profileData, String preferredAGFQDN, NetworkLocationDiscoveryUtil.NetworkLocation nl) {

        boolean bLoggedIn =  profileData.isLoggedIn();
        if (bLoggedIn && (profileData.m_agInfo != null) && !TextUtils.isEmpty(preferredAGFQDN)) {

            // this is a remote work case.  AG appears to be pre-configured to some URL
            // need to check if we are in remote work case and we are still logged onto the preffered AG
            if (nl != NetworkLocationDiscoveryUtil.NetworkLocation.Inside) {

                bLoggedIn = ProfileHelper.isLoggedOnToPrefferedAG(profileData, preferredAGFQDN);
                m_logger.d("Is logged on to preferred gateway = " + bLoggedIn);
            }
            else {
                m_logger.d("Is logged on = " + bLoggedIn);
            }
        }
        else {

            m_logger.d("Is logged on = " + bLoggedIn);
        }
        return bLoggedIn;
    }

    /**
     * True when the BackgroundServices policy is non-empty and the profile has STA configured.
     */
    private static boolean hasBackgroundServiceAndSTA(PolicyParser policy, ProfileData profileData) {

        return !TextUtils.isEmpty(policy.getString("BackgroundServices")) && profileData.isSTAConfigured();
    }

    /**
     * The result comes from the profile's configuration alone.
     */
    private static boolean hasShareFileConnector(PolicyParser policy, ProfileData profileData) {

        return profileData.isShareFileConnectorConfigured();
    }

    /**
     * A null policy gives false. Otherwise the result is true only for "NetworkAccessTunneled"
     * with either preferred mode "SecureBrowse" or the mode switch enabled, and without background
     * services plus STA. For example, tunnelled with the switch on but with STA and background
     * services set gives false.
     */
    private static boolean isSBPolicyEnabled(PolicyParser policy, ProfileData profileData) {
        boolean bResult = false;
        if (policy != null) {
            String networkAccess = policy.getString("NetworkAccess");
            boolean enableVPNModeSwitch = policy.getBoolean("EnableVPNModeSwitch");
            String preferredVPNMode = policy.getString("PreferredVpnMode");

            bResult = ("NetworkAccessTunneled".equals(networkAccess) && ("SecureBrowse".equals(preferredVPNMode) || enableVPNModeSwitch) && !hasBackgroundServiceAndSTA(policy, profileData));

        }

        return bResult;
    }

	/**
	 * Stores an authentication exception in wSFChallenge for logonOnline to use and returns true.
	 * Any other exception, or null, returns false and leaves the field unchanged.
	 */
	public static boolean isSFAuthException(MDXAgentParams params, Exception e) {

        boolean bResult = true;
        if (e instanceof DeliveryServicesAuthenticationException) {
            params.authInfo.wSFChallenge = e;
        }
        else {
            bResult = false;
        }

        return bResult;
    }
}
