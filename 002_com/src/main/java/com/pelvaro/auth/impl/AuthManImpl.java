/*
 * Implements the authentication manager's public interface and also serves as the dependency
 * object handed to its helper classes. It holds the shared state those helpers use: token caches,
 * the HTTP object cache, the persistence manager, connectivity support, the logon mutex and the
 * request validator. Client calls become internal request parameters passed to helpers such as
 * request objects, session creators and server probes, which call back into this object for
 * clients, trust managers, cookies and tokens. Changes reported by the token caches fan out to
 * registered listeners, either on one background thread or on the main looper. Logging off tears
 * down the shared state in a fixed order and then saves or wipes the persisted state;
 * initialise(true) reuses that same path.
 */
package com.pelvaro.auth.impl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.pelvaro.auth.AMClientDependencies;
import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.AuthMan;
import com.pelvaro.auth.AuthManConfiguration;
import com.pelvaro.auth.AuthManRequest;
import com.pelvaro.auth.AuthManRequestParams;
import com.pelvaro.auth.AuthSettings;
import com.pelvaro.auth.CitrixAGBasicPreference;
import com.pelvaro.auth.GatewayInfo;
import com.pelvaro.auth.HttpRequestBaseProvider;
import com.pelvaro.auth.LoopingAuthManRequest;
import com.pelvaro.auth.MigrationData;
import com.pelvaro.auth.OperationCancellerFactory;
import com.pelvaro.auth.PriorityLevel;
import com.pelvaro.auth.R;
import com.pelvaro.auth.Route;
import com.pelvaro.auth.ServerCertValidator;
import com.pelvaro.auth.StoreConnectivitySupport;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.exceptions.BadArgumentException;
import com.pelvaro.auth.exceptions.SystemException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.Header;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HttpContext;

// This class is the main internal class of AM, and implements the AuthMan interface.
//
// Where AuthManImpl is used by other classes, it is almost invariably passed to the constructor
// as AuthManDependencies, which contains the methods used by the other classes.
public class AuthManImpl extends AuthManDependencies implements AuthMan
{
    /**
     * Kept for the object's lifetime and handed to internal request parameters, VPN support and
     * VPN file deletion.
     */
    private final Context m_applicationContext;
    private final AMClientDependencies m_clientDependencies;

    /**
     * Subclassed in the constructor so each change the caches report is forwarded to
     * notifyListeners; it shares the logon mutex with this object.
     */
    private final TokenCaches m_tokenCaches;
    private final OperationCancellerFactory m_operationCancellerFactory;
    private final ConnectivitySupport m_connectivitySupport;
    private final RequestValidator m_RequestValidator;
    /**
     * Holds the priority level for logon calls; log off resets it to Normal.
     */
    private final LogonMutex m_LogonMutex;

    /**
     * Not final because log off swaps in a fresh instance; it is read and replaced only through
     * the synchronized accessors, so other threads see the swap.
     */
    private HttpObjectCache m_httpObjectCache;
    /**
     * Replaceable through setPersistenceManager; the constructor installs the default
     * implementation.
     */
    private StatePersistenceManager m_persistenceManager;

    /**
     * Listeners called on the background executor. This set's monitor also guards
     * m_uiThreadListeners and the lazy creation of m_handler and m_executorService.
     */
    private final Set<AuthMan.Listener> m_listeners = new HashSet<AuthMan.Listener>();
    /**
     * Listeners whose callbacks are posted to the main looper.
     */
    private final Set<AuthMan.Listener> m_uiThreadListeners = new HashSet<AuthMan.Listener>();
    /**
     * Null until the first addListener call that asks for the main looper.
     */
    private Handler m_handler;
    /**
     * Single-thread executor, created on the first background listener, so background callbacks
     * run one at a time in submission order.
     */
    private ExecutorService m_executorService;

    /**
     * Value is in seconds: 60 * 60 * 24 = 86400. Volatile so a value set on one thread is seen by
     * request threads without locking.
     */
    private volatile long m_requestedTokenLifetimeSeconds = 60 * 60 * 24; // start with 24 hour tokens

    /**
     * Built once in the constructor; it is an empty list rather than null when the configuration
     * is null or has no credential or label types.
     */
    private List<Header> m_requirementCapabilityHeaders = null;

    private final AuthManConfiguration m_configuration;

