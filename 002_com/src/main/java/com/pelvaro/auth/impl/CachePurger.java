/*
 * Removes tokens and gateway sessions from the shared TokenCaches. Where a removal hands back
 * primary tokens or sessions, it passes them to a fresh AuthorizationDestroyer to be destroyed or
 * logged off. purgeCredsFamily, purgeInvalidSession and purgeAll hold the caches' lock across both
 * the removal and the follow-up work. purgeInvalidToken only drops the entry locally.
 */
package com.pelvaro.auth.impl;

import com.pelvaro.auth.AuthRequirementsFulfiller;

import java.util.ArrayList;
import java.util.List;

public class CachePurger {

	private AuthManDependencies m_authManDependencies;

	public CachePurger(AuthManDependencies authManDependencies) {
		m_authManDependencies = authManDependencies;
	}

	void purgeTokenFamily(TokenFamily tokenFamily) {
		Utils.amLog("CachePurger.purgeTokenFamily tokenFamily=%s", tokenFamily);
		
		// Only a non-null token returned by removeTokenFamily is sent for destruction, and this
		// method does not take the cache lock itself.
		TokenData tokenToDestroy = getTokenCaches().removeTokenFamily(tokenFamily);
		if (tokenToDestroy != null) {
			getAuthorizationDestroyer().destroyPrimaryToken(tokenToDestroy);
		}
	}

	public void purgeCredsFamily(CredsFamily familyToDestroy, boolean eraseCreds, AuthRequirementsFulfiller parent) {
		Utils.amLog("CachePurger.purgeCredsFamily credsFamily=%s eraseSavedCredentials=%s",
						familyToDestroy, eraseCreds);
		
		synchronized (getTokenCaches().getLock()) {
			
			TokenCaches.RemoveCredsFamilyResult removeResult = getTokenCaches().removeCredsFamily(familyToDestroy);
			
			// Saved credentials are erased only when asked, through the fulfiller the caller
			// passes in.
			if (eraseCreds) {
				parent.erasePassword(); // Part of AuthRequirementsFulfiller
			}
			
			List<TokenData> tokensToDestroy = removeResult.primaryTokensRemoved;
			
			// A creds-family removal yields at most one session, and it is wrapped in a list
			// because the destroyer takes lists.
			List<AgSession> listOfExtraSessions = new ArrayList<AgSession>();
			if (removeResult.sessionRemoved != null) {
				listOfExtraSessions.add(removeResult.sessionRemoved);
			}
			getAuthorizationDestroyer().destroyPrimaryTokensAndSessions(tokensToDestroy, listOfExtraSessions);
		}
	}

	public void purgeInvalidToken(TokenData tokenData) {
		Utils.amLog("cachePurger.purgeInvalidToken tokenData=%s", tokenData);
		
		TokenId id = tokenData.getId();
		
		if (tokenData.isPrimary()) {
			getTokenCaches().removePrimaryTokenById(id);
		} else {
			getTokenCaches().removeSecondaryTokenById(id);
		}
	}

	public void purgeInvalidSession(AgSession agSession) {
		Utils.block("CachePurger.purgeInvalidSession session=%s", agSession);
		
		synchronized (getTokenCaches().getLock()) {
			// The invalid session's whole creds family is removed, but its tokens are not
			// destroyed on the server; only the removed session's VPN configuration file is
			// deleted.
			TokenCaches.RemoveCredsFamilyResult result = getTokenCaches().removeCredsFamily(agSession.getCredsFamily());
			if ((result != null) && (result.sessionRemoved != null)) {
				result.sessionRemoved.deleteVPNConfigurationFile();
			}
		}
	}
	
	public void purgeAll() {
		Utils.block("CachePurger.purgeAll");
		
		synchronized (getTokenCaches().getLock()) {
			TokenCaches.RemoveAllTokensAndSessionsResult result = getTokenCaches().removeAllTokensAndSessions();
			getAuthorizationDestroyer().destroyPrimaryTokensAndSessions(result.primaryTokensRemoved,
																		result.sessionsRemoved);
		}
	}
	
	private TokenCaches getTokenCaches() {
		return m_authManDependencies.getTokenCaches();
	}
	
	private AuthorizationDestroyer getAuthorizationDestroyer() {
		return new AuthorizationDestroyer(m_authManDependencies);
	}
}
