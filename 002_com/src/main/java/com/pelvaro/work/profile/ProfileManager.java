/*
 * Keeps an in-memory cache of loaded site profiles keyed by database row id, and drives account
 * creation and deletion around that cache. Account creation runs in two stages. The first
 * createProfile detects a gateway, downloads the accounts document, and queries the discovery,
 * auth endpoint and token validation services into a PreAccountCreationData. The second
 * createProfile writes the site row through createAccount, loads it into the cache and initializes
 * it. When a PIN is required the first stage throws ProfileCreationException carrying the
 * collected data, so a caller can resume with the PIN. The singleton registers itself for VPN
 * callbacks and routes each one to the cached profile with that id.
 */
package com.pelvaro.work.profile;

import android.content.Context;
import android.text.TextUtils;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.AuthMan;
import com.pelvaro.auth.AuthManRequest;
import com.pelvaro.auth.AuthManRequestParams;
import com.pelvaro.auth.GatewayInfo;
import com.pelvaro.auth.Route;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.impl.TokenData;
import com.pelvaro.mdx.agent.subsystem.MDXAgent;
import com.pelvaro.mdx.agent.vpn.VpnServiceCallbacks;
import com.pelvaro.mdx.agent.vpn.VpnServiceMessenger;
import com.pelvaro.work.Constants;
import com.pelvaro.work.Utils;
import com.pelvaro.work.analytics.AnalyticsHelper;
import com.pelvaro.work.analytics.AnalyticsUtil;
import com.pelvaro.work.appmanagement.AppManagementController;
import com.pelvaro.work.authcontroller.AuthContextParams;
import com.pelvaro.work.authcontroller.AuthManagerSingleton;
import com.pelvaro.work.authcontroller.DSClientExcecutionContextWrapperAdapter;
import com.pelvaro.work.authcontroller.ISFAuthHandler;
import com.pelvaro.work.authmanager.accessgateway.authentication.AgAuthResult;
import com.pelvaro.work.certificatehandling.CertificateUtility;
import com.pelvaro.work.common.ClientCertificate;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.Dao.SiteServices;
import com.pelvaro.work.database.helpers.ApplicationHelper;
import com.pelvaro.work.database.helpers.BrandingResourceHelper;
import com.pelvaro.work.database.helpers.SiteHelper;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.DeliveryServiceClient;
import com.pelvaro.work.deliveryservices.accountservice.AccountServicesClient;
import com.pelvaro.work.deliveryservices.accountservice.parser.AccountInfo;
import com.pelvaro.work.deliveryservices.accountservice.parser.AccountRecord;
import com.pelvaro.work.deliveryservices.clientcert.ClientCertResult;
import com.pelvaro.work.deliveryservices.devicemanagement.DeviceManagementUtility;
import com.pelvaro.work.deliveryservices.devicemanagement.ProfileNotManagedException;
import com.pelvaro.work.deliveryservices.devicemanagement.results.DSDeviceRegistrationResult;
import com.pelvaro.work.deliveryservices.discoveryservice.DiscoveryServiceClient;
import com.pelvaro.work.deliveryservices.discoveryservice.ServiceRecord;
import com.pelvaro.work.deliveryservices.discoveryservice.parser.StoreInfo;
import com.pelvaro.work.deliveryservices.endpointservice.DSServiceEndpoints;
import com.pelvaro.work.deliveryservices.endpointservice.Endpoint;
import com.pelvaro.work.deliveryservices.endpointservice.EndpointServiceClient;
import com.pelvaro.work.deliveryservices.endpointservice.parser.AuthEndpointParser;
import com.pelvaro.work.deliveryservices.tokenvalidationservice.TokenValidationServiceClient;
import com.pelvaro.work.deliveryservices.utilities.DSHttpClient;
import com.pelvaro.work.deliveryservices.utilities.DSHttpResponse;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.deliveryservices.utilities.HttpRequestParameters;
import com.pelvaro.work.deliveryservices.utilities.ProfileCreationException;
import com.pelvaro.work.deliveryservices.utilities.StoreFrontUtilities;
import com.pelvaro.work.enrollment.EnrollmentFactory;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.featureflag.FeatureFlagController;
import com.pelvaro.work.http.HttpUtils;
import com.pelvaro.work.job.AdsRefreshAlarmJob;
import com.pelvaro.work.job.DeviceCheckinJob;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.networkservices.impl.NetworkServicesImpl;
import com.pelvaro.work.offlinepassword.PasswordRules;
import com.pelvaro.work.presenters.impl.AuthControllerPresenterImpl;
import com.pelvaro.work.profile.deliveryservices.StorefrontInformation;
import com.pelvaro.work.profile.management.AccountInputData;
import com.pelvaro.work.profile.management.PreAccountCreationData;
import com.pelvaro.work.profile.persistence.EnrollmentDatabase;
import com.pelvaro.work.security.GenericSecretVault;
import com.pelvaro.work.security.SecretVaultUtil;
import com.pelvaro.work.security.exception.InvalidEntropyException;
import com.pelvaro.work.shareddevice.SharedDevice;
import com.pelvaro.work.util.UriUtils;
import com.pelvaro.work.xmhl.WorkspaceUtility;
import com.pelvaro.work.xmhl.XmhlApi;
import com.pelvaro.workspace.ssolibaccessor.SSOData;
import com.pelvaro.xmhl.SecureStorage;
import com.google.gson.Gson;
import com.tellelin.autodiscovery.DiscoveryManager;
import com.tellelin.certificate.Cert;
import com.tellelin.monitor.Monitor;

import java.io.IOException;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URI;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

/**
 * This class manages all the site profiles of a given client. It stores
 * multiple profiles and returns the profile object given a profile row id.
 */
public class ProfileManager implements VpnServiceCallbacks {
    private static final Logger m_logger = Logger.getLogger(ProfileManager.class);

    /**
     * Lazily created singleton; it is assigned only inside the synchronized getInstance, so it is
     * set once per process.
     */
    private static ProfileManager m_instance = null;

    /**
     * Cache of loaded profiles keyed by row id. Being concurrent lets getProfile, containsProfile
     * and the VPN callbacks read it without taking the instance lock that
     * loadProfileorGetFromCache holds while it adds entries.
     */
    private ConcurrentHashMap<Integer, ProfileData> mProfilesList = null;

    /**
     * Registering here means VPN callbacks can arrive as soon as the first getInstance call
     * returns. Before any profile is loaded, each callback finds no entry and only logs.
     */
    private ProfileManager() {
        mProfilesList = new ConcurrentHashMap<>();
        VpnServiceMessenger.instance().registerCallback(this);
    }

    /**
     * The class-level lock ensures that concurrent first calls build one instance and register one
     * VPN callback, not several.
     */
    public static synchronized ProfileManager getInstance() {
        if (m_instance == null) {
            m_instance = new ProfileManager();
        }
        return m_instance;
    }

    /**
     * Returns the cached profile for the given row id, or null if it is not loaded.
     *
     * @param profileRowId profile row id
     * @return the cached profile
     */
    public ProfileData getProfile(int profileRowId) {
        return mProfilesList.get(profileRowId);
    }