    /**
     * Shared by all instances and built once per process by setStaticTraceVersionString, then
     * appended to trace messages.
     */
    private static String s_Version;


    /**
     * Creates a new AuthManImpl instance.
     * @param applicationContext Usually passed in from the application's onCreate(), this is the application's
     *                           context.  AM keeps a reference to it.
     *                           This must not be null.
     * @param configuration The AuthManConfiguration instance being used for this instance of AM.
     * @param clientDependencies The callback interface implemented by the calling application. Must not be null.
     * @param connectivitySupport AM's interface to the platform's network code.
     */
    public AuthManImpl(Context applicationContext, AuthManConfiguration configuration, AMClientDependencies clientDependencies, ConnectivitySupport connectivitySupport)
    {
        // Runs before the first log line so getTraceVersionString already has a value to print.
        setStaticTraceVersionString(applicationContext);
        Utils.amLog("AuthManImpl ctor. %s", getTraceVersionString());

        Context context = applicationContext;
        
        m_applicationContext = context;
        
        m_clientDependencies = clientDependencies;
        m_connectivitySupport = connectivitySupport;

        m_operationCancellerFactory = new OperationCancellerFactory();
        m_RequestValidator = new RequestValidator();
        m_LogonMutex = new LogonMutex();

        // The anonymous subclass ties cache changes to listener notification; AuthManImpl.this is
        // needed because the override runs inside the cache object.
        m_tokenCaches = new TokenCaches(m_LogonMutex) {
            @Override
            public void onChanged(EnumSet<StateChangeFlags> stateChangeFlags) {
                AuthManImpl.this.notifyListeners(stateChangeFlags);
            }
        };

        // Both helpers receive this object while m_configuration and
        // m_requirementCapabilityHeaders are still unset.
        m_httpObjectCache = new HttpObjectCache(this) ;
        m_persistenceManager = new StatePersistenceManagerImpl(this) ;

        m_configuration = configuration;
        // Capability headers are computed here, once; a configuration that makes header building
        // throw makes this constructor throw too.
        m_requirementCapabilityHeaders = getRequirementHeadersFromConfiguration(configuration);
    }

    /**
     * Only the first call in the process does any work; later instances reuse s_Version. If a
     * resource lookup throws, the failure is logged and the parts not yet read stay UNKNOWN, so
     * s_Version is non-null after this returns.
     */
    private void setStaticTraceVersionString(Context context) {
        if (s_Version == null)
        {
            String buildVersion = "UNKNOWN";
            String perforceChangelist = "UNKNOWN";
            try
            {
                buildVersion = context.getResources().getString(R.string.AUTHMAN_BUILD_VERSION);
                perforceChangelist = context.getResources().getString(R.string.AUTHMAN_PERFORCE_CHANGELIST);
            }
            catch (Exception e)
            {
                Utils.amLog("Failed to get AM version strings: %s", e);
            }
            // Produces text such as " [AM Version X (UNKNOWN)]"; the leading space lets callers
            // append it straight after other log text.
            s_Version = String.format(" [AM Version %s (%s)]",buildVersion,perforceChangelist);
        }
    }

    protected static String getTraceVersionString() {
        return s_Version;
    }

    /**
     * Wraps the caller's parameters in internal parameters and delegates to a TrampolineUrlClient
     * for gatewayUrl; noTouch is passed through unchanged.
     */
    public AMUrl generateTrampolineUrl(AuthManRequestParams params, AMUrl gatewayUrl, boolean noTouch) throws AuthManException {
        Utils.amLog("generateTrampolineUrl");
        final InternalRequestParams requestParams = new InternalRequestParams(this, params, m_applicationContext);

        TrampolineUrlClient client = new TrampolineUrlClient(requestParams, gatewayUrl, noTouch);

        AMUrl trampolineUrl = client.generateTrampolineUrl();

        return trampolineUrl;
    }

    /**
     * Call this method to initialise AM before you start using it.
     *
     * @param doWipe Pass in false to restore AM state from last run.
     *               Pass in true to start with a completely fresh default state.
     */
    public void initialise(boolean doWipe) {
        // Wiping goes through the full log off path with wipeState true, so caches, cookies and
        // VPN files are cleared and persisted state is erased instead of saved.
        if (doWipe) {
            logOffInternal(true);
        } else {
            // Whether anything is restored is decided by the persistence manager.
            getPersistenceManager().restoreStateIfUninitialized();
        }
    }

