/*
 * Keeps the authentication caches in one place: gateway sessions, abandoned ("zombie") sessions,
 * primary tokens, secondary tokens and a map from service URLs to protection scopes. The public
 * methods that touch these tables synchronize on this instance. An epoch counter guards the adds.
 * A caller reads getEpoch when a logon starts and passes that value to addPrimaryToken or
 * addAgSession, which refuse the item if removeAllTokensAndSessions or
 * reinitialiseWithPersistentData has bumped the epoch since. Most mutations go through
 * onChangedInternal, which clears the persisted-in-sync flag and calls the onChanged hook;
 * fillInPersistentState and reinitialiseWithPersistentData set the flag again. Migration methods
 * turn sessions and primary tokens into plain structures and back, linking a token to the session
 * that shares its creds family.
 */
package com.pelvaro.auth.impl;

import com.pelvaro.auth.AGSessionMigrationData;
import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.AuthMan;
import com.pelvaro.auth.GatewayInfo;
import com.pelvaro.auth.MigrationData;
import com.pelvaro.auth.PrimaryTokenMigrationData;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.impl.messages.AuthChallenge;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

public class TokenCaches {
    /**
     * Pairs a session's creds family with that session's migration structure. Both migration
     * directions build a list of these pairs so each primary token can be linked to the session it
     * was single-signed-on through.
     */
    private class SessionCredentialFamilyPair {
        public final AGSessionMigrationData agSessionData;
        public final CredsFamily credsFamily;

        SessionCredentialFamilyPair(CredsFamily credsFamily, AGSessionMigrationData agSessionData) {
            this.credsFamily = credsFamily;
            this.agSessionData = agSessionData;
        }
    }
    private AbandonedAgSessionTable m_abandonedAgSessionTable;
    private AgSessionTable m_agSessionTable;
    private LogonMutex m_logonLock;
    /**
     * Starts at 0 and is only ever incremented, by removeAllTokensAndSessions and
     * reinitialiseWithPersistentData, so a logon that captured an older value can never match
     * again.
     */
    private long m_epoch;
    private PrimaryTokenTable m_primaryTokenTable;
    private SecondaryTokenTable m_secondaryTokenTable;
    private UrlToProtScopeMap m_urlToProtScopeMap;
    /**
     * Volatile so isPersistedStateInSync can read it without taking the monitor. It is false after
     * any change reported through onChangedInternal and true again once state is filled in or
     * restored.
     */
    private volatile Boolean m_persistedStateInSync;
    /**
     * Set in the constructor to 30L*24*60*60*1000 = 2,592,000,000 ms. The L keeps the product in
     * long arithmetic; in int it would exceed 2,147,483,647.
     */
    private final long MAXIMUM_ZOMBIE_SESSION_AGE_MILLISECONDS;

    /**
     * Empty change hook that a subclass may override. Every caller reaches it through
     * onChangedInternal from a synchronized method, so it runs while this instance's monitor is
     * held.
     */
    public void onChanged(EnumSet<AuthMan.StateChangeFlags> stateChangeFlags) {
    }

    /**
     * Returned by removeAllTokensAndSessions so the caller can act on each removed session and
     * primary token, for example by logging them off.
     */
    public class RemoveAllTokensAndSessionsResult {
        public List<AgSession> sessionsRemoved;
        public List<TokenData> primaryTokensRemoved;
    }

    /**
     * Returned by removeCredsFamily with whatever the primary table and the session table removed
     * for that family.
     */
    public class RemoveCredsFamilyResult {
        public List<TokenData> primaryTokensRemoved;
        public AgSession sessionRemoved;
    }

    /**
     * EPOCH_CHANGED means a wipe or reload happened after the logon started. ITEM_REJECTED means
     * the item's owning family is no longer present.
     */
    public enum TableAddResult {
        TABLE_ADD_SUCCESS,
        TABLE_ADD_FAILURE_EPOCH_CHANGED,
        TABLE_ADD_FAILURE_ITEM_REJECTED
    }