    /**
     * Add a Profile to this class. No controllers should be returned from here. Do not add
     * Profiile if already added
     *
     * @param profile
     * @throws IllegalArgumentException
     */
    private void addProfile(ProfileData profile) throws IllegalArgumentException {
        // Duplicates are rejected rather than replaced, so an entry already cached is never
        // silently swapped. The only caller, loadProfileorGetFromCache, checks containsProfile
        // first under its own lock, which keeps this exception from firing on that path.
        int profileRowId = profile.getProfileRowId();
        if (mProfilesList.containsKey(profileRowId)) {
            throw new IllegalArgumentException(
                    "Trying to add a profile that is already saved. Do saveProfileInstead()");
        }

        mProfilesList.put(profileRowId, profile);
    }

    public boolean containsProfile(int profileRowId) {
        return mProfilesList.containsKey(profileRowId);
    }

    private void deleteProfile(int profileRowId) {
        // -1 is the row id used for a missing or unsaved profile, as in loadProfileorGetFromCache
        // and createAccount, so it is ignored here. Removing an id that is not cached only logs.
        if (profileRowId != -1) {
            if (mProfilesList.remove(profileRowId) != null) {
                m_logger.d("delete profile success.");
            } else {
                m_logger.d("deleteProfile : Profile with profileRowId =" + profileRowId
                        + " not found.");
            }
        }
    }

    /**
     * Log off all profiles, lock all the profiles, invalidate tokens etc.
     *
     * @param helper DB connetion
     * @return true if active profile exists
     */
    public boolean logOffAllProfiles(Context act, AndroidDatabaseHelper helper) {

        // Every cached profile goes through wipeAppsOnLock, whether or not it is logged in. Only
        // logged-in profiles are logged off and have the "UpdatedTime" vault item deleted. The
        // result is true if at least one profile was logged in.
        boolean foundActiveProfile = false;

        for (ProfileData profileData : mProfilesList.values()) {

            if (profileData.isLoggedIn()) {
                foundActiveProfile = true;
                profileData.LogOff(new DSClientExecutionContext(null, act));
                GenericSecretVault.deleteItem(act, "UpdatedTime");
            }

            // A ProfileNotManagedException is caught per profile, so one unmanaged profile does
            // not stop the loop from wiping apps for the remaining profiles.
            try {
                DeviceManagementUtility.wipeAppsOnLock(
                        new DSClientExecutionContext(null, act),
                        profileData.getProfileRowId(), helper);
            } catch (ProfileNotManagedException e) {
                m_logger.e("Profile not managed exception");
                e.printStackTrace();
            }
        }

        return foundActiveProfile;
    }

    /**
     * Loads the profile from the given profileRowId and returns.If already loaded, gets from cache
     *
     * @param helper       database connection
     * @param profileRowId profile row id to query
     * @return
     * @throws DeliveryServicesException
     */
    synchronized ProfileData loadProfileorGetFromCache(AndroidDatabaseHelper helper,
            int profileRowId) throws DeliveryServicesException {

        // The method is synchronized because two threads loading the same uncached id would
        // otherwise both construct a ProfileData, and the second addProfile would throw
        // IllegalArgumentException.
        ProfileData profileData;
        if (containsProfile(profileRowId)) {
            profileData = getProfile(profileRowId);
            // On a cache hit the row id becomes the active store id in decimal form. For example,
            // row 3 is stored as "3".
            AuthManagerSingleton.setActiveStoreId(String.valueOf(profileRowId));
        } else {
            m_logger.d("profileRowId: " + profileRowId);
            // The ProfileData constructor reads the row from the database and reports a missing
            // row as id -1. That case is turned into StatusProfileNotFound, and nothing is cached.
            profileData = new ProfileData(profileRowId, helper);

            if (profileData.getProfileRowId() == -1) {
                m_logger.d("Profile not found. Throwing StatusProfileNotFound");
                throw new DeliveryServicesException(AsyncTaskStatus.StatusProfileNotFound);
            }

            addProfile(profileData);
        }

        // The device id from the profile's device management info is pushed to both network
        // services and the auth controller on every call, so loading a different profile replaces
        // the previous id. Profiles without device management info leave the current id untouched.
        if ((profileData != null) && (profileData.getDeviceManagementInfo() != null)) {
            String deviceId = profileData.getDeviceManagementInfo().getDeviceId();
            NetworkServicesImpl.setDeviceId(deviceId);
            AuthManagerSingleton.controller.setDeviceId(deviceId);
        }

        return profileData;
    }

    /**
     * Static shortcut that goes through the singleton, so it gets the same caching, locking and
     * device id side effects.
     */
    public static ProfileData getProfile(AndroidDatabaseHelper helper, int profileRowId)
            throws DeliveryServicesException {

        return getInstance().loadProfileorGetFromCache(helper, profileRowId);
    }

    /**
     * The endpoint URLs are parsed from the account info on demand. A MalformedURLException from
     * that parsing is wrapped so callers deal with a single exception type.
     */
    private static DSServiceEndpoints getDSServiceEndPoints(DSClientExecutionContext context, AccountInfo accountInfo) throws DeliveryServicesException {
        DSServiceEndpoints dsServiceEndpoints = null;

        try{
            dsServiceEndpoints = accountInfo.getDeliveryServicesEndpoints();
        }catch(MalformedURLException me){
            throw new DeliveryServicesException(me);
        }

        return dsServiceEndpoints;
    }

