/*
 * Wraps the caller's AuthManRequestParams for one operation. The constructor resolves the
 * per-store objects once: a two-layer cancel wrapper, the ServerCertValidator, the store
 * configuration and the extra auth headers. As an HttpObjectResolver it pairs a URL with the
 * store's validator and a KeyManager looked up for that URL, and passes them to
 * AuthManDependencies for a client, context or trust manager. getRoute picks a route in a fixed
 * order: the caller's forced route, then a gateway route, then connectivity support with one
 * refresh. It also records whether any KeyManager lookup has returned non-null.
 */
package com.pelvaro.auth.impl;

import android.content.Context;

import com.pelvaro.auth.AMClientDependencies;
import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.AuthManRequestParams;
import com.pelvaro.auth.AuthRequirementsFulfiller;
import com.pelvaro.auth.AuthRequirementsFulfillerParams;
import com.pelvaro.auth.GatewayInfo;
import com.pelvaro.auth.KeyManagerRequestParams;
import com.pelvaro.auth.OperationCanceller;
import com.pelvaro.auth.Route;
import com.pelvaro.auth.ServerCertValidator;
import com.pelvaro.auth.StoreConfiguration;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.exceptions.SystemException;

import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.KeyManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.protocol.HttpContext;

// Decorates AuthManRequestParams and caches objects derived from them.
public class InternalRequestParams implements HttpObjectResolver {

    /**
     * Starts false, becomes true the first time a KeyManager lookup returns non-null, and never
     * goes back to false.
     */
    private boolean m_hasKeyManager = false;
    /**
     * The caller's canceller, wrapped first by the canceller factory and then by the request
     * validator.
     */
    private final OperationCanceller m_OperationCanceller; // decorated OperationCanceller

    private final AuthManDependencies m_authManDependencies;
    private final AuthManRequestParams m_callerRequestParams;
    private final ServerCertValidator m_ServerCertValidator;
    private final StoreConfiguration m_cachedStore;


    private final Map<String, String> m_extraAuthHeaders;

    private Context m_context;

    public InternalRequestParams(final AuthManDependencies authManDependencies, final AuthManRequestParams callerParams, Context context) throws SystemException {

        // The factory wrapper is built first, and the request validator wraps that result, so the
        // validator's layer is outermost.
        final OperationCanceller factoryCanceller = authManDependencies.getOperationCancellerFactory().createWrapOperationCanceller(callerParams.getOperationCanceller());
        m_OperationCanceller = authManDependencies.getRequestValidator().createWrapOperationCanceller(factoryCanceller);
        m_authManDependencies = authManDependencies;
        // getStoreId reads from this stored copy, so this assignment must come before the
        // validator, store and header lookups below.
        m_callerRequestParams = callerParams.copy();
        m_ServerCertValidator = m_authManDependencies.getClientDependencies().getServerCertValidator(getStoreId());
        m_cachedStore = m_authManDependencies.getClientDependencies().getStore(getStoreId());

        final Map<String, String> extraHeaders = getClientDependencies().getExtraHeadersForAuthRequests(getStoreId());
        // A null from the client dependencies becomes an empty TreeMap, so
        // getExtraHeadersForAuthRequests never returns null.
        m_extraAuthHeaders = (extraHeaders == null) ? new TreeMap<String, String>() : extraHeaders;
        m_context = context;
        // Runs last because it reads the store configuration and caller parameters assigned above.
        traceBasicRequestParams();
    }

    public AuthManDependencies getDependencies() {
        return m_authManDependencies;
    }

    public AuthManRequestParams getCallerParams() {
        return m_callerRequestParams;
    }

    public OperationCanceller getOperationCanceller() {
        return m_OperationCanceller;
    }

    /**
     * Checks the wrapped canceller, so a cancel from either wrapper layer or from the caller can
     * abort.
     */
    public void throwIfRequestAborted() throws AuthManException {
        if (m_OperationCanceller.isCancelled()) {
            throw AuthManException.operationAborted(
                    "The AuthManRequestParams OperationCanceller has indicated the operation is to be cancelled.");
        }
    }

    public AMClientDependencies getClientDependencies() {
        return m_authManDependencies.getClientDependencies();
    }

    /**
     * Builds a new fulfiller request on each call from the stored caller params and the wrapped
     * canceller.
     */
    public AuthRequirementsFulfiller getAuthRequirementsFulfiller() throws AuthManException {
        AuthRequirementsFulfillerParams params = new AuthRequirementsFulfillerParams(
                m_callerRequestParams.getStoreId(),
                m_callerRequestParams.allowUI(),
                m_callerRequestParams.getCallerContext(),
                m_OperationCanceller);
        return m_authManDependencies.getAuthRequirementsFulfiller(params);
    }

    public VpnSupport getVpnSupport() {
        return m_authManDependencies.getVpnSupport(getStoreId());
    }

    public ConnectivitySupport getConnectivitySupport() {
        return m_authManDependencies.getConnectivitySupport();
    }

    public TokenCaches getTokenCaches() {
        return m_authManDependencies.getTokenCaches();
    }

    public boolean allowLogon() {
        return m_callerRequestParams.allowLogon();
    }

    public FancyCookieStore getCookieStore() {
        return m_authManDependencies.getCookieStore();
    }

    //
    // HttpObjectResolver
    //

    @Override
    public HttpClientWrapper getHttpClient(final HttpRequestBase request) throws AuthManException {
        // Converts the request URI to an AMUrl so both overloads share one path.
        return getHttpClient(new AMUrl(request.getURI()));
    }

    @Override
    public HttpClientWrapper getHttpClient(final AMUrl url) throws AuthManException {
        final ServerCertValidator serverCertValidator = getServerCertValidator();
        final KeyManager keyManager = getKeyManager(url);
        // Each call looks up the KeyManager again, so it also updates m_hasKeyManager.
        return m_authManDependencies.getHttpClient(url, serverCertValidator, keyManager, true);
    }

