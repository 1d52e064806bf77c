/*
 * Holds one sign-in profile's state, loaded from the database by row id, and hands out per-profile
 * HTTP and service clients built from that state. The constructor reads the site, service-address
 * and device-management records through the database helpers. initialize then attaches storefront
 * info, a key manager and a gateway auth result, and LogOff tears sessions and tokens down again.
 * The gateway in use lives in m_agInfo, picked from the site's configured gateways, and most
 * client getters build a client on first use and cache it under this object's monitor. An
 * inactivity timer, driven by m_lastUserInteractionTime and the site's offline timer minutes,
 * tells the attached handler when to re-authenticate, while the remaining methods check and update
 * the offline password and vault entropy stored on the site.
 */
package com.pelvaro.work.profile;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.text.TextUtils;

import com.pelvaro.auth.KeyManagerRequestParams;
import com.pelvaro.mdx.agent.subsystem.MDXAgent;
import com.pelvaro.sdk.ssl.androidnative.CitrixSSLSocketFactory;
import com.pelvaro.work.AuthControllerActivityHandler;
import com.pelvaro.work.accessgateway.AGHttpClient;
import com.pelvaro.work.activities.ConnectionState;
import com.pelvaro.work.activities.MAMService;
import com.pelvaro.work.activities.SignInActivity;
import com.pelvaro.work.activities.params.SignInActivityParams;
import com.pelvaro.work.authcontroller.AuthManagerSingleton;
import com.pelvaro.work.authcontroller.AuthManagerUtility;
import com.pelvaro.work.authcontroller.ISFAuthHandler;
import com.pelvaro.work.authmanager.accessgateway.authentication.AgAuthResult;
import com.pelvaro.work.authmanager.networklocation.NetworkLocationDiscoveryUtil;
import com.pelvaro.work.certificatehandling.AcceptUserSelectedCertsFtuTrustManager;
import com.pelvaro.work.certificatehandling.UserAcceptedCertsCache;
import com.pelvaro.work.certificatehandling.keymanager.KeyManagerData;
import com.pelvaro.work.certificatehandling.keymanager.X509CtxKeyManager;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.customviews.CustomDialog;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.Dao.DeviceManagementTable;
import com.pelvaro.work.database.Dao.Gateway;
import com.pelvaro.work.database.Dao.Site;
import com.pelvaro.work.database.Dao.SiteServices;
import com.pelvaro.work.database.helpers.AccountServicesHelper;
import com.pelvaro.work.database.helpers.GatewayHelper;
import com.pelvaro.work.database.helpers.SiteHelper;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.DeliveryServiceClient;
import com.pelvaro.work.deliveryservices.accountservice.AccountServicesClient;
import com.pelvaro.work.deliveryservices.clientcert.ClientCertServiceClient;
import com.pelvaro.work.deliveryservices.devicemanagement.AGDeviceCheckClient;
import com.pelvaro.work.deliveryservices.devicemanagement.DSDeviceCheckClient;
import com.pelvaro.work.deliveryservices.devicemanagement.DeviceManagementServiceClient;
import com.pelvaro.work.deliveryservices.devicemanagement.DevicePropertiesDto;
import com.pelvaro.work.deliveryservices.devicemanagement.IDeviceCheckClient;
import com.pelvaro.work.deliveryservices.discoveryservice.DiscoveryServiceClient;
import com.pelvaro.work.deliveryservices.endpointservice.EndpointServiceClient;
import com.pelvaro.work.deliveryservices.endpointservice.parser.AuthEndpointParser;
import com.pelvaro.work.deliveryservices.endpointservice.parser.EndpointParser;
import com.pelvaro.work.deliveryservices.keymanagementservice.KeyManagementServiceClient;
import com.pelvaro.work.deliveryservices.mdmservice.MDMServiceClient;
import com.pelvaro.work.deliveryservices.policyservice.PolicyServiceClient;
import com.pelvaro.work.deliveryservices.sharefileconnectorservice.ShareFileConnectorServiceClient;
import com.pelvaro.work.deliveryservices.sharefiletokenservice.ShareFileTokenServiceClient;
import com.pelvaro.work.deliveryservices.staticketservice.STATicketServiceClient;
import com.pelvaro.work.deliveryservices.storeservice.SSOPreLaunchClient;
import com.pelvaro.work.deliveryservices.storeservice.StoreServiceClient;
import com.pelvaro.work.deliveryservices.support.DeviceLogUploadService;
import com.pelvaro.work.deliveryservices.utilities.AGAuthenticationInfo;
import com.pelvaro.work.deliveryservices.utilities.DSHttpClient;
import com.pelvaro.work.deliveryservices.utilities.DSHttpResponse;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.deliveryservices.utilities.HttpRequestParameters;
import com.pelvaro.work.deliveryservices.utilities.StoreFrontUtilities;
import com.pelvaro.work.deliveryservices.utilities.ThreadSafeHttpRequestParameters;
import com.pelvaro.work.deliveryservices.webstore.WebStoreClient;
import com.pelvaro.work.deliveryservices.webstore.WebStoreClientNew;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.exception.OfflinePasswordCreationException;
import com.pelvaro.work.exception.OfflinePasswordException;
import com.pelvaro.work.http.HttpUtils;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.networkservices.impl.NetworkServicesImpl;
import com.pelvaro.work.offlinepassword.PasswordRuleResultReason;
import com.pelvaro.work.presenters.impl.AuthControllerPresenterImpl;
import com.pelvaro.work.profile.deliveryservices.StorefrontInformation;
import com.pelvaro.work.security.exception.InvalidEntropyException;
import com.pelvaro.work.shareddevice.SharedDevice;
import com.pelvaro.work.util.UriUtils;
import com.pelvaro.work.util.httputilities.HttpClientSocketFactory;
import com.tellelin.R;
import com.tellelin.android.util.Utils;
import com.tellelin.autodiscovery.DiscoveryManager;
import com.tellelin.monitor.Monitor;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.X509TrustManager;

import org.apache.http.ConnectionReuseStrategy;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.SocketFactory;

public class ProfileData
{
    /**
     * Gateway id meaning no default gateway is set. In that case the constructor builds no gateway
     * list and leaves m_agInfo null, and getConfiguredGateway returns null.
     */
    public static final int    DEFAULT_GATEWAY_ID              = -1;
    public static final int    INVALID_ROW_ID                  = -1;
    public static final int    INVALID_DEVICE_MANAGEMENT_ID    = -1;
    /**
     * Auth-check kinds passed to shouldCheckForAuth(int). Only ONLINE_AUTH_CHECK gets extra
     * handling there, so any other value is decided by the offline timer alone.
     */
    public static final int    ONLINE_AUTH_CHECK               = 1;
    public static final int    OFFLINE_AUTH_CHECK              = 2;

    /**
     * Minimum gap between recorded interactions. onUserTouchedScreen ignores touches within 2000
     * ms of the last record, and times reported by the agent are adopted only when at least this
     * much newer.
     */
    private static final int   USER_INTERACTION_INTERVAL_MILLIS    = 2000;
    /**
     * Sentinels stored in m_lastUserInteractionTime in place of a clock reading: -2 forces the
     * next online auth check, and -1 marks a profile just initialized and in the foreground.
     * Because both are negative, hasOfflineTimerExpired reports not expired for them.
     */
    private static final int   PROFILE_ONLINE_AUTH_CHECK_REQUIERED     = -2;
    private static final int   PROFILE_IS_FOREGROUND         = -1;

    private static final Logger m_Logger = Logger.getLogger(ProfileData.class);

    public Site m_site;

    /**
     * Gateway currently in use. It is null when the site has no default gateway, and
     * getNetworkLocation treats that as a direct Inside route. It is reassigned by initialize,
     * LogOff and the switch methods.
     */
    public AccessGatewayInformation           m_agInfo;

    /**
     * Set through vpnRestarting; while it is true, fallBackToCVPN leaves the gateway's VPN-capable
     * flag unchanged.
     */
    private boolean m_isVpnRestarting = false;

    public StorefrontInformation              m_dsInfo = new StorefrontInformation();

    private SiteServices                      m_siteServices;
    private DeviceManagementTable             m_deviceManagementInfo;
    /**
     * Database row of the site; reset to INVALID_ROW_ID when no site row exists for the requested
     * id.
     */
    private int                                  m_profileRowId            = INVALID_ROW_ID;

    /* Per profile clients */
    private AccountServicesClient             m_AccountServicesClient;
    private DiscoveryServiceClient            m_DiscoverServicesClient;
    private PolicyServiceClient               m_policyServiceClient;
    private StoreServiceClient                m_StoreServiceClient;
    private WebStoreClient                    m_WebStoreClient;
    private WebStoreClientNew                 m_WebStoreClientNew;
    private ShareFileTokenServiceClient       m_SFTokenServiceClient;
    private STATicketServiceClient            m_STATicketServiceClient;
    private ShareFileConnectorServiceClient   m_ShareFileConnectorServiceClient;
    private DeviceManagementServiceClient     m_deviceManagementServiceClient;
    private SSOPreLaunchClient                m_SSOPreLaunchServicesClient;
    private ClientCertServiceClient           m_clientCertificateServiceClient;
    private KeyManagementServiceClient        m_keyManagementServiceClient;

    /**
     * Supplied by initialize or created on demand by getKeyManager; it goes into each request
     * parameter set built by getHttpRequestParams.
     */
    private X509CtxKeyManager                 m_keyManager              = null;
    /**
     * Non-null only while a resource refresh runs. Its completion callback clears it under this
     * object's lock, which lets the next refresh start.
     */
    private ResourceRefreshThread             m_resourceRefreshThread   = null;
    /**
     * All gateways configured for the site. It is null when there is no default gateway, so code
     * that reads it checks m_agInfo or this field first.
     */
    private ProfileGateways                   m_configuredGateways      = null;
    private HttpClient                        m_httpClient;
    private OfflinePasswordRules              m_passwordRules           = null;
    /**
     * Reference taken with acquireReference in the constructor and used for gateway lookups by
     * address.
     */
    private AndroidDatabaseHelper                m_dbhelper;

    /**
     * Connection reuse strategy read from m_httpClient; useDefaultConnectionStrategy puts it back
     * after a caller has swapped in another one.
     */
    private ConnectionReuseStrategy           m_defaultConnectionStrategy;
    private ClientCertCacheMgr                m_DSClientCertCache       = new ClientCertCacheMgr();
    private DeviceLogUploadService            m_logUploadServiceClient  = null;