    /** This should do all the delivery services call to get the additional information and create an account. This
     * may not be done in case when Account is created using Account Configuration
     * @param mAndroidDatabaseHelper XAHelper
     * @param authData Auth Input Data
     * @return ProfileData Object
     * @throws DeliveryServicesException
     */
    public ProfileData createProfile(AndroidDatabaseHelper mAndroidDatabaseHelper, 
                                     AgAuthResult agAuthResult, 
                                     HttpRequestParameters httpRequestParameters,
                                     AccountInputData authData,
                                     DSClientExecutionContext context,
                                     Context appContext) throws DeliveryServicesException {

        // Stage one fetches the account record through one of two paths: gateway detection for the
        // X1 server types, or a direct account service call otherwise. It then checks the MDM
        // requirement, reads the first store's service record, resolves the token validation
        // endpoint to obtain a username, and optionally bootstraps device management. Finally it
        // either throws for a missing PIN or hands off to the second createProfile.
        m_logger.d("Adding account from Deliver Service's account service");
        //Step 1 - get the account info
        final AccountInputData dataX1 = authData;
        // This one client, built from the caller's request parameters, is what the auth handler
        // returns to every service client created below, so they all share it.
        final DSHttpClient dsHttpClientX1 = new DSHttpClient(httpRequestParameters,  null );

        StorefrontInformation storefrontInformation =  new StorefrontInformation();
        // Create a PreAccountCreationData, which will hold all the account
        // information returned from the deliveryservice calls. This object
        // allows us to move back and forth in the middle of a delivery service
        // based account creation sequence(usually when the user has to enter a
        // pin, that call may arrive before all the delivery service calls are
        // completed).
        PreAccountCreationData returnData = new PreAccountCreationData(
                authData, dsHttpClientX1, agAuthResult, storefrontInformation);

        // The password as entered, before the auth handler may overwrite it
        String password = authData == null ? "" : authData.getPassword();

        // dataX1 is the same object as authData, so x1GetUserAccount always reads the current
        // username, password and domain. Values written through x1SetFtuUserAccount, with null
        // stored as "", are therefore seen by later requests and by the username merge further
        // down.
        ISFAuthHandler authHandler = new ISFAuthHandler() {
             @Override
             public DSHttpClient getDSHttpClient( DSClientExecutionContext context ) {
                 return dsHttpClientX1;
             }
             @Override
             public Map< String, String > x1GetUserAccount() {
                 return StoreFrontUtilities.createDataMap(
                 dataX1.getUsername(), dataX1.getPassword(), dataX1.getDomain() );
             }
             @Override
             public void x1SetFtuUserAccount( String userName, String userPassword ) {
                 dataX1.setUsername( userName == null ? "" : userName );
                 dataX1.setPassword( userPassword == null ? "" : userPassword );
             }
        };

        AccountRecord accountRecord;
        AccountServicesClient accountServicesClient =null;
        GatewayInfo dgGatewayX1=null;

        // The three X1 server types go through AuthMan: gateway detection, an optional SSO token,
        // and the accounts document download. Every other server type asks the account service at
        // the entered address directly.
        if( authData.getServerType() == Constants.ServerType.X1_XMS_SERVER ||
            authData.getServerType() == Constants.ServerType.X1_STOREFRONT ||
            authData.getServerType() == Constants.ServerType.X1_AG ){

            dgGatewayX1=null;

            try {
                AuthMan authMan=AuthManagerSingleton.get();

                AuthManRequestParams authManRequestParams =
                        new AuthManRequestParams();


                // The store id sent with every AuthMan request here is whatever id is active at
                // this moment.
                authManRequestParams.setStoreId(AuthManagerSingleton.getActiveStoreId());

                String athenaAuthDomain=WorkUtils.getAthenaAuthDomain(appContext);
                authManRequestParams.setAthenaAuthDomain(athenaAuthDomain);

                authManRequestParams.setCallerContext(
                        new AuthContextParams(context, authHandler));

                authManRequestParams.setOperationCanceller(new DSClientExcecutionContextWrapperAdapter(context));

                String url;

                // With workspace enabled, gateway detection uses the AG URL from settings instead
                // of the address the user entered.
                if(WorkUtils.isWorkspaceEnabled(appContext)) {
                    url = WorkUtils.getAGURL(appContext);
                    dgGatewayX1 = authMan.detectGateway(url, authManRequestParams);
                } else {
                    url = authData.getServerAddress().toExternalForm();
                    dgGatewayX1 = authMan.detectGateway(url, authManRequestParams);
                }

                m_logger.d("ProfileManager detectedGateway: " + dgGatewayX1);

                // When a gateway is found, requests are routed through it. In workspace mode the
                // route is forced direct and dgGatewayX1 is cleared, so the FTU store update, the
                // accounts URI and the cert-only password save below all behave as if no gateway
                // existed. returnData still records the detected type, with a null type recorded
                // as Unknown.
                if( dgGatewayX1 != null ){
                    GatewayInfo.GatewayType gatewayType = dgGatewayX1.getGatewayType(); 

                    if (gatewayType == null)
                        gatewayType = GatewayInfo.GatewayType.Unknown;

                    Route forcedRoute=Route.viaGateway(dgGatewayX1);

                    if(WorkUtils.isWorkspaceEnabled(appContext)){
                        forcedRoute = Route.direct();
                        dgGatewayX1 = null;
                    }
                    authManRequestParams.setForcedRoute( forcedRoute );
                    AuthManagerSingleton.updateFtuStore(appContext, dgGatewayX1);
                    returnData.setGatewayType(gatewayType);
                }
                else{
                    // With no gateway detected, requests go direct and the gateway type is
                    // recorded as NotConfigured, which the second stage stores with the account.
                    authManRequestParams.setForcedRoute( Route.direct() );
                    AuthManagerSingleton.updateFtuStore(appContext, null);
                    returnData.setGatewayType(GatewayInfo.GatewayType.NotConfigured);
                }

                URI accountsServiceUri;

                try {
                    // A non-empty primary token from SSOData is parsed as JSON into TokenData,
                    // tagged with the active store id, and installed as AuthMan's foreign primary
                    // token before the accounts requests below run.
                    String athenaPrimaryToken = SSOData.getInstance().getAthenaPrimaryToken(appContext);
                    m_logger.d("Obtained primary token from SSOLib. is token empty : " + TextUtils.isEmpty(athenaPrimaryToken));

                    if(!TextUtils.isEmpty(athenaPrimaryToken)){
                        TokenData tokenData = new Gson().fromJson(athenaPrimaryToken, TokenData.class);
                        tokenData.setStoreId(AuthManagerSingleton.getActiveStoreId());
                        AuthManagerSingleton.getInstance().getAuthMan().setForeignPrimaryToken(tokenData);
                    }

                    // The accounts URI is built from the gateway discover response when a gateway
                    // was kept. Otherwise it is built from the entered address, which is also the
                    // case in workspace mode.
                    accountsServiceUri = constructAccountsDocumentUri(authData.getServerAddress().toExternalForm(), authHandler, dgGatewayX1, authMan, authManRequestParams);

                    // The download throws DeliveryServicesException unless it gets HTTP 200 with
                    // the accounts content type, so reaching the next line means a valid accounts
                    // document.
                    HttpResponse httpResponse =
                            downloadAccountsDocument(appContext, accountsServiceUri, authHandler, dgGatewayX1, authManRequestParams.getForcedRoute(), authMan, authManRequestParams );

                    // From here on authData's server address is the accounts document URL, not the
                    // address originally entered. Later reads of getServerAddress see the replaced
                    // value.
                    authData.setServerAddress(accountsServiceUri.toURL());
                    String accountServiceUrl1 = authData.getServerAddress().toExternalForm();
                    // This client gets null request parameters because it only parses the response
                    // already downloaded above; it does not fetch again.
                    accountServicesClient = new AccountServicesClient(accountServiceUrl1, authHandler, (HttpRequestParameters)null);
                    accountRecord = accountServicesClient.GetAccountRecord( context, httpResponse );
                } catch (MalformedURLException e) {
                    m_logger.e("Malformed URL exception");
                    throw new DeliveryServicesException(e);
                }
            } catch (AuthManException ame ) {
                m_logger.e("createProfile caught AuthManException while performing discovery / account service record requests.");
                DSHttpResponse resp = NetworkServicesImpl.dsHttpResponseFromException( ame );
                throw new DeliveryServicesException( resp );
            }
        }
        else{
            // Non-X1 servers: the account service is queried at the entered address using the
            // caller's request parameters.
            String accountServiceUrl = authData.getServerAddress().toExternalForm();
            accountServicesClient = new AccountServicesClient(accountServiceUrl, authHandler, httpRequestParameters);
            accountRecord = accountServicesClient.GetAccountRecord( context );
        }

        returnData.setAccountServiceClient( accountServicesClient );

        m_logger.d("Account record downloaded");

        Logger.updateFromAccountInfo(appContext, accountRecord.getDefaultAccount());
        returnData.setAccountInfo(accountRecord.getDefaultAccount());
        if (returnData.getAccountInfo() != null){
            // The credential store flag is persisted before the null check below. Inside this
            // branch getAccountInfo is already known to be non-null.
            WorkUtils.setCredentialStoreEnabled(appContext,returnData.getAccountInfo().isCredentialStoreEnabled());

            if (returnData.getAccountInfo().isCredentialStoreEnabled()) {
                // When the credential store is enabled and an AG client certificate exists, it is
                // bundled and pushed into the MDX credentials dictionary.
                if(WorkUtils.isAGClientCertEnabled(appContext) && Cert.getAGClientCertificate(appContext)!=null){
                    ClientCertificate clientCertificate = Cert.getAGClientCertificate(appContext);
                    ClientCertResult result=null;
                    if(clientCertificate!=null){
                        result = new ClientCertResult(clientCertificate);
                        m_logger.d("Calling updateAGCertInMDXCredentialsDictionary()");
                        MDXAgent.updateAGCertInMDXCredentialsDictionary(result.createCertBundle());
                    }
                }

                // In the cert-only gateway case, the password captured at the start of the method
                // is saved to the MDX user dictionary. That capture is taken before
                // x1SetFtuUserAccount could change authData. The save needs a kept gateway, so it
                // never happens in workspace mode, and it also needs a non-empty password.
                if( returnData.getAccountInfo().isCredentialStoreEnabled() &&
                        dgGatewayX1 != null &&
                        dgGatewayX1.getAuthenticationType() == GatewayInfo.AuthenticationType.CERT &&
                        !(TextUtils.isEmpty(password))) {
                    m_logger.d("Calling saveADPasswordInMDXUserDictionary() for cert only case");
                    WorkUtils.saveADPasswordInMDXUserDictionary(Utils.convertStringToBytes(password));
                }
            }
        }

        // An account record with no default account ends profile creation with StatusErrorOther.
        if (returnData.getAccountInfo() == null) {
            m_logger.e("No default account in account record");
            throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorOther);
        }