    public HttpClientWrapper getFreshUncachedHttpClient(final AMUrl url) throws AuthManException {
        final ServerCertValidator serverCertValidator = getServerCertValidator();
        final KeyManager keyManager = getKeyManager(url);
        // Differs from getHttpClient only in passing false for the last argument instead of true.
        return m_authManDependencies.getHttpClient(url, serverCertValidator, keyManager, false);
    }

    @Override
    public HttpContext getHttpContext(final HttpRequestBase request) throws AuthManException {
        final ServerCertValidator serverCertValidator = getServerCertValidator();
        final AMUrl url = new AMUrl(request.getURI());
        // Both AMUrl objects are built from the same request URI, so the context is keyed on the
        // same URL the KeyManager was looked up for.
        final KeyManager keyManager = getKeyManager(new AMUrl(request.getURI()));
        return m_authManDependencies.getHttpContext(url, serverCertValidator, keyManager);
    }

    @Override
    public HttpContext getHttpContext(final AMUrl url) throws AuthManException {
        final ServerCertValidator serverCertValidator = getServerCertValidator();
        final KeyManager keyManager = getKeyManager(url);
        return m_authManDependencies.getHttpContext(url, serverCertValidator, keyManager);
    }

    /**
     * Uses the store's validator only; no KeyManager lookup happens, so m_hasKeyManager is
     * unchanged.
     */
    @Override
    public X509TrustManager getTrustManager(final AMUrl url) throws AuthManException {
        final ServerCertValidator serverCertValidator = getServerCertValidator();
        return m_authManDependencies.getTrustManager(url, serverCertValidator);
    }

    public ServerCertValidator getServerCertValidator() throws AuthManException {
        return m_ServerCertValidator;
    }

    public String getStoreId() {
        return m_callerRequestParams.getStoreId();
    }

    public StoreConfiguration getStore() throws AuthManException{
    	 return m_cachedStore;
    }

    public boolean hasAKeyManager() {
        return m_hasKeyManager;
    }    

    public KeyManager getKeyManager(final AMUrl url) throws AuthManException {
        return getKeyManager(url, false);
    }

    /**
     * No result is cached here: every call asks the client dependencies again with the store id,
     * URL, caller context and wrapped canceller, so one request resolved for both client and
     * context does two lookups.
     */
    public KeyManager getKeyManager(final AMUrl url, boolean isUserAction) throws AuthManException {
        KeyManagerRequestParams klmRequestParams = 
        	new KeyManagerRequestParams(getStoreId(), isUserAction, url.toURL(), getCallerParams().getCallerContext(), m_OperationCanceller);
        KeyManager keyManager = m_authManDependencies.getClientDependencies().getKeyManager(klmRequestParams);
        m_hasKeyManager = m_hasKeyManager || keyManager != null;
        return keyManager;
    }

    public Map<String, String> getExtraHeadersForAuthRequests() {
        return m_extraAuthHeaders;
    }

    /**
     * A forced route wins; without one, a gateway yields Route.viaGateway(gateway); with neither,
     * connectivity support is asked. For example no forced route plus a non-null gateway never
     * touches connectivity support.
     */
    public Route getRoute() throws AuthManException {
        Route forcedRoute = m_callerRequestParams.getForcedRoute();

        if (forcedRoute == null) {
            final GatewayInfo gateway = m_callerRequestParams.getGatewayForOnGatewayResourceRequest();
            if (gateway != null) {
                forcedRoute = Route.viaGateway(gateway);
            }
            else {
                forcedRoute = getRouteWithNetworkUpdateIfNecessary();
            }
        }

        Utils.msg("InternalRequestParams.getRoute for Store '%s' returns %s", getStoreId(), forcedRoute);
        return forcedRoute;
    }

    /**
     * Logging only; any exception while building the trace is caught here, so tracing cannot make
     * the constructor fail.
     */
    public void traceBasicRequestParams() {
    	try {
	    	StoreConfiguration storeConfiguration = getStore();
	    	 final GatewayInfo gateway = getCallerParams().getGatewayForOnGatewayResourceRequest();
	    	 String onGatewayRequestString = gateway != null ? gateway.toString() : null;
	    	 Route forcedRoute = getCallerParams().getForcedRoute();
	    	 String forcedRouteString = forcedRoute != null ? forcedRoute.toString() : null;
	    	 
	    	Utils.amLog("InternalRequestParams: BasicParams (%s) On-Gateway Request(%s) Forced Route(%s) Priority(%s)",storeConfiguration,onGatewayRequestString,forcedRouteString,getCallerParams().getPriorityLevel());
    	} catch (Exception e) {
    		
    	}      
    }
    
    /**
     * Asks once, and on null asks connectivity support to update the store's location, passing the
     * wrapped canceller, and then asks again; a second null fails with noConnectivity.
     */
    private Route getRouteWithNetworkUpdateIfNecessary() throws AuthManException {
        final ConnectivitySupport connectivitySupport = getConnectivitySupport();
        StoreConfiguration store = getStore();

        Route route = connectivitySupport.getRouteForResource(store);
        if (route == null) {
            // ask ConnectivitySupport to go acquire RouteInfo
            connectivitySupport.updateLocationForStore(store, m_OperationCanceller);
            route = connectivitySupport.getRouteForResource(store);
        }

        if (route == null) {
            throw AuthManException.noConnectivity("Could not get a route from ConnectivitySupport");
        }

        return route;
    }

	/**
	 * Returns the Android Context given to the constructor, unchanged.
	 */
	public Context getContext() {
		
		return m_context;
	}

}
