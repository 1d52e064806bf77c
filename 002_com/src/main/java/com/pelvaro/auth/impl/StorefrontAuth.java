/*
 * Reacts to authentication challenges that services return. reportChallenge examines a challenge
 * received after a request and purges cached tokens, token families or credential families
 * according to the challenge reason. generateSecondaryTokenForChallenge obtains a secondary token
 * and adds it to the caches. getTokenForChallengeLoop performs token requests against the
 * challenge's token service, recursing on nested challenges to obtain an authorization and then
 * retrying with it, capped at a depth of five. A choices answer is handled by
 * handleChoicesResponse, which checks logon permission and then logs on under the token caches'
 * logon mutex, trying protocols in turn and caching the resulting primary token.
 */
package com.pelvaro.auth.impl;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.exceptions.TemporaryFailureException;
import com.pelvaro.auth.impl.messages.AuthChallenge;
import com.pelvaro.auth.impl.messages.AuthChoice;
import com.pelvaro.auth.impl.messages.ChoicesResponse;

import java.util.List;

import org.apache.http.HttpResponse;

public class StorefrontAuth
{
    /**
     * Caps both the nesting depth of recursive getTokenForChallengeLoop calls and the number of
     * loop iterations at each level.
     */
    private static final int s_maxChallengeChainDepth = 5;
    
    /**
     * Plain instance state shared by all calls on this object. It rises on entry to
     * getTokenForChallengeLoop and falls in its finally block, so it equals the current recursion
     * depth and returns to zero when no loop call is active.
     */
    private int m_challengeChainDepth = 0;
    
    private final InternalRequestParams m_requestParams;
    
    public StorefrontAuth(InternalRequestParams requestParams)
    {
        m_requestParams = requestParams;
    }
    
    /**
     * Accepts only a null or secondary token. Purging happens only when a token was sent and its
     * service realm matches the challenge's realm; the other cases just log.
     */
    public void reportChallenge(
        TokenData     authToken,
        AuthChallenge authChallenge)
    {
        Utils.amLog("StorefrontAuth.reportChallenge");
        
        // Primary tokens are handled by the challenge loop, which calls purgeCachesForChallenge
        // directly.
        Utils.amAssert(authToken == null || authToken.isPrimary() == false, 
                       "reportChallenge cannot be called with a primary token");
        
        // First, check for the simple cases:
        
        // (1) It's possible that the authToken variable is empty. This is the case when the caller
        //     tries to access a service page without any authorization.
        
        if (authToken == null)
        {
            // With no token sent there is nothing cached to purge; a reason other than notoken is
            // only warned about, not acted on.
            Utils.amLog("Empty authorization token - nothing to do");
            
            if ("notoken".equals(authChallenge.getReason()) == false)
            {
                Utils.amWarn("Empty authorization token caused unexpected challenge reason=%s", 
                             authChallenge.getReason());
            }
            return;
        }
        
        // At this point, the caller attempted to access the resource with authorization, so check to see:
        
        if ("notoken".equals(authChallenge.getReason()))
        {
            Utils.amWarn("An authorization token was used, but the challenge reason is 'notoken'");
        }
        
        // (2) It's possible that the caller had guessed a token for the relevant token service.
        //     In this case, the realm supplied in the challenge will differ
        
        if (authToken.getServiceRealm().equals(authChallenge.getServiceRealm()) == false)
        {
            // A realm mismatch means the token belongs to another service, so its cache entries
            // are left untouched.
            Utils.amLog("The guessed authorization token had the wrong realm - nothing to do");
            
            if ("notforthisservice".equals(authChallenge.getReason()) == false)
            {
                Utils.amWarn("Expected notforthisservice but got a different reason");
            }
            return;
        }
        
        // At this point, the caller had either deduced a token for a service or previously obtained
        // one from Storefront.
 
        // Decide how to respond to the challenge
        purgeCachesForChallenge(authToken, authChallenge);
    }
    
    // Purges the caches according to the action the challenge reason maps to.
    