    /**
     * The epoch starts at 0 and the in-sync flag starts true, because freshly built empty tables
     * have nothing left to persist.
     */
    public TokenCaches(LogonMutex logonLock) {
        this.m_epoch = 0L;
        this.m_agSessionTable = new AgSessionTable();
        this.m_abandonedAgSessionTable = new AbandonedAgSessionTable();
        this.m_primaryTokenTable = new PrimaryTokenTable();
        this.m_secondaryTokenTable = new SecondaryTokenTable();
        this.m_urlToProtScopeMap = new UrlToProtScopeMap();
        this.m_persistedStateInSync = true;
        this.MAXIMUM_ZOMBIE_SESSION_AGE_MILLISECONDS = 30L*24*60*60*1000; // 30 days in ms
        this.m_logonLock = logonLock;
    }

    /**
     * The epoch check runs first, so a logon begun before a wipe is refused even when the token
     * itself would be valid. For example, capturing epoch 3, then removeAllTokensAndSessions
     * moving it to 4, makes this return EPOCH_CHANGED. A token created through gateway SSO is also
     * refused when no gateway session still holds its creds family.
     */
    public synchronized TableAddResult addPrimaryToken(TokenData td, long epochAtStartOfLogon) {
        Utils.amLog("TokenCaches.AddPrimaryToken token=%s epoch=%s", td, epochAtStartOfLogon);
        if (epochAtStartOfLogon != this.m_epoch) {
            Utils.amLog("Wrong epoch - not adding token");
            return TableAddResult.TABLE_ADD_FAILURE_EPOCH_CHANGED;
        }
        if (td.getCreatedUsingGatewaySSO() && !this.m_agSessionTable.hasCredsFamily(td.getCredsFamily())) {
            Utils.amLog("Gateway SSO token's family is extinct - not adding");
            return TableAddResult.TABLE_ADD_FAILURE_ITEM_REJECTED;
        }
        this.m_primaryTokenTable.addToken(td);
        onChangedInternal(AuthMan.StateChangeFlags.PrimaryTokenAdded);
        return TableAddResult.TABLE_ADD_SUCCESS;
    }

    public synchronized TokenData getPrimaryTokenByTokenServiceUrl(AMUrl tokenTerminatorUrl) {
        return this.m_primaryTokenTable.getTokenByTokenServiceUrl(tokenTerminatorUrl);
    }

    /**
     * Secondary tokens of the family are removed before the primary, and only the removed primary
     * is returned. The change hook fires whether or not anything matched.
     */
    public synchronized TokenData removeTokenFamily(TokenFamily unauthnticateTokenFamily) {
        Utils.amLog("TokenData.removeTokenFamily tokenFamily=%s", unauthnticateTokenFamily);
        this.m_secondaryTokenTable.removeTokensByTokenFamily(unauthnticateTokenFamily);
        TokenData primaryToken = this.m_primaryTokenTable.removeTokenByTokenFamily(unauthnticateTokenFamily);
        onChangedInternal();
        return primaryToken;
    }

    /**
     * Removes every secondary token, primary token and gateway session sharing the creds family.
     * The epoch and the zombie session table are left untouched.
     */
    public synchronized RemoveCredsFamilyResult removeCredsFamily(CredsFamily forgetStoreCredsFamily) {
        Utils.amLog("TokenCaches.removeCredsFamily credsFamily=%s", forgetStoreCredsFamily);
        RemoveCredsFamilyResult removeCredsFamilyResult = new RemoveCredsFamilyResult();
        this.m_secondaryTokenTable.removeTokensByCredsFamily(forgetStoreCredsFamily);
        removeCredsFamilyResult.primaryTokensRemoved = this.m_primaryTokenTable.removeTokensByCredsFamily(forgetStoreCredsFamily);
        removeCredsFamilyResult.sessionRemoved = this.m_agSessionTable.removeSessionByCredsFamily(forgetStoreCredsFamily);
        onChangedInternal();
        return removeCredsFamilyResult;
    }