    /**
     * Each request gets its own internal parameter object built from the caller's parameters; the
     * URI and version string are logged for tracing.
     */
    public AuthManRequest createRequest(HttpRequestBase request, AuthManRequestParams requestParams) throws AuthManException {
        Utils.amLog("createRequest url='%s' %s", request.getURI(), getTraceVersionString());
        return new AuthManRequestImpl(request, createRequestParams(requestParams));
    }

    public AuthManRequest createRequest(HttpRequestBaseProvider requestBaseProvider, AuthManRequestParams requestParams) throws AuthManException
    {
        // The try also covers the inner createRequest, so any exception from the provider or from
        // building the request, an AuthManException included, comes back wrapped as a system
        // error.
        try {
            return createRequest(requestBaseProvider.getRequestBase(), requestParams);
        } catch (Exception e) {
            throw AuthManException.systemError(e,
            		"createRequest failed because the HttpRequestBaseProvider threw an exception.");
        }
    }

    /**
     * Same setup as createRequest, but yields a looping request object.
     */
    public LoopingAuthManRequest createLoopingRequest(HttpRequestBase request, AuthManRequestParams requestParams) throws AuthManException {
        Utils.amLog("createLoopingRequest url='%s' %s", request.getURI(), getTraceVersionString());
        return new LoopingAuthManRequestImpl(request, createRequestParams(requestParams));
    }

    public StoreConnectivitySupport getStoreConnectivitySupport() {
        Utils.amLog("getStoreConnectivitySupport");

        // A new support object is built on every call from the client dependencies and
        // connectivity support; nothing is cached here.
        return new StoreConnectivitySupportImpl(getClientDependencies(), getConnectivitySupport());
    }

    public void onApplicationSuspendTerminate() throws AuthManException {
        // Uses the same save call, with the same flag, as log off and
        // forceSaveTokenCacheToStorage.
        getPersistenceManager().saveStateIfRequired(true) ;
    }

    public void logOff() {
    	// Logs off but keeps persisted state, which is saved rather than wiped.
    	logOffInternal(false);
    }

    /**
     * Log off AM. Does the same job as logOff(), and also optionally wipes the persistent state
     * instead of saving it.
     * @param wipeState True to wipe AM state, False to just log off
     */
    private void logOffInternal(boolean wipeState)
    {
    	Utils.amLog("AuthManImpl.logoff starts. %s", getTraceVersionString());
		try
		{
	    	Utils.amLog("AuthManImpl.logoff notifying requestValidator that logoff is starting");
	    	// Told first so the validator knows a log off is under way before any shared state is
	    	// torn down; notifyLogoffComplete at the end closes that window.
	    	getRequestValidator().notifyLogoffStarting();

	   		Utils.amLog("AuthManImpl.logoff purging caches.");
	        // A new CachePurger over this object is created for the purge.
	        getCachePurger().purgeAll();

	        Utils.amLog("AuthManImpl.logoff deleting VPN config files.");
	        VpnSupportImpl.deleteVPNConfigFiles(getApplicationContext());

	        Utils.amLog("AuthManImpl.logoff resetting HttpObjectCache.");
			// Replacing the HTTP object cache drops the clients, trust managers and contexts it
			// handed out before log off.
			resetHttpObjectCache();

			Utils.amLog("AuthManImpl.logoff clearing cookie store.");
			// getCookieStore reads the jar from the cache created just above, so this clears the
			// new instance's jar.
			getCookieStore().clear();

			Utils.amLog("AuthManImpl.logoff clearing cached network connectivity data.");
			m_connectivitySupport.clearCachedLocations();

			Utils.amLog("AuthManImpl.logoff asking app to clear the WebView session cookies.");
			m_clientDependencies.deleteWebViewSessionCookies();

			Utils.amLog("AuthManImpl.logoff saving persistent state.");
			// The wipe flag decides between erasing the persisted state and saving the now-empty
			// state.
			if (wipeState)
			{
				m_persistenceManager.wipeState();
			}
			else
			{
				m_persistenceManager.saveStateIfRequired(true);
			}

			// Reset priority level to Normal.
			Utils.amLog("AuthManImpl.logoff setting priority level to Normal.");
	        m_LogonMutex.setPriorityLevel(PriorityLevel.Normal);

			Utils.amLog("AuthManImpl.logoff notifying requestValidator that logoff is complete.");
	    	getRequestValidator().notifyLogoffComplete();
		}
		catch (Throwable e)
		{
			Utils.amLog("AuthManImpl.logoff caught: %s %s", e.getClass().getCanonicalName(), e.getMessage());
			// If any step throws, the later steps, notifyLogoffComplete included, are skipped; the
			// throwable is logged and rethrown unchanged, and the finally block still logs the
			// end.
			throw e;
		}
        finally
        {
        	Utils.amLog("AuthManImpl.logoff finishes");
        }
    }