    /* User interaction handling */
    private AuthControllerActivityHandler m_authHandler;
    /**
     * Updated only by updateProfileBackgroundTime, and only while it holds the foreground sentinel
     * -1.
     */
    private long                                 m_lastBackgroundTime;
    /**
     * elapsedRealtime of the last recorded user interaction, or a sentinel: 0 means none yet (the
     * default, and the value after LogOff), -1 means foreground after initialize, and -2 means an
     * online auth check is required. The timer and expiry checks branch on these values.
     */
    private long                                 m_lastUserInteractionTime;
    /**
     * Current one-shot inactivity timer. A task that fires compares its own timer with this field
     * to tell whether it has been replaced.
     */
    private Timer                                m_inactivityTimer;
    private boolean m_isOfflineAuthValid;

    /*
     * Data will be retrieved from database and use populse if needed. This constructor will be only initialize with profileId
     */

    public ProfileData(int profileRowId, AndroidDatabaseHelper dbHelper)
    {
        // The row id argument is used as given for the service, device-management and gateway
        // lookups, even when no site row is found and m_profileRowId becomes INVALID_ROW_ID. The
        // password rules use the field, which may have been reset.
        m_profileRowId = profileRowId;

        m_site = SiteHelper.getAccount(dbHelper, profileRowId);

        if (m_site == null)
        {
            m_profileRowId = INVALID_ROW_ID;
        }

        m_siteServices = AccountServicesHelper.getAccountServices(dbHelper, profileRowId);
        m_deviceManagementInfo = DeviceManagementTable.getDeviceManagementInfo(dbHelper, profileRowId);

        // Gateways are loaded only when the site has a real default gateway; otherwise m_agInfo
        // stays null and the profile runs without a gateway.
        if(m_site != null && m_site.m_defaultGateway.m_id != DEFAULT_GATEWAY_ID){
        m_configuredGateways = new ProfileGateways(profileRowId, dbHelper, m_site.m_defaultGateway);
        m_agInfo = m_configuredGateways.getDefaultGateway();
        }
        // Clears any step-up gateway recorded in SiteManager; initialize and LogOff do the same
        // after they settle m_agInfo.
        SiteManager.clearStepUpGateway();

        m_dbhelper = dbHelper.acquireReference();
        m_passwordRules = new OfflinePasswordRules(m_profileRowId, dbHelper);

        // Offline auth starts invalid for a freshly loaded profile; setOfflineAuthValid turns it
        // on and LogOff turns it off.
        m_isOfflineAuthValid = false;
    }

    /**
     * Called after sign-in, and the order of steps matters. The storefront info and key manager
     * are stored first. The cached account-services client then copies state from the previous
     * one, m_agInfo may move to the gateway named by the auth result, the result is attached, and
     * a resource refresh runs. A null dsInfo throws IllegalArgumentException before any field
     * changes.
     */
    protected synchronized void initialize(DSClientExecutionContext deliveryServicesThreadContext, Context context, StorefrontInformation dsInfo, String agFQDN, AgAuthResult agAuthResult,
            X509CtxKeyManager keyManager, AccountServicesClient accountServicesClient)  throws DeliveryServicesException
    {
        if (dsInfo == null)
        {
            throw new IllegalArgumentException("sfInfo");
        }

        m_dsInfo = dsInfo;
        m_keyManager = keyManager;

        // Captures the reuse strategy of the current HTTP client so that
        // useDefaultConnectionStrategy can restore it later.
        m_defaultConnectionStrategy = HttpUtils.getConnectionReuseStrategy(m_httpClient);

        setAccountServicesClient(deliveryServicesThreadContext, accountServicesClient);

        // The profile moves only when the auth result's URL rewriter names a different host and
        // port that is also one of the site's configured gateways; an unknown host keeps the
        // current gateway. For example, with current gateway gw1.example.com:443 and a configured
        // rewriter host gw2.example.com:443, m_agInfo becomes the entry for gw2.
        if (m_agInfo != null && agAuthResult != null && agAuthResult.getUrlRewriter() != null)
        {
            String gateway = agAuthResult.getUrlRewriter().getGatewayHost();
            if (gateway != null && !UriUtils.isHostNameAndPortSame(m_agInfo.getAccessGatewayAddress(), gateway))
            {
                if (m_configuredGateways.isGatewayConfigured(gateway))
                {
                    m_agInfo = m_configuredGateways.getConfiguredGateway(gateway);
                }
            }
        }
        SiteManager.clearStepUpGateway();
        setAGAuthResult(deliveryServicesThreadContext, agAuthResult);

        ProfileController.getInstance(context, m_profileRowId).doOperation(deliveryServicesThreadContext, ProfileControllerConstants.REFRESH_RESOURCES);

        // Marks the profile as foreground, so hookupUserInteractionHandler starts counting from
        // the current time and hasOfflineTimerExpired reports not expired until then.
        m_lastUserInteractionTime = PROFILE_IS_FOREGROUND;
    }

    /**
     * Does nothing without a gateway or with a null result. Otherwise the old session state is
     * cleared and returned, and the new result is stored. If an old session existed, it is logged
     * out on a background ProfileLogOutThread that receives its own duplicate of the key manager.
     */
    private synchronized void setAGAuthResult(DSClientExecutionContext deliveryServicesThreadContext, AgAuthResult agAuthResult)
    {
        if(m_agInfo != null) {
        if (agAuthResult == null)
        {
            return;
        }

        AgAuthResult currentAgAuthResult = clearAGSessionState(deliveryServicesThreadContext.getApplicationContext());

        m_agInfo.setAgAuthResult(agAuthResult);
        String vgw = m_agInfo.getAccessGatewayAddress();
        String vgwHost = null;
        if (m_site != null)
        {
            vgwHost = m_site.m_hostName;
        }

        if (currentAgAuthResult != null)
        {
            X509CtxKeyManager keyManager = null;
            if (getKeyManager(deliveryServicesThreadContext) != null)
            {
                keyManager = getKeyManager(deliveryServicesThreadContext).duplicate(deliveryServicesThreadContext.getApplicationContext());
            }
            ProfileLogOutThread profileLogouttask = new ProfileLogOutThread(deliveryServicesThreadContext, vgw, currentAgAuthResult, keyManager);
            profileLogouttask.start();
        }
    }
    }

    /**
     * Deletes the device-management record only when it has a real id, then reloads the record
     * from the database for this profile. A record whose id is already invalid is left as it is.
     */
    public synchronized void onReEnroll(Context context) throws DeliveryServicesException
    {
        m_Logger.d("onReEnroll called for Profile ID" + this.getProfileRowId());
        if (m_deviceManagementInfo.m_id != INVALID_DEVICE_MANAGEMENT_ID)
        {
            m_deviceManagementInfo.delete();
            m_deviceManagementInfo = DeviceManagementTable.getDeviceManagementInfo(AndroidDatabaseHelper.getHelper(context), getProfileRowId());
        }

    }

    /**
     * Only starts the background app-list refresh; errors during that refresh are logged by the
     * refresh thread, not thrown here.
     */
    public void onReEnrollComplete(DSClientExecutionContext deliveryServicesThreadContext, Context applicationContext) throws DeliveryServicesException
    {
        m_Logger.d("onReEnrollComplete called for Profile ID" + this.getProfileRowId());
        this.checkTokenAndDoRefreshAppList(deliveryServicesThreadContext, applicationContext);

    }

    public int getProfileRowId()
    {
        return m_profileRowId;
    }

    /**
     * Removes the site row and sets m_site to null. After this, isLoggedIn returns false, and
     * getters that dereference m_site must not be called.
     */
    public void delete()
    {
        m_site.delete();
        m_site = null;
    }

    /**
     * Without a site the profile is not logged in. Otherwise the answer is the auth manager's
     * cached logon status for the active store, not a network check.
     */
    public boolean isLoggedIn()
    {
        if (m_site != null)
        {
            SiteManager.setStoreRouteToFixedViaGateway(); // Set proper route before making call to auth manager.
            return AuthManagerUtility.getCachedLogonStatus(AuthManagerSingleton.getActiveStoreId());
        }
        else
        {
            return false;
        }
    }

    public String getProfileStoreName()
    {
        return m_site.m_siteName;
    }

    public String getProfileUserName()
    {
        return m_site.getUserName();
    }

    public synchronized String getUserEmail()
    {
        return m_site.m_userEmail;
    }

    public synchronized void setUserEmail(String userEmail)
    {
        m_site.m_userEmail = userEmail;
        m_site.update();
    }

