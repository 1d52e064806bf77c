package com.pelvaro.auth.impl;

import com.pelvaro.auth.Route;
import com.pelvaro.auth.exceptions.AuthManException;

import org.apache.http.client.methods.HttpRequestBase;

/**
 * Obtains the gateway session a request needs, reusing a cached one or logging on. Logons are
 * serialized through the LogonMutex from the token caches.
 */
public class SessionCreator {
	private final InternalRequestParams m_requestParams;
	
	public SessionCreator(InternalRequestParams requestParams) {
		m_requestParams = requestParams;
	}

	// Retrieve (from cache or via logging on) an AG session if one is required to access the store.
	// Returns null if no session required (e.g. direct connectivity).
	public AgSession retrieveOrCreateAgSessionIfNeededToAccessStore() throws AuthManException {
		return retrieveOrCreateAgSessionIfNeededToAccessStore(null);
	}

	// Retrieve (from cache or via logging on) an AG session if one is required to access the store.
	// Returns null if no session required (e.g. direct connectivity).
	public AgSession retrieveOrCreateAgSessionIfNeededToAccessStore(HttpRequestBase request) throws AuthManException {
		Utils.block("SessionCreator.retrieveOrCreateAgSessionIfNeededToAccessUrl StoreId='%s'", 
                    m_requestParams.getStoreId());

		AgSession agSession = null;
		try {
			final Route r = m_requestParams.getRoute();
			if (r.getConnectivity() == Route.Connectivity.DIRECT) {
				Utils.msg("No session needed");
			} else {
				agSession = getTokenCaches().getAgSessionByGateway(r.getGateway());
				if (agSession != null) {
					Utils.msg("Found cached session");
				} else { // There is no token that allows us to access store, but logon could fix that.

					Utils.msg("Log on required (cached session not found)");
					// Checked before waiting on the mutex, so a caller that may not log on fails
					// at once.
					throwIfLogonNotAllowed(); // Fail with AuthManException::LOGON_NOT_ALLOWED.
				
					// Serialize logon via LogonMutex.
					LogonMutex logonMutex = getTokenCaches().getLogonMutex();

					// The route is read again under the lock because it may have become DIRECT
					// while waiting. The cache is also re-checked there, so a session created by
					// another thread meanwhile is reused instead of logging on twice.
					class RetrieveCachedSessionOrLogonToGWTask implements LogonMutex.AuthManRunnable {
						public AgSession m_resultingSession = null;
						HttpRequestBase m_request = null;

						public void run() throws AuthManException {
							final Route r = m_requestParams.getRoute();
							if (r.getConnectivity() == Route.Connectivity.DIRECT) {
								Utils.msg("Now CONNECTIVITY_DIRECT - no need to logon to the gateway");
							} else {	
								m_resultingSession = retrieveCachedSessionOrLogOnToGateway_Serialized(r.getGateway(), m_request);
							}
						}

						public InternalRequestParams getRequestParams() {
							return m_requestParams;
						}
						
					}	
					RetrieveCachedSessionOrLogonToGWTask ltask = new RetrieveCachedSessionOrLogonToGWTask();
					ltask.m_request = request;
					logonMutex.runTaskOnLock(ltask);
					// Stays null if the route became DIRECT while waiting for the lock.
					agSession = ltask.m_resultingSession;
				}
			}
		} catch (AuthManException ex) {
			// The same exception is rethrown with the store id added as context.
			ex.addInfo("During retrieveOrCreateAgSessionIfNeededToAccessStore StoreId='%s'", m_requestParams.getStoreId());
			throw ex;
		}
		Utils.msg("agSession=(%s)", agSession);
		return agSession;
	}

	
	// Retrieve (from cache or via logging on) an AG session if one is required to perform a given token operation.
	// Returns null if no session required (e.g. direct connectivity).
	// A session that is found is attached to the token operation.
	public AgSession retrieveOrCreateAgSessionIfNeededForTokenOperation(TokenOperation operation)
		throws AuthManException {
		Utils.block("SessionCreator.retrieveOrCreateAgSessionIfNeededForTokenOperation");

		// Uses the request-less overload. The operation is left untouched when no session is
		// needed.
		AgSession agSession = retrieveOrCreateAgSessionIfNeededToAccessStore();
		if (agSession != null) {
			operation.setAgSession(agSession);
		}
		return agSession;
	}
	
	
	/**
	 * Unlike the store path, this neither checks the route nor whether logon is allowed. It
	 * returns a cached session or logs on.
	 */
	public AgSession retrieveCachedSessionOrLogOnToGateway(final Gateway gateway) throws AuthManException {
		AgSession rc;
		Utils.msg("retrieveCachedSessionOrLogOnToGateway waiting to enter serialized logon block");
		
		// Serialize logon via Logon Mutex.
		LogonMutex logonMutex = getTokenCaches().getLogonMutex();

		class RetrieveCachedSessionTask implements LogonMutex.AuthManRunnable {
			public AgSession m_resultingSession;
			public final Gateway m_gateway;

			public RetrieveCachedSessionTask(Gateway gateway) {
				m_gateway = gateway;
			}

			public void run() throws AuthManException {
				m_resultingSession = retrieveCachedSessionOrLogOnToGateway_Serialized(m_gateway, null);
			}

			public InternalRequestParams getRequestParams() {
				return m_requestParams;
			}
		}
		RetrieveCachedSessionTask rtask = new RetrieveCachedSessionTask(gateway);
		logonMutex.runTaskOnLock(rtask);
		rc = rtask.m_resultingSession;

		return rc;	
	}
	
	
	// Must be serialized via LogonMutex
	private AgSession retrieveCachedSessionOrLogOnToGateway_Serialized(final Gateway gateway, final HttpRequestBase request)
		throws AuthManException {
		Utils.block("SessionCreator.retrieveCachedSessionOrLogOnToGateway_Serialized gateway=%s", gateway);

		AgSession agSession;

		// Check the cache; if we find something suitable there, use it.
		TokenCaches tokenCaches = getTokenCaches();
		agSession = tokenCaches.getAgSessionByGateway(gateway);

		if (agSession != null) {
			Utils.msg("Found suitable cached session - no need to logon");
		} else {
			agSession = logOnToGateway_Serialized(gateway, request);
		}
		Utils.amAssert(agSession != null, "SessionCreator.retrieveCachedSessionOrLogOnToGateway_Serialized must return a non-empty session");
		Utils.msg("agSession=%s", agSession);
		return agSession;		
	}
	
	
	// Must be serialized via LogonMutex
	private AgSession logOnToGateway_Serialized(final Gateway gateway, final HttpRequestBase request)
		throws AuthManException {
		Utils.block("SessionCreator.logOnToGateway_Serialized gateway=%s", gateway);
		final AgSession rc;

		// The epoch is read before logon so a logoff that happens during the logon is detected
		// when the session is added.
		final long epoch = getTokenCaches().getEpoch();
		rc = tryLogOnToGateway(gateway, request);

		try {
			TokenCaches.TableAddResult addResult = getTokenCaches().addAgSession(rc, epoch);
			if (addResult != TokenCaches.TableAddResult.TABLE_ADD_SUCCESS) {
				Utils.msg("Generated session was not added to the cache");
				if (addResult == TokenCaches.TableAddResult.TABLE_ADD_FAILURE_EPOCH_CHANGED) {
					Utils.msg("The epoch changed while a gateway logon was being performed; acting as if cancelled by the user");
					throw AuthManException.cancelledByUser("Gateway logon and auth man logoff happened concurrently");
				}
				throw AuthManException.temporaryFailure("The generated AG session could not be added to the caches");
			}

			Utils.msg("SessionCreator.logOnToGateway_Serialized Generated AG session=(%s)", rc);
			Utils.amAssert(rc != null, "SessionCreator.logOnToGateway_Serialized cannot generate an empty session");
			return rc;
		} catch (AuthManException ex) {
			Utils.msg("Destroying generated session");
			getAuthorizationDestroyer().destroySession(rc);
			throw ex;
		}
	}

	
	private AgSession tryLogOnToGateway(Gateway gateway, HttpRequestBase request) throws AuthManException {
		Utils.block("SessionCreator.tryLogOnToGateway gateway=%s", gateway);
		
		// Log off any abandoned (partially logged on and / or zombie) sessions for the gateway
		logoffZombieSessions(gateway);
		
		// Use the multi-factor flow if we have been configured to do so.
		Utils.msg("== PERFORMING GATEWAY LOGON ==");
		boolean useMultiFactorFlow = m_requestParams.getClientDependencies().isGatewayNFactorSupportEnabled();
		AgAuthenticationData agAuthData = gateway.logOn(m_requestParams, request, useMultiFactorFlow);
		
		return new AgSession(m_requestParams.getStoreId(), gateway, agAuthData);
	}