    public void cancelAllCalls() {
        Utils.amLog("cancelAllCalls");
        // Cancels every operation currently tracked by the shared canceller factory.
        getOperationCancellerFactory().cancelAllCurrentOperations();
    }

    public AuthMan.LogonStatus getCachedLogonStatusForStore(String storeId) {
        Utils.amLog("getCachedLogonStatusForStore %s", getTraceVersionString());
        // Delegates to LogonStatusHelper with this object as the source of caches and
        // dependencies.
        return LogonStatusHelper.getCachedLogonStatusForStore(this, storeId);
    }

    public AuthMan.LogonStatus getCachedLogonStatusForStore(String storeId, Route.Connectivity connectivity) {
        Utils.amLog("getCachedLogonStatusForStore %s", getTraceVersionString());
        return LogonStatusHelper.getCachedLogonStatusForStore(this, storeId, connectivity);
    }

    public AuthMan.LogonStatus verifyLogonStatusForStore(String storeId) {
        Utils.amLog("verifyLogonStatusForStore %s", getTraceVersionString());
        // This object fills two parameters of the helper.
        return LogonStatusHelper.verifyLogonStatusForStore(this, this, storeId);
    }

    public AuthMan.AgAuthData getGatewayAuthDataForStore(String storeId, Boolean allowLogon, Boolean allowUI) throws AuthManException {
		// Builds request parameters from the three arguments and reuses the parameter-based
		// overload; the Boolean values are passed on as given.
		AuthManRequestParams requestParams = new AuthManRequestParams();
		requestParams.setStoreId(storeId);
		requestParams.setAllowLogon(allowLogon);
		requestParams.setAllowUI(allowUI);

    	return getGatewayAuthDataForStore(requestParams);
    }

    /**
     * Three outcomes: a store without a preferred gateway gets empty auth data; a session found or
     * created gives session data plus the workspace token; otherwise the data names only the
     * preferred gateway.
     */
    public AuthMan.AgAuthData getGatewayAuthDataForStore(AuthManRequestParams requestParams) throws AuthManException {
        Utils.amLog("getGatewayAuthDataForStore");

        AgSession agSession = null;

        String storeId = requestParams.getStoreId();
    	
        GatewayInfo preferredGateway = getClientDependencies().getStore(storeId).getPreferredGateway();
        if (preferredGateway != null) {

            // Only the first cached session for the store is used; a new logon is tried only when
            // none is cached and the caller allows logon.
            agSession = getTokenCaches().getFirstAgSessionByStoreId(storeId);
            if (agSession == null && requestParams.allowLogon()) {
                // allow logon to the gateway session

                InternalRequestParams internalRequestParams = new InternalRequestParams(this, requestParams, m_applicationContext);

                SessionCreator sessionCreator = new SessionCreator(internalRequestParams);
                Gateway gw = Gateway.create(preferredGateway);
                // Any AuthManException from logging on to the gateway propagates to the caller.
                agSession = sessionCreator.retrieveCachedSessionOrLogOnToGateway(gw);
            }

            //get a token for this store and put it into the auth data
            List<TokenData> tokens = getTokenCaches().getTokensForStore(storeId);
            String workspaceToken = null;
            // The first primary token for the store becomes the workspace token; with no tokens it
            // stays null and session data is returned without one.
            if (tokens != null && tokens.size() > 0) {
                workspaceToken = tokens.get(0).getTokenValue().getTokenString();
            }

            // We have succeeded in obtaining an existing session OR logging on
            if (agSession != null)
            {
                return new AgAuthDataImpl(agSession, workspaceToken);
            }
            else {
                return new AgAuthDataImpl(preferredGateway);
            }
        }
        else {
            // The store has no preferred gateway
            return new AgAuthDataImpl();
        }
    }