    /**
     * The epoch is bumped before anything is cleared, so a logon still in flight with the old
     * epoch cannot re-add a token or session. The URL hint map is cleared as well; the zombie
     * session table is not.
     */
    public synchronized RemoveAllTokensAndSessionsResult removeAllTokensAndSessions() {
        Utils.amLog("CTokenCaches.removeAllTokensAndSessions");
        this.m_epoch++;
        Utils.amLog("IncrementEpoch new epoch=%s", this.m_epoch);
        RemoveAllTokensAndSessionsResult removeAllTokensAndSessionsResult = new RemoveAllTokensAndSessionsResult();
        this.m_urlToProtScopeMap.removeAllEntries();
        this.m_secondaryTokenTable.removeAllTokens();
        removeAllTokensAndSessionsResult.primaryTokensRemoved = this.m_primaryTokenTable.removeAllTokens();
        removeAllTokensAndSessionsResult.sessionsRemoved = this.m_agSessionTable.removeAllSessions();
        onChangedInternal();
        return removeAllTokensAndSessionsResult;
    }

    /**
     * A secondary token is accepted only when a primary token of the same token family exists. Its
     * creds family is then asserted to be the same object (compared with ==) as the primary's. The
     * change hook fires even when the secondary table's own add reports a failure.
     */
    public synchronized TableAddResult addSecondaryToken(TokenData td) {
        Utils.amLog("TokenCaches.addSecondaryToken token=(%s)", td);
        TokenData primaryToken = this.m_primaryTokenTable.getTokenByTokenFamily(td.getTokenFamily());
        if (primaryToken == null) {
            Utils.amLog("Token's family is extinct - not adding");
            return TableAddResult.TABLE_ADD_FAILURE_ITEM_REJECTED;
        }
        boolean credsFamiliesAreEqual;
        if (primaryToken.getCredsFamily() == td.getCredsFamily()) {
            credsFamiliesAreEqual = true;
        } else {
            credsFamiliesAreEqual = false;
        }
        Utils.amAssert(credsFamiliesAreEqual, "TokenCaches.addSecondaryToken - secondary token creds family did not match that of its primary token");
        TableAddResult addToken = this.m_secondaryTokenTable.addToken(td);
        onChangedInternal();
        return addToken;
    }

    /**
     * The change hook fires whether or not a token with this id was present.
     */
    public synchronized void removeSecondaryTokenById(TokenId id) {
        Utils.amLog("TokenCaches.removeSecondaryTokenById id=(%s)", id);
        this.m_secondaryTokenTable.removeTokenById(id);
        onChangedInternal();
    }

    /**
     * Removing a primary cascades to every secondary token of its token family. Nothing cascades
     * when no primary had this id, but the change hook still fires.
     */
    public synchronized void removePrimaryTokenById(TokenId id) {
        Utils.amLog("TokenCaches.removePrimaryTokenById id=(%s)", id);
        TokenData primaryToken = this.m_primaryTokenTable.removeTokenById(id);
        if (primaryToken != null) {
            this.m_secondaryTokenTable.removeTokensByTokenFamily(primaryToken.getTokenFamily());
        }
        onChangedInternal();
    }

    /**
     * Two lookups: the URL map first guesses a protection scope from the service URL, then that
     * scope is looked up among secondary tokens. The result is null when no scope could be
     * guessed.
     */
    public synchronized TokenData getLikelySecondaryTokenByServiceUrl(AMUrl serviceUrl) {
        TokenData td = null;
        Utils.amLog("TokenCaches.getLikelySecondaryTokenByServiceUrl url='%s'", serviceUrl);
        ProtScope likelyProtScope = this.m_urlToProtScopeMap.getLikelyProtScopeByServiceUrl(serviceUrl);
        if (likelyProtScope != null) {
            td = this.m_secondaryTokenTable.getTokenByProtScope(likelyProtScope);
        }
        return td;
    }