    public String getProfileServerAddress()
    {
        try
        {
            URL url = new URL(m_site.m_hostName);
            return url.getHost();
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * true resets every cached service client, while false only clears their tokens and keeps the
     * clients for reuse; LogOff passes false. The helpers skip null clients.
     */
    private synchronized void clearClients(boolean isLogOffBeingCalled)
    {
        // Client objects are created and cached from current profile.
        if (isLogOffBeingCalled)
        {
            reset(m_policyServiceClient);
            reset(m_StoreServiceClient);
            reset(m_WebStoreClient);
            reset(m_WebStoreClientNew);
            reset(m_SFTokenServiceClient);
            reset(m_STATicketServiceClient);
            reset(m_ShareFileConnectorServiceClient);
            reset(m_AccountServicesClient);
            reset(m_DiscoverServicesClient);
            reset(m_SSOPreLaunchServicesClient);
            reset(m_keyManagementServiceClient);
            reset(m_deviceManagementServiceClient);
            reset(m_clientCertificateServiceClient);
        }
        else
        {
            clearToken(m_policyServiceClient);
            clearToken(m_StoreServiceClient);
            clearToken(m_WebStoreClient);
            clearToken(m_WebStoreClientNew);
            clearToken(m_SFTokenServiceClient);
            clearToken(m_STATicketServiceClient);
            clearToken(m_ShareFileConnectorServiceClient);
            clearToken(m_AccountServicesClient);
            clearToken(m_DiscoverServicesClient);
            clearToken(m_SSOPreLaunchServicesClient);
            clearToken(m_keyManagementServiceClient);
            clearToken(m_deviceManagementServiceClient);
            clearToken(m_clientCertificateServiceClient);
        }
    }

    /**
     * Signs the profile out locally and on the server. The agent and auth manager are told first,
     * then client tokens and offline auth are dropped, and the gateway session state is cleared
     * and its old result handed to a logout thread. That thread is built with its own key-manager
     * duplicate before the shared socket factory's key and trust managers are cleared, and it is
     * started after the clearing. Refresh, cert cache, gateway choice, interaction time and
     * connection state are reset last.
     */
    public synchronized void LogOff(DSClientExecutionContext deliveryServicesThreadContext)
    {
        m_Logger.d("LogOff called for profile :" + getProfileRowId());

        MDXAgent.onLogOff(deliveryServicesThreadContext.getApplicationContext(), m_profileRowId);

        AuthManagerSingleton.get().logOff();

        clearClients(false);

        m_isOfflineAuthValid = false;

        // The returned result is what the logout thread receives; it is null when the profile has
        // no gateway.
        AgAuthResult agAuthResult = clearAGSessionState(deliveryServicesThreadContext.getApplicationContext());
        String gwServer = null;
        if (m_agInfo != null)
        {
            gwServer = m_agInfo.getAccessGatewayAddress();
        }
        String vgwHost = null;
        if (m_site != null)
        {
            vgwHost = m_site.m_hostName;
        }

        m_Logger.d("setting secure hub as signed out");
        WorkUtils.setSecureHubSignedIn(deliveryServicesThreadContext.getApplicationContext(), false);

        X509CtxKeyManager keyManager = null;
        if (getKeyManager(deliveryServicesThreadContext) != null)
        {
            keyManager = getKeyManager(deliveryServicesThreadContext).duplicate(deliveryServicesThreadContext.getApplicationContext());
        }
        ProfileLogOutThread profileLogouttask = new ProfileLogOutThread(deliveryServicesThreadContext, gwServer, agAuthResult, keyManager);

        // With the client dropped, getUserAcceptedCertsCache and the connection-strategy methods
        // have no client to work on until one is set again.
        m_httpClient = null;

        CitrixSSLSocketFactory.getSocketFactory().clearKeyManagers();
        CitrixSSLSocketFactory.getSocketFactory().clearTrustManagers();

        profileLogouttask.start();

        // Stops any running resource refresh and drops the reference, so a later sign-in can start
        // a new refresh.
        if (m_resourceRefreshThread != null)
        {
            m_resourceRefreshThread.cancelRun();
            m_resourceRefreshThread = null;
        }

        m_DSClientCertCache.clearCert();

        // A non-default gateway does not survive sign-out; the profile falls back to the site's
        // default gateway.
        if (m_agInfo != null && !m_agInfo.isDefaultGateway())
        {
            m_agInfo = m_configuredGateways.getDefaultGateway();
        }
        SiteManager.clearStepUpGateway();
        // 0 means no interaction has been recorded, so the next hasOfflineTimerExpired reports
        // expired whenever the offline timer is enabled.
        m_lastUserInteractionTime = 0;

        MAMService.update(ConnectionState.STATE_DISCONNECTED);

        // A non-zero shared-device status means the device is shared, so the agent's user is
        // cleared as well.
        if (SharedDevice.getStatus(deliveryServicesThreadContext.getApplicationContext()) != 0)
        {
            m_Logger.d("LogOff - Device is shared, update MDX user state");
            SharedDevice.clearMDXUser(deliveryServicesThreadContext.getApplicationContext());
        }

        // The shared Workspace-mode auth handler is logged off last, after all profile state has
        // been reset.
        SFAuthHandlerSingleton.logoff();

        m_Logger.d("LogOff completed for profile :" + getProfileRowId());
    }

    private static void clearToken(DeliveryServiceClient client)
    {
        if (client != null)
        {
            client.clearToken();
        }
    }

    private static void reset(DeliveryServiceClient client)
    {
        if (client != null)
        {
            client.reset();
        }
    }

    /**
     * Returns the auth result that was cleared, or null when there is no gateway. The agent is
     * told about the expired cookie only when a context is given.
     */
    public synchronized AgAuthResult clearAGSessionState(Context context)
    {
        AgAuthResult result = null;
        if (m_agInfo != null)
        {
            result = m_agInfo.getAGAuthInfo().clearAGAuthState();
            if (context != null)
            {
                MDXAgent.onAGEvent(context, m_profileRowId, "AGCookieExpired");
            }
        }

        return result;
    }

    /**
     * A profile counts as marked for device management as soon as any management endpoint address
     * is stored, even an empty string.
     */
    public boolean isProfileMarkedForDeviceManagement()
    {
        return m_siteServices.m_mamDeviceManagementEndpointAddress != null;
    }

    public int getDeviceManagementId()
    {
        return m_deviceManagementInfo.m_id;
    }

    /**
     * Without a gateway this returns a new AGAuthenticationInfo on each call, not shared state.
     */
    public AGAuthenticationInfo getAGAuthenticationInfo()
    {
        return m_agInfo != null ? m_agInfo.getAGAuthInfo() : new AGAuthenticationInfo();
    }

    /**
     * Builds a new client on each call from fresh request parameters and the stored device id.
     */
    public synchronized DSHttpClient getDSHttpClient(DSClientExecutionContext deliveryServicesThreadContext)
    {
        return new DSHttpClient(getHttpRequestParams(deliveryServicesThreadContext), m_deviceManagementInfo.getDeviceId());
    }

    public synchronized AGHttpClient getAGHttpClient(DSClientExecutionContext deliveryServicesThreadContext)
    {
        return new AGHttpClient(getAGAuthenticationInfo().getAGHeaders(), getHttpRequestParams(deliveryServicesThreadContext));
    }

    /**
     * Builds request parameters from four parts: the profile's key manager, a trust manager that
     * accepts user-selected certificates (null when a custom CA is configured), a 10 s timeout,
     * and the auth domain. If the SSL part throws NoSuchAlgorithmException or KeyStoreException,
     * the parameters are rebuilt without key or trust managers but with the same timeout and
     * domain. The default reuse strategy is read again on every call.
     */
    private synchronized HttpRequestParameters getHttpRequestParams(DSClientExecutionContext deliveryServicesThreadContext)
    {
        HttpRequestParameters httpRequestParameters = null;

        try
        {
            httpRequestParameters = new HttpRequestParameters();

            // SSL settings
            httpRequestParameters.setKeyManager(getKeyManager(deliveryServicesThreadContext));
            AcceptUserSelectedCertsFtuTrustManager tm = null;
            if(!DiscoveryManager.getUseCustomCA(Monitor.getAppContext()))
            {
                tm = new AcceptUserSelectedCertsFtuTrustManager();
            }
            httpRequestParameters.setTrustManager(tm);

            httpRequestParameters.setTimeout(10 * 1000);

            httpRequestParameters.setAthenaAuthDomain(WorkUtils.getAthenaAuthDomain(deliveryServicesThreadContext.getApplicationContext()));
        }
        catch (NoSuchAlgorithmException e)
        {
            httpRequestParameters = new HttpRequestParameters();
            httpRequestParameters.setTimeout(10 * 1000);
            httpRequestParameters.setAthenaAuthDomain(WorkUtils.getAthenaAuthDomain(deliveryServicesThreadContext.getApplicationContext()));
        }
        catch (KeyStoreException e)
        {
            httpRequestParameters = new HttpRequestParameters();
            httpRequestParameters.setTimeout(10 * 1000);
            httpRequestParameters.setAthenaAuthDomain(WorkUtils.getAthenaAuthDomain(deliveryServicesThreadContext.getApplicationContext()));
        }
        m_defaultConnectionStrategy = HttpUtils.getConnectionReuseStrategy(m_httpClient);

        return httpRequestParameters;
    }

    /**
     * Has an effect only when m_httpClient exists; useDefaultConnectionStrategy restores the
     * strategy captured earlier.
     */
    public synchronized void setConnectionReuseStrategy(DSClientExecutionContext deliveryServicesThreadContext, ConnectionReuseStrategy strategy)
    {
        if (m_httpClient != null)
        {
            HttpUtils.setConnectionReuseStrategy(m_httpClient, strategy);
        }
    }

    public synchronized void useDefaultConnectionStrategy(DSClientExecutionContext deliveryServicesThreadContext)
    {
        if (m_defaultConnectionStrategy != null && m_httpClient != null)
        {
            HttpUtils.setConnectionReuseStrategy(m_httpClient, m_defaultConnectionStrategy);
        }
    }

    public Site getSite()
    {
        return m_site;
    }

    public SiteServices getAccountServices()
    {
        return m_siteServices;
    }

    public DeviceManagementTable getDeviceManagementInfo()
    {
        return m_deviceManagementInfo;
    }

    /**
     * Built on first use and cached; later calls reuse the same instance. clearClients resets it
     * or clears its token in place rather than replacing it.
     */
    public synchronized PolicyServiceClient getPolicyServiceClient(DSClientExecutionContext deliveryServicesThreadContext)
    {
        if (m_policyServiceClient == null)
        {
            m_policyServiceClient =
                    new PolicyServiceClient(getAccountServices().m_policyServiceAddress, getSFAuthHandler(), getHttpRequestParams(deliveryServicesThreadContext));
        }

        return m_policyServiceClient;
    }

    /**
     * Same lazy caching, built against the stored resource address.
     */
    public synchronized StoreServiceClient getStoreServiceClient(DSClientExecutionContext deliveryServicesThreadContext)
    {
        if (m_StoreServiceClient == null)
        {
            m_StoreServiceClient =
                    new StoreServiceClient(getAccountServices().m_resourceAddress, getSFAuthHandler(), getHttpRequestParams(deliveryServicesThreadContext));

        }

        return m_StoreServiceClient;
    }

    /**
     * Built against the site host name rather than a stored service address.
     */
    public synchronized WebStoreClient getWebStoreClient(DSClientExecutionContext deliveryServicesThreadContext)
    {
        if (m_WebStoreClient == null)
        {
            m_WebStoreClient = new WebStoreClient(m_site.m_hostName, getSFAuthHandler(), getHttpRequestParams(deliveryServicesThreadContext));
        }

        return m_WebStoreClient;
    }

    /**
     * Takes the whole services record rather than a single address.
     */
    public synchronized WebStoreClientNew getWebStoreClientNew(DSClientExecutionContext deliveryServicesThreadContext)
    {
        if (m_WebStoreClientNew == null)
        {
            m_WebStoreClientNew = new WebStoreClientNew(m_siteServices, getSFAuthHandler(), getHttpRequestParams(deliveryServicesThreadContext));
        }

        return m_WebStoreClientNew;
    }

    /**
     * Unlike the other getters, this builds a new client on every call and overwrites the cached
     * field, so clearClients reaches only the most recent one.
     */
    public synchronized ShareFileTokenServiceClient getSFTokenServiceClient(DSClientExecutionContext deliveryServicesThreadContext)
    {
        m_SFTokenServiceClient = new ShareFileTokenServiceClient(m_siteServices.m_sharefileTokenServiceAddress, getSFAuthHandler(), getHttpRequestParams(deliveryServicesThreadContext));
        return m_SFTokenServiceClient;
    }

    public synchronized STATicketServiceClient getSTATicketServiceClient(DSClientExecutionContext deliveryServicesThreadContext)
    {
        if (m_STATicketServiceClient == null)
        {
            m_STATicketServiceClient = new STATicketServiceClient(m_siteServices.m_STATicketServiceAddress, getSFAuthHandler(), getHttpRequestParams(deliveryServicesThreadContext));
        }

        return m_STATicketServiceClient;
    }

    /**
     * Cached like the others, but it is not in either list handled by clearClients.
     */
    public synchronized DeviceLogUploadService getUploadSupportBundleServieClient(DSClientExecutionContext deliveryServicesThreadContext)
    {
        if (m_logUploadServiceClient == null)
        {
            m_logUploadServiceClient = new DeviceLogUploadService(m_siteServices.m_supportDeviceLogUpoloadServiceAddress, getSFAuthHandler(), getHttpRequestParams(deliveryServicesThreadContext));
        }
        return m_logUploadServiceClient;
    }

    public synchronized ShareFileConnectorServiceClient getShareFileConnectorServiceClient(DSClientExecutionContext deliveryServicesThreadContext)
    {
        if (m_ShareFileConnectorServiceClient == null)
        {
            m_ShareFileConnectorServiceClient = new ShareFileConnectorServiceClient(m_siteServices.m_ShareFileConnectorServiceAddress, getSFAuthHandler(), getHttpRequestParams(deliveryServicesThreadContext));
        }

        return m_ShareFileConnectorServiceClient;
    }

    /**
     * True for an STA ticket address that is neither null nor empty.
     */
    public synchronized boolean isSTAConfigured()
    {
        return !TextUtils.isEmpty(m_siteServices.m_STATicketServiceAddress);
    }

    public synchronized boolean isShareFileConnectorConfigured()
    {
        return !TextUtils.isEmpty(m_siteServices.m_ShareFileConnectorServiceAddress);
    }

    public synchronized ClientCertServiceClient getClientCertificateServiceClient(DSClientExecutionContext deliveryServicesThreadContext)
    {
        if (m_clientCertificateServiceClient == null)
        {
            m_clientCertificateServiceClient =
                    new ClientCertServiceClient(m_siteServices.m_clientCertificateServiceAddress, getSFAuthHandler(), getHttpRequestParams(deliveryServicesThreadContext));

        }

        return m_clientCertificateServiceClient;
    }

    /**
     * Built against the site host name. setAccountServicesClient copies state into this cached
     * instance instead of replacing it.
     */
    public synchronized AccountServicesClient getAccountServicesClient(DSClientExecutionContext deliveryServicesThreadContext)
    {
        if (m_AccountServicesClient == null)
        {
            m_AccountServicesClient = new AccountServicesClient(m_site.m_hostName, getSFAuthHandler(), getHttpRequestParams(deliveryServicesThreadContext));
        }

        return m_AccountServicesClient;
    }

    /**
     * Creates the cached client if needed and then copies from the one loaded earlier, so every
     * holder of the cached instance sees the copied state.
     */
    protected synchronized void setAccountServicesClient(DSClientExecutionContext deliveryServicesThreadContext, AccountServicesClient accServcLoadedFromPrevious)
    {
        getAccountServicesClient(deliveryServicesThreadContext).copyFrom(accServcLoadedFromPrevious);
    }

    public synchronized DiscoveryServiceClient getDiscoveryServicesClient(DSClientExecutionContext deliveryServicesThreadContext)
    {
        if (m_DiscoverServicesClient == null)
        {
            m_DiscoverServicesClient = new DiscoveryServiceClient(m_site.m_hostName, getSFAuthHandler(), getHttpRequestParams(deliveryServicesThreadContext));
        }

        return m_DiscoverServicesClient;
    }

    public synchronized SSOPreLaunchClient getSSOPreLaunchServicesClient(DSClientExecutionContext deliveryServicesThreadContext)
    {
        if (m_SSOPreLaunchServicesClient == null)
        {
            m_SSOPreLaunchServicesClient = new SSOPreLaunchClient(m_site.m_hostName, getSFAuthHandler(), getHttpRequestParams(deliveryServicesThreadContext));
        }

        return m_SSOPreLaunchServicesClient;
    }

    /**
     * Built with the management endpoint address, which is null when the profile is not marked for
     * device management.
     */
    public synchronized DeviceManagementServiceClient getDeviceManagementClient(DSClientExecutionContext deliveryServicesThreadContext)
    {
        if (m_deviceManagementServiceClient == null)
        {
            m_deviceManagementServiceClient =
                    new DeviceManagementServiceClient(m_siteServices.m_mamDeviceManagementEndpointAddress,
                    getSFAuthHandler(),
                            getHttpRequestParams(deliveryServicesThreadContext));
        }

        return m_deviceManagementServiceClient;
    }

    public synchronized EndpointServiceClient getEndPointServiceClient(DSClientExecutionContext deliveryServicesThreadContext, String deviceManagementEndPoint)
    {
        // A new client is created on every call, so endpoint data is not shared between callers.
        return new EndpointServiceClient(deviceManagementEndPoint, getSFAuthHandler(), new EndpointParser(), getHttpRequestParams(deliveryServicesThreadContext));
    }

    public synchronized EndpointServiceClient getAuthEndPointServiceClient(DSClientExecutionContext deliveryServicesThreadContext, String authServerEndPoint)
    {
        // A new client is created on every call, so auth mode data is not shared between callers.
        return new EndpointServiceClient(authServerEndPoint, getSFAuthHandler(), new AuthEndpointParser(), getHttpRequestParams(deliveryServicesThreadContext));
    }

    public synchronized IDeviceCheckClient getDeviceCheckClient(DSClientExecutionContext deliveryServicesThreadContext) throws DeliveryServicesException
    {
        IDeviceCheckClient deviceCheck = null;

        if (getNetworkLocation(deliveryServicesThreadContext.getApplicationContext()) != NetworkLocationDiscoveryUtil.NetworkLocation.Inside && m_agInfo != null && !TextUtils.isEmpty(m_agInfo.getAccessGatewayAddress())
                && !WorkUtils.isWorkspaceEnabled(deliveryServicesThreadContext.getApplicationContext()))
        {
            try
            {
                deviceCheck = new AGDeviceCheckClient(new URL(m_agInfo.getAccessGatewayAddress()), m_deviceManagementInfo.getDeviceId(), getSFAuthHandler());
            }
            catch (MalformedURLException e)
            {
                e.printStackTrace();
                // A gateway address that is not a valid URL is reported with the same status as a
                // missing endpoint.
                throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorDeviceCheckAddressNotFound);
            }

        }
        else
        {
            if (TextUtils.isEmpty(m_siteServices.m_mamDeviceManagementEndpointAddress))
            {
                throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorDeviceCheckAddressNotFound);
            }
            else
            {
                deviceCheck = new DSDeviceCheckClient(getDeviceManagementClient(deliveryServicesThreadContext));
            }
        }
        return deviceCheck;
    }