    void purgeCachesForChallenge(
        TokenData     authToken,
        AuthChallenge authChallenge)
    {
        // Callers must pass a non-null token. The challenge reason is mapped to one of three purge
        // actions, ranging from the single token up to its whole credentials family.
        Utils.amLog("StorefontAuth.purgeCachesForChallenge authToken=(%s) challenge=(%s)", authToken, authChallenge);
        
        Utils.amAssert(authToken != null, "purgeCachesForChallenge should not be empty");
 
        switch(ChallengeAction.get(authChallenge.getReason()))
        {
            case DiscardToken:
                {
                    Utils.amLog("ChallengeAction.DiscardToken");
                    // Removes only this token and leaves the rest of its family cached.
                    getCachePurger().purgeInvalidToken(authToken);
                }
                break;
                
            case DestroyTokenFamily:
                {
                    Utils.amLog("ChallengeAction.DestroyTokenFamily");
                    // Purges every token sharing this token's family, not just the one that
                    // failed.
                    getCachePurger().purgeTokenFamily(authToken.getTokenFamily());
                }
                break;
                
            case DestroyCredsFamily:
                {
                    Utils.amLog("ChallengeAction.DestroyCredsFamily");
                    
                    try
                    {
                    // Purges the whole credentials family. The true flag and the requirements
                    // fulfiller are passed as given; obtaining the fulfiller can throw.
                    getCachePurger().purgeCredsFamily(authToken.getCredsFamily(), 
                                                      true, 
                                                      m_requestParams.getAuthRequirementsFulfiller());
                    }
                    catch(AuthManException ex)
                    {
                        // A failure here is logged and swallowed, so the challenge handling
                        // continues and the caller sees no exception.
                        Utils.amLog("purgeCachesForChallenge failed because the getAuthRequirementsFulfiller threw an exception");
                    }
                }
                break;
                
            default:
                {
                    // Reached only if ChallengeAction.get yields a value other than the three
                    // handled above.
                    Utils.amAssert(false, "Unexpected CChallengeAction");
                }
                break;
        }
    }

    /**
     * A new purger is built on each call from the request's dependencies; no purger state is kept
     * between calls.
     */
    private CachePurger getCachePurger()
    {
        return new CachePurger(m_requestParams.getDependencies());
    }
    
    /**
     * Obtains a token for the challenge and caches it only if it is secondary. Receiving a primary
     * token is a protocol error. A temporary failure is logged and swallowed, so nothing is cached
     * and the caller gets no exception, while all other errors propagate.
     */
    public void generateSecondaryTokenForChallenge(
        AuthChallenge authChallenge)
        throws AuthManException
    {
        try
        {
            TokenData secondaryToken = getTokenForChallengeLoop(authChallenge);
            
            if (secondaryToken.isPrimary())
            {
                // A secondary token was explicitly requested, so receiving a primary
                // token is an error.
                throw AuthManException.protocolError
                    ("A primary token was generated to access a service - this may indicate that a client application was incorrectly configured with a token service URL");
            }
            else 
            {
                // Add the new secondary token to the cache
                getTokenCaches().addSecondaryToken(secondaryToken);
            }
        }
        catch(TemporaryFailureException tex)
        {
            // Temporary failures are deliberately not rethrown; the secondary token is simply not
            // cached and the request can be retried.
            Utils.amLog("Caught CTemporaryFailureException: %s", tex.getMessage());
            Utils.amLog("Not adding a secondary token to the caches");
        }
    }

