/*
 * Destroys primary tokens on their stores and logs off gateway sessions, logging failures instead
 * of passing them to callers. Every entry point funnels into destroyPrimaryTokensAndSessions,
 * which destroys each token first and then logs off each session left in the list. A token whose
 * store is reached through a gateway is sent with a session from that same list, or else from the
 * token caches. A session the server calls invalid is dropped from the list or purged from the
 * caches, and a session whose log-off fails is kept in the caches as a zombie.
 */
package com.pelvaro.auth.impl;

import com.pelvaro.auth.Route;
import com.pelvaro.auth.StoreConfiguration;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.exceptions.NetworkException;
import com.pelvaro.auth.exceptions.SystemException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AuthorizationDestroyer {
	
	private AuthManDependencies m_authManDependencies;

	public AuthorizationDestroyer(AuthManDependencies dependencies) {
		m_authManDependencies = dependencies;
	}

	public void destroyPrimaryToken(TokenData primaryTokenToDestroy) {
		Utils.amLog("AuthorizationDestroyer.destroyPrimaryToken primaryTokenToDestroy=(%s)",
						primaryTokenToDestroy);
		
		List<TokenData> tokensToDestroy = new ArrayList<TokenData>();
		List<AgSession> sessionsToDestroy = new ArrayList<AgSession>();
		tokensToDestroy.add(primaryTokenToDestroy);
		destroyPrimaryTokensAndSessions(tokensToDestroy, sessionsToDestroy);
	}

	public void destroySession(AgSession agSessionToDestroy) {
		Utils.block("AuthorizationDestroyer.destroySession agSessionToDestroy=(%s)",
						agSessionToDestroy);
		
		List<TokenData> tokensToDestroy = new ArrayList<TokenData>();
		List<AgSession> sessionsToDestroy = new ArrayList<AgSession>();
		sessionsToDestroy.add(agSessionToDestroy);
		destroyPrimaryTokensAndSessions(tokensToDestroy, sessionsToDestroy);
	}

	/**
	 * Tokens go before sessions because a gateway-routed destroy borrows a session from
	 * gatewaySessionsToDestroy, and purgeInvalidSession may remove entries from that list before
	 * the second loop walks it.
	 */
	public void destroyPrimaryTokensAndSessions(List<TokenData> primaryTokensToDestroy,
												List<AgSession> gatewaySessionsToDestroy) {
		
		Utils.amLog("AuthorizationDestroyer.destroyPrimaryTokensAndSessions");
		
		for (TokenData primaryToken : primaryTokensToDestroy) {
			destroyPrimaryTokenWithExtraSessions(primaryToken, gatewaySessionsToDestroy);
		}
		for (AgSession gatewaySession : gatewaySessionsToDestroy) {
			logOffGatewaySession(gatewaySession);
		}
	}

	private void destroyPrimaryTokenWithExtraSessions(TokenData primaryTokenToDestroy,
                                                      List<AgSession> gatewaySessionsToDestroy) {
		Utils.amLog("AuthorizationDestroyer.destroyPrimaryTokenWithExtraSessions primaryTokenToDestroy=(%s)",
						primaryTokenToDestroy);
		// Each token is handled in isolation, so an AuthManException for one token is logged and
		// the loop moves on to the next.
		try {
			callDestroyTokenOperationInternal(primaryTokenToDestroy, gatewaySessionsToDestroy);
		} catch (AuthManException e) {
			Utils.amLog("destroyPrimaryTokenWithExtraSessions absorbed exception %s", e.getMessage());
		}
	}

	private void callDestroyTokenOperationInternal(TokenData primaryTokenToDestroy,
                                                   List<AgSession> gatewaySessionsToDestroy) throws NetworkException {

		Utils.amLog("AuthorizationDestroyer.callDestroyTokenOperationInternal primaryTokenToDestroy=(%s)",
						primaryTokenToDestroy);
		
		AgSession gatewaySessionForDestroy = null;
		try {
			DestroyTokenOperation tokenOp = new DestroyTokenOperation(primaryTokenToDestroy);
			tokenOp.setHttpClienResolver(new StoreBasedHttpObjectResolver(m_authManDependencies,
																			primaryTokenToDestroy.getStoreId()));

			String storeId = primaryTokenToDestroy.getStoreId();
			StoreConfiguration store;
			try {
				// A store id the client dependencies no longer know, signalled by SystemException,
				// ends the attempt quietly and the token is never destroyed on the server.
				store = m_authManDependencies.getClientDependencies().getStore(storeId);
			} catch (SystemException ex) { // No store
				Utils.msg("Token not destroyed - store id not found by client dependencies = '%s'", storeId);
				return;
			}
			Route routeToStoreGateway = getConnectivitySupport().getRouteForResource(store);
			if (routeToStoreGateway == null) {
				Utils.msg("Token not destroyed - No Route to store '%s'", storeId);
				return;
			}

			// Only gateway routes need a session, and other connectivity performs the operation
			// without one. A gateway route with no matching session skips the destroy.
			if (routeToStoreGateway.getConnectivity() == Route.Connectivity.GATEWAY) {
				gatewaySessionForDestroy = findAgSessionByGateway(gatewaySessionsToDestroy,
																	routeToStoreGateway.getGateway());
				if (gatewaySessionForDestroy == null) {
					Utils.msg("Token not destroyed - no session for required gateway=%s",
									routeToStoreGateway.getGateway());
					return;
				}
				Utils.msg("Using gateway session=(%s)", gatewaySessionForDestroy);
				tokenOp.setAgSession(gatewaySessionForDestroy);
			}

			// Destroyed and Challenge both only log and return, so a challenge is not answered
			// here.
			TokenOperation.Result result = tokenOp.perform();

			switch (result) {
			case Destroyed:
				Utils.amLog("callDestroyTokenOperationInternal status=%s",
								tokenOp.getDestroyResult().m_status);
				return;

			case Challenge:
				Utils.amLog("callDestroyTokenOperationInternal failed with a challenge=%s",
								tokenOp.getChallengeResult());
				return;

			case InvalidAgSession:
				Utils.msg("callDestroyTokenOperationInternal failed with InvalidAgSession");
				// The rejected session is removed from the caller's list or, if it is not there,
				// purged from the caches.
				purgeInvalidSession(gatewaySessionsToDestroy, gatewaySessionForDestroy);
				return;

			default:
				throw AuthManException.protocolError(
								"The server returned an unexpected DestroyToken response: '%s'", result);
			}

		} catch (NetworkException e) {
			// NetworkException is passed up to the caller, while other AuthManExceptions stop at
			// the handler below after logging.
			Utils.amLog("callDestroyTokenOperationInternal rethrowing caught NetworkException %s",
							e.getMessage());
			throw e;

		} catch (AuthManException e) {
			Utils.amLog("callDestroyTokenOperationInternal absorbed exception %s", e.getMessage());
			/* no action */

		} finally {
			Utils.amLog("AuthorizationDestroyer.callDestroyTokenOperationInternal finished");
		}
	}

	private void logOffGatewaySession(AgSession gatewaySession) {
		Utils.block("AuthorizationDestroyer.logOffGatewaySession agSession=(%s)", gatewaySession);

		try {
			gatewaySession.logOff(m_authManDependencies);
		} catch (AuthManException e) {
			e.addInfo("During CAuthorizationDestroyer::LogOffGatewaySession with agSession=%s",
							gatewaySession);
			Utils.logException(e);
			// A session whose log-off fails is recorded as a zombie in the token caches rather
			// than forgotten.
			getTokenCaches().addZombieAgSession(gatewaySession);
		}
	}

	/*
	 * Searches the list for a match. If no match then search the token caches.
	 */
	private AgSession findAgSessionByGateway(List<AgSession> agSessions, Gateway wantedGateway) {
		// The caller's list takes precedence over the caches. Null comes back when neither holds a
		// session for the gateway, and the caller then skips the destroy.
		Utils.block("AuthorizationDestroyer.findAgSessionByGateway gateway=%s", wantedGateway);

		for (AgSession listItem : agSessions) {
			if (listItem.belongsToGateway(wantedGateway)) {
				Utils.msg("Found session in the extra sessions list");
				return listItem;
			}
		}
		return getTokenCaches().getAgSessionByGateway(wantedGateway);
	}

	private void purgeInvalidSession(List<AgSession> gatewaySessionsToDestroy, AgSession sessionToPurge) {
		Utils.block("AuthorizationDestroyer.purgeInvalidSession agSessionToPurge=%s", sessionToPurge);
		
		// A session found in the caller's list is only removed from it, which keeps
		// logOffGatewaySession from running for it. The cache purge runs only when the session is
		// absent from the list.
		Iterator<AgSession> iter = gatewaySessionsToDestroy.iterator();
		while (iter.hasNext()) {
			AgSession listEntry = iter.next();
			if (listEntry.getId() == sessionToPurge.getId()) {
				iter.remove();
				return;
			}
		}

		getCachePurger().purgeInvalidSession(sessionToPurge);
	}
	
	private ConnectivitySupport getConnectivitySupport() {
		return m_authManDependencies.getConnectivitySupport();
	}
	
	private TokenCaches getTokenCaches() {
		return m_authManDependencies.getTokenCaches();
	}
	
	/**
	 * A new CachePurger is built on every call and holds only the shared dependencies. Its
	 * purgeInvalidSession does not call back into this class.
	 */
	private CachePurger getCachePurger() {
		return new CachePurger(m_authManDependencies);
	}
}