    /**
     * Built anew on each call and given the storefront primary token as its secondary token, so
     * each client carries the token stored at that moment.
     */
    public synchronized MDMServiceClient getMDMServiceClient(DSClientExecutionContext deliveryServicesThreadContext)
    {
        MDMServiceClient client =
                new MDMServiceClient(m_siteServices.m_mdmDeviceManagementServiceAddress, getSFAuthHandler(), getHttpRequestParams(deliveryServicesThreadContext));
        client.setSecondaryToken(m_dsInfo.primaryToken);

        return client;
    }

    /**
     * Get SFAuthHandler. Uses the shared handler when Workspace is enabled, otherwise a handler backed by this profile.
     * 
     * @return the auth handler for this profile
     */
    public ISFAuthHandler getSFAuthHandler()
    {
        // In Workspace mode the shared handler from SFAuthHandlerSingleton is returned; LogOff
        // also logs that handler off.
        if (WorkUtils.isWorkspaceEnabled(Monitor.getAppContext()))
        {
            return SFAuthHandlerSingleton.instance(this);
        }
        else
        {
            // Otherwise each call returns a new handler that routes HTTP through this profile's
            // getDSHttpClient.
            return new ISFAuthHandler() {
                @Override
                public DSHttpClient getDSHttpClient(DSClientExecutionContext deliveryServicesThreadContext)
                {
                    return ProfileData.this.getDSHttpClient(deliveryServicesThreadContext);
                }

                @Override
                public Map<String, String> x1GetUserAccount()
                {
                    // This locks the handler object, not ProfileData, while it reads the site. A
                    // null domain becomes an empty string, and the password slot is passed as
                    // null.
                    synchronized (this)
                    {
                        String domain = "";
                        if (m_site.m_domain != null)
                        {
                            domain = m_site.m_domain;
                        }
                        return StoreFrontUtilities.createDataMap(m_site.getUserName(), null, domain);
                    }
                }

                @Override
                public void x1SetFtuUserAccount(String userName, String password)
                {
                }
            };
        }
    }

    public boolean isVpnCapable()
    {
        // False without a gateway.
        return m_agInfo != null && m_agInfo.isVPNCapable();
    }

    /**
     * Without a gateway the route is direct and reported as Inside. With one, the auth manager's
     * stored location for the active store is used.
     */
    public NetworkLocationDiscoveryUtil.NetworkLocation getNetworkLocation(Context context)
    {
        NetworkLocationDiscoveryUtil.NetworkLocation networkLocation = NetworkLocationDiscoveryUtil.NetworkLocation.Inside;
        if (m_agInfo != null)
        {
            networkLocation = AuthManagerUtility.getNetworkLocation(AuthManagerSingleton.getActiveStoreId());
        }
        else
        {
            m_Logger.d("Route is DIRECT because we are connecting to SF or SF+Appc");
        }
        return networkLocation;
    }

    private AccessGatewayInformation getAGInfo(DSClientExecutionContext deliveryServicesThreadContext) throws DeliveryServicesException
    {
        // Uses the gateway named in the custom auth arguments, or the default gateway when there
        // are no such arguments.
        String gatewayServer = null;

        if (deliveryServicesThreadContext.getCustomAuthArgs() != null)
            gatewayServer = deliveryServicesThreadContext.getCustomAuthArgs().getAuthenticationAGFQDN();

        return getAGInfo(gatewayServer);

    }