    /**
     * Returns a token for the challenge. The first attempt uses any cached primary token for the
     * challenge's token service. When the answer is another challenge, this method recurses to get
     * an authorization for it and then retries the current challenge with that authorization. When
     * the answer is choices, it hands over to handleChoicesResponse. The result is either a
     * secondary token or, from a choices answer, a primary token.
     */
    TokenData getTokenForChallengeLoop(
        AuthChallenge challenge)
        throws AuthManException
    {
        try
        {                 
            // The counter is raised before the limit check and lowered in finally, so even a
            // throwing call restores it. For example, the top call runs at depth 1, each nested
            // challenge adds one, and a sixth nested level reaches depth 6, which exceeds 5 and
            // throws.
            ++m_challengeChainDepth;
            Utils.amLog("getTokenForChallengeLoop authChallenge=(%s)", challenge);   
            Utils.amLog("m_challengeChainDepth=%d", m_challengeChainDepth);   
            
            if (m_challengeChainDepth > s_maxChallengeChainDepth)
            {
                throw AuthManException.protocolError("Challenge chain too deep (depth=%d)", m_challengeChainDepth);
            }
          
            AuthChallenge authChalenge = challenge;
            // Cached primary tokens are looked up by token service URL, so the challenge's
            // location decides which cached logon can be reused.
            AMUrl          tokenServiceUrl = authChalenge.getTokenServiceLocation();
        
            TokenCaches            tokenCaches        = getTokenCaches();
            TokenData              authorization      = tokenCaches.getPrimaryTokenByTokenServiceUrl(tokenServiceUrl);
            // Remembers whether the current authorization came from the cache. A failing cached
            // primary token may be replaced, while a failing freshly generated one is an error.
            boolean                useCachedResponse  = (authorization != null);
            
            if (useCachedResponse)
            {
                Utils.amLog("Found cached primary token=(%s)", authorization);
            }
            
            // Declared outside the loop so the final error can report the count.
            int i=1;
    
            // Each iteration performs one token request. Only a Challenge result continues the
            // loop; every other result returns or throws.
            for (; i<=s_maxChallengeChainDepth; i++)
            {
                // Checked before each request, so an aborted request stops the loop before another
                // network call.
                m_requestParams.throwIfRequestAborted();
 
                // Try to obtain a token
                RequestTokenOperation position = new RequestTokenOperation(authChalenge, m_requestParams.getDependencies().getRequestTokenLifespan());
                // The request parameters act as the HTTP client resolver for the token request.
                position.setHttpClienResolver(m_requestParams);
                
                if (authorization != null)
                {
                    // On the first pass this is the cached primary token, if any; after a
                    // Challenge it is the authorization obtained by the recursive call.
                    position.setAuthorizationToken(authorization);
                }
                
                // Add any extra headers requested for auth requests
                position.setExtraHeaders(m_requestParams.getExtraHeadersForAuthRequests());
                 
                // Retrieves or creates a session for this operation before it runs. The session
                // may be null; handleChoicesResponse treats a non-null session as a logon through
                // a gateway.
                AgSession agSession = 
                    getSessionCreator().retrieveOrCreateAgSessionIfNeededForTokenOperation(position);
                
                // Yields one of four result types: Token, Choices, Challenge or InvalidAgSession.
                // Any other value falls to the default error.
                TokenOperation.Result result = position.perform();
                
                Utils.amLog("Token operation result type: %s", result);
  
                switch(result)
                {
                // A token is valid only as the answer to a request that carried an authorization.
                case Token:
                {
                    // If no authorization was provided, a token can't be generated here
                    if (authorization == null)
                    {
                          throw AuthManException.protocolError
                            ("getTokenForChallange - RequestTokenOperation generated a token when no authorization was supplied");
                    }
                    
                    TokenData token = position.getTokenResult();
                    Utils.amLog("Generated secondary token=(%s)", token);
                    Utils.amAssert(token.isValid(), "Invalid token generated");
                    Utils.amAssert(token.isPrimary() == false, "Generated token should be secondary");
                    
                    // The store id is copied from the authorization to the new token after
                    // trimming. For example, " abc " becomes "abc", while a null or all-blank id
                    // leaves the token unchanged.
                    String storeId = authorization.getStoreId();
                    
                    // Push the store id to the new token
                    if (storeId != null)
                    {
                        storeId = storeId.trim();
                        if (storeId.isEmpty() == false)
                        {
                            token.setStoreId(storeId);
                        }
                    }
                    
                    return token;
                }
                    
                case Choices:
                {
                    // A choices answer is accepted only when no authorization was sent and the
                    // call is nested at depth 2 or more. The top call at depth 1 rejects it; a
                    // call made from a Challenge case reaches depth 2 and proceeds.
                    if (authorization != null)
                    {
                        // A choices response is not expected when an auth token is supplied.
                        
                        throw AuthManException.protocolError
                            ("Choices response generated when an authorization token was supplied");
                    }
                    else if (m_challengeChainDepth < 2)  
                    {
                        // Choices returned directly for the token service URL at the top of the
                        // challenge chain are not supported; only deeper levels handle them.
                        
                        throw AuthManException.protocolError
                            ("The token service URL generated a choices response - this is not supported and may indicate a configuration error");
                    }
                    else 
                    {
                         // The session is passed on so the logon can tell whether it runs through
                         // a gateway.
                         return handleChoicesResponse(position.getChoicesResult(), authChalenge, agSession);
                    }
                }
                    
                case Challenge:
                {
                    // The challenge may be null; the realm is patched only when both the challenge
                    // and the auth domain are present.
                    AuthChallenge challengeResult = position.getChallengeResult();
                    
                    if (challengeResult != null)
                    {                        
                        // Patch the realm with the athena auth domain...
                        String athenaAuthDomain = m_requestParams.getCallerParams().getAthenaAuthDomain();

                        if (athenaAuthDomain != null)
                        {
                           challengeResult.patchRealmWithAthenaAuthDomain(athenaAuthDomain);
                        }
                    }
                    
                    Utils.amLog("Received challenge=(%s)", challengeResult);
                    
                    if (authorization == null)
                    {
                        // No authorization was supplied; one is generated below.
                        
                        Utils.amLog("No authorization was supplied");
                    }
                    else 
                    {
                        // The authorization that led to a challenge is purged according to the new
                        // challenge's reason before deciding whether to retry.
                        purgeCachesForChallenge(authorization, challengeResult);
                        
                        // A secondary authorization never gets a retry here. An "expired" reason
                        // becomes a temporary failure and any other reason a protocol error.
                        if (authorization.isPrimary() == false)
                        {
                            // An intermediate (secondary) authorization was provided but a
                            // challenge still ensued. An expired one is reported as a
                            // temporary failure so that the request can be retried.

                            if("expired".equals(challengeResult.getReason()))
                            {
                                throw AuthManException.temporaryFailure
                                    ("An intermediate authorization token expired");
                            }
                            else
                            {
                                throw AuthManException.protocolError
                                   ("Access failed with a newly generated secondary authorization token");
                            }
                        }
                        else
                        {
                            // Only a cached primary token may be replaced by another one;
                            // a failing newly generated primary token is an error.
                            
                            if (useCachedResponse == false)
                            {
                                // A primary token generated during this loop that is then
                                // challenged ends the loop, which stops endless logons.
                                throw AuthManException.protocolError
                                    ("Access failed with a newly generated primary authorization token");
                            }
                           
                            Utils.amLog("A cached primary token was used");
                        }
                    }
                    
                    // At this point, authorization is either empty or it has been invalidated
                    // for another try. In either case, a new tokenData needs to be generated.
                    Utils.amLog("Generate a new authorization token for a retry");
 
                    // Generate another authorization 
                    authorization = getTokenForChallengeLoop(challengeResult);
                    // The recursion returns a non-null token or throws, so the assertion holds in
                    // normal flow.
                    Utils.amAssert(authorization != null, "getTokenForChallengeLoop generated an empty token");
                    
                    Utils.amLog("Retry with new authorization token");
                    
                    // The new authorization is no longer the cached primary token.
                    
                    useCachedResponse = false;
                    // Leaving the switch runs the next loop iteration with the new authorization.
                    // It is no longer counted as cached, so a further challenge against it throws.
                    break;
                }
                    
                case InvalidAgSession:
                    // The session that produced the invalid result is purged and the failure
                    // reported as temporary, so a retry can create a fresh session.
                    Utils.amAssert(agSession != null, "InvalidAgSession reported for an empty session");
                    getCachePurger().purgeInvalidSession(agSession);
                    throw AuthManException.temporaryFailure
                        ("The session used for the token operation was no longer valid");
                    
                default:
                    throw AuthManException.protocolError
                        ("getTokenForChallange - unexpected result from CRequestTokenOperation: %s", result);
                }
            }
            
            // Reached only after five iterations that each ended in a Challenge and a retry, when
            // i has become 6.
            throw AuthManException.systemError
                ("getTokenForChallengeLoop looped an unexpected number of times (count=%s)", i);
        }
        catch(AuthManException ex)
        {
            // Each recursion level appends its own challenge as the exception passes through, so
            // the message records the whole chain.
            ex.addInfo("During getTokenForChallengeLoop challenge='%s'", challenge);
            throw ex;
        }
        finally
        {
            --m_challengeChainDepth;
        }
    }
    
