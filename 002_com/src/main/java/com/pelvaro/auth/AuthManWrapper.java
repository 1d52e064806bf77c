/*
 * Forwards every AuthMan call unchanged to a delegate given at construction, passing its results
 * and exceptions back as they are. Subclasses can override single methods and reach the original
 * through the protected m_am field, while the other methods keep forwarding. The wrapper adds no
 * state or checks of its own.
 */
package com.pelvaro.auth;

import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.exceptions.BadArgumentException;
import com.pelvaro.auth.impl.TokenData;

import org.apache.http.client.methods.HttpRequestBase;

public class AuthManWrapper implements AuthMan {
    /**
     * The field is final, so the delegate stays the same for the wrapper's lifetime. It is not
     * checked for null, so a null delegate fails with NullPointerException on the first forwarded
     * call.
     */
    protected final AuthMan m_am;
    public AuthManWrapper(AuthMan authman) {
        m_am = authman;
    }

    /**
     * No order between initialise and other calls is enforced here; the wrapper forwards each call
     * as it comes.
     */
    @Override
    public void initialise(boolean initialiseForPotentialForeignPrimary) {
        m_am.initialise(initialiseForPotentialForeignPrimary);
    }

    @Override
    public AMUrl generateTrampolineUrl(AuthManRequestParams reqParams, AMUrl xpsUrl, boolean refetch) throws AuthManException {
        return m_am.generateTrampolineUrl(reqParams, xpsUrl, refetch);
    }

    /**
     * Both createRequest overloads and createLoopingRequest return the delegate's request object
     * directly, so the wrapper takes no part in how a request runs.
     */
    @Override
    public AuthManRequest createRequest(HttpRequestBase httpRequest, AuthManRequestParams callParams) throws AuthManException {
        return m_am.createRequest(httpRequest, callParams);
    }

    @Override
    public AuthManRequest createRequest(HttpRequestBaseProvider httpRequestProvider, AuthManRequestParams callParams) throws AuthManException {
        return m_am.createRequest(httpRequestProvider, callParams);
    }

    @Override
    public LoopingAuthManRequest createLoopingRequest(HttpRequestBase httpRequest, AuthManRequestParams callParams) throws AuthManException {
        return m_am.createLoopingRequest(httpRequest, callParams);
    }

    @Override
    public StoreConnectivitySupport getStoreConnectivitySupport() {
        return m_am.getStoreConnectivitySupport();
    }

    @Override
    public void onApplicationSuspendTerminate() throws AuthManException {
        m_am.onApplicationSuspendTerminate();
    }

    /**
     * Overriding logOff in a subclass affects only calls made through this wrapper; code holding
     * the delegate directly still reaches the delegate's own logOff.
     */
    @Override
    public void logOff() {
        m_am.logOff();
    }

    @Override
    public void cancelAllCalls() {
        m_am.cancelAllCalls();
    }

    /**
     * Each getCachedLogonStatusForStore overload forwards to the matching overload on the
     * delegate, so the one-argument form does not choose a connectivity value here.
     */
    @Override
    public LogonStatus getCachedLogonStatusForStore(String originUri) {
        return m_am.getCachedLogonStatusForStore(originUri);
    }

    @Override
    public LogonStatus verifyLogonStatusForStore(String originUri) {
        return m_am.verifyLogonStatusForStore(originUri);
    }

    @Override
    public LogonStatus getCachedLogonStatusForStore(String originUri, Route.Connectivity connectivity) {
        return m_am.getCachedLogonStatusForStore(originUri, connectivity);
    }

    @Override
    public AgAuthData getGatewayAuthDataForStore(String url, Boolean allowLogon, Boolean allowUI) throws AuthManException {
        return m_am.getGatewayAuthDataForStore(url, allowLogon, allowUI);
    }

    @Override
    public AgAuthData getGatewayAuthDataForStore(AuthManRequestParams requestParams) throws AuthManException {
        return m_am.getGatewayAuthDataForStore(requestParams);
    }

    @Override
    public void notifyAGSessionExpired(String storeUrl) {
        m_am.notifyAGSessionExpired(storeUrl);
    }

    @Override
    public GatewayInfo detectGateway(String gatewayUrl, AuthManRequestParams params) throws AuthManException {
        return m_am.detectGateway(gatewayUrl, params);
    }

    /**
     * The listener is handed to the delegate itself, so the delegate, not the wrapper, decides
     * which AuthMan instance is passed to onAuthStateChange.
     */
    @Override
    public void addListener(Listener listener, boolean callCallbackNow) {
        m_am.addListener(listener, callCallbackNow);
    }

    @Override
    public void removeListener(Listener listener) {
        m_am.removeListener(listener);
    }

    /**
     * Only the delegate stores the priority. The wrapper keeps no copy, so getPriorityLevel always
     * reports the delegate's value.
     */
    @Override
    public void setPriorityLevel(PriorityLevel priorityLevel) {
        m_am.setPriorityLevel(priorityLevel);
    }

    @Override
    public PriorityLevel getPriorityLevel() {
        return m_am.getPriorityLevel();
    }

    @Override
    public void setMigrationData(MigrationData migData) throws AuthManException {
        m_am.setMigrationData(migData);
    }

    @Override
    public MigrationData getMigrationData() {
        return m_am.getMigrationData();
    }

    /**
     * A BadArgumentException from the delegate reaches the caller unchanged.
     */
    @Override
    public void setRequestTokenLifespan(long requestTokenLifespan) throws BadArgumentException {
        m_am.setRequestTokenLifespan(requestTokenLifespan);
    }

    @Override
    public long getRequestTokenLifespan() {
        return m_am.getRequestTokenLifespan();
    }

    @Override
    public AgAuthTokensForStore getAuthTokensForStore(String storeId) throws AuthManException {
        return m_am.getAuthTokensForStore(storeId);
    }

    @Override
    public String getAthenaAuthDomain(String storeLocation) throws AuthManException {
        return m_am.getAthenaAuthDomain(storeLocation);
    }

    @Override
    public String getSecondaryToken(String tokenOrigin, String gatewayURL) throws AuthManException {
        return m_am.getSecondaryToken(tokenOrigin, gatewayURL);
    }

    @Override
    public TokenData getAthenaPrimaryTokenForMigration(String storeUrl) throws AuthManException {
        return m_am.getAthenaPrimaryTokenForMigration(storeUrl);
    }

    @Override
    public void setForeignPrimaryToken(TokenData tokenData) throws AuthManException {
        m_am.setForeignPrimaryToken(tokenData);
    }

    /**
     * Any AuthManException the delegate throws reaches the caller unwrapped.
     */
    @Override
    public void forceSaveTokenCacheToStorage() throws AuthManException {
        m_am.forceSaveTokenCacheToStorage();
    }
}