    public void notifyAGSessionExpired(String storeId) {
        Utils.amLog("notifyAGSessionExpired");
        AgSession agSession = getTokenCaches().notifyAGSessionExpired(storeId);
        // When the caches hand back a session, its VPN configuration file is deleted; a null
        // result leaves nothing to delete.
        if (agSession != null) {
            agSession.deleteVPNConfigurationFile() ;
        }
    }


    public GatewayInfo detectGateway(String url, AuthManRequestParams requestParams) throws AuthManException {
        Utils.amLog("detectGateway  %s", getTraceVersionString());
        // Only AuthManException is caught: the url is added as context for diagnostics and the
        // same exception object is rethrown.
        try {
            InternalRequestParams internalRequestParams = createRequestParams(requestParams);
            ServerProbe serverProbe = new ServerProbe(internalRequestParams, url) ;
            return serverProbe.detectGateway();
        } catch (AuthManException authManException) {
            authManException.addInfo("During AuthManImpl.detectGateway url='%s'", url);
            Utils.amLog("detectGateway rethrowing exception '%s'", authManException);
            throw authManException;
        }
    }

    // accessors
    public TokenCaches getTokenCaches() {
        return m_tokenCaches;
    }

    public AMClientDependencies getClientDependencies() {
        return m_clientDependencies;
    }

    public HttpClientWrapper getHttpClient(AMUrl url, ServerCertValidator serverCertValidator, KeyManager keyManager, boolean reuse) throws AuthManException {
        HttpClientWrapper result;
        // Reuse needs both the caller's request and the global caching setting; otherwise a fresh
        // client is built.
        if (reuse && AuthSettings.isHttpClientCachingEnabled()) {
            result = getHttpObjectCache().getHttpClient(url, serverCertValidator, keyManager);
        } else {
            // The uncached path builds a trust manager bound to the URL's host and port and asks
            // the client dependencies for a new HttpClient; nothing is stored, so each call gets a
            // separate client.
            final X509TrustManager trustManager = HttpObjectBuilder.createTrustManager(serverCertValidator, url.getHostName(), url.getPort());
            final HttpClient httpClient = m_clientDependencies.createHttpClient(trustManager, keyManager, 0, 0, true, false, true, null, null);
            result = new HttpClientWrapper(httpClient, keyManager);
        }
        return result;
    }

    public X509TrustManager getTrustManager(AMUrl url, ServerCertValidator serverCertValidator) {
        // Trust managers always come from the current HTTP object cache.
        return getHttpObjectCache().getTrustManager(url, serverCertValidator);
    }

    /**
     * Synchronized with resetHttpObjectCache so callers read the field under the same lock that
     * log off uses to replace it.
     */
    private synchronized HttpObjectCache getHttpObjectCache() {
        return m_httpObjectCache;
    }

    private  synchronized void resetHttpObjectCache() {
        m_httpObjectCache = new HttpObjectCache(this);
    }

    public HttpContext getHttpContext(AMUrl url, ServerCertValidator serverCertValidator, KeyManager keyManager) {
        return getHttpObjectCache().getHttpContext(url, serverCertValidator, keyManager);
    }

    public List<Header> getRequirementCapabilityHeaders() {
        return m_requirementCapabilityHeaders;
    }

    /**
     * Each non-null type array is sorted and joined into one header, credential types first, so
     * the same set of types yields the same header value whatever order the client supplied.
     * Example: label types {"b","a"} are sorted to {"a","b"} before joining.
     */
    private static List<Header> getRequirementHeadersFromConfiguration(AuthManConfiguration configuration)
    {
        List<Header> headers = new ArrayList<Header>();

        if (configuration != null)
        {
            try
            {
                String[] credentialTypes = configuration.getCredentialTypes();
                if (credentialTypes != null) {
                    Arrays.sort(credentialTypes); // Call sort as the client may have added them in any old order.
                    final String credentialsValue = Utils.makeLowerCaseCommaSeparatedList(credentialTypes);
                    final Header credentialsHeader = new BasicHeader("X-Citrix-AM-CredentialTypes", credentialsValue);
                    headers.add(credentialsHeader);
                    Utils.amLog("getRequirementHeadersFromConfiguration: Credentials header is: %s", credentialsHeader);
                }

                String[] labelTypes = configuration.getLabelTypes();
                if (labelTypes != null) {
                    Arrays.sort(labelTypes); // Call sort as the client may have added them in any old order.
                    final String labelsValue = Utils.makeLowerCaseCommaSeparatedList(labelTypes);
                    final Header labelsHeader = new BasicHeader("X-Citrix-AM-LabelTypes", labelsValue);
                    headers.add(labelsHeader);
                    Utils.amLog("getRequirementHeadersFromConfiguration: Labels header is: %s", labelsHeader);
                }
            } catch (Throwable ignore) {
                // Failures are logged as a warning and rethrown, which makes the constructor fail.
                Utils.amWarn("An exception occurred while trying to create the credential and label headers from the configuration (%s)", ignore);
                throw ignore;
            }
        }
        return headers;
    }