    public synchronized TokenData getSecondaryTokenByProtScope(ProtScope protScope) {
        Utils.amLog("TokenCaches.getSecondaryTokenByProtScope protScope=%s", protScope);
        return this.m_secondaryTokenTable.getTokenByProtScope(protScope);
    }

    /**
     * If the map throws, the exception propagates before onChangedInternal, so the in-sync flag is
     * not cleared.
     */
    public synchronized void addServiceRootHint(AuthChallenge authChallenge) throws AuthManException {
        Utils.amLog("TokenCaches.addServiceRootHint challenge=(%s)", authChallenge);
        this.m_urlToProtScopeMap.addServiceRootHint(authChallenge);
        onChangedInternal();
    }

    /**
     * Uses the same epoch guard as addPrimaryToken; no other rejection exists for sessions. Adding
     * a session is what later lets gateway-SSO primary tokens of its creds family be accepted.
     */
    public synchronized TableAddResult addAgSession(AgSession session, long epochAtStartOfLogon) {
        Utils.amLog("TokenCaches.addAgSession session=(%s) epoch=%s", session, epochAtStartOfLogon);
        if (epochAtStartOfLogon != this.m_epoch) {
            Utils.amLog("Wrong epoch - not adding session");
            return TableAddResult.TABLE_ADD_FAILURE_EPOCH_CHANGED;
        }
        this.m_agSessionTable.addSession(session);
        onChangedInternal(AuthMan.StateChangeFlags.GatewaySessionAdded);
        return TableAddResult.TABLE_ADD_SUCCESS;
    }

    /**
     * Returns the table's success flag, but the change hook fires even when the update failed.
     */
    public synchronized boolean updateAgSession(AgSession session) {
        Utils.amLog("TokenCaches.updateAgSession session=(%s)", session);
        boolean success = this.m_agSessionTable.updateSession(session);
        onChangedInternal();
        return success;
    }

    public synchronized AgSession getAgSessionByGateway(Gateway gw) {
        return this.m_agSessionTable.getSessionByGateway(gw);
    }

    /**
     * Returns the first session the table lists for the store, or null when the list is empty.
     */
    public synchronized AgSession getFirstAgSessionByStoreId(String storeId) {
        List<AgSession> sessions = this.m_agSessionTable.getSessionsByStoreId(storeId);
        if (sessions.size() > 0) {
            return sessions.get(0);
        }
        return null;
    }

    /**
     * Removes the live session matching the cookie string and returns it. It does not go through
     * onChangedInternal, so the in-sync flag and the onChanged hook are left as they are.
     */
    public synchronized AgSession notifyAGSessionExpired(String Cookies) {
        return this.m_agSessionTable.removeExpiredAgSession(Cookies);
    }

    public synchronized void addZombieAgSession(AgSession expiredSession) {
        Utils.amLog("TokenCaches.addZombieAgSession session=(%s)", expiredSession);
        this.m_abandonedAgSessionTable.addSession(expiredSession);
        onChangedInternal();
    }

    /**
     * Looks the zombie up by its cookies and reports a change only when a session was actually
     * removed.
     */
    public synchronized void removeZombieAgSession(AgSession zombieSession) {
        if (this.m_abandonedAgSessionTable.removeExpiredAgSession(zombieSession.getCookies()) != null) {
            onChangedInternal();
        }
    }

    public synchronized AgSession getZombieAgSessionByGateway(Gateway gw) {
        return this.m_abandonedAgSessionTable.getSessionByGateway(gw);
    }

    /**
     * Threshold = now − 2,592,000,000 ms, computed by shifting the returned Date in place. For now
     * = T, zombies abandoned before T minus 30 days are dropped, and the hook fires only if at
     * least one went.
     */
    public synchronized void removeOldZombieSessions() {
        Date thresholdDate = Utils.getCurrentDateTime();
        thresholdDate.setTime(thresholdDate.getTime() - this.MAXIMUM_ZOMBIE_SESSION_AGE_MILLISECONDS);
        if (this.m_abandonedAgSessionTable.removeAbandonedSessionsBefore(thresholdDate).size() > 0) {
            onChangedInternal();
        }
    }

