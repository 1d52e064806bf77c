/*
 * Declares the public contract for authenticated requests against stores and gateways. It covers
 * setup, state-change listeners, request creation, logon-state queries, token and gateway data
 * lookups, and token lifespan and migration settings. The interface holds no state: AuthManFactory
 * returns an implementation, and AuthManWrapper forwards each call to one. Methods that declare
 * AuthManException report their errors as that type. logOff, cancelAllCalls, the listener methods
 * and the logon-status queries declare no checked exceptions.
 */
package com.pelvaro.auth;

import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.exceptions.BadArgumentException;
import com.pelvaro.auth.impl.TokenData;

import java.util.EnumSet;

import org.apache.http.client.methods.HttpRequestBase;

public interface AuthMan {

	/**
	 * These flags are passed to Listener.onAuthStateChange as an EnumSet, so one callback can
	 * report several changes at once.
	 */
	static public enum StateChangeFlags {
		PrimaryTokenAdded,
		GatewaySessionAdded,
		PrimaryTokenAdded_ForForeignPrimaryImport,
		PrimaryTokenUpdated_ForForeignPrimaryImport,
	}

    /**
     * Result of the logon-status queries; ServerUnreachable is a third outcome besides logged on
     * and logged off.
     */
    public static enum LogonStatus {
    	LoggedOff,
    	LoggedOn,
    	ServerUnreachable,
    }

	//
	// Miscellaneous
	//

    public void initialise(boolean initialiseForPotentialForeignPrimary);

    public PriorityLevel getPriorityLevel();

	/**
	 * The callback receives the AuthMan that changed, so one listener can serve several instances.
	 */
	public interface Listener {
		void onAuthStateChange(AuthMan am, EnumSet<StateChangeFlags> changeSet);
	}

	public void addListener(Listener listener, boolean callCallbackNow);

	public void removeListener(Listener listener);

    public void setMigrationData(MigrationData migData) throws AuthManException;

    public MigrationData getMigrationData();

    //
    // Trampoline
    //

    public AMUrl generateTrampolineUrl(AuthManRequestParams reqParams, AMUrl xpsUrl, boolean refetch) throws AuthManException;

    //
    // Application requests
    //

    public void setPriorityLevel(PriorityLevel priorityLevel);

    /**
     * The two overloads take either a ready HttpRequestBase or an HttpRequestBaseProvider, and
     * both return an AuthManRequest built with the given call params.
     */
    public AuthManRequest createRequest(HttpRequestBase httpRequest, AuthManRequestParams callParams) throws AuthManException;

    public AuthManRequest createRequest(HttpRequestBaseProvider httpRequestProvider, AuthManRequestParams callParams) throws AuthManException;

    public LoopingAuthManRequest createLoopingRequest(HttpRequestBase httpRequest, AuthManRequestParams callParams) throws AuthManException;

    StoreConnectivitySupport getStoreConnectivitySupport();

    void onApplicationSuspendTerminate() throws AuthManException;

    public void logOff();

    public void cancelAllCalls();

    public AgAuthTokensForStore getAuthTokensForStore(String storeId) throws AuthManException;


    /**
     * Retrieves the authentication domain name for the given store.
     *
     * @param storeLocation Store URL
     * @return domain name
     * @throws AuthManException - If there is an Authman specific error
     */

    String getAthenaAuthDomain(String storeLocation) throws AuthManException;

    /**
     * Retrieves the secondary token for the given token origin and gateway.
     * @param tokenOrigin
     * @param gatewayURL
     * @return secondary token
     **/
    public String getSecondaryToken(String tokenOrigin, String gatewayURL) throws AuthManException;

	/**
	 * The overloads differ only by the extra Route.Connectivity argument;
	 * verifyLogonStatusForStore takes the same origin string but is a separate query.
	 */
	public LogonStatus getCachedLogonStatusForStore(String originUri);

	public LogonStatus verifyLogonStatusForStore(String originUri);

	public LogonStatus getCachedLogonStatusForStore(String originUri, Route.Connectivity connectivity);

    public long getRequestTokenLifespan();

    /**
     * Allows the host app to set the request token lifespan.
     * @param requestTokenLifespan request token lifespan set by the host app
     * @throws BadArgumentException if the value is not accepted
     */
    public void setRequestTokenLifespan(long requestTokenLifespan) throws BadArgumentException;


    TokenData getAthenaPrimaryTokenForMigration(String originUri) throws AuthManException;
    void setForeignPrimaryToken(TokenData tokenData) throws AuthManException;

    /**
     * Two ways to ask for gateway data: a store URL with separate Boolean flags, or an
     * AuthManRequestParams that carries the same kind of settings.
     */
    AgAuthData getGatewayAuthDataForStore(String url, Boolean allowLogon, Boolean allowUI) throws AuthManException;

    AgAuthData getGatewayAuthDataForStore(AuthManRequestParams requestParams) throws AuthManException;

    void notifyAGSessionExpired(String storeUrl);

    GatewayInfo detectGateway(String gatewayUrl, AuthManRequestParams params) throws AuthManException;

    void forceSaveTokenCacheToStorage() throws AuthManException;

    /**
     * Gateway authentication results returned by getGatewayAuthDataForStore: a token, a session
     * cookie, gateway info and VPN settings.
     */
    public static interface AgAuthData {
        public String getAuthToken();
        public String getSessionCookie();
        public GatewayInfo getGatewayInfo();

        public boolean isVpnCapable();
        public String  getVpnConfigFileLocation();

        public String getLegacySetClientResponseBody();


    }

    /**
     * Tokens for one store: a single primary token and an array of secondary ones.
     */
    public static interface AgAuthTokensForStore {
        String getPrimaryAuthToken();
        String[] getSecondaryAuthTokens();
    }
}