    public Gateway getConfiguredGateway(String gatewayServerAddress)
    {
        // Returns null when there is no site or no real default gateway. A non-empty address is
        // passed through UriUtils.getHostNameWithPort before the database lookup, and an empty
        // address gives the site's default gateway.
        if (m_site == null || m_site.m_defaultGateway == null || m_site.m_defaultGateway.m_id == DEFAULT_GATEWAY_ID)
        {
            return null;
        }

        if (!TextUtils.isEmpty(gatewayServerAddress))
        {
            gatewayServerAddress = UriUtils.getHostNameWithPort(gatewayServerAddress);

            return GatewayHelper.getGateway(m_dbhelper, gatewayServerAddress);
        }

        return m_site.m_defaultGateway;
    }

    public AccessGatewayInformation getAGInfo(String gatewayServerAddress) throws DeliveryServicesException
    {
        // Null unless the profile has both configured gateways and a current gateway. An empty
        // address picks the default gateway; any other address picks the configured entry for it.
        AccessGatewayInformation agInfo = null;
        if (m_configuredGateways != null && m_agInfo != null)
        {
            if (!TextUtils.isEmpty(gatewayServerAddress))
            {
                agInfo = m_configuredGateways.getConfiguredGateway(gatewayServerAddress);
            }
            else
            {
                agInfo = m_configuredGateways.getDefaultGateway();
            }
        }
        return agInfo;
    }

    public void authenticateWithAG(DSClientExecutionContext deliveryServicesThreadContext) throws DeliveryServicesException
    {
        // Passes false for switchVPN, so on this path the user-input check below is skipped.
        authenticateWithAG(deliveryServicesThreadContext, false);
    }

    private void authenticateWithAG(DSClientExecutionContext deliveryServicesThreadContext, boolean switchVPN) throws DeliveryServicesException
    {
        m_Logger.d("authenticateWithAG called");
        if (m_agInfo != null)
        {
            AccessGatewayInformation agInfo = getAGInfo(deliveryServicesThreadContext);

            // If the requested gateway differs in host and port from the current one,
            // switchToGateway logs off and moves m_agInfo before the request is sent.
            if (!UriUtils.isHostNameAndPortSame(agInfo.getAccessGatewayAddress(), m_agInfo.getAccessGatewayAddress()))
            {
                switchToGateway(deliveryServicesThreadContext, agInfo.getAccessGatewayAddress());
            }

            // With switchVPN set and a gateway auth mode that needs no user input,
            // re-authentication is refused with StatusAGAuthenticationFailed.
            if (switchVPN && !m_agInfo.authRequiresUserInput())
            {
                m_Logger.d("Avoiding requthentication when the AG auth mode is  client cert.");
                throw new DeliveryServicesException(AsyncTaskStatus.StatusAGAuthenticationFailed);
            }

            boolean isWorkspaceEnabled = WorkUtils.isWorkspaceEnabled(deliveryServicesThreadContext.getApplicationContext());
            DSHttpResponse dsHttpResponse = null;

            try
            {
                String accountServicesEndPoint = this.getAccountServicesClient(deliveryServicesThreadContext).getServerAddress();

                // These parameters are separate from getHttpRequestParams: a 60 s timeout, no
                // redirect following, and server-cert checking taken from the discovery settings.
                HttpRequestParameters httpRequestParameters = new HttpRequestParameters();
                httpRequestParameters.setCheckServerCert(DiscoveryManager.getCheckServerCert(deliveryServicesThreadContext.getApplicationContext()));

                httpRequestParameters.setTimeout(60 * 1000);
                httpRequestParameters.setRedirection(false);

                // Workspace mode pins the store route via the gateway and wraps the parameters in
                // a thread-safe version with no forced route.
                if (isWorkspaceEnabled)
                {
                    SiteManager.setStoreRouteToFixedViaGateway();
                    httpRequestParameters = new ThreadSafeHttpRequestParameters(deliveryServicesThreadContext.getApplicationContext(), httpRequestParameters);
                    ((ThreadSafeHttpRequestParameters) httpRequestParameters).setForcedRoute(deliveryServicesThreadContext.getApplicationContext(), null);
                    httpRequestParameters.setAthenaAuthDomain(httpRequestParameters.getAthenaAuthDomain());
                }

                DeliveryServiceClient client = new DeliveryServiceClient(accountServicesEndPoint, getSFAuthHandler(), httpRequestParameters);
                // Sends a GET to the account services endpoint with these parameters. A malformed
                // endpoint is logged, and the method returns without throwing.
                dsHttpResponse = client.get(deliveryServicesThreadContext, new URL(accountServicesEndPoint));
            }
            catch (MalformedURLException e)
            {
                m_Logger.e("Url passed into authenticateWithAG is incorrect");
                e.printStackTrace();
                return;
            }

            if (dsHttpResponse == null)
            {
                return;
            }

            // Drain the response before the client is reused
            dsHttpResponse.consume();
        }
    }

    /**
     * Fills the device-management record with the new registration and persists it. A non-empty
     * device id is also passed to a DS client, to network services and to the auth controller.
     */
    public void onDeviceRegistrationSuccess(DSClientExecutionContext deliveryServicesThreadContext, String deviceId, String deviceManagementEndPoint, DevicePropertiesDto devicePropertiesDto)
    {
        m_Logger.d("onDeviceRegistrationSuccess called");
        DeviceManagementTable deviceManagementTable = this.getDeviceManagementInfo();
        deviceManagementTable.initialise(this.getProfileRowId(), deviceId, deviceManagementEndPoint, devicePropertiesDto);
        deviceManagementTable.create();

        if (!TextUtils.isEmpty(deviceId))
        {
            this.getDSHttpClient(deliveryServicesThreadContext).setDeviceId(deviceId);

            NetworkServicesImpl.setDeviceId(deviceId);
            AuthManagerSingleton.controller.setDeviceId(deviceId);
        }

    }

    public KeyManagerData getKeyManagerData(DSClientExecutionContext deliveryServicesThreadContext)
    {
        // Null when no key manager could be obtained.
        if (getKeyManager(deliveryServicesThreadContext) == null)
        {
            return null;
        }
        else
        {
            return getKeyManager(deliveryServicesThreadContext).getKeyManagerData();
        }
    }

    public KeyManagementServiceClient getKeyManagementService(DSClientExecutionContext deliveryServicesThreadContext)
    {

        // Built on first use against the key management address and cached.
        if (m_keyManagementServiceClient == null)
        {
            m_keyManagementServiceClient =
                    new KeyManagementServiceClient(getAccountServices().m_keyManagementServiceAddress, getSFAuthHandler(), getHttpRequestParams(deliveryServicesThreadContext));
        }

        return m_keyManagementServiceClient;
    }

    public boolean isOfflineAuthValid()
    {
        return m_isOfflineAuthValid;
    }

    public void setOfflineAuthValid(boolean offlineAuthValid)
    {
        m_isOfflineAuthValid = offlineAuthValid;
    }

    public void fallBackToCVPN()
    {
        m_Logger.d("failed to establish VPN, starting launchDsConfigAndEndpointTask (CVPN only) for ProfileData=" + this.toString());

        // Mark the gateway as not VPN capable unless the VPN is restarting.
        if (m_agInfo != null && !m_isVpnRestarting)
        {
            // Unless a VPN restart is in progress, the gateway auth info is marked as not VPN
            // capable.
            m_agInfo.getAGAuthInfo().setVpnCapable(false);
        }

    }

    public void vpnRestarting(boolean isVpnRestarting)
    {
        m_isVpnRestarting = isVpnRestarting;
    }

    public boolean isAccountRecordInitialized()
    {
        // Requires a services record and a non-empty service record id on the site; m_site must
        // not be null here.
        return ((m_siteServices != null) && !(TextUtils.isEmpty(m_site.m_serviceRecordId)));
    }

    public boolean isEndPointConfigInitialized()
    {
        // Needs both the device management endpoint and the resource address; when
        // isServerMidasOrNewer is true, the web launch store address is required too.
        if (m_siteServices == null)
        {
            return false;
        }
        boolean isEndPointConfigured =
                (!TextUtils.isEmpty(m_siteServices.m_mamDeviceManagementEndpointAddress) && !TextUtils.isEmpty(m_siteServices.m_resourceAddress));

        if (WorkUtils.isServerMidasOrNewer())
        {
            isEndPointConfigured = isEndPointConfigured && !TextUtils.isEmpty(m_siteServices.m_webLaunchStore);
        }

        return isEndPointConfigured;
    }

    public synchronized void checkTokenAndDoRefreshAppList(DSClientExecutionContext deliveryServicesThreadContext, final Context applicationContext) throws DeliveryServicesException
    {
        // Returns without doing anything for a null context. Otherwise it queues REFRESH_APPS_LIST
        // on a new thread at priority 1, the lowest Java thread priority, and returns at once;
        // failures are logged on that thread, not passed to the caller.
        if (applicationContext == null)
        {
            return;
        }

        final DSClientExecutionContext threadExecutionContext = deliveryServicesThreadContext;
        // Refresh the apps list in the background
        Thread refreshThread = new Thread(new Runnable() {

            @Override
            public void run()
            {
                try
                {
                    ProfileController profileController = ProfileController.getInstance(applicationContext, m_profileRowId);
                    profileController.doOperation(threadExecutionContext, ProfileControllerConstants.REFRESH_APPS_LIST);
                }
                catch (DeliveryServicesException e)
                {
                    m_Logger.e("Error occurred refreshing apps.", e);
                }
            }
        });
        refreshThread.setPriority(1);
        refreshThread.start();
    }

    protected synchronized void startRefreshResourceListThread(final DSClientExecutionContext deliveryServicesThreadContext)
    {
        final Context applicationContext = deliveryServicesThreadContext.getApplicationContext();

        // Starts a ResourceRefreshThread only when none is running and a context exists, so
        // overlapping calls do not start a second refresh.
        if (applicationContext != null && m_resourceRefreshThread == null)
        {
            m_resourceRefreshThread =
                    new ResourceRefreshThread(applicationContext, this.getProfileRowId(), new ResourceRefreshThread.ResourceRefreshThreadCompletionCallback() {
                        @Override
                        public void onDone(boolean isResourceChanged)
                        {
                            synchronized (ProfileData.this)
                            {
                                m_resourceRefreshThread = null;
                            }

                            // A changed resource list sends the user back to sign in. When the UI
                            // callback is an Activity, a dialog is first shown on its UI thread
                            // and the confirm button runs the handler on a new thread; otherwise
                            // the handler runs directly on the calling thread.
                            if (isResourceChanged)
                            {
                                if (deliveryServicesThreadContext.getUICallback() instanceof Activity)
                                {
                                    ((Activity) deliveryServicesThreadContext.getUICallback()).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run()
                                        {
                                            Utils.displayAlertInAgent((Activity) deliveryServicesThreadContext.getUICallback(), applicationContext.getString(R.string.strDoOnlineAuthLink), new CustomDialog.CustomDialogListener() {
                                                @Override public void onClick(DialogInterface dialog, int which)
                                                {
                                                    new Thread(new Runnable() {
                                                        @Override
                                                        public void run()
                                                        {
                                                            handleCharlotteErrorBadCredentials(deliveryServicesThreadContext);
                                                        }
                                                    }).start();
                                                }

                                                @Override public void onDialogCanceled()
                                                {
                                                }
                                            });
                                        }
                                    });
                                }
                                else
                                {
                                    handleCharlotteErrorBadCredentials(deliveryServicesThreadContext);
                                }
                            }
                        }
                    });