    /**
     * Decides whether logon is permitted, then performs it under the logon mutex. A primary token
     * already cached for the service URL is reused; otherwise each offered protocol is tried in
     * order and the new primary token is added to the caches.
     */
    protected TokenData handleChoicesResponse(ChoicesResponse choicesResponse,
                                              AuthChallenge    authChalenge,
                                              AgSession        agSession)
                          throws AuthManException
    {
        Utils.amLog("handleChoicesResponse");
        
        // The choices list is read directly from the response field and passed unchanged to the
        // protocol selector.
        List<AuthChoice> choices = choicesResponse.m_choices;
        
        Utils.amLog("Choices are:");
        for(AuthChoice choice : choices)
        {
            Utils.amLog("\t%s: %s", choice.m_protocol, choice.m_location);
        }

        // What protocol logons are permitted?
        boolean allowLogonFlags = m_requestParams.allowLogon();
        
        // Is gateway to store single sign-on always allowed?
        boolean alwaysAllowAGSSO  = m_requestParams.getCallerParams().getAlwaysAllowGatewayToStoreSSOn();
        
        // Is this a gateway logon operation?
        boolean throughGateway =  (agSession != null);
        // If so, was a password established through a recent password challenge?
        boolean gatewaySessionHasPassword = (throughGateway) ? agSession.hasPassword() : false;
        // Both session flags default to false when there is no gateway session.
        boolean gatewaySessionHasAnonymousLogon = (throughGateway) ? agSession.anonymousLogon() : false;

        // Is protocol logon allowed by client flags?
        boolean protocolLogonAllowedByFlags = false;
        
        // Whether a key manager is available is passed to the selector along with the session
        // facts.
        boolean haveKeyManager = m_requestParams.hasAKeyManager();
        
        Utils.amLog("Protocol logon info: allowLogonFlag(%s)  alwaysAllowAGSSO(%s)  throughGateway(%s)  gatewaySessionHasPassword(%s)",
                    allowLogonFlags,
                    alwaysAllowAGSSO,
                    throughGateway,
                    gatewaySessionHasPassword);
        
        // If the client flags allow some logon, allow logon always
        if (allowLogonFlags)
        {
            // Logon is permitted when allowLogon is true, or when always-allow is set and a
            // gateway session exists. For example, with allowLogon false, always-allow true and no
            // session, the logon is refused.
            protocolLogonAllowedByFlags = true;
            Utils.amLog("Logon of any protocol is allowed by logon flags.");
        }
        else if (alwaysAllowAGSSO && throughGateway)
        {
            // AG SSO is allowed if some flag allows it and we authenticated in through a gateway
            protocolLogonAllowedByFlags = true;
            Utils.amLog("Logon via AG SSOn allowed by logon flags.");
        }
        
        if (protocolLogonAllowedByFlags == false)
        {
            Utils.amLog("Logon of any protocol is not allowed by logon flags.");
            // Thrown before any logon attempt or lock is taken.
            throw AuthManException.logonNotAllowed();
        }
        
        // Built once and advanced on failures, so each retry below tries the next offered choice.
        ProtocolSelector protocolSelector = new ProtocolSelector(m_requestParams.getDependencies(), 
                                                                 choices,                
                                                                 throughGateway,    
                                                                 gatewaySessionHasPassword,        
                                                                 gatewaySessionHasAnonymousLogon,
                                                                 haveKeyManager);
        
        // Hide some local variables that are passed into the task
        
        final AuthChallenge authChallenge     = authChalenge;
        // Final copies let the local task class capture them.
        final AgSession     choicesAgSession  = agSession;
        
        // Runs under the logon mutex and stores its result in m_returnValue for the caller to read
        // after runTaskOnLock returns.
        class HandleChoicesResponseTask implements LogonMutex.AuthManRunnable 
        {
            public TokenData m_returnValue;
            
            @Override
            public InternalRequestParams getRequestParams() 
            {
                return m_requestParams;
            }
            
            
            @Override
            public void run()
                throws AuthManException
            {
                // The cache is checked again inside the locked task, so a primary token cached for
                // the service URL since the choices arrived is reused and no logon runs.
                AMUrl        serviceUrl  = authChallenge.getServiceUrl();
                TokenData authToken = getTokenCaches().getPrimaryTokenByTokenServiceUrl(serviceUrl);
                
                if (authToken != null)
                {
                    // A primary token for the service is already cached, so no logon is needed.
                    
                    Utils.amLog("Found cached token; no need to logon; tokendata=(%s)", authToken);
                    m_returnValue = authToken;
                }
                else
                {
                    Utils.amLog("== PERFORMING AUTH SERVICE LOGON ==");
                    
                    long cacheEpoch;
                    
                    for(;;)
                    {
                        try
                        {
                            // The epoch is recorded just before each attempt and later passed to
                            // addPrimaryToken, so a change during logon can be detected.
                            cacheEpoch = getTokenCaches().getEpoch();
                            
                            // The selector's current choice is tried first; on failure it moves
                            // on.
                            AuthChoice choice = protocolSelector.current();

                            SFLogon sfLogon = getSFLogon();
                   
                            authToken = sfLogon.doLogon(choice, authChallenge, choicesAgSession);
                            break;
                        }
                        catch (AuthManException ex) 
                        {
                            // Advances to the next choice, or rethrows when none can be tried, so
                            // the loop ends on the first successful logon or on that exception.
                            protocolSelector.moveNextOrThrow(ex);
                        }
                    } 

                    // Adding to the cache can fail. In that case the fresh primary token is
                    // destroyed rather than left uncached.
                    TokenCaches.TableAddResult tableAddResult = getTokenCaches().addPrimaryToken(authToken, cacheEpoch);

                    if (tableAddResult != TokenCaches.TableAddResult.TABLE_ADD_SUCCESS)
                    {                                    
                        Utils.amLog("Generated primary was not added to the cache; destroying");
                         
                        new AuthorizationDestroyer(m_requestParams.getDependencies()).destroyPrimaryToken(authToken);
                        
                        // An epoch change during logon is reported as a user cancellation; any
                        // other add failure is reported as temporary.
                        if (tableAddResult == TokenCaches.TableAddResult.TABLE_ADD_FAILURE_EPOCH_CHANGED)
                        {
                            Utils.amLog("The epoch changed while a logon was being performed; acting as if cancelled by the user");
                            throw AuthManException.cancelledByUser("StoreFront authentication and auth man logoff happened concurrently");
                        }
                        else
                        {
                            throw AuthManException.temporaryFailure
                               ("The primary generated could not be added to the caches");
                        }
                    }
                    
                    Utils.amLog("Generated login token=(%s)", authToken);
                    m_returnValue = authToken;
                }
            }
        }
        
        HandleChoicesResponseTask task = new HandleChoicesResponseTask();

        // Blocks until the task has run under the lock; exceptions thrown by the task reach the
        // caller of this method.
        getTokenCaches().getLogonMutex().runTaskOnLock(task);
        
        return task.m_returnValue;
    }
    
    public static AuthChallenge extractCitrixAuthChallengeIfPresent(HttpResponse response, AMUrl serviceUrl)
        throws AuthManException
    {
        // Only a non-null 401 response is inspected; any other status or a null response yields
        // null.
        if (response != null && 401 == response.getStatusLine().getStatusCode())
        {
            return AuthChallenge.extractAuthChallengeIfPresent(response.getAllHeaders(), serviceUrl);
        }
        
        return null;
    }

   
    /**
     * The token caches belong to the request parameters, so all methods here share the same
     * caches.
     */
    private TokenCaches getTokenCaches()
    {
        return m_requestParams.getTokenCaches();
    }
    
    private SessionCreator getSessionCreator()
    {
        // A new session creator is built for each token request.
        return new SessionCreator(m_requestParams);
    }
    
    protected SFLogon getSFLogon()
    {
        // Protected, and a new logon object is created for each attempt.
        return new SFLogon(m_requestParams);
    }

  }