    public ConnectivitySupport getConnectivitySupport() {
        return m_connectivitySupport;
    }

    private CachePurger getCachePurger() {
        // A new purger is built over this object on each call.
        return new CachePurger(this);
    }

    public VpnSupport getVpnSupport(final String storeId) {
        // A new VPN support object for the given store is built on each call.
        return new VpnSupportImpl(m_applicationContext, m_clientDependencies, storeId);
    }

    public Context getApplicationContext() {
        return m_applicationContext;
    }

    public FancyCookieStore getCookieStore() {
        // The cookie jar belongs to the current HTTP object cache, so once log off replaces the
        // cache this returns a different jar.
        return getHttpObjectCache().getGlobalCookieJar();
    }

    public void setPersistenceManager(StatePersistenceManager persistenceManager) {
        // The new manager is used by every later save, restore and wipe, including those during
        // log off.
        m_persistenceManager = persistenceManager;
    }

    public StatePersistenceManager getPersistenceManager() {
        return m_persistenceManager;
    }

    /**
     * Shared by createRequest, createLoopingRequest and detectGateway; a failure building the
     * internal parameters surfaces as SystemException.
     */
    private InternalRequestParams createRequestParams(AuthManRequestParams params) throws SystemException {
        return new InternalRequestParams(this, params, m_applicationContext);
    }

    /**
     * Sets the Priority Level for AM logon calls.
     * @param priorityLevel The new priority level to set.
     */
    public void setPriorityLevel(PriorityLevel priorityLevel) {
        Utils.amLog("setPriorityLevel");
        // Stored in the logon mutex, which log off resets to Normal.
        m_LogonMutex.setPriorityLevel(priorityLevel);
    }

    /**
     * Gets the Priority Level for AM logon calls.
     * @return The current priority level for AM logons.
     */
    public PriorityLevel getPriorityLevel() {
        return m_LogonMutex.getPriorityLevel();
    }

    public void setMigrationData(MigrationData migrationData) throws AuthManException {
        Utils.amLog("setMigrationData");
        // Migration data is kept in the token caches, not in this object.
        getTokenCaches().setMigrationData(migrationData);
    }

    public MigrationData getMigrationData() {
        Utils.amLog("getMigrationData");
        return getTokenCaches().getMigrationData();
    }

    public RequestValidator getRequestValidator() {
        return m_RequestValidator;
    }

    public OperationCancellerFactory getOperationCancellerFactory() {
        return m_operationCancellerFactory;
    }

    public CitrixAGBasicPreference getCitrixAGBasicPreference() {
        // Read from the configuration on each call; no copy is kept here.
        return m_configuration.getCitrixAGBasicPreference();
    }

    /**
     * Each call puts the listener in one set chosen by runOnMainLooper and creates that set's
     * dispatcher inside the lock, so a non-empty set always has its dispatcher, which
     * notifyListeners relies on. Adding the same listener to the same set twice has no effect.
     */
    public void addListener(AuthMan.Listener listener, boolean runOnMainLooper) {
        synchronized (m_listeners) {
            if (runOnMainLooper) {
                if (m_handler == null) {
                    m_handler = new Handler(Looper.getMainLooper());
                }
                m_uiThreadListeners.add(listener);
            } else {
                if (m_executorService == null) {
                    m_executorService = Executors.newSingleThreadExecutor();
                }
                m_listeners.add(listener);
            }
        }
    }