	private void logoffZombieSessions(Gateway gateway) {
		Utils.msg("== LOGGING OFF ABANDONED GATEWAY SESSIONS ==");
		
		TokenCaches tokenCaches = getTokenCaches();
		
		// Old zombie sessions are dropped first. After that at most one zombie for this gateway is
		// handled per logon attempt.
		tokenCaches.removeOldZombieSessions();
		
		AgSession zombieAgSession = tokenCaches.getZombieAgSessionByGateway(gateway);
		if (zombieAgSession == null) {
			Utils.amLog("logoffZombieSessions found no abandoned sessions for the gateway");
		} else {
			Utils.amLog("logoffZombieSessions attempting to log off abandoned / zombie AG session %s ", 
						zombieAgSession);
			try {
				zombieAgSession.logOff(m_requestParams.getDependencies());
				// The session is removed only after a successful logoff. A failure leaves it in
				// the zombie table for a later attempt.
				tokenCaches.removeZombieAgSession(zombieAgSession);
			} catch (AuthManException ex) {
				// A failed log off is ignored; the session stays in the zombie table.
			}
		}
	}


	private void throwIfLogonNotAllowed() throws AuthManException {
		if (!m_requestParams.getCallerParams().allowLogon()) {
			throw AuthManException.logonNotAllowed();
		}
	}
	

	TokenCaches getTokenCaches() { 
		return m_requestParams.getTokenCaches();
	}
	
	AuthorizationDestroyer getAuthorizationDestroyer() {
		// A new destroyer is built on every call.
		return new AuthorizationDestroyer(m_requestParams.getDependencies());
	}
	
	
}