    /**
     * Callers capture this at the start of a logon and later hand it back to addPrimaryToken or
     * addAgSession.
     */
    public synchronized long getEpoch() {
        return this.m_epoch;
    }

    public synchronized boolean hasPrimaryToken(String storeId) {
        return this.m_primaryTokenTable.getTokensForStore(storeId).size() > 0;
    }

    public synchronized boolean hasPrimaryToken(AMUrl serviceUrl) {
        return this.m_primaryTokenTable.getTokensForStoreServiceUrl(serviceUrl).size() > 0;
    }

    public synchronized boolean hasGatewaySession(String storeId) {
        return this.m_agSessionTable.getSessionsByStoreId(storeId).size() > 0;
    }

    /**
     * A null gateway info answers false without consulting the table.
     */
    public synchronized boolean hasGatewaySession(GatewayInfo gInfo) {
        boolean bHasGatewaySession = false;
        if (gInfo == null) {
            return false;
        }
        if (this.m_agSessionTable.getSessionsForGateway(gInfo).size() > 0) {
            bHasGatewaySession = true;
        }
        return bHasGatewaySession;
    }

    public synchronized List<TokenData> getTokensForStore(String storeId) {
        return this.m_primaryTokenTable.getTokensForStore(storeId);
    }

    public synchronized List<TokenData> getSecondaryTokensForStore(String storeId) {
        return this.m_secondaryTokenTable.getTokensForStore(storeId);
    }

    /**
     * Not synchronized; it returns the mutex passed to the constructor, which this class does not
     * lock itself.
     */
    public LogonMutex getLogonMutex() {
        return this.m_logonLock;
    }

    /**
     * Reports a change with an empty flag set.
     */
    private void onChangedInternal() {
        onChangedInternalFlags(EnumSet.noneOf(AuthMan.StateChangeFlags.class));
    }

    /**
     * Wraps a single flag so callers such as addPrimaryToken can say what kind of change happened.
     */
    private void onChangedInternal(AuthMan.StateChangeFlags flag) {
        onChangedInternalFlags(EnumSet.of(flag));
    }

    /**
     * Clearing the in-sync flag comes before the hook, so anything the hook triggers already sees
     * the state as unsaved.
     */
    private void onChangedInternalFlags(EnumSet<AuthMan.StateChangeFlags> flags) {
        this.m_persistedStateInSync = false;
        onChanged(flags);
    }

    /**
     * Hands over references to the live tables, so the state object shares them with this cache.
     * It also captures the id counters of the four id types, which reinitialiseWithPersistentData
     * restores, and marks the cache in sync.
     */
    public synchronized void fillInPersistentState(PersistedState state) {
        state.agSessionTable = this.m_agSessionTable;
        state.abandonedAgSessionTable = this.m_abandonedAgSessionTable;
        state.primaryTokenTable = this.m_primaryTokenTable;
        state.secondaryTokenTable = this.m_secondaryTokenTable;
        state.urlToProtScopeMap = this.m_urlToProtScopeMap;
        state.credsFamily = CredsFamily.getCounterValue();
        state.sessionId = SessionId.getCounterValue();
        state.tokenFamily = TokenFamily.getCounterValue();
        state.tokenId = TokenId.getCounterValue();
        this.m_persistedStateInSync = true;
    }

    /**
     * Unsynchronized read of the volatile flag.
     */
    public boolean isPersistedStateInSync() {
        return this.m_persistedStateInSync.booleanValue();
    }