    /**
     * Removes from both sets, so callers need not remember which thread they registered for; the
     * dispatchers are kept.
     */
    public void removeListener(AuthMan.Listener listener) {
        synchronized (m_listeners) {
            m_listeners.remove(listener);
            m_uiThreadListeners.remove(listener);
        }
    }

    public void setRequestTokenLifespan(long requestedTokenLifetime) throws BadArgumentException {
        // Zero and negative lifetimes are rejected, so the stored value stays positive.
        if (requestedTokenLifetime <= 0) {
            throw AuthManException.badArgument("Cannot set zero or negative request token time");
        }
        m_requestedTokenLifetimeSeconds = requestedTokenLifetime;
    }

    public long getRequestTokenLifespan() {
        return m_requestedTokenLifetimeSeconds;
    }

    /**
     * Copies both sets under the lock and dispatches outside it, so listeners can add or remove
     * themselves during a callback without affecting this notification. A listener registered in
     * both sets is called twice.
     */
    private void notifyListeners(final EnumSet<AuthMan.StateChangeFlags> stateChangeFlags) {
        final List<AuthMan.Listener> listeners;
        final List<AuthMan.Listener> uiListeners;
        synchronized (m_listeners) {
            listeners = new ArrayList<AuthMan.Listener>(m_listeners);
            uiListeners = new ArrayList<AuthMan.Listener>(m_uiThreadListeners);
        }
        // The size checks also keep the lazily created executor and handler from being used before
        // they exist.
        if (listeners.size() > 0) {
            callListenersOnThread(listeners, stateChangeFlags);
        }
        if (uiListeners.size() > 0) {
            callListenersOnUiThread(uiListeners, stateChangeFlags);
        }
    }

    private void callListenersOnThread(final List<AuthMan.Listener> listeners, final EnumSet<AuthMan.StateChangeFlags> stateChangeFlags) {
        // Each notification is one task on the single-thread executor, so background listeners get
        // notifications in the order they were submitted.
        m_executorService.execute(new Runnable() {
            public void run() {
                callListeners(listeners, stateChangeFlags);
            }
        });
    }

    private void callListenersOnUiThread(final List<AuthMan.Listener> listeners, final EnumSet<AuthMan.StateChangeFlags> stateChangeFlags) {
        // Posted to the main looper, so the callbacks run later on the UI thread, not on the
        // caller's thread.
        m_handler.post(new Runnable() {
            public void run() {
                callListeners(listeners, stateChangeFlags);
            }
        });
    }

    /**
     * Each callback's Throwable is caught and logged as a warning, so one failing listener does
     * not stop the rest of the list.
     */
    private void callListeners(final List<AuthMan.Listener> listeners, final EnumSet<AuthMan.StateChangeFlags> stateChangeFlags) {
        for (AuthMan.Listener listener : listeners) {
            try {
                listener.onAuthStateChange(this, stateChangeFlags);
            } catch (Throwable ignore) {
                Utils.amWarn("An exception occurred during the onAuthStateChange callbacks (%s)", ignore);
            }
        }
    }

    /**
     * The primary token is the first entry of the store's token list, or null when it is empty;
     * each secondary token's string is copied in list order into an array that is empty, not null,
     * when there are none.
     */
    public AuthMan.AgAuthTokensForStore getAuthTokensForStore(String storeId) throws AuthManException
    {
        Utils.amLog("getAuthTokensForStore");

        final String primaryToken;

        // Retrieve primary token
        List<TokenData> tokens = getTokenCaches().getTokensForStore(storeId);
        if (tokens.isEmpty())
            primaryToken = null;
        else
            primaryToken = tokens.get(0).getTokenValue().getTokenString();

        // Retrieve secondary tokens
        final List<String> secondaryTokensList = new ArrayList<String>();
        final List<TokenData> secondaryTokensData = getTokenCaches().getSecondaryTokensForStore(storeId);
        if (!secondaryTokensData.isEmpty())
        {
            for (int i = 0; i < secondaryTokensData.size(); i++) {
                secondaryTokensList.add(secondaryTokensData.get(i).getTokenValue().getTokenString());
            }
        }
        // The values are captured now, so the returned object is a snapshot and does not follow
        // later cache changes.
        final String[] secondaryTokens = secondaryTokensList.toArray(new String[secondaryTokensList.size()]);

        // Return tokens
        return new AuthMan.AgAuthTokensForStore()
        {
            public String getPrimaryAuthToken() {
                return primaryToken;
            }

            public String[] getSecondaryAuthTokens() {
                return secondaryTokens;
            }
        };
    }