        DSServiceEndpoints accountServiceEndpoints =  getDSServiceEndPoints(context, returnData.getAccountInfo());

        // If the account's endpoints demand MDM enrollment and the device is not enrolled,
        // creation stops with StatusMDMEnrollmentRequired before any store lookup.
        boolean mdmEnrollmentRequired = accountServiceEndpoints.isMDMEnrollmentRequired();
            if(mdmEnrollmentRequired){
                boolean mdmEnrolled= WorkUtils.isMDMEnrolled(Monitor.getAppContext());
                if(!mdmEnrolled){
                    m_logger.d("The device requires to be MDM enrolled ");
                    throw new DeliveryServicesException(AsyncTaskStatus.StatusMDMEnrollmentRequired);
                }
            }

        // Cancellation is checked between network steps, so a cancelled operation stops before the
        // next request is issued.
        context.throwIfCancelled();

        //Get the first store serviceRecord
        DiscoveryServiceClient dsCl = null;
        ServiceRecord serviceRecord = null;
        //Connect to the discoveryService Url

        StoreInfo storeInfo = returnData.getAccountInfo().getFirstStore();

        //Setting the storeName to be used in MAM store.
        WorkUtils.setCurrentStoreName( appContext, storeInfo.getName());

        //get the store Url and encode characters that need encoding.
        String storeUrl = storeInfo.getDiscoveryUrl().toExternalForm();
        // Only the first store is used. Its discovery URL is passed through
        // UriUtils.encodeStoreNameIfInUrl before the service record request.
        storeUrl = UriUtils.encodeStoreNameIfInUrl(storeUrl);

        dsCl = new DiscoveryServiceClient(storeUrl, authHandler, httpRequestParameters);
        // The service record supplies the auth endpoint service URL needed for the token
        // validation lookup.
        serviceRecord = dsCl.getServiceRecord( context );

        context.throwIfCancelled();