    /**
     * Bumps the epoch so logons started against the old tables are refused. It then adopts the
     * persisted tables and id counters and marks the cache in sync, since it now matches what was
     * stored.
     */
    public synchronized void reinitialiseWithPersistentData(PersistedState state) {
        this.m_epoch++;
        this.m_agSessionTable = state.agSessionTable;
        this.m_primaryTokenTable = state.primaryTokenTable;
        this.m_secondaryTokenTable = state.secondaryTokenTable;
        this.m_urlToProtScopeMap = state.urlToProtScopeMap;
        this.m_abandonedAgSessionTable = state.abandonedAgSessionTable;
        CredsFamily.setCounterValue(state.credsFamily);
        SessionId.setCounterValue(state.sessionId);
        TokenFamily.setCounterValue(state.tokenFamily);
        TokenId.setCounterValue(state.tokenId);
        this.m_persistedStateInSync = true;
    }

    /**
     * Runs in two passes, sessions first, so tokens can find the creds family of the session they
     * name. The epoch is captured once; the nested adds re-enter this instance's monitor, so
     * nothing can bump the epoch in between. A validation failure throws partway through, and
     * items added before it remain in the tables.
     */
    public synchronized void setMigrationData(MigrationData migrationData) throws AuthManException {
        try {
            long epoch = getEpoch();
            ArrayList<SessionCredentialFamilyPair> sessionCredentialFamilyPairList = new ArrayList<>();
            Iterator sessionIterator = migrationData.gatewaySessions.iterator();
            while (sessionIterator.hasNext()) {
                AGSessionMigrationData agSessionMigrationDataStructure = (AGSessionMigrationData) sessionIterator.next();
                // Fields are checked in the order gateway, proxyMode, sessionCookie, storeId; the
                // first missing or empty one names the bad argument. An empty string counts as
                // missing for the cookie and the store id.
                if (agSessionMigrationDataStructure.gateway == null) {
                    throw AuthManException.badArgument("gateway");
                } else if (agSessionMigrationDataStructure.proxyMode == null) {
                    throw AuthManException.badArgument("proxyMode");
                } else if (agSessionMigrationDataStructure.sessionCookie == null || agSessionMigrationDataStructure.sessionCookie.length() == 0) {
                    throw AuthManException.badArgument("sessionCookie");
                } else if (agSessionMigrationDataStructure.storeId == null || agSessionMigrationDataStructure.storeId.length() == 0) {
                    throw AuthManException.badArgument("storeId");
                } else {
                    // Authentication data is rebuilt from the migrated fields, with the session
                    // gateway set to the id URL of the gateway created from the migrated gateway
                    // info.
                    Gateway gw = Gateway.create(agSessionMigrationDataStructure.gateway);
                    AgAuthenticationData data = new AgAuthenticationData();
                    data.m_passwordLogon = agSessionMigrationDataStructure.passwordUsed;
                    data.m_proxyMode = agSessionMigrationDataStructure.proxyMode;
                    data.m_sessionCookies = agSessionMigrationDataStructure.sessionCookie;
                    data.m_sessionGateway = gw.getIdUrl();
                    data.m_vpnCapable = agSessionMigrationDataStructure.vpnCapable;
                    data.m_vpnConfigFileLocation = agSessionMigrationDataStructure.vpnConfigPath;
                    data.m_agProtocolType = agSessionMigrationDataStructure.agProtocolType;
                    data.m_formsLogoffUrl = agSessionMigrationDataStructure.formsLogoffUrl;
                    AgSession session = new AgSession(agSessionMigrationDataStructure.storeId, gw, data);
                    // Adding the session here makes its creds family known to the session table,
                    // which addPrimaryToken checks for gateway-SSO tokens in the second pass.
                    addAgSession(session, epoch);
                    // Records the input structure instance itself, since tokens are matched to it
                    // by reference below.
                    sessionCredentialFamilyPairList.add(new SessionCredentialFamilyPair(session.getCredsFamily(), agSessionMigrationDataStructure));
                }
            }
            Iterator tokenIterator = migrationData.primaryTokens.iterator();
            while (tokenIterator.hasNext()) {
                PrimaryTokenMigrationData primaryTokenMigrationDataStructure = (PrimaryTokenMigrationData) tokenIterator.next();
                // Required token fields are checked in the order value, service URL, realm,
                // protocol, store id.
                if (primaryTokenMigrationDataStructure.primaryTokenValue == null || primaryTokenMigrationDataStructure.primaryTokenValue.length() == 0) {
                    throw AuthManException.badArgument("primaryTokenValue");
                } else if (primaryTokenMigrationDataStructure.tokenServiceUrl == null) {
                    throw AuthManException.badArgument("tokenServiceUrl");
                } else if (primaryTokenMigrationDataStructure.tokenServiceRealm == null || primaryTokenMigrationDataStructure.tokenServiceRealm.length() == 0) {
                    throw AuthManException.badArgument("tokenServiceRealm");
                } else if (primaryTokenMigrationDataStructure.protocolName == null || primaryTokenMigrationDataStructure.protocolName.length() == 0) {
                    throw AuthManException.badArgument("protocolName");
                } else if (primaryTokenMigrationDataStructure.storeId == null || primaryTokenMigrationDataStructure.storeId.length() == 0) {
                    throw AuthManException.badArgument("storeId");
                } else {
                    // Each migrated token becomes a primary with a newly created token family, so
                    // no secondary tokens belong to it yet.
                    TokenData td = new TokenData(new TokenValue(primaryTokenMigrationDataStructure.primaryTokenValue), new ProtScope(primaryTokenMigrationDataStructure.tokenServiceUrl, primaryTokenMigrationDataStructure.tokenServiceRealm));
                    td.setPrimary(true);
                    td.setTokenFamily(TokenFamily.create());
                    td.setTokenServiceUrl(primaryTokenMigrationDataStructure.tokenServiceUrl);
                    td.setStoreId(primaryTokenMigrationDataStructure.storeId);
                    td.setProtocol(primaryTokenMigrationDataStructure.protocolName);
                    CredsFamily credsFamily = null;
                    // A token is linked only when its agSessionUsedForSSOn is the same object (==)
                    // as one of the session structures in this migrationData. A match shares that
                    // session's creds family and marks the token as created by gateway SSO.
                    if (primaryTokenMigrationDataStructure.agSessionUsedForSSOn != null) {
                        Iterator pairIterator = sessionCredentialFamilyPairList.iterator();
                        while (pairIterator.hasNext()) {
                            SessionCredentialFamilyPair sessionCredentialFamilyPair = (SessionCredentialFamilyPair) pairIterator.next();
                            if (primaryTokenMigrationDataStructure.agSessionUsedForSSOn == sessionCredentialFamilyPair.agSessionData) {
                                credsFamily = sessionCredentialFamilyPair.credsFamily;
                                td.setCredsFamily(credsFamily);
                                td.setCreatedUsingGatewaySSO(true);
                                break;
                            }
                        }
                    }
                    // Tokens with no linked session get a fresh creds family of their own.
                    if (credsFamily == null) {
                        td.setCredsFamily(CredsFamily.create());
                    }
                    addPrimaryToken(td, epoch);
                }
            }
        } catch (AuthManException ame) {
            // Adds context to the exception and rethrows the same instance.
            ame.addInfo("setMigrationData failed");
            Utils.amLog("%s: %s", "setMigrationData failed", ame.toVerboseString());
            throw ame;
        }
    }