    /**
     * Takes the first primary token's service realm, splits it on dots and needs at least four
     * parts; the third part is returned. Example: "w.x.y.z" gives "y", while "x.y.z" has only
     * three parts and gives null.
     */
    public String getAthenaAuthDomain(String storeId) throws AuthManException
    {
        Utils.amLog("getAthenaAuthDomain");

        final String athenaAuthDomain;

        // Find the athena auth domain from the service realm
        List<TokenData> tokens = getTokenCaches().getTokensForStore(storeId);
        if (tokens.isEmpty())
        {
             return null;
        }
        String serviceRealm = tokens.get(0).getServiceRealm();
        if (serviceRealm == null || serviceRealm.isEmpty())
        {
            Utils.amLog("getAthenaAuthDomain : Service Realm not present for storeid:" + storeId);
            return null;
        }
        // The dot is escaped because split takes a regular expression, in which an unescaped dot
        // matches any character.
        String[] realmSplit = serviceRealm.split("\\.");
        if (realmSplit == null || realmSplit.length <= 3)
        {
        	Utils.amLog("getAthenaAuthDomain : Service Realm does not have sufficient fields for storeid:" + storeId);
        	return null;
        }
        athenaAuthDomain = realmSplit[2];
        return athenaAuthDomain;
    }

    @Override
    public String getSecondaryToken(String storeId, String serviceUrl) throws AuthManException 
    {
    	Utils.amLog("getSecondaryToken");
    	
    	// Check if likely token in token caches
        TokenData tokenData = getTokenCaches().getLikelySecondaryTokenByServiceUrl(new AMUrl(serviceUrl));
        // A likely match found by service URL is returned without looking at the store's tokens.
        if (tokenData != null)
        {
            return tokenData.getTokenValue().getTokenString();
        }
        
        // Check if a token matches the host in the stored server URL for the storeid 
    	List<TokenData> tokens = getTokenCaches().getSecondaryTokensForStore(storeId);
        // Fallback: the first secondary token of the store whose protection scope host equals the
        // service URL's host, ignoring case, so HOST matches host; scheme, port and path are not
        // compared.
        if (tokens == null) return null;

        Iterator<TokenData> itr = tokens.iterator();
    	while (itr.hasNext())
    	{
    		tokenData = itr.next();
    		
    		// Compare the current host with the host from the secondary auth token's prot scope 
    		AMUrl tokenHostUrl = new AMUrl(tokenData.getProtScope().getScheme() + "://" + tokenData.getProtScope().getHostName());
    		AMUrl serviceHostUrl = new AMUrl(serviceUrl);
    		if (!tokenHostUrl.getHostName().equalsIgnoreCase(serviceHostUrl.getHostName()))
    		{
    			continue;
    		}
    		return tokenData.getTokenValue().getTokenString();
    	}
    	return null;
    }
    
    /**
     * Returns the first primary token object itself, not its string, or null when the store has
     * none.
     */
    @Override
    public TokenData getAthenaPrimaryTokenForMigration(String storeId) throws AuthManException
    {
    	Utils.amLog("getAthenaPrimaryTokenForMigration");
    	
        final TokenData athenaPrimaryToken;
        
        // Tokens
        List<TokenData> primaryTokens = getTokenCaches().getTokensForStore(storeId);
        if (primaryTokens.isEmpty())
        {
        	// No token for store
        	return null;
        }
		athenaPrimaryToken = primaryTokens.get(0);
        
        // Return primary token
        return athenaPrimaryToken;
    }

    @Override
    public void setForeignPrimaryToken(TokenData token) throws AuthManException
    {
    	Utils.amLog("setForeignPrimaryToken");
    	// The token is stored through the token caches, whose change notification reaches the
    	// listeners.
    	m_tokenCaches.setForeignPrimaryToken(token);
    }

    @Override
    public void forceSaveTokenCacheToStorage()
    {
    	Utils.amLog("forceSaveTokenCacheToStorage");
    	// Uses the same save call as suspend and log off.
    	getPersistenceManager().saveStateIfRequired(true);
    }
}