            m_Logger.d("setStaleResourceList - Resource list is statle");
            m_resourceRefreshThread.start();
        }
    }

    private void handleCharlotteErrorBadCredentials(DSClientExecutionContext deliveryServicesThreadContext)
    {
        // Logs off through the profile controller, flags the presenter and opens the sign-in
        // screen. FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the
        // application context rather than from an Activity. If the log-off throws, the sign-in
        // screen is not opened.
        try
        {
            ProfileController.getInstance(deliveryServicesThreadContext.getApplicationContext(), m_profileRowId).doOperation(deliveryServicesThreadContext, ProfileControllerConstants.LOG_OFF);

            AuthControllerPresenterImpl.getInstance().setIsCharlotteError(true);
            SignInActivityParams args = new SignInActivityParams(m_profileRowId, false, SignInActivity.SignInMode.NOT_DEFINED);

            Intent intent = SignInActivity.getLaunchIntent(deliveryServicesThreadContext.getApplicationContext(), args);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            deliveryServicesThreadContext.getApplicationContext().startActivity(intent);

        }
        catch (DeliveryServicesException e)
        {
            m_Logger.e("Failed to logoff while handling CharlotteErrorBadCredentials", e);
        }
    }

    public synchronized void switchToDefaultGateway(DSClientExecutionContext deliveryServicesThreadContext) throws DeliveryServicesException
    {
        // Acts only when the current gateway is not the default. Logging off first ends the old
        // gateway session before m_agInfo changes.
        if (m_agInfo != null && m_configuredGateways != null && !m_agInfo.isDefaultGateway())
        {
            LogOff(deliveryServicesThreadContext);

            m_agInfo = m_configuredGateways.getDefaultGateway();
        }
    }

    public synchronized boolean isConfiguredToGateway(DSClientExecutionContext deliveryServicesThreadContext, String gatewayServer)
    {
        // An empty server name asks whether the default gateway is in use; otherwise host and port
        // are compared. Without a gateway the answer is false.
        boolean isConfiguredToGateway = false;
        if (m_agInfo != null)
        {
            if (TextUtils.isEmpty(gatewayServer))
            {
                isConfiguredToGateway = m_agInfo.isDefaultGateway();
            }
            else
            {
                isConfiguredToGateway = UriUtils.isHostNameAndPortSame(m_agInfo.getAccessGatewayAddress(), gatewayServer);
            }
        }
        return isConfiguredToGateway;
    }

    public synchronized void switchToGateway(DSClientExecutionContext deliveryServicesThreadContext, String gatewayServer) throws DeliveryServicesException
    {
        // Nothing happens when there is no gateway or when host and port already match; a real
        // switch logs off first.
        if (m_agInfo != null && !UriUtils.isHostNameAndPortSame(m_agInfo.getAccessGatewayAddress(), gatewayServer))
        {
            LogOff(deliveryServicesThreadContext);

            m_agInfo = m_configuredGateways.getConfiguredGateway(gatewayServer);
        }
    }

    public synchronized ClientCertCacheMgr getClientCacheMgr()
    {
        return m_DSClientCertCache;
    }

    private synchronized X509CtxKeyManager getKeyManager(DSClientExecutionContext deliveryServicesThreadContext)
    {
        // Built once through the auth manager's client dependencies for the active store, using a
        // fixed URL. Any exception is logged and leaves the field null, so the next call tries
        // again and callers must handle a null result.
        if (m_keyManager == null)
        {
            try
            {
                URL url = new URL("https://www.vendor.example");
                KeyManagerRequestParams params = new KeyManagerRequestParams(AuthManagerSingleton.getActiveStoreId(), false, url, null, null);

                m_keyManager = (X509CtxKeyManager) AuthManagerSingleton.getClientDependenciesImpl().getKeyManager(params);
            }
            catch (Exception e)
            {
                m_Logger.d("getKeyManager() : got an exception", e);
                e.printStackTrace();
            }
        }

        return m_keyManager;
    }

    /**
     * Clear the key manager
     */
    public synchronized void clearKeyManager()
    {
        // Clears the key manager's contents but keeps the instance, so getKeyManager does not
        // rebuild it.
        if (m_keyManager != null)
        {
            m_keyManager.clear();
        }

    }

    public synchronized boolean shouldCheckForAuth()
    {
        return hasOfflineTimerExpired();
    }

    public synchronized boolean shouldCheckForAuth(int authCheckType)
    {
        // An expired offline timer decides first. Otherwise an online check returns true only
        // after requireAuthCheck has set the -2 sentinel, and an offline check returns false.
        if (hasOfflineTimerExpired())
        {
            return true;
        }
        else
        {
            if (authCheckType == ONLINE_AUTH_CHECK)
            {
                if (m_lastUserInteractionTime == PROFILE_ONLINE_AUTH_CHECK_REQUIERED)
                {
                    return true;
                }
            }
        }

        return false;
    }

    public synchronized void hookupUserInteractionHandler(AuthControllerActivityHandler authHandler)
    {
        m_Logger.i("hookupUserInteractionHandler");
        m_authHandler = authHandler;

        // A stored time of 0 or -1 is replaced by the current time, giving a full interval. With a
        // 15-minute offline timer (900,000 ms), a last interaction 200,000 ms ago gives a timer of
        // 700,000 ms; one 1,000,000 ms ago gives a negative value, so 900,000 is used.
        if (m_lastUserInteractionTime == 0 || m_lastUserInteractionTime == PROFILE_IS_FOREGROUND)
        {
            m_Logger.d("hookupUserInteractionHandler - Update the last interaction time");
            m_lastUserInteractionTime = SystemClock.elapsedRealtime();
        }

        long timeSinceLastActivity = SystemClock.elapsedRealtime() - m_lastUserInteractionTime;

        // A stored time later than the current time is clamped to zero elapsed.
        if (timeSinceLastActivity < 0)
        {
            timeSinceLastActivity = 0;
        }

        // If the inactivity interval has already passed, start a full interval instead.
        long timerValue = getInactivityTimeInMillis() - timeSinceLastActivity;
        if (timerValue < 0)
        {
            timerValue = getInactivityTimeInMillis();
        }

        startInactivityTimer(timerValue);
    }

    public synchronized void unhookUserInteractionHandler()
    {
        // Stops the timer and drops the handler, so timers started later do nothing until a
        // handler is hooked up again.
        m_Logger.i("hookupUserInteractionHandler");
        stopInactivityTimer();
    }

    public synchronized void onUserInteraction()
    {
        onUserTouchedScreen(false);
    }

    public synchronized void setProfileVisible()
    {
        // A forced touch records the current time even when the value is 0 or within the 2 s
        // window, and then clears the signed-off flag.
        onUserTouchedScreen(true);
        WorkUtils.setUserSignedOff(false, m_profileRowId);
        m_Logger.d("loggedoff flag set in setProfileVisible after auth: " + WorkUtils.getUserSignedOff(m_profileRowId));

    }

    public synchronized void requireAuthCheck()
    {
        // Sentinel -2: shouldCheckForAuth(ONLINE_AUTH_CHECK) returns true until a real interaction
        // time replaces it.
        m_lastUserInteractionTime = PROFILE_ONLINE_AUTH_CHECK_REQUIERED;
    }

    private void onUserTouchedScreen(boolean forced)
    {
        // Called only from synchronized methods, so it runs under this object's lock. It records
        // the current time, tells the agent and restarts the full inactivity interval. Unforced
        // touches are dropped while the value is 0 and within 2000 ms of the last record: with a
        // last record of 50,000, a touch at 51,500 is ignored and one at 52,000 is recorded. The
        // sentinels -1 and -2 lie far in the past, so the next touch after them is recorded.
        m_Logger.d("onUserTouchedScreen");
        if (!forced && m_lastUserInteractionTime == 0)
        {
            // Do not start counting before the first page is loaded.
            return;
        }

        if (!forced)
        {
            // Set last user activity time only if 2 sec has elapsed.
            if ((SystemClock.elapsedRealtime() - m_lastUserInteractionTime) < USER_INTERACTION_INTERVAL_MILLIS)
            {
                return;
            }
        }

        m_lastUserInteractionTime = SystemClock.elapsedRealtime();
        m_Logger.d("onUserTouchedScreen() m_lastUserInteractionTime = " + m_lastUserInteractionTime + ", forced = " + forced);

        MDXAgent.setLastUserInteraction(Monitor.getAppContext(), m_profileRowId);
        startInactivityTimer(getInactivityTimeInMillis());
    }

    private void startInactivityTimer(long timerValue)
    {
        // Also called from the timer task while it holds this object's lock; the other callers are
        // synchronized. Without a handler nothing changes, including any running timer. Otherwise
        // the old timer is cancelled, and when the offline timer is 0 minutes no new one replaces
        // it.
        m_Logger.d("startInactivityTimer");
        if (m_authHandler == null)
        {
            m_Logger.i("startInactivityTimer - returning because auth handler is null, cannot start the timer");
            return;
        }

        // Clear any inactivity timer if any and set a new one.
        if (m_inactivityTimer != null)
        {
            m_Logger.i("startInactivityTimer - Canceling existing timer");

            m_inactivityTimer.cancel();
            m_inactivityTimer = null;
        }

        // Set this timer only when the offline timer is enabled.
        if (!isInactivityTimerEnabled())
        {
            m_Logger.i("startInactivityTimer - Inactivity timer monitoring is not enabled");
            return;
        }

        // Each schedule gets its own Timer and thread; the local copy lets the task recognize
        // itself in m_inactivityTimer.
        final Timer timer = new Timer();
        m_inactivityTimer = timer;
        m_inactivityTimer.schedule(new TimerTask() {
            @Override
            public void run()
            {
                AuthControllerActivityHandler handler;
                // Runs on the Timer thread and takes this object's monitor for the shared fields.
                synchronized (ProfileData.this)
                {
                    m_Logger.i("InactivityTimer - Timer elapsed, currentRealTime = " + SystemClock.elapsedRealtime() + ", OfflineTimerMinute s =" + m_site.m_OfflineTimer);

                    // A cancelled or replaced timer can still fire; returning here lets only the
                    // newest timer act.
                    if (m_inactivityTimer != timer)
                    {
                        return;
                    }
                    m_inactivityTimer = null;

                    handler = m_authHandler;
                    if (handler == null)
                    {
                        return;
                    }

                    // Get the new user interaction time and make sure that MDX agent has latest value
                    long newTimeFromMDX = getNewUserInteractionTimeFromMDX();
                    if (newTimeFromMDX > m_lastUserInteractionTime)
                    {
                        long newTimerValue = newTimeFromMDX - m_lastUserInteractionTime;
                        m_lastUserInteractionTime = newTimeFromMDX;
                        startInactivityTimer(newTimerValue);
                        return;
                    }
                }
                // Called after leaving the synchronized block, so the handler runs without this
                // object's lock held.
                handler.onInactivityTimerExpired();
            }
        }, timerValue);
    }

    public synchronized void stopInactivityTimer()
    {
        if (m_inactivityTimer != null)
        {
            m_Logger.d("stopInactivityTimer() called for timer not null");
            m_inactivityTimer.cancel();
            m_inactivityTimer = null;
        }
        m_authHandler = null;
    }

    // timer
    private boolean isInactivityTimerEnabled()
    {
        // An offline timer of 0 minutes disables inactivity monitoring.
        return m_site.m_OfflineTimer != 0;
    }

    private long getInactivityTimeInMillis()
    {
        // Converts minutes to milliseconds in long arithmetic, so 15 gives 900,000; the L suffixes
        // keep large minute values from overflowing int.
        return m_site.m_OfflineTimer * 60L * 1000L;
    }

    private boolean isTimerExpiredPrivate(long lastActivity)
    {
        // Timer elapsed if
        long timeOfExpiration = lastActivity + (long) m_site.m_OfflineTimer * 60 * 1000;
        // Expired only when the current time is strictly past the last activity plus the interval.
        // With 5,000,000 + 900,000 = 5,900,000, a current time of 5,900,000 is not expired and
        // 5,900,001 is.
        long currentTime = SystemClock.elapsedRealtime();
        return timeOfExpiration < currentTime;
    }

    /**
     * Get the new user interaction time from the MDX agent if its greater than one currently stored in this class.
     * 
     * @return the latest known user interaction time
     */
    private long getNewUserInteractionTimeFromMDX()
    {
        // Use the current last user interaction as starting point. MDX Agent might have newer time than this
        long lastUserInteractionTime = m_lastUserInteractionTime;
        // The agent's time is adopted only when it is at least 2000 ms newer. A stored 10,000 with
        // an agent time of 11,500 keeps 10,000, while an agent time of 12,000 gives 12,000. The
        // field itself is not changed here.
        long newActivityTime = MDXAgent.getLastUserInteraction(Monitor.getAppContext(), m_profileRowId);

        if ((newActivityTime - lastUserInteractionTime) >= USER_INTERACTION_INTERVAL_MILLIS)
        {
            lastUserInteractionTime = newActivityTime;
            m_Logger.d("InactivityTimer network call updated lastUserInteraction time to " + lastUserInteractionTime);
        }

        return lastUserInteractionTime;
    }

    public synchronized boolean hasOfflineTimerExpired()
    {
        boolean timerExpired = false;

        // Timer is enabled but no user interaction has been recorded yet.
        if ((isInactivityTimerEnabled() && (m_lastUserInteractionTime == 0)))
        {
            // With the timer enabled, 0 counts as expired and a non-negative time is checked
            // against the interval. Negative sentinels and a disabled timer give not expired.
            timerExpired = true;
        }
        else if ((m_lastUserInteractionTime >= 0) && isInactivityTimerEnabled())
        {
            timerExpired = isTimerExpiredPrivate(m_lastUserInteractionTime);
        }

        // Ask the MDX for last interaction to calculate if timer has expired
        if (timerExpired && m_lastUserInteractionTime != 0)
        {
            // An expired result is checked again against a newer agent time, which is stored and
            // can turn the result back to not expired.
            long lastUserInteractionTime = getNewUserInteractionTimeFromMDX();
            if (lastUserInteractionTime > m_lastUserInteractionTime)
            {
                m_Logger.d("InactivityTimer hasOfflineTimerExpired() set lastUserInteraction time to " + lastUserInteractionTime);
                m_lastUserInteractionTime = lastUserInteractionTime;
                timerExpired = isTimerExpiredPrivate(m_lastUserInteractionTime);
            }
        }

        if (timerExpired)
        {
            m_Logger.d("SH is resuming from background and inactivity timer has expired ");
        }
        else
        {
            m_Logger.d("SH is resuming from background and inactivity timer is not expired. Inactivity Enabled? = " + isInactivityTimerEnabled());
        }

        return timerExpired;
    }

    // Set the time when SH was put in background.
    public synchronized void updateProfileBackgroundTime()
    {
        // Do not update the time if we are already in background.
        if (m_lastBackgroundTime == PROFILE_IS_FOREGROUND)
        {
            m_Logger.d("updateProfileAuthTime " + SystemClock.elapsedRealtime());
            m_lastBackgroundTime = SystemClock.elapsedRealtime();
        }
    }// end: timer

    /*
     ***************************************** Password related methods in profile**************************************************
     */

    public void checkOfflinePasswordExpiry() throws OfflinePasswordCreationException
    {
        // Applies only when the site's offline password flag is set. The password counts as
        // expired when the stored flag is set or the rules' age check on the creation time fails.
        // The flag is then persisted once, and the exception carries the rules plus the
        // PIN-required and password-save settings.
        if (m_site != null && m_site.isOfflinePasswordFlagEnabled())
        {
            if (m_site.isOfflinePasswordExpired() || m_passwordRules.isOfflinePasswordExpired(m_site.m_offlinePasswordCreationTime))
            {
                /*
                 * Make isExpired=1 in DB
                 */
                if (!m_site.isOfflinePasswordExpired())
                {
                    m_site.m_isOfflinePasswordExpired = 1;
                    m_site.update();
                }

                m_Logger.d("Offline password exipred");
                throw new OfflinePasswordCreationException(AsyncTaskStatus.StatusOfflinePasswordExpired, m_passwordRules.getRules(),
                        (m_site.m_OfflinePasswordRequired == 1) ? true : false, (m_site.m_passwordAllowedSave == 1) ? true : false);
            }
        }
    }

    public void expireOfflinePassword()
    {
        // Sets the persisted expired flag, so the next checkOfflinePasswordExpiry throws; does
        // nothing without a site.
        if (m_site != null)
        {
            m_site.m_isOfflinePasswordExpired = 1;
            m_site.update();
        }
    }

    public void resetOfflinePasswordFailedAttempts()
    {
        if (m_site != null)
        {
            m_site.m_OfflinePasswordFailedAttempts = 0;
            m_site.update();
        }
    }

    public String getADPasswordFromWorxPin(DSClientExecutionContext deliveryServicesThreadContext, String worxPin) throws DeliveryServicesException
    {
        // Only query the vault when password caching is enabled.
        if (m_site.isPasswordCachingFlagEnabled())
        {
            // Returns null when password caching is off.
            return SiteHelper.getADPasswordFromWorxPin(m_site, worxPin);
        }
        else
        {
            return null;
        }
    }

    public void validateWorxPin(DSClientExecutionContext deliveryServicesThreadContext, String worxPin, boolean shouldValidateExpiry) throws DeliveryServicesException
    {
        // A valid PIN can still throw from the expiry check when that check is requested, and then
        // the failed-attempt count is not reset. An invalid PIN always ends in an exception from
        // handleFailedLoginAttempts.
        boolean worxPinValid = validateWorxPinWithoutExpiryCheck(worxPin);

        if (worxPinValid)
        {
            if (shouldValidateExpiry)
            {
                this.checkOfflinePasswordExpiry();
            }

            this.resetOfflinePasswordFailedAttempts();
        }
        else
        {
            m_Logger.d("validateWorxPin - Handle failed login attempt");
            this.handleFailedLoginAttempts(deliveryServicesThreadContext, AsyncTaskStatus.StatusOfflinePasswordInvalid);
        }
    }

    public void validateADPasswordOffline(DSClientExecutionContext deliveryServicesThreadContext, String adPassword) throws DeliveryServicesException
    {
        // Same failure handling as validateWorxPin, but checked against the cached AD password and
        // without an expiry check.
        boolean adPasswordValid = this.validateADPasswordAgainstCachedADPassword(adPassword);

        if (!adPasswordValid)
        {
            m_Logger.d("validateADPasswordOffline - Handle failed login attempt");
            this.handleFailedLoginAttempts(deliveryServicesThreadContext, AsyncTaskStatus.StatusADPasswordOfflineValidationInvalid);
        }
        else
        {
            resetOfflinePasswordFailedAttempts();
        }
    }

    private void handleFailedLoginAttempts(DSClientExecutionContext deliveryServicesThreadContext, AsyncTaskStatus errorCode) throws DeliveryServicesException
    {
        // Increment the failed attempt.
        m_site.m_OfflinePasswordFailedAttempts++;
        // This method always throws, after the incremented count has been persisted. When the
        // count reaches the site's maximum (for example max 5, count going from 4 to 5), a
        // signed-in profile has its VPN stopped and is logged off, the offline password is
        // cleared, and StatusOfflinePasswordMaxRetriesReached is thrown. Below the maximum, the
        // given code is thrown.
        m_site.update();

        // If User exceeds Threshold Number of attempts to enter password, we
        // need to log off from profile and delete password from database
        if (m_site.m_OfflinePasswordFailedAttempts >= m_site.getMaxAttemptsAllowed())
        {
            // If Max retries have been reached, log off from Profile and delete password
            if (this.isLoggedIn())
            {
                m_Logger.d("Logging off from Profile as Max attempts have been reached");
                ProfileHelper.stopVPNService(deliveryServicesThreadContext, this);

                this.LogOff(deliveryServicesThreadContext);
            }

            clearOfflinePassword();

            throw new DeliveryServicesException(AsyncTaskStatus.StatusOfflinePasswordMaxRetriesReached);
        }
        else
        {
            throw new DeliveryServicesException(errorCode);
        }
    }

    public boolean validateWorxPinWithoutExpiryCheck(String worxPin)
    {
        return SiteHelper.validateOfflinePassword(m_site, worxPin);
    }

    public boolean validateADPasswordAgainstCachedADPassword(String adPassword)
    {
        return SiteHelper.validateADPasswordOffline(m_site, adPassword);
    }

    public void updateOfflinePassword(String currentPassword, String newPassword, String confirmPassword) throws DeliveryServicesException
    {
        // check rules
        // save to DB
        if (TextUtils.isEmpty(newPassword))
        {
            // Checks run in order and stop at the first failure: empty new password, confirmation
            // mismatch, wrong current PIN, then the rules against the stored history. Only after
            // all pass is the password changed, keeping the configured history length.
            throw new OfflinePasswordException(AsyncTaskStatus.StatusOfflinePasswordUpdateFailed, new PasswordRuleResultReason(R.string.strOfflinePasswordCannotbeEmpty));
        }
        if (!newPassword.equals(confirmPassword))
        {
            throw new OfflinePasswordException(AsyncTaskStatus.StatusOfflinePasswordUpdateFailed, new PasswordRuleResultReason(R.string.strEnteredPasswordsDoNotMatch));
        }
        if (!this.validateWorxPinWithoutExpiryCheck(currentPassword))
        {
            throw new OfflinePasswordException(AsyncTaskStatus.StatusOfflinePasswordUpdateFailed, new PasswordRuleResultReason(R.string.strOldPasswordDoesNotMatch));
        }

        // If current password matches, then check rules on the new password
        m_passwordRules.checkPasswordRules(newPassword, SiteHelper.getOfflinePasswordHistory());

        SiteHelper.changeOfflinePassword(m_site, currentPassword, newPassword, m_passwordRules.getOfflinePasswordHistoryLength());
    }

    public void saveADPasswordUsingExistingOfflinePasswordAndUpgradeVaultIfNeeded(DSClientExecutionContext deliveryServicesThreadContext, String offlinePassword,
            OfflinePasswordCreationException creationException)
    {
        // Applies new policy from the exception in this order: the rules are updated first, then
        // the three site flags are persisted, then the vault entropy is upgraded or downgraded
        // with the existing PIN, and a newly allowed AD password is saved last.
        m_Logger.d("saveADPasswordUsingExistingOfflinePasswordAndUpgradeVaultIfNeeded called");
        char[] adPassword = creationException.mUserInputData.m_password;
        boolean isNewAdPasswordBeingSaved = false;
        boolean isNeedToUpgradeVault = false;
        boolean isNeedToDowngradeVault = false;

        m_passwordRules.updateOfflinePasswordRules(creationException.mPasswordRules);

        // An AD password is saved only when one was entered and caching moves from off (0) to on.
        if (adPassword != null)
        {
            if (m_site.m_passwordAllowedSave == 0 && creationException.mNewPasswordCaching == true)
            {
                isNewAdPasswordBeingSaved = true;
            }
        }

        // Compares the stored entropy setting with the new one: stored off and new on means
        // upgrade, stored on and new off means downgrade, and equal settings mean neither.
        if (m_site.isUserEntropyFlagEnabled() != creationException.mUserEntropyChanged)
        {
          if (creationException.mUserEntropyChanged) 
          {
              isNeedToUpgradeVault = true;
          }else
          {
              isNeedToDowngradeVault = true;
          }
        }

        // These flags are persisted before the vault work starts.
        m_site.m_OfflinePasswordRequired = (creationException.mNewWorxPin) ? 1 : 0;
        m_site.m_passwordAllowedSave = (creationException.mNewPasswordCaching) ? 1 : 0;
        m_site.m_userEntropyEnabled = (creationException.mUserEntropyChanged) ? 1 : 0;
        m_site.update();

        if (isNeedToUpgradeVault)
        {
            updateVaultsEntropyWithExistingPin(m_site, offlinePassword.toCharArray());
        }
        else if (isNeedToDowngradeVault)
        {
            downgradeVaultsEntropyWithExistingPin(m_site, offlinePassword.toCharArray());
        }

        if (isNewAdPasswordBeingSaved)
        {
            SiteHelper.onPasswordUpdated(deliveryServicesThreadContext, m_site, new String(adPassword), offlinePassword);
        }

    }

    public OfflinePasswordRules getOfflinePasswordRules()
    {
        return m_passwordRules;
    }

    public int getOfflinePasswordFailedAttempts()
    {
        return m_site.m_OfflinePasswordFailedAttempts;
    }

    public ArrayList<String> getExcludedVPNList(Context context)
    {
        ArrayList<String> excludeAGList = null;

        // Lists the configured gateways other than the active one, plus the ZDM server when the
        // device is MDM-enrolled and its host differs from the active gateway's. The result is
        // null without a gateway, and can also be null when there is nothing to exclude.
        if (m_agInfo != null)
        {
            String activeGatewayHost = m_agInfo.getAccessGatewayAddress();
            excludeAGList = m_configuredGateways.getConfiguredGatewaysOtherThan(activeGatewayHost);

            // Exclude ZDM server if any and its not same as active gateway
            if (WorkUtils.isMDMEnrolled(context))
            {
                String zdmServer = WorkUtils.getZDMServerAddress(context);
                if (!TextUtils.isEmpty(zdmServer) && (!UriUtils.isHostNameSame(zdmServer, activeGatewayHost)))
                {
                    if (excludeAGList == null)
                    {
                        excludeAGList = new ArrayList<String>();
                    }
                    excludeAGList.add(zdmServer);
                }
            }
        }
        return excludeAGList;
    }

    // --- Getter for discovered cached cert set. ---
    public UserAcceptedCertsCache getUserAcceptedCertsCache()
    {
        // Searches the trust managers of m_httpClient's https socket factory; if several are
        // AcceptUserSelectedCertsFtuTrustManager, the last one's cache is used. Without a client
        // or a match, a new UserAcceptedCertsCache is returned, so the result is never null.
        UserAcceptedCertsCache userCertsCache = null;
        if (m_httpClient != null)
        {
            SocketFactory socketFactory = m_httpClient.getConnectionManager().getSchemeRegistry().getScheme("https").getSocketFactory();

            X509TrustManager[] trustArray = null;
            if (socketFactory instanceof HttpClientSocketFactory)
            {
                trustArray = ((HttpClientSocketFactory) socketFactory).getTrustManager();
            }

            if (trustArray != null)
            {
                int nTrustCount = trustArray.length;
                for (int i = 0; i < nTrustCount; i++)
                {
                    X509TrustManager trustMgr = trustArray[i];
                    if (trustMgr instanceof AcceptUserSelectedCertsFtuTrustManager)
                    {
                        userCertsCache = ((AcceptUserSelectedCertsFtuTrustManager) trustMgr).getUserAcceptedCertsCache();
                    }
                }
            }
        }

        return userCertsCache != null ? userCertsCache : new UserAcceptedCertsCache();
    }

    public void clearADPassword()
    {
        SiteHelper.clearADPassword(m_site);
    }

    public void clearOfflinePassword(char[] password, char[] newpassword, boolean passwordCachingEnabled)
    {
        // InvalidEntropyException is printed and not passed to the caller.
        try
        {
            SiteHelper.clearOfflinePassword(m_site, password, newpassword, m_passwordRules.getOfflinePasswordHistoryLength(), passwordCachingEnabled);
        }
        catch (InvalidEntropyException e)
        {
            e.printStackTrace();
        }
    }

    public void updateWorxPinFlags(boolean isWorxPinRequired, boolean isPasswordCachingAllowed)
    {
        // Stores the two policy flags as 1 or 0 and persists the site.
        m_site.m_OfflinePasswordRequired = isWorxPinRequired ? 1 : 0;
        m_site.m_passwordAllowedSave = isPasswordCachingAllowed ? 1 : 0;
        m_site.update();
    }

    public void updateUserEntropy(boolean isUserEntropy)
    {
        m_site.m_userEntropyEnabled = isUserEntropy ? 1 : 0;
        m_site.update();
    }

    public void updateVaultsEntropyWithExistingPin(Site site, char[] worxPin)
    {
        // If re-encrypting fails, the site's user-entropy flag is set back to 0 and persisted; the
        // other entropy helpers only print the error.
        try
        {
            SiteHelper.updateVaultsEntropyWithExistingPin(site, worxPin);
        }
        catch (InvalidEntropyException e)
        {
            e.printStackTrace();
            site.m_userEntropyEnabled = 0;
            site.update();
        }
    }

    public void updateVaultsEntropyWithADPassword(Site site, char[] adPassword)
    {
        try
        {
            SiteHelper.updateVaultsEntropyWithADPassword(site, adPassword);
        }
        catch (InvalidEntropyException e)
        {
            e.printStackTrace();
        }
    }

    public void downgradeVaultsEntropyWithExistingPin(Site site, char[] worxPin)
    {
        try
        {
            SiteHelper.downgradeVaultsEntropyWithExistingPin(site, worxPin);
        }
        catch (InvalidEntropyException e)
        {
            e.printStackTrace();
        }
    }

    public void downgradeVaultsEntropyWithExistingADPassword(Site site, char[] adPassword)
    {
        try
        {
            SiteHelper.downgradeVaultsEntropyWithExistingADPassword(site, adPassword);
        }
        catch (InvalidEntropyException e)
        {
            e.printStackTrace();
        }
    }

    public boolean isADPasswordSaved()
    {
        return SiteHelper.isADPasswordSaved(m_site);
    }

    public void clearOfflinePassword()
    {
        // Clears the offline password and deletes the vault, keeping the configured history
        // length.
        try
        {
            SiteHelper.clearOfflinePasswordAndDeleteVault(m_site,getOfflinePasswordRules().getOfflinePasswordHistoryLength());
        }
        catch (InvalidEntropyException e)
        {
            e.printStackTrace();
        }
    }

    public boolean isOfflinePasswordSaved()
    {
        return SiteHelper.isOfflinePasswordActuallySaved(m_site);
    }

    public boolean refreshSite(Context context)
    {
        // Reloads the site row. When the row is gone, the old in-memory site is kept and false is
        // returned.
        Site site = SiteHelper.getAccount(AndroidDatabaseHelper.getHelper(context), m_profileRowId);
        if (site != null)
        {
            m_site = site;
            return true;
        }
        else
        {
            return false;
        }
    }

}