    /**
     * Builds sessions first, then tokens. Each token's agSessionUsedForSSOn points at the first
     * session structure whose creds family equals the token's. Because that is the very object
     * placed in gatewaySessions, passing the result back to setMigrationData relinks the pair by
     * reference.
     */
    public synchronized MigrationData getMigrationData() {
        MigrationData migrationData = new MigrationData();
        ArrayList<SessionCredentialFamilyPair> sessionCredentialFamilyPairList = new ArrayList<>();
        Iterator sessionIterator = this.m_agSessionTable.getAllSessions().iterator();
        while (sessionIterator.hasNext()) {
            AgSession agSession = (AgSession) sessionIterator.next();
            AGSessionMigrationData agSessionMigrationDataObject = new AGSessionMigrationData();
            agSessionMigrationDataObject.passwordUsed = agSession.hasPassword();
            agSessionMigrationDataObject.gateway = agSession.getSessionGateway().getGatewayInfo();
            agSessionMigrationDataObject.proxyMode = agSession.getGatewayProxyMode();
            agSessionMigrationDataObject.sessionCookie = agSession.getCookies();
            agSessionMigrationDataObject.storeId = agSession.getStoreId();
            agSessionMigrationDataObject.vpnCapable = agSession.isVpnCapable();
            agSessionMigrationDataObject.vpnConfigPath = agSession.getVpnConfigFileLocation();
            agSessionMigrationDataObject.agProtocolType = agSession.getProtocolType();
            agSessionMigrationDataObject.formsLogoffUrl = agSession.getFormsLogoffUrl();
            agSessionMigrationDataObject.legacyModeSetClientResponseBody = agSession.getLegacyModeSetClientResponseBody();
            migrationData.gatewaySessions.add(agSessionMigrationDataObject);
            sessionCredentialFamilyPairList.add(new SessionCredentialFamilyPair(agSession.getCredsFamily(), agSessionMigrationDataObject));
        }
        Iterator tokenIterator = this.m_primaryTokenTable.getAllTokens().iterator();
        while (tokenIterator.hasNext()) {
            TokenData tokenData = (TokenData) tokenIterator.next();
            PrimaryTokenMigrationData primaryTokenMigrationData = new PrimaryTokenMigrationData();
            primaryTokenMigrationData.tokenServiceUrl = tokenData.getTokenServiceUrl();
            primaryTokenMigrationData.tokenServiceRealm = tokenData.getServiceRealm();
            primaryTokenMigrationData.primaryTokenValue = tokenData.getTokenValue().getTokenString();
            primaryTokenMigrationData.protocolName = tokenData.getProtcol();
            primaryTokenMigrationData.storeId = tokenData.getStoreId();
            Iterator pairIterator = sessionCredentialFamilyPairList.iterator();
            // A linear search that stops at the first match. When nothing matches,
            // agSessionUsedForSSOn keeps the value set by the PrimaryTokenMigrationData
            // constructor.
            while (true) {
                if (!pairIterator.hasNext()) {
                    break;
                }
                SessionCredentialFamilyPair sessionCredentialFamilyPair = (SessionCredentialFamilyPair) pairIterator.next();
                if (sessionCredentialFamilyPair.credsFamily.equals(tokenData.getCredsFamily())) {
                    primaryTokenMigrationData.agSessionUsedForSSOn = sessionCredentialFamilyPair.agSessionData;
                    break;
                }
            }
            migrationData.primaryTokens.add(primaryTokenMigrationData);
        }
        return migrationData;
    }