        // Get the authentication service end point
        if (TextUtils.isEmpty(serviceRecord.m_authEndPointServiceUrl)) {
            //no authendpoint information configured, so no point going any further
            m_logger.e("Auth End point not configured in Account Record");
            // A service record with no auth endpoint URL is treated as invalid, because without it
            // the token validation endpoint cannot be found.
            throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorInvalidServiceRecord);
        }

        String authEndPointServiceUrl = serviceRecord.m_authEndPointServiceUrl;


        //Step 2.1 Read Auth Endpoint Service from Service Record
        m_logger.d( "AuthEndpointserviceUrl = " + authEndPointServiceUrl);

        // The auth endpoint service is parsed with AuthEndpointParser to obtain the service
        // endpoints, including token validation.
        EndpointServiceClient endpointServiceClient =
        new EndpointServiceClient( authEndPointServiceUrl, authHandler, new AuthEndpointParser(), httpRequestParameters );
        // Step 2.2 Query Auth End Point Service to retrieve tokenvalidation service endpoint from Service Record and Service Endpoints
        DSServiceEndpoints serviceEndpoints =  endpointServiceClient.getEndpointServiceInformation( context );

        context.throwIfCancelled();

        Endpoint tokenValidationServiceEndpoint = serviceEndpoints.getTokenValidationServiceEndpoint();
        // A missing token validation endpoint is reported the same way as a missing auth endpoint:
        // StatusErrorInvalidServiceRecord.
        if( tokenValidationServiceEndpoint == null ){
            m_logger.e("Token validation service is not configured");
            throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorInvalidServiceRecord);
        }

        // The token validation service returns the username the server associates with the current
        // authentication.
        TokenValidationServiceClient tvsClient =
        new TokenValidationServiceClient( tokenValidationServiceEndpoint.endpointUrl.toExternalForm(), authHandler, httpRequestParameters );
        // Step 2.3 Query token Validation to retrieve username
        String username = tvsClient.getUserName( context );

        // In workspace mode a non-empty user from XmhlApi takes precedence over the value from the
        // token validation service.
        if(WorkUtils.isWorkspaceEnabled(context.getApplicationContext())) {
            // If XMHL returns a User, then override the value returned by TVS,
            // which may still hold the last authenticated user.
            SecureStorage.AuthInfo authInfo = XmhlApi.getAuthInfo(context.getApplicationContext());
            if (authInfo != null && !TextUtils.isEmpty(authInfo.user)) {
                username = authInfo.user;
            }
        }

        context.throwIfCancelled();

        if (!TextUtils.isEmpty(username)) {
            if (Utils.isUPN(username)) {
                // Look up the username field. If it's empty, use the TVS-provided UPN
                // otherwise, don't use TVS value, just use the username entered by the user
                if (TextUtils.isEmpty(authData.getUsername())) {
                    authData.setUsername(username);
                }
            } else {

                if (TextUtils.isEmpty(authData.getUsername())) {
                    // the TVS provided username is not a UPN;
                    // take user and domain from the <domain>\<user> format if present
                    if (username.contains("\\")) {
                        // The regex "\\\\" in Java source matches one backslash. A value with two
                        // or more backslashes gives more than two parts, so neither user nor
                        // domain is set.
                        String[] parts = username.split("\\\\");
                        String user=null,domain = null;
                        if (parts != null && parts.length == 2) {
                            user = parts[1];
                            domain= parts[0];
                        } 
                        if (!TextUtils.isEmpty(user))
                            authData.setUsername(user);

                        if (!TextUtils.isEmpty(domain))
                            authData.setDomain(domain);
                    } else {
                        //In certain scenarios, TVS returns just the <user> format
                        authData.setUsername(username);
                    }
                }
            }
        }

        //Step 3 Perform device management bootstrap if service is available

        if (accountServiceEndpoints.getMAMDeviceManagementServiceEndpoint() != null) {
            // Device management bootstrap runs only when the account advertises a MAM device
            // management endpoint. Its result is applied to the profile in the second stage
            // through onDeviceRegistrationSuccess.
            DSDeviceRegistrationResult deviceRegistrationResult =
                    ProfileHelper.deviceManagementBootstrap(
                            context,
                            accountServiceEndpoints.getMAMDeviceManagementServiceEndpoint().endpointUrl.toExternalForm(),
                            authHandler,
                            httpRequestParameters
                    );

            returnData.setDSDeviceRegistrationResult(deviceRegistrationResult);
        }

        // When the account requires a PIN for the current shared-device status, the collected data
        // travels inside ProfileCreationException. The caller can then call the second
        // createProfile with the PIN once the user has entered it.
        if(returnData.getAccountInfo().isPinRequired(SharedDevice.getStatus(appContext))) {
            throw new ProfileCreationException(AsyncTaskStatus.StatusOfflinePasswordNotCreated,returnData);
        }

        // With no PIN required, stage two runs immediately with null PIN and password rules.
        return createProfile(context, mAndroidDatabaseHelper, returnData, appContext,/*pin*/null,/*passwordRules*/null );
    }

    /**
     * Add an account from Deliver Service's account service
     *
     * @param helper
     * @param data   A read only PreAccountCreationData object that the caller then releases.
     * @return
     * @throws DeliveryServicesException
     */
    public ProfileData createProfile(DSClientExecutionContext context,
                                     AndroidDatabaseHelper helper, PreAccountCreationData data,
                                     Context appContext, String pin,
                                     EnumMap<PasswordRules.Rules, String> passwordRules)
            throws DeliveryServicesException {

        // Stage two turns the collected PreAccountCreationData into a stored site and a loaded,
        // initialized ProfileData. It also schedules refresh and check-in jobs, and rejects
        // unsupported servers.
        m_logger.d("Adding account ");

        // -1 is the sentinel createAccount returns when the account has no store.
        long profileRowId = -1;
        AccountInfo accountInfo = data.getAccountInfo();
        AccountInputData accountInputData = data.getAccountInputData();
        StorefrontInformation storefrontInformation = data.getStorefrontInformation();
        AgAuthResult agAuthResult = data.getAgAuthResult();
        GatewayInfo.GatewayType gatewayType= data.getGatewayType();

        // Policy values are read from the account info before the row is written. The
        // password-save, user-entropy and PIN rules depend on the device's shared status.
        boolean isPasswordSaveAllowed = accountInfo.isPasswordSaveAllowed(SharedDevice.getStatus(appContext));
        boolean beaconTestEnabled = accountInfo.isBeaconTestEnabled();
        int offlinePasswordTimer = accountInfo.getOfflinePasswordTimer();
        boolean isFipsModeEnabled = accountInfo.iSFipsModeEnabled();
        boolean userEntropyEnabled = accountInfo.isUserEntropyEnabled(SharedDevice.getStatus(appContext));
        int maxLogOnAttempts = accountInfo.getMaxLogonAttempts();
        int containerSelfDestructPeriod = accountInfo.getContainerSelfDestructPeriod();
        boolean blockUnmanagedDns = accountInfo.getBlockDNSFromUnmanagedAppInFullVPN();
        long devicePollPeriod = accountInfo.getDevicePollPeriod();
        String touchToAuth = accountInfo.getTouchIdAuthEnabled();
        // The workspace flag is stored as an int: 1 when enabled, 0 otherwise.
        int isWorkspaceEnabled = WorkUtils.isWorkspaceEnabled(Monitor.getAppContext()) ? 1 : 0;
        String saasApps = accountInfo.getSFaaSStoreURL();
        String athenaAuthDomain = accountInfo.getAthenaAuthDomain();
        String tokenDuration = accountInfo.getAthenaTokenDuration();

        // The PIN check is repeated here, so resuming without a PIN throws the same
        // ProfileCreationException with the same data again.
        if(accountInfo.isPinRequired(SharedDevice.getStatus(appContext))){
            if(TextUtils.isEmpty(pin)){
                throw new ProfileCreationException(AsyncTaskStatus.StatusOfflinePasswordNotCreated, data);
            }
        }

        DSServiceEndpoints dsServiceEndpoints = getDSServiceEndPoints(context, accountInfo);

        ProfileData profile;
        try {
            m_logger.d("creatingAccount : ");

            // Step 3.1 Create the new site in the database

            profileRowId = createAccount( appContext, accountInfo, dsServiceEndpoints,
                    accountInputData.getUsername(), accountInputData.getPassword(),
                    accountInputData.getDomain(),
                    helper, isPasswordSaveAllowed, pin, beaconTestEnabled, offlinePasswordTimer,
                    passwordRules, isFipsModeEnabled, userEntropyEnabled, maxLogOnAttempts, containerSelfDestructPeriod, blockUnmanagedDns, touchToAuth, isWorkspaceEnabled, saasApps, athenaAuthDomain, gatewayType, tokenDuration);

            // The LDAP attributes are passed to MDX right after the row is written, before the -1
            // check.
            m_logger.d("done with creatingAccount : " + profileRowId);
            WorkUtils.setLdapAttributesAndPassToMDX(appContext, accountInfo.getLdapAttributes());

            // -1 means the account had no first store, so no site row exists.
            if (profileRowId == -1) {
                throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorOther);
            }

            // Branding resources held under the temporary profile are reassigned to the new row
            // id.
            BrandingResourceHelper.updateTempToGivenProfile(helper, (int) profileRowId);
            // The profile is not cached yet, so this constructs it from the new row, caches it,
            // and pushes its device id.
            profile = getProfile(helper, (int) profileRowId);

            // Error if XME shared device set and client certificate is enabled
            if (SharedDevice.isXMESharedDevice(appContext) &&
                    WorkUtils.isAGClientCertEnabled(context.getApplicationContext())) {
                // An XME shared device with AG client certificates enabled is rejected with
                // StatusErrorUnsupportedServerForXmeSharedDevices.
                m_logger.e("XME Shared device setup and client cert enabled. " +
                        "Throwing StatusErrorUnsupportedServerForXmeSharedDevices exception");
                throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnsupportedServerForXmeSharedDevices);
            }

            DSDeviceRegistrationResult dsDeviceRegistrationResult = data.getDSDeviceRegistrationResult();
            // The device registration from stage one, if any, is applied now that the profile
            // exists.
            if (dsDeviceRegistrationResult != null) {
                profile.onDeviceRegistrationSuccess(context, dsDeviceRegistrationResult.deviceID, dsDeviceRegistrationResult.deviceToken, dsDeviceRegistrationResult.deviceProperties);
            }


            // Step 3.3 Call initialize for profile.
            m_logger.d("initialize the ProfileData....");
            try {
                // Initialization receives the stage-one storefront info, the password, the AG auth
                // result, the key manager, and the account services client.
                profile.initialize(context, appContext,
                                   storefrontInformation, accountInputData.getPassword(),
                                   agAuthResult, accountInputData.getKeyManager(), data.getAccountServiceClient() );

                // The ADS refresh interval is stored, the last refresh time is set to now, and the
                // periodic refresh job is scheduled with that interval.
                long refreshTimeMs = accountInfo.getAdsRefreshInterval();
                m_logger.d6("updateAccountRecord - updating ADS Refresh Interval : " + refreshTimeMs);
                WorkUtils.setRefreshInterval(context.getApplicationContext(), refreshTimeMs);
                WorkUtils.setLastRefreshTime(context.getApplicationContext(), System.currentTimeMillis());
                AdsRefreshAlarmJob.schedulePeriodicJob(refreshTimeMs);

                WorkspaceUtility workspaceUtility = new WorkspaceUtility();
                workspaceUtility.saveAthenaTokenDuration(context.getApplicationContext(), tokenDuration);

                // A positive poll period schedules device check-ins. Zero or a negative period
                // cancels any scheduled check-in jobs.
                if (devicePollPeriod > 0){
                    DeviceCheckinJob.scheduleJob(devicePollPeriod);
                }
                else{
                    DeviceCheckinJob.cancelJobs();
                }

                // In the workspace case with an NGS gateway, immediately log onto the AG.
                if(isWorkspaceEnabled == 1 && gatewayType == GatewayInfo.GatewayType.NGS){
                    // In workspace mode with an NGS gateway, the new profile's controller logs
                    // onto the AG straight away.
                    ProfileController controller = ProfileController.getInstance(context.getApplicationContext(), (int) profileRowId);
                    controller.doOperation(context, ProfileControllerConstants.LOG_ON_TO_AG);
                }
            } catch (DeliveryServicesException e) {
                // delete the profile from the cache and the db table.
                deleteProfile((int) profileRowId);
                // A DeliveryServicesException inside this inner block removes both the cache entry
                // and the database row before rethrowing, so the failure leaves no site behind.
                // Failures from the storefront check or the branding download below are outside
                // this block.
                SiteHelper.deleteProfile(helper, (int) profileRowId);
                throw e;
            }

            // Step 3.5 check if the storefront version is old, if so then fail.
            if (isServerStorefrontAndOld(context, profile))
                throw new DeliveryServicesException(
                        AsyncTaskStatus.StatusErrorUnsupportedServer);

            // Download branding information now
            ProfileHelper.downloadBrandingInfo(context, profile, helper);

        } catch (InvalidEntropyException ex) {
            // An InvalidEntropyException from createAccount surfaces to callers as
            // StatusErrorOther.
            ex.printStackTrace();
            throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorOther);
        }

        // Initialize presenter with profile Data
        AuthControllerPresenterImpl.getInstance().initWithProfileData(profile);
        // The presenter is initialized with the new profile only after every step above has
        // succeeded.
        return profile;
    }

    /**
     * Check to see if the server is an old StoreFront version and reject
     * account creation if we do not support it.
     *
     * @param context IContext implementation used for throw check
     * @param data
     * @return
     * @throws DeliveryServicesException
     */
    public boolean isServerStorefrontAndOld(DSClientExecutionContext context, ProfileData data)
            throws DeliveryServicesException {
        // If the server version is cached, we have midas or newer.

        m_logger.d("about to call isServerMidasOrNewer()");
        // Three checks run in order, and the first that succeeds ends the method with false: a
        // cached newer server version, a web UI endpoint in the profile's account services, and a
        // network probe of the store. The method returns true only when all three fail.
        if (WorkUtils.isServerMidasOrNewer()) {
            // yes we have a new server
            return false;
        }

        // Hitting the server only for checking old store, for old store,
        // account service will not return web ui service endpoint

        SiteServices acctServ = (data == null ? null : data.getAccountServices());

        // A null data or null account services leaves webUI null, which moves on to the network
        // check.
        String webUI = null;
        if (acctServ != null && acctServ.m_webUI != null)
            webUI = acctServ.m_webUI;

        // A non-empty web UI endpoint shows the store is not old, so no network call is needed.
        if (!TextUtils.isEmpty(webUI)) {
            // webUI is present. Not a old store
            m_logger.d("isServerStorefrontAndOld(), webUIEndPoint=" + webUI);
            return false;
        }

        m_logger.d("isServerStorefrontAndOld() check through network call.");

        // The network probe runs through the profile's web store client and honours the execution
        // context.
        if (data.getWebStoreClient(context).doesServerHaveStore( context )) {
            return false;
        }

        m_logger.d("isServerStorefrontAndOld() found old store front server.");
        return true;
    }

    /**
     * Store the parsed entries in the database
     *
     * @param helper
     * @param siteInfo
     * @param dsServiceEndpoints
     * @param userName
     * @param password
     * @param domain
     * @param isPasswordSaveRequired
     * @param pin                    settings set by user.
     * @param beaconTestEnabled
     * @param offlinePasswordTimer
     * @param passwordRules
     * @param isFipsModeEnabled
     * @param isUserEntropyEnabled
     * @param maxLogOnAttempts
     * @param containerSelfDestructPeriod
     * @param blockUnmanagedDns
     * @param touchToAuth
     * @param isWorkspaceEnabled
     * @param saasApps
     * @param athenaAuthDomain
     * @return the row id of the new site, or -1 if the account has no store
     * @throws InvalidEntropyException
     */
    long createAccount(Context context, AccountInfo siteInfo,
                       DSServiceEndpoints dsServiceEndpoints, String userName, String password,
                       String domain, AndroidDatabaseHelper helper,
                       boolean isPasswordSaveRequired, String pin,
                       boolean beaconTestEnabled, int offlinePasswordTimer,
                       EnumMap<PasswordRules.Rules, String> passwordRules,
                       boolean isFipsModeEnabled, boolean isUserEntropyEnabled,
                       int maxLogOnAttempts, int containerSelfDestructPeriod,
                       boolean blockUnmanagedDns, String touchToAuth, int isWorkspaceEnabled,
                       String saasApps, String athenaAuthDomain, GatewayInfo.GatewayType workspaceGW, String tokenDuration)
            throws InvalidEntropyException {

        // -1 is returned when the account lists no store. Only the first store is ever written,
        // even when the account has several.
        long site_id = -1;
        m_logger.d("Creating an account with the following info:AuthMode="
                + siteInfo.getDefaultAuthMode()
                + ";isPasswordSaveRequired=" + isPasswordSaveRequired
                + ";beaconTestEnabled=" + beaconTestEnabled + ";");

        // for XME, we will use only the first store
        StoreInfo storeInfo = siteInfo.getFirstStore();
        if (storeInfo != null) {
            // PIN-mandatory is computed from the current shared-device status and is used for both
            // the database row and analytics.
            boolean isPinValueMandatory = siteInfo.isPinRequired(SharedDevice.getStatus(context));

               // SiteHelper.addAccount returns the new site's row id, which becomes this method's
               // result.
               site_id = SiteHelper.addAccount(helper, storeInfo, dsServiceEndpoints, userName, password,
                    domain, isPasswordSaveRequired, pin, beaconTestEnabled, offlinePasswordTimer,
                    passwordRules, isFipsModeEnabled, isUserEntropyEnabled,
                    maxLogOnAttempts, isPinValueMandatory, containerSelfDestructPeriod, blockUnmanagedDns, touchToAuth, isWorkspaceEnabled, saasApps, athenaAuthDomain, workspaceGW, tokenDuration);

            // Analytics records whether a PIN is mandatory, whether the password may be saved, and
            // whether user entropy is on.
            AnalyticsUtil.updateEntropySetting(context, isPinValueMandatory, 
                                               isPasswordSaveRequired,
                                               isUserEntropyEnabled);

            // Updating static high-level client properties to custom dimensions for analytics
            if (siteInfo != null) {
                // siteInfo was already dereferenced above, so this guard is always true when
                // reached.
                AnalyticsHelper.sendClientPropertiesCustomDimension("MyApps", siteInfo);
            }
        }

        return site_id;
    }

    /**
     * Delete the account from the database as well as the cache.
     *
     * @param context      execution context
     * @param helper       DB connection
     * @param profileRowId profile row id
     * @throws DeliveryServicesException
     */
    public synchronized void deleteAccount(final DSClientExecutionContext context,
                                    AndroidDatabaseHelper helper,
                                    int profileRowId) throws DeliveryServicesException {
        // Deletion runs in a fixed order: AuthMan logoff, vault wipe, token duration clear, server
        // logout, app uninstall, then removal of the profile's cache entry, rows and controllers.
        // It finishes by resetting settings to first-time-use state and cleaning up enrollment
        // data.
        m_logger.i("starting delete account.");

        // The AuthMan logoff runs on its own thread, so deletion continues without waiting. Its
        // completion is not ordered against the steps that follow.
        new Thread(new Runnable() {
            @Override
            public void run() {
                m_logger.i("initiating a logoff.");
                AuthMan authMan = AuthManagerSingleton.get();
                authMan.logOff();
            }
        }).start();

        // Any exception while wiping the secret vaults is logged and does not stop the rest of the
        // deletion.
        try {
            m_logger.d("wiping vaults.");
            SecretVaultUtil.wipeSecretVaults(context.getApplicationContext());
        }
        catch( Exception ex ) {
            m_logger.w("failed to wipe secret vaults", ex);
        }

        m_logger.d("Clearing Athena token duration from XMHL, if present.");
        XmhlApi.clearAthenaTokenDuration(context.getApplicationContext());

        // The server enrollment logout result is only logged; a failed logout does not stop
        // deletion.
        boolean m_LogoutSucceeded = EnrollmentFactory.getServerEnrollment(context.getApplicationContext()).logout(context.getApplicationContext());
        m_logger.d("Did logout succeeded ? " + m_LogoutSucceeded);

        m_logger.d("uninstalling all apps.");
        // Apps are uninstalled while the profile's cache entry and site rows still exist; both are
        // removed only afterwards.
        ApplicationHelper.uninstallAllAppsForProfile(context, helper, profileRowId);

        m_logger.d("deleting remaining data and state.");

        // The cache entry, the site rows, both controllers for this id, and the cached
        // certificates are all cleared.
        deleteProfile(profileRowId);
        SiteHelper.deleteProfile(helper, profileRowId);
        ProfileController.removeController(profileRowId);
        AppManagementController.removeController(profileRowId);
        CertificateUtility.clearCachedCerts();

        //resetting site info complete
        AuthManagerSingleton.setActiveStoreId(AuthManagerSingleton.FTU_STORE_ID);
        // The active store id was reset to the FTU store on the line above. Here the device id is
        // cleared and the site-info, FTU and multi-mode flags are reset, so the app starts again
        // as not set up.
        NetworkServicesImpl.setDeviceId(null);
        SiteManager.setSiteInfoComplete(false);
        WorkUtils.setFtuComplete(context.getApplicationContext(), false);
        WorkUtils.setMultiModeEnrolled(context.getApplicationContext(), false);
        AnalyticsUtil.cleanAnalyticsSettings(context.getApplicationContext());
        FeatureFlagController.clearFeatureFlagSettings();

        m_logger.i("Delete account complete.");
        // cleaning of enrollment data.
        EnrollmentDatabase.INSTANCE.cleanup();
    }

    /**
     * A completed VPN connection clears the restarting flag that onVPNRestartDemanded sets.
     */
    @Override
    public void OnVPNEstablished(int profileId) {
        m_logger.d("OnVPNEstablished called for profileId=" + profileId);
        ProfileData profile = getProfile(profileId);
        if (profile != null) {
            m_logger.d("OnVPNEstablished setting network location to outside profileId=" + profileId);
            profile.vpnRestarting(false);
        } else {
            m_logger.d("OnVPNEstablished Proile not known yet, profileId=" + profileId);
        }
    }

    /**
     * Disconnection only logs; the profile's state is not changed.
     */
    @Override
    public void OnVPNDisconnected(int profileId) {
        m_logger.d("OnVPNDisconnected called for profileId=" + profileId);
    }

    /**
     * On a VPN error the profile falls back through fallBackToCVPN. The reason code is only passed
     * in, not examined here.
     */
    @Override
    public void OnVPNError(int reason, int profileId) {
        m_logger.d("OnVPNError called for profileId=" + profileId);
        ProfileData profile = getProfile(profileId);
        if (profile != null) {
            profile.fallBackToCVPN();
        } else {
            m_logger.d("OnVPNError Proile not known yet, profileId=" + profileId);
        }
    }

    /**
     * An invalid cookie clears the profile's AG session state.
     */
    @Override
    public void onVPNInvalidCookie(int profileId) {
        m_logger.d("OnVPNError called for profileId=" + profileId);
        ProfileData profile = getProfile(profileId);
        if (profile != null) {
            profile.clearAGSessionState(null /* Invalid cookie */);
        } else {
            m_logger.d("onVPNInvalidCookie Proile not known yet, profileId=" + profileId);
        }
    }

    /**
     * A session timeout is handled the same way as an invalid cookie: the AG session state is
     * cleared.
     */
    @Override
    public void onVPNSessionTimeout(int profileId) {
        m_logger.d("OnVPNError called for profileId=" + profileId);
        ProfileData profile = getProfile(profileId);
        if (profile != null) {
            profile.clearAGSessionState(null /* Session timed out */);
        } else {
            m_logger.d("onVPNInvalidCookie Proile not known yet, profileId=" + profileId);
        }
    }

    /**
     * The restart flag set here is cleared again by OnVPNEstablished. An unknown profile id is
     * ignored without logging.
     */
    @Override
    public void onVPNRestartDemanded(int profileId) {
        m_logger.i("onVPNRestartDemanded");

        ProfileData profile = getProfile(profileId);
        if (profile != null) {
            profile.vpnRestarting(true);
        }
    }


    /**
     * Used both as the Accept header of the accounts request and as the content type a response
     * must carry to count as a valid accounts document.
     */
    static final private String s_accountsContentType = "application/vnd.citrix.roamingaccounts+xml";

    /**
     * With a gateway, the base URL comes from the gateway's discover response. Without one, it is
     * the address passed in. Either way the fixed accounts path is then applied to it.
     */
    private URI constructAccountsDocumentUri( String ftuUrlString,
                                              ISFAuthHandler authHandler,
                                              GatewayInfo discovery, AuthMan authMan, AuthManRequestParams amReq )
            throws AuthManException {

        Logger.d("ProfileManager.constructAccountsDocumentUri ftuString='%s'", ftuUrlString);

        String discoveryString=null;
        URI accountsServicesUrl=null;

        if(null!=discovery){//discoveryService
            discoveryString=retrieveGatewayDiscoverString(discovery, authMan, amReq);
            accountsServicesUrl=constructAccountsDocumentPathFromBaseUrl( discoveryString );
        }else {//deliveryService
            accountsServicesUrl=constructAccountsDocumentPathFromBaseUrl( ftuUrlString );
        }

        return accountsServicesUrl;
    }

    /**
     * AMUrl parses the base string, and HttpUtils.constructUrlFromHostRelativePath combines it
     * with the fixed accounts path before converting the result to a URI.
     */
    private URI constructAccountsDocumentPathFromBaseUrl( String url_string )
            throws AuthManException {
        AMUrl amurl=new AMUrl( url_string );
        return HttpUtils.constructUrlFromHostRelativePath(amurl, "/Citrix/Roaming/accounts").toURI();
    }

    private HttpResponse downloadAccountsDocument(
            Context context,
            URI accountsServicesUrl, ISFAuthHandler authHandler,
            GatewayInfo discovery, Route forcedRoute, AuthMan authMan, AuthManRequestParams amReq )
            throws DeliveryServicesException {

        HttpResponse responseFromService=null;

        Logger.d("ProfileManager.downloadAccountsDocument accountsUrl='%s'", accountsServicesUrl.toString());

        // The cast requires the caller context to be an AuthContextParams, which createProfile
        // sets before calling this method. The execution context inside it drives cancellation and
        // the server certificate setting.
        AuthContextParams authConParams=( (AuthContextParams)amReq.getCallerContext() );
        DSClientExecutionContext executionContext= authConParams.context;
        String URL=null;
        DSHttpResponse dsResponse=null;

        HttpRequestParameters params;
        try{
            URL= accountsServicesUrl.toURL().toString();

            params = new HttpRequestParameters();
            // The route chosen during gateway detection is forced on this request, and gateway
            // info is cleared.
            params.setForcedRoute( context, forcedRoute );
            params.setGatewayInfo(null);

            String contentTypeHeaderName = "Accept";
            String contentTypeHeaderValue = s_accountsContentType;
            params.addHeader(contentTypeHeaderName, contentTypeHeaderValue);

            params.setCheckServerCert( DiscoveryManager.getCheckServerCert(executionContext.getApplicationContext()) );
            // Redirection is turned off, so a redirect such as 302 fails the 200 check below
            // instead of being followed. The timeout is 60000 ms.
            params.setTimeout(1 * 60 * 1000); // 1 minute.
            params.setRedirection(false);
            params.setAthenaAuthDomain(WorkUtils.getAthenaAuthDomain(context));

            DeliveryServiceClient dsCl= new DeliveryServiceClient(URL, authHandler, params);

            dsResponse= dsCl.get(executionContext, accountsServicesUrl.toURL());

            int statusCode = dsResponse.getStatusCode();

            boolean validAccountsDoc=false;

            // A document is valid only when the status is 200 and the response carries the
            // accounts content type. Anything else becomes a protocol error wrapped in
            // DeliveryServicesException.
            if(statusCode == HttpStatus.SC_OK){
                HttpResponse httpResponse= dsResponse.getHttpResponse();
                boolean contentTypeOk=HttpUtils.responseContainsContentType(httpResponse, s_accountsContentType);

                if(contentTypeOk){
                    validAccountsDoc=true;
                }
            }

            if( ! validAccountsDoc ) {
                throw new DeliveryServicesException(NetworkServicesImpl
                        .dsHttpResponseFromException( AuthManException.protocolError(
                                "ProfileManager.constructAccountsDocumentUri got HTTP status %s, content type '%s'",
                                statusCode,
                                HttpUtils.getResponseContentType(dsResponse.getHttpResponse()))));
            }

        } catch( MalformedURLException e ) {
            // MalformedURLException and any other exception are only logged here. Whether the
            // method then fails depends on whether dsResponse was assigned, which is checked
            // below.
            m_logger.e("Malformed URL exception");
            e.printStackTrace();
        } catch (DeliveryServicesException de){
            m_logger.e("Delivery service exception downloading accounts document");
            throw de;
        }catch (Exception e) {
            m_logger.e("Unknown exception downloading accounts document");
            e.printStackTrace();
        }

        // With no response at all, a system error is wrapped into DeliveryServicesException so the
        // caller still sees a failure.
        if( null == dsResponse )
            throw new DeliveryServicesException(NetworkServicesImpl
                    .dsHttpResponseFromException( AuthManException.systemError( "" ) ));
        responseFromService= dsResponse.getHttpResponse();

        return responseFromService;
    }

    /**
     * The request is marked as a resource on the detected gateway, then sent as a GET to the
     * gateway's discover path. Only a 200 response with a text/plain type is accepted, and its
     * body is read as UTF-8 and returned as the base URL string.
     */
    private String retrieveGatewayDiscoverString( GatewayInfo discovery, AuthMan authMan, AuthManRequestParams amReq )
            throws AuthManException {
        String string = null;

        amReq.setGatewayForOnGatewayResourceRequest(discovery);

        AuthManRequest amTokReq = authMan.createRequest(new HttpGet("/AGServices/discover"), amReq);

        HttpResponse urlResponse = null;
        try {
            urlResponse = amTokReq.execute();
            int httpStatusCode = urlResponse.getStatusLine().getStatusCode();
            if (HttpStatus.SC_OK != httpStatusCode) {
                throw AuthManException.protocolError("The gateway responded with an unexpected HTTP status: %d. " +
                        "This may indicate gateway version or gateway configuration does not support the discovery service.", httpStatusCode);
            }
            if (!HttpUtils.responseContainsContentType(urlResponse, "text/plain")) {
                throw AuthManException.protocolError("The gateway responded with an unexpected content type: %s",
                        HttpUtils.getResponseContentType(urlResponse));
            }

            try {
                StringWriter sw = new StringWriter();
                IOUtils.copy(urlResponse.getEntity().getContent(), sw, "UTF-8");
                string = sw.toString();
            } catch (IOException e) {
                // A failure while reading the body becomes an AuthManException, which
                // createProfile later turns into a DeliveryServicesException.
                throw AuthManException.networkEntityReadError(e, "Error while parsing the gateway discover response");
            }

            m_logger.d("ProfileManager.retrieveGatewayDiscoverString discoveryString='" + string + "'");
        } finally {
            // The response is consumed in the finally block on both success and error, releasing
            // the connection.
            HttpUtils.consumeResponse(urlResponse);
        }

        return string;
    }
}
