/*
 * Serves profile, application, certificate and gateway queries from the local database and from
 * authentication state. Most methods open an AndroidDatabaseHelper, read through the helper
 * classes and close it before returning. getProfileInfo is the largest path: it loads the profile
 * and its site, then fills an MDXProfileInfo from gateway authentication data, a feature flag,
 * workspace and MAM policy values, the user-accepted certificate cache and the device management
 * table. enumProfiles and findMDXApplication both scan the application rows stored for a package
 * name and keep the rows whose stored hash, profile or resource match the caller's AppID. The
 * class holds no state of its own apart from the static logger.
 */
package com.pelvaro.work.MAM;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import com.pelvaro.MAM.Android.ManagedAppHelper.Interface.MAMAppInfo;
import com.pelvaro.auth.GatewayInfo;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.mdx.agent.interfaces.IMDXProfile;
import com.pelvaro.mdx.agent.interfaces.MDXApplication;
import com.pelvaro.mdx.agent.interfaces.MDXProfileInfo;
import com.pelvaro.work.ServerType;
import com.pelvaro.work.Utils;
import com.pelvaro.work.authcontroller.AuthManagerSingleton;
import com.pelvaro.work.authcontroller.AuthManagerUtility;
import com.pelvaro.work.authmanager.accessgateway.authentication.AgUtility;
import com.pelvaro.work.certificatehandling.UserAcceptedCertsCache;
import com.pelvaro.work.certificatehandling.pinning.FirstSeenCertificatePinningManager;
import com.pelvaro.work.common.ClientCertificate;
import com.pelvaro.work.common.MAMHelper;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.common.TellelinHelper;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.Dao.Application;
import com.pelvaro.work.database.Dao.DeviceManagementTable;
import com.pelvaro.work.database.Dao.Gateway;
import com.pelvaro.work.database.Dao.Site;
import com.pelvaro.work.database.helpers.AccountServicesHelper;
import com.pelvaro.work.database.helpers.ApplicationHelper;
import com.pelvaro.work.database.helpers.DeviceManagementTableHelper;
import com.pelvaro.work.database.helpers.GatewayHelper;
import com.pelvaro.work.database.helpers.SiteHelper;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.clientcert.ClientCertResult;
import com.pelvaro.work.deliveryservices.devicemanagement.DeviceManagementConstants;
import com.pelvaro.work.deliveryservices.devicemanagement.DeviceManagementUtility;
import com.pelvaro.work.deliveryservices.devicemanagement.ProfileNotManagedException;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.featureflag.FeatureFlagController;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.ProfileData;
import com.pelvaro.work.profile.ProfileManager;
import com.pelvaro.work.security.GenericSecretVault;
import com.pelvaro.work.securityutils.SecretKeySecurity;
import com.pelvaro.work.util.httputilities.UserAgentHelper;
import com.pelvaro.work.xmhl.WorkspaceUtility;
import com.tellelin.autodiscovery.DiscoveryManager;
import com.tellelin.monitor.Monitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MDXProfileHelper implements IMDXProfile {
    private static final Logger m_logger = Logger.getLogger(MDXProfileHelper.class);

    /**
     * Hashes the concatenation hostname + user name + domain with String.hashCode; for example "h"
     * + "u" + "d" hashes the string "hud". A null part is concatenated as the text "null". The
     * result stays 0 when the profile or its site is missing or the read throws. enumProfiles
     * builds a hash of the same shape to compare against AppID.profileHash.
     */
    @Override
    public int getProfileHash(Context context, int profileId) {
        AndroidDatabaseHelper helper = AndroidDatabaseHelper.getHelper(context);

        int profileHash = 0;
        try {
            ProfileData profileData = ProfileManager.getProfile(helper, profileId);
            if (profileData != null) {
                Site site = profileData.getSite();
                if (site != null)
                    profileHash = (site.m_hostName + site.getUserName() + site.m_domain).hashCode();
            }
        } catch (DeliveryServicesException e) {
            m_logger.e("Failed to read profile id = " + profileId);
        }
        // Reached on both the normal and the caught-exception path, because the catch block only
        // logs.
        helper.close();
        return profileHash;
    }

    /**
     * Returns null when the profile or its site is missing, because those checks throw before the
     * result object is created. A DeliveryServicesException thrown by a later call is caught as
     * well, and the partly filled object is then returned. The helper is closed in either case.
     */
    @Override
    public MDXProfileInfo getProfileInfo(int profileId) {
        Context context = Monitor.getAppContext();
        AndroidDatabaseHelper helper = AndroidDatabaseHelper.getHelper(context);

        MDXProfileInfo profileInfo = null;
        try {
            ProfileData profileData = ProfileManager.getProfile(helper, profileId);
            if (profileData == null)
                throw new DeliveryServicesException(AsyncTaskStatus.StatusProfileNotFound);
            Site site = profileData.getSite();
            if (site == null)
                throw new DeliveryServicesException(AsyncTaskStatus.StatusProfileNotFound);

            // Stays false unless the access gateway reports itself authenticated, so it is false
            // both when m_agInfo is null and when the gateway is not yet authenticated.
            boolean bVPNCapable = false;
            profileInfo = new MDXProfileInfo();
            if (profileData.m_agInfo == null) {
                m_logger.w("m_agInfo is null");
            } else {
                // When the gateway is not authenticated, full VPN support defaults to true. Only
                // an NGS gateway whose auth data from getAgAuthDataForStore2 is present replaces
                // it with that data's VPN capability. No address, cookie or config location is set
                // on this path.
                if (!profileData.m_agInfo.isAuthenticated()) {
                    m_logger.w("AG is not authenticated");
                    profileInfo.gatewaySupportsFullVpn = true;
                    if ((getGatewayType() == GatewayInfo.GatewayType.NGS)) {
                        AuthManagerUtility.GatewayAuthData gatewayAuthData = AuthManagerUtility.getAgAuthDataForStore2(AuthManagerSingleton.getActiveStoreId(), false, false);
                        if (gatewayAuthData != null) {
                            profileInfo.gatewaySupportsFullVpn = gatewayAuthData.isVpnCapable();
                        }
                    }
                } else {
                    bVPNCapable = profileData.m_agInfo.isVPNCapable();
                    if (!bVPNCapable) {
                        m_logger.w("AG is not VPN capable");
                    }
                    profileInfo.AGAddress = profileData.m_agInfo.getAccessGatewayAddress();
                    profileInfo.gatewaySupportsFullVpn = true;
                    // In the authenticated branch the session cookie is copied only when auth data
                    // exists. Full VPN support again defaults to true and is overridden only for
                    // an NGS gateway.
                    AuthManagerUtility.GatewayAuthData authData = AuthManagerUtility.getAgAuthDataForStore(AuthManagerSingleton.getActiveStoreId(), false, false);
                    if (authData != null) {
                        profileInfo.NSC_AAAC_Cookie = authData.getSessionCookie();
                        if (getGatewayType() == GatewayInfo.GatewayType.NGS) {
                            profileInfo.gatewaySupportsFullVpn = authData.isVpnCapable();
                        }
                    }
                    profileInfo.vpnConfigLocation = AgUtility.getVPNConfigFileLocation();
                }
            }

            // When the flag reports status 2, mdmURL is not assigned and keeps whatever value
            // MDXProfileInfo starts with. Otherwise it is set, possibly to null when the profile
            // has no account services.
            if (FeatureFlagController.getFlagStatus("KILL_CXM_70294") != 2) {
                String mdmURL = null;
                if (profileData.getAccountServices() != null) {
                    mdmURL = profileData.getAccountServices().m_mdmDeviceManagementServiceAddress;
                }
                profileInfo.mdmURL = mdmURL;
            }
            profileInfo.userAgentString = UserAgentHelper.getUserAgentString();
            profileInfo.bFipsModeEnabled = site.isFipsModeEnabled();
            profileInfo.bVpnCapable = bVPNCapable;
            profileInfo.bIsSTAUrlAvailable = AccountServicesHelper.isSTAURLAvailable(helper, profileId);
            profileInfo.inactivityTimer = MAMHelper.getInactivityTimer(context, profileId);
            profileInfo.containerSelfDestructPeriod = MAMHelper.getContainerSelfDestructPeriod(context, profileId);
            // Encoded as an int: 1 when the workspace is enabled, 0 otherwise.
            profileInfo.mobileAppAggregation = (WorkUtils.isWorkspaceEnabled(context)) ? 1 : 0;
            WorkspaceUtility workspacehelper = new WorkspaceUtility();
            profileInfo.storeId = workspacehelper.getWorkspaceStoreId(context);
            profileInfo.bBlockDNSFromUnmanagedAppInFullVPN = MAMHelper.shouldBlockDNSFromUnmanagedAppInFullVPN(context, profileId);
            // Copies the site hostname and the athena auth domain into the result, and the device
            // id, name and token when a device management row exists.
            setAttributes(profileInfo, site.m_hostName, site.m_athenaAuthDomain, profileData.getDeviceManagementInfo());
            UserAcceptedCertsCache userAcceptedCertsCache = profileData.getUserAcceptedCertsCache();
            // Generate random password and pass it to MDX agent
            if (userAcceptedCertsCache != null) {
                // A new random password is generated on every call and the keystore bytes are
                // built with that same password. The two fields are therefore only usable together
                // from the same result.
                profileInfo.keystorePassword = getRandomSalt();
                profileInfo.userAcceptedCertsCacheAsKeystore = userAcceptedCertsCache.getUserAcceptedCertsAsKeyStoreInBytes(profileInfo.keystorePassword);
            }

            // A value of -1 means no device management row, so lastDeviceCheckTime and deviceState
            // stay unset.
            int deviceManagementId = DeviceManagementTableHelper.getDeviceManagementId(helper);
            if (deviceManagementId != -1) {
                profileInfo.lastDeviceCheckTime = DeviceManagementTableHelper.getDeviceLastCheckTime(helper, deviceManagementId);
                int deviceState = DeviceManagementTableHelper.getLastKnownDeviceState(helper, deviceManagementId);
                // The stored int is mapped to DeviceManagementConstants.DeviceState, and that
                // constant's name is handed to MAMAppInfo.DeviceState.fromString. The two enums
                // are linked only through their constant names.
                profileInfo.deviceState = MAMAppInfo.DeviceState.fromString(DeviceManagementConstants.DeviceState.fromInt(deviceState).name());
            }
        } catch (DeliveryServicesException e) {
            m_logger.e("Failed to get profile for " + profileId);
        }

        helper.close();
        return profileInfo;
    }

    /**
     * Does nothing when profileInfo is null. The device fields are written only when a device
     * management row is given; otherwise they keep their previous values.
     */
    public void setAttributes(MDXProfileInfo profileInfo, String hostname, String domain, DeviceManagementTable deviceManagementTable) {
        if (null != profileInfo) {
            profileInfo.siteHostname = hostname;
            profileInfo.athenaAuthDomain = domain;
            if (null != deviceManagementTable) {
                profileInfo.deviceId = deviceManagementTable.m_deviceId;
                profileInfo.deviceName = deviceManagementTable.m_deviceName;
                profileInfo.deviceToken = deviceManagementTable.m_deviceToken;
            }
        }
    }

    /**
     * Returns an empty list unless the AppID carries exactly one hash. It walks every stored
     * application row for the package name and keeps the rows whose mdxCertificateHash equals that
     * hash. For each kept row it resolves the site, computes the hostname + vault user name +
     * domain hash and adds a ProfileID when the hash passes the filter. For example, with hashes
     * {42}, a row with hash 42 is processed and a row with hash 7 is only logged.
     */
    @Override
    public ArrayList<ProfileID> enumProfiles(Context context, AppID appID) {
        ArrayList<ProfileID> ret = new ArrayList<ProfileID>();
        AndroidDatabaseHelper helper = AndroidDatabaseHelper.getHelper(context);

        // Both a missing hash array and one with several entries are rejected, and the helper is
        // closed before the early return.
        if (appID.hashes == null || appID.hashes.length != 1) {
            helper.close();
            return ret;
        }

        Cursor mamapps = ApplicationHelper.getApplicationByMAMPackageName(helper, appID.pkgName);
        if (mamapps != null) {

            if (mamapps.moveToFirst()) {
                while (!mamapps.isAfterLast()) {
                    int profileHash = 0;
                    profileHash = mamapps.getInt(mamapps.getColumnIndex("mdxCertificateHash"));
                    int profileId = -1;
                    if (profileHash == appID.hashes[0]) {
                        profileId = mamapps.getInt(mamapps.getColumnIndex("profileId"));
                        try {
                            ProfileData profileData = ProfileManager.getProfile(helper, profileId);
                            // Replaces the row's profile id with the site id of the loaded
                            // profile. If the profile cannot be loaded or the read throws, the id
                            // read from the application row is used for the site lookup instead.
                            if (profileData != null)
                                profileId = profileData.getSite().m_siteId;
                        } catch (DeliveryServicesException e) {
                        }
                        Cursor sites = SiteHelper.getProfileWithColumns(helper, profileId, new String[] {"_id", "siteName", "hostName", "domain"});
                        if (sites != null) {
                            if (sites.moveToFirst()) {
                                // The user name is read from the secret vault rather than from the
                                // site, once for each matching row.
                                String username = Utils.convertBytesToString(GenericSecretVault.getValue(Monitor.getAppContext(), "username"));
                                // calculate hashcode here
                                int tempHash = (sites.getString(sites.getColumnIndex("hostName")) + username
                                        + sites.getString(sites.getColumnIndex("domain"))).hashCode();

                                // if no userHashCode is passed in the appInfo, then we will return the profiles.
                                // however, if a valid userHashCode is passed in, then we will do matching.
                                if (appID.profileHash == 0 || tempHash == appID.profileHash) {
                                    ret.add(new ProfileID(sites.getInt(sites.getColumnIndex("_id")), sites.getString(sites.getColumnIndex("siteName")), sites.getString(sites.getColumnIndex("hostName")), tempHash));
                                }
                            }
                            sites.close();

                        }
                    } else {
                        // Logged once for each application row whose hash differs, so a package
                        // with several rows can log this several times.
                        m_logger.w("matching pkg not found in Store = " + appID.pkgName);
                    }
                    // The while loop tests isAfterLast, so this advance is what ends the loop;
                    // without it the same row would be processed forever.
                    mamapps.moveToNext();
                }
            } else {
                m_logger.w("matching pkg name not found in Store = " + appID.pkgName);
            }
            mamapps.close();
        }

        helper.close();
        return ret;
    }

    // convenience function to get username from the vault
    @Override
    public byte[] getUsername(Context context) {
        m_logger.d("getUsername");
        return GenericSecretVault.getValue(context, "username");
    }

    /**
     * Linear scan of the array; an empty array gives false. Each element is unboxed for the
     * comparison, so a null element throws NullPointerException.
     */
    private static boolean containsHashCode(Integer[] hashes, int hash) {
        for (Integer hashCode : hashes) {
            if (hash == hashCode)
                return true;
        }
        return false;
    }

    /**
     * Returns the first application row for the package that passes every filter, or null when
     * none passes. A profileId of -1, a null resourceId or a null hash array disables that filter.
     * The hash filter accepts any of several hashes, unlike enumProfiles, which needs exactly one.
     * The cursor starts before the first row, so the first moveToNext lands on row one.
     */
    @Override
    public MDXApplication findMDXApplication(Context context, AppID appID) {
        MDXApplication app = null;
        AndroidDatabaseHelper helper = AndroidDatabaseHelper.getHelper(context);
        Cursor mamapps = ApplicationHelper.getApplicationByMAMPackageName(helper, appID.pkgName);
        while (mamapps != null && mamapps.moveToNext()) {
            Application application = Application.createFromCursor(helper, mamapps);
            if (appID.profileId != -1 && application.m_profileId != appID.profileId)
                continue;
            else if (appID.resourceId != null && !(appID.resourceId.equals(application.m_dsResourceId)))
                continue;
            else if (appID.hashes != null && !(containsHashCode(appID.hashes, application.m_mdxcertificatehash)))
                continue;
            else {
                app = MDXApplicationHelper.create(application);
                break;
            }
        }
        if (mamapps != null)
            mamapps.close();
        helper.close();
        return app;
    }

    @Override
    public boolean isMDMEnrolled(Context context) {
        return WorkUtils.isMDMEnrolled(context);
    }

    @Override
    public boolean isMDMUnenrolling() {
        return TellelinHelper.isMDMUnEnrolling();
    }

    @Override
    public boolean getIsCertPinned(Context context) {
        return DiscoveryManager.getCertificatePinned(context);
    }

    @Override
    public Map<String, byte[]> getPinnedKeys() {
        return FirstSeenCertificatePinningManager.getInstance().getPinnedKeys();
    }

    /**
     * A null map from the pinning manager is logged and returned to the caller unchanged.
     */
    @Override
    public Map<String, ArrayList<String>> getPinnedKeysPKToArrayList() {
        Map<String, ArrayList<String>> pinnedKeys = FirstSeenCertificatePinningManager.getInstance().getPinnedKeysPKToArrayList();
        if (pinnedKeys == null) {
            m_logger.e("NULL MAP Found Agent.getPinnedKeysPKToArrayList");
        }
        return pinnedKeys;
    }

    /**
     * Collects only the gateway address of each gateway for the profile, in the collection's
     * iteration order; the list is empty when no gateways are found.
     */
    @Override
    public ArrayList<String> getGateways(Context context, int profileId) {
        AndroidDatabaseHelper helper = AndroidDatabaseHelper.getHelper(context);
        ArrayList<String> gateways = new ArrayList<String>();

        Collection<Gateway> agList = GatewayHelper.getAllGateways(helper, profileId);
        if (agList != null) {
            Iterator<Gateway> itr = agList.iterator();
            while (itr.hasNext()) {
                Gateway gateway = itr.next();
                gateways.add(gateway.m_gatewayAddress);
            }
        }
        helper.close();
        return gateways;
    }

    /**
     * Does nothing and returns null when the fingerprint is null or empty; the profile is still
     * looked up first. Otherwise the certificate with that fingerprint is revoked and a new one
     * fetched. The profile's key manager is then cleared, and the current AG user certificate is
     * read back and packed into a Bundle. The result is null when no certificate is available or a
     * DeliveryServicesException occurs.
     */
    @Override
    public Bundle revokeAGCertificate(Context context, int profileID, String fingerPrint) {
        AndroidDatabaseHelper helper = AndroidDatabaseHelper.getHelper(context);
        Bundle certBundle = null;
        try {
            ProfileData profileData = ProfileManager.getProfile(helper, profileID);
            if (!TextUtils.isEmpty(fingerPrint)) {
                TellelinHelper.revokeAndFetchNewAGClientCert(context, fingerPrint);
                if (profileData != null)
                    profileData.clearKeyManager();
                ClientCertificate clientCertificate = TellelinHelper.getAGUserCertificate(context);
                if (clientCertificate != null) {
                    certBundle = new ClientCertResult(clientCertificate).createCertBundle();
                }
            }
        } catch (DeliveryServicesException e) {
            e.printStackTrace();
        }
        helper.close();
        return certBundle;
    }

    /**
     * Revokes the labelled certificate in the profile's client cache; when the profile is not
     * found nothing happens, and exceptions are only printed.
     */
    @Override
    public void revokeCertificate(Context context, int profileID, String certificateLabel) {
        AndroidDatabaseHelper helper = AndroidDatabaseHelper.getHelper(context);
        try {
            ProfileData profileData = ProfileManager.getProfile(helper, profileID);
            if (profileData != null)
                profileData.getClientCacheMgr().revokeCert(certificateLabel);
        } catch (DeliveryServicesException e) {
            e.printStackTrace();
        }
        helper.close();
    }

    /**
     * Returns the current AG user certificate as a Bundle, or null when there is none or reading
     * it throws. This method opens no database helper.
     */
    @Override
    public Bundle getAGCertificate(Context context, int profileID) {
        Bundle certBundle = null;
        try {
            ClientCertificate clientCertificate = TellelinHelper.getAGUserCertificate(context);
            if (clientCertificate != null) {
                certBundle = new ClientCertResult(clientCertificate).createCertBundle();
            }
        } catch (DeliveryServicesException e) {
            e.printStackTrace();
        }
        return certBundle;
    }

    /**
     * True when the MDM has installed the package or a managed install of it is in progress.
     */
    @Override
    public boolean isMDMInstallingApp(Context context, String packageName) {
        return (WorkUtils.isMDMInstalledApp(context, packageName) || WorkUtils.isManagedAppInstalling(context, packageName));
    }

    /**
     * Base64-encodes random salt bytes in URL-safe form, using - and _ instead of + and /. Because
     * NO_WRAP and NO_PADDING are not set, the text keeps = padding and ends with a line break, and
     * both become part of the returned characters.
     */
    public char[] getRandomSalt() {
        String salt = Base64.encodeToString(SecretKeySecurity.getRandomSalt(), Base64.URL_SAFE);
        return salt.toCharArray();
    }

    @Override
    public void wipeAllApps(Context context, int profileId)
    {
        DSClientExecutionContext executionContext = new DSClientExecutionContext(null, context);
        try {
            ServerType serverType = WorkUtils.getServerType(context.getApplicationContext());
            // The server type only decides whether this line is logged; the wipe below runs for
            // every server type.
            if (serverType == ServerType.MAM_MDM_TYPE || serverType == ServerType.MDM_TYPE) {
                m_logger.i("Schedule Selective wipe :  Self Destruct");
            }

            // Passes a database helper for the application context to the wipe; a
            // ProfileNotManagedException is printed and the method returns normally.
            DeviceManagementUtility.handleDeviceWipeForSelfDestruct(context, executionContext, profileId, AndroidDatabaseHelper.getHelper(context.getApplicationContext()));
        } catch (ProfileNotManagedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isAccountConfigured(Context context) {
        AndroidDatabaseHelper databaseHelper = AndroidDatabaseHelper.getHelper(context);
        boolean result = SiteHelper.isAnyAccountConfigured(databaseHelper);
        databaseHelper.close();
        return result;
    }

    /**
     * Returns the _id of the first row the site query yields, or -1 when there are no rows or the
     * cursor is null.
     */
    @Override
    public int getProfileId(Context context) {
        AndroidDatabaseHelper databaseHelper = AndroidDatabaseHelper.getHelper(context);
        Cursor cursor = SiteHelper.getAllProfilesWithColumns(databaseHelper, new String[]{"_id", "siteType"});
        int profileId = -1;
        if (null != cursor && cursor.moveToFirst()) {
            profileId = cursor.getInt(cursor.getColumnIndex("_id"));
        }
        if (null != cursor)
            cursor.close();
        databaseHelper.close();
        return profileId;
    }

    /**
     * Starts from an empty map, so a DeliveryServicesException leaves the caller with an empty map
     * rather than null.
     */
    @Override
    public Map<String, String> getClientProperties(Context context, int profileId) {
        Map<String, String> clientProperties = new HashMap<String, String>();
        AndroidDatabaseHelper helper = AndroidDatabaseHelper.getHelper(context);
        try {
            ProfileData profileData = ProfileManager.getProfile(helper, profileId);
            clientProperties = AccountServicesHelper.getClientProperties(profileData.getAccountServices());
        } catch (DeliveryServicesException e) {
            m_logger.w("Failed to fetch ClientProperties from SiteServices db: " + e.getMessage());
        }
        helper.close();
        return clientProperties;
    }

    @Override
    public String getServerType(Context context) {
        // Returns the ServerType constant's name as text.
        return WorkUtils.getServerType(context).name();
    }

    /**
     * Asks the auth manager for the active store's gateway type. Unknown is returned when the type
     * is null or an AuthManException occurs.
     */
    private GatewayInfo.GatewayType getGatewayType() {
        GatewayInfo.GatewayType gatewayType = GatewayInfo.GatewayType.Unknown;
        try{
            gatewayType = AuthManagerSingleton.get().getGatewayAuthDataForStore(AuthManagerSingleton.getActiveStoreId() , false, false).getGatewayInfo().getGatewayType();
            if(gatewayType == null){
                gatewayType = GatewayInfo.GatewayType.Unknown;
            }
            m_logger.d("GatewayType is " + gatewayType.toString());
        }catch (AuthManException e){
            m_logger.w("Failed to get GatewayType for the Active Store: " + e.getMessage());
        }
        return gatewayType;
    }
}