    /**
     * Every token already listed for the store sets replacingOldTokens, and those marked primary
     * are removed through removePrimaryTokenById, which also drops their secondaries. For example,
     * a store with two existing tokens ends with the Updated flag, while a store with none ends
     * with the Added flag.
     */
    public synchronized void setForeignPrimaryToken(TokenData td) throws AuthManException {
        List<TokenData> existingPrimaryTokens = getTokensForStore(td.getStoreId());
        boolean replacingOldTokens = false;
        for (TokenData oldPrimaryToken : existingPrimaryTokens) {
            if (oldPrimaryToken.isPrimary()) {
                removePrimaryTokenById(oldPrimaryToken.getId());
            }
            replacingOldTokens = true;
        }
        this.m_primaryTokenTable.setForeignPrimaryToken(td);
        if (replacingOldTokens) {
            onChangedInternal(AuthMan.StateChangeFlags.PrimaryTokenUpdated_ForForeignPrimaryImport);
        } else {
            onChangedInternal(AuthMan.StateChangeFlags.PrimaryTokenAdded_ForForeignPrimaryImport);
        }
    }

    /**
     * Returns this instance, the same monitor the synchronized methods use. A caller holding it
     * can make several calls atomically.
     */
    public Object getLock() {
        return this;
    }
}
