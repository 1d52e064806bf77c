package com.pelvaro.auth.impl;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.AuthManRequestParams;
import com.pelvaro.auth.LoopingAuthManRequest;
import com.pelvaro.auth.StoreConfiguration;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.exceptions.ClientCertificateException;
import com.pelvaro.auth.exceptions.NetworkException;
import com.pelvaro.auth.impl.messages.AuthChallenge;

import java.io.IOException;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HttpContext;

/**
 * Drives one caller request through repeated prepare, send and shouldRetryAfterResponse rounds,
 * attaching a CitrixAuth token and gateway session routing until no challenge or invalid session
 * remains. prepare is only legal while the last shouldRetryAfterResponse returned true, so this
 * starts as true to allow the first prepare.
 */
public class LoopingAuthManRequestImpl implements LoopingAuthManRequest {
	private AgSession m_agSession;
	private String m_lastChallengeReason = null;
	private int m_prepareCount;
	private boolean m_shouldRetryAfterResponse;
	/**
	 * The cap on prepare calls is raised by one for each recovered client certificate or network
	 * error, so those retries do not use up authentication attempts.
	 */
	private int m_maxPrepareCount;
	private AuthChallenge m_currentAuthChallenge;
	private TokenData m_secondaryToken;
	private HttpRequestBase m_authorizedRequest;
	private final HttpRequestBase m_originalHttpRequest;
	private final AMUrl m_requestUrl;
	private final Gateway m_gatewayForOnGatewayRequest;
	private boolean m_invalidAgSession;
	private final InternalRequestParams m_requestParams;
	
	static int challengeCount;
	
    private int m_retriesDueToNetworkConectivityFailure;
    private final int m_maxNetworkConnectivityFailureRetries = 1;
    
    private int m_retriesDueToClientCertificate;
    private final int m_maxClientCertificateExceptionRetries = 1;
    
    private boolean m_hasKeyManager = false;
    
	public LoopingAuthManRequestImpl (HttpRequestBase originalHttpRequest, InternalRequestParams requestParams) throws AuthManException {
		m_shouldRetryAfterResponse = true;
		m_requestParams = requestParams;
		m_originalHttpRequest = originalHttpRequest;
		final AuthManRequestParams p = requestParams.getCallerParams();
		if (p.getGatewayForOnGatewayResourceRequest() != null) {
			// On-gateway requests never handle token challenges, so they get fewer rounds than the
			// 6 allowed for store requests.
			m_maxPrepareCount = 2;
			m_gatewayForOnGatewayRequest = Gateway.create(p.getGatewayForOnGatewayResourceRequest());
			final URI requestUri = originalHttpRequest.getURI();
			// A host-relative URI is given a scheme and host so AMUrl can parse it; for on-gateway
			// requests only its path and query are used later, when the URL is rebuilt on the
			// session gateway's ID URL.
			if (requestUri.getHost() == null) {
				m_requestUrl = new AMUrl("https://placeholder"+requestUri.toString()); 
			} else {
				m_requestUrl = new AMUrl(requestUri);
				final AMUrl gatewayUrl = p.getGatewayForOnGatewayResourceRequest().getLogonPointUrl();
				if (!(m_requestUrl.getScheme().equals(gatewayUrl.getScheme()) && m_requestUrl.getHostName().equals(gatewayUrl.getHostName()) && m_requestUrl.getPort() == gatewayUrl.getPort())) {
					Utils.msg("LoopingAuthManRequestImpl: An on-gateway URL request is not for the same server as the specified gateway! "+
							"Gateway: '%s' and Request URL: '%s'", gatewayUrl.getCanonicalURL(), m_requestUrl.getCanonicalURL());
				}
			}
		} else {
			m_maxPrepareCount = 6;
			m_gatewayForOnGatewayRequest = null;
			m_requestUrl = new AMUrl(originalHttpRequest.getURI());
		}
	}

    /** 
     * See if the request needs to be retried one or more times before the call to execute returns.
     * If HttpResponse is non-null then the caller needs to consume it here.
     * 
     * If an exception is thrown then the effects of the request are undefined.
     */
	@Override
	public boolean shouldRetryAfterResponse(HttpResponse httpResponse, IOException httpException) throws AuthManException {
	    Utils.amLog("LoopingAuthManRequestImpl.shouldRetryAfterResponse %s Exception: %s", 
	    			httpResponse == null ? "null" : httpResponse.getStatusLine(),
	    			httpException == null ? "null" : httpException.getClass().getName());
		// The job of this method is to parse the response, and see if the next time prepare is called then
		// whatever the caller is going to send has the correct authorization
		boolean exceptionWaitingToBeThrown = false;
		try {
			// Reset first so the finally block sees this call's outcome rather than the previous
			// round's.
			m_shouldRetryAfterResponse = true;
			m_currentAuthChallenge = null;
			m_requestParams.throwIfRequestAborted();
			final AuthManException e = AuthHttpUtils.getRequestError(getAuthorizedRequest(), httpResponse, httpException, m_hasKeyManager, "IOException during LoopingAuthManRequestImpl.shouldRetryAfterResponse");
			if (e != null) {
				if (e instanceof ClientCertificateException) {
					refetchClientCertificateOrRethrow((ClientCertificateException)e);
					// A recovered certificate or network error asks for another round and returns
					// true without parsing any response.
					++m_maxPrepareCount; //A retry due to cert expiration etc is not an extra auth attempt.
					m_shouldRetryAfterResponse = true;
				} else if (e instanceof NetworkException) { // The network stack reported a network problem
					// updateNetworkConnectivityOrRethrow will throw an AuthManException if it can't recover by updating the
					// location (hardware route information).
					updateNetworkConnectivityOrRethrow((NetworkException)e);
					++m_maxPrepareCount; //A retry due to Connectivity or Network error is not an extra auth attempt.
					m_shouldRetryAfterResponse = true;
				} else {
					// Flag set before throwing so the finally block consumes the response and
					// saves state.
					exceptionWaitingToBeThrown = true;
					throw e;
				}
				return true;
			}
			// there was no IO error, so now process the HttpResponse.  (Assert: httpResponse shouldn't be null.)
			if (httpResponse == null) { // This should never happen -- one or the other should exist.
				throw new IllegalArgumentException("shouldRetryAfterResponse was passed a null httpResponse but no exception!");	
			}
			// When the AG session is invalid the challenge is not parsed; the round is retried
			// after the session is reported.
			m_invalidAgSession = AgSession.doesHttpResultIndicateInvalidSession(m_agSession, httpResponse);
			if (!m_invalidAgSession) {
				extractCitrixAuthChallengeIfPresent(httpResponse);
			}
			m_shouldRetryAfterResponse = m_invalidAgSession || m_currentAuthChallenge != null;
			if (m_shouldRetryAfterResponse) { // we are retrying so need to be bytes taken out of the response
				AuthHttpUtils.consumeResponse(httpResponse);
			}
			
			if (m_invalidAgSession) {
				// We need to report that AG session as being invalid or it'll keep getting reused...
				Utils.msg("Invalid AG session");
				getGatewayAuth().reportInvalidAgSession(m_agSession);
			}
			if (m_currentAuthChallenge != null) {
				getTokenCaches().addServiceRootHint(m_currentAuthChallenge);
				getStorefrontAuth().reportChallenge(m_secondaryToken, m_currentAuthChallenge);
			}
			
			Utils.amLog("shouldRetryAfterResponse returns %s (%s)", m_shouldRetryAfterResponse,
					m_shouldRetryAfterResponse ? "more auth needed" : "auth complete");
			return m_shouldRetryAfterResponse;
		} catch (AuthManException e) {
			e.addInfo("During LoopingAuthManRequestImpl.shouldRetryAfterResponse m_requestUrl='%s'", m_requestUrl);
			Utils.amLog("shouldRetryAfterResponse rethrowing exception: %s", e.toVerboseString());
			exceptionWaitingToBeThrown = true;
			throw e;
		} finally {
		    // Whenever the loop continues or fails, the response is consumed here, so the caller
		    // only receives an unconsumed response when auth is complete.
		    if (m_shouldRetryAfterResponse || exceptionWaitingToBeThrown) {
                AuthHttpUtils.consumeResponse(httpResponse);
		    }
		    // State is persisted only when the loop ends, by success or exception, not between
		    // rounds.
		    if (exceptionWaitingToBeThrown || !m_shouldRetryAfterResponse) {
		        // Exception or we are done, so save state before returning to the caller.
	            final StatePersistenceManager persistenceManager = m_requestParams.getDependencies().getPersistenceManager(); 
		        persistenceManager.saveStateIfRequired(false);
		    }
		}
	}

    @Override
    public void prepare() throws AuthManException {
        Utils.amLog("LoopingAuthManRequestImpl.prepare");
		m_requestParams.throwIfRequestAborted();
        // Counted once per call, outside the inner loop, so certificate or network recovery inside
        // one prepare does not count as an extra auth attempt.
        ++m_prepareCount;
        boolean retry = false;
        // Each pass redoes every step. It is bounded because the recovery helpers rethrow once
        // their single retry is used.
        do {
            retry = false;
            try {
                if (!m_shouldRetryAfterResponse) {
                    throw AuthManException
                            .systemError("Called Prepare when the last call to shouldRetryAfterResponse indicated that was not needed");
                }
                // Order matters: the token and the AG session must both be set before
                // generateAuthorizedRequest builds the request from them.
                checkPrepareCount();
                generateCitrixAuthHeader();
                updateGatewayInfo();
                generateAuthorizedRequest();
            } catch (final ClientCertificateException e) {
                Utils.amLog("LoopingAuthManRequestImpl.prepare caught ClientCertificateException.");
                refetchClientCertificateOrRethrow(e);
                retry = true;
            } catch (final NetworkException e) {
                Utils.amLog("LoopingAuthManRequestImpl.prepare caught NetworkException.");
                updateNetworkConnectivityOrRethrow(e);
                retry = true;
            } catch (final AuthManException e) {
                e.addInfo("During LoopingAuthManRequestImpl.prepare m_requestUrl='%s'", m_requestUrl);
                Utils.amLog("prepare rethrowing exception: %s", e.toVerboseString());
                throw e;
            }
        } while (retry);
    }

    /**
     * Rethrows when no key manager is configured, when the one allowed retry is used up, or when
     * the certificate cannot be refetched.
     */
    private void refetchClientCertificateOrRethrow(final ClientCertificateException e) throws AuthManException {
        if (!m_requestParams.hasAKeyManager()) {
            Utils.amLog("LoopingAuthManRequestImpl.refetchClientCertificate No client certificate was previously used so throwing ClientCertificateException");
            throw e;
        } else if (m_retriesDueToClientCertificate++ >= m_maxClientCertificateExceptionRetries) {
            Utils.amLog("LoopingAuthManRequestImpl.refetchClientCertificate exceeded client certificate retry limit. Throwing ClientCertificateException");
            throw e;
        } else {
            final String storeId = m_requestParams.getStoreId();
            if (!m_requestParams.getClientDependencies().refetchCertificate(storeId)) {
                Utils.amLog("LoopingAuthManRequestImpl.refetchClientCertificate could not get certificate for store!");
                throw e;
            }
        }        
    }

    /**
     * Only the first network failure of this request may update the location; later failures
     * rethrow.
     */
    private void updateNetworkConnectivityOrRethrow(final NetworkException e) throws AuthManException {
        // Try updating the route and see if that helps -- if so, then retry the operation;
        final StoreConfiguration store = m_requestParams.getStore();
        Utils.amLog("updateNetworkConnectivityOrRethrow: Starts. Store is %s", store.getStoreId());

		if (m_retriesDueToNetworkConectivityFailure++ < m_maxNetworkConnectivityFailureRetries) {
    		// The route should only be updated once
    		ConnectivitySupport connectivitySupport = m_requestParams.getDependencies().getConnectivitySupport();
            if (connectivitySupport.updateLocationForStore(store, m_requestParams.getOperationCanceller())) {
                // Make sure there is still a route to this store before retrying.
                if (connectivitySupport.getRouteForResource(store) == null) {
                    Utils.amLog("updateNetworkConnectivityOrRethrow: There is no connectivity to store so throwing new NetworkException");
                    throw AuthManException.noConnectivity(e, "No connectivity to store " + store.getStoreId());
                } else {
                    Utils.amLog("updateNetworkConnectivityOrRethrow: The route has changed for store %s",
                                store.getStoreId());
                }
            } else {
                Utils.amLog("updateNetworkConnectivityOrRethrow: The network route has not changed after " +
                				"attempting to update the location so rethrowing.");
                e.addInfo("updateNetworkConnectivityOrRethrow: The network route has not changed after " +
              			  "attempting to update the location so rethrowing.");
                throw e;
            }
        } else {
            // The count is already incremented, so the second failure reports 2.
            final String message = Utils
                    .format("updateNetworkConnectivityOrRethrow: Rethrowing network problem because there have already been %d network location updates.",
                            m_retriesDueToNetworkConectivityFailure);
            Utils.amLog(message);
            e.addInfo(message);
            throw e;
        }
    }

	@Override
	public HttpRequestBase getAuthorizedRequest() {
		return m_authorizedRequest;
	}

	@Override
	public HttpClient getHttpClient() throws AuthManException {
		final HttpClientWrapper httpClient = m_requestParams.getHttpClient(m_authorizedRequest);
		// Recorded for getRequestError, which gets it when classifying a failed send.
		m_hasKeyManager = httpClient.getKeyManager() != null;
		return httpClient;
	}
	@Override
	public HttpContext getHttpContext() throws AuthManException {
		return m_requestParams.getHttpContext(m_authorizedRequest);
	}
	
	/**
	 * With a cap of 6, the seventh prepare throws.
	 */
	private void checkPrepareCount() throws AuthManException {
		// this is only called inside prepare, so we know that m_prepareCount is greater than zero
		if (m_prepareCount > m_maxPrepareCount)
			throw AuthManException.maxAuthLoopAttemptsExceeded();
	}
	
	private void extractCitrixAuthChallengeIfPresent(final HttpResponse httpResponse) throws AuthManException {
		// On-gateway requests never parse challenges, so only an invalid session can make them
		// retry.
		if (m_gatewayForOnGatewayRequest != null) {
			// we already don't process the challenge so no need to parse it
		} else {
		    m_currentAuthChallenge = StorefrontAuth.extractCitrixAuthChallengeIfPresent(httpResponse, m_requestUrl);
		    if (m_currentAuthChallenge != null) {
		        String athenaAuthDomain = m_requestParams.getCallerParams().getAthenaAuthDomain();
		        // Patched before the reason is compared and before the challenge is used for token
		        // lookup.
		        if (athenaAuthDomain != null) 
		            m_currentAuthChallenge.patchRealmWithAthenaAuthDomain(athenaAuthDomain);
		    		
		        String prevReason = m_lastChallengeReason;
		        m_lastChallengeReason  = m_currentAuthChallenge.getReason();
		        // A repeated reason other than "notoken" in consecutive responses is a protocol
		        // error, which ends the loop. "notoken" may repeat.
		        if (!"notoken".equals(m_lastChallengeReason)) {
			        if (prevReason != null && m_lastChallengeReason.equals(prevReason))
			            throw AuthManException.protocolError("Got the same challenge reason twice in a row; reason='%s'", m_lastChallengeReason);
		        }
		    }
		}
	}
	
	private void generateCitrixAuthHeader() throws AuthManException {
		m_secondaryToken = null;  // reset this, just to be sure
		if (m_gatewayForOnGatewayRequest != null) {
			Utils.amLog("Request is specifically for gateway so skipping token auth processing.");
			// we don't have to generate anything
		} else {
			// With no challenge yet, a token is guessed from the URL. It may be null, and then the
			// request goes without an Authorization header.
			if (m_currentAuthChallenge == null) {
				m_secondaryToken = getTokenCaches().getLikelySecondaryTokenByServiceUrl(m_requestUrl);
				if (m_secondaryToken != null) {
					Utils.amLog("Selected a likely token based on the URL");
				}
			} else {
				final ProtScope protScope = new ProtScope(m_currentAuthChallenge);
				Utils.amLog("Checking for cached secondary token with prot scope=%s", protScope);
				m_secondaryToken = getTokenCaches().getSecondaryTokenByProtScope(protScope);
				// try to generate a new secondary token if we don't have one already
				if (m_secondaryToken == null) {
					// Generation stores the token in the cache, so it is looked up again; it may
					// still be null.
					getStorefrontAuth().generateSecondaryTokenForChallenge(m_currentAuthChallenge);
					// and now retrieve the newly-generated token
					m_secondaryToken = getTokenCaches().getSecondaryTokenByProtScope(protScope);
				}
			}
		}
	}
	
	private void generateAuthorizedRequest() throws AuthManException {
		// Cloned from the original each round so headers and URI changes from earlier rounds do
		// not build up.
		m_authorizedRequest = AuthHttpUtils.cloneRequest(m_originalHttpRequest);
		if (m_secondaryToken != null) {
			// Although any existing CitrixAuth header will get overwritten, there shouldn't be
			// any CitrixAuth header in the client request anyway, since they can't possibly
			// know the token value...
			BasicHeader header = new BasicHeader("Authorization", 
					"CitrixAuth " + m_secondaryToken.getTokenValue().getTokenString());
			m_authorizedRequest.setHeader(header);
		}
		if (m_agSession != null) {
		    // On-gateway requests keep their path and query but go to the session gateway's ID
		    // URL; other requests are translated by the session.
		    if (m_gatewayForOnGatewayRequest != null) {
		        // Send the request to the session gateway's ID URL
		        final AMUrl url = AuthHttpUtils.constructUrlFromHostRelativePath(
                    m_agSession.getSessionGateway().getIdUrl(), m_requestUrl.getPathAndQuery());
		        m_authorizedRequest.setURI(url.toURI());
		    } else {
		    	final AMUrl newUrl = m_agSession.translateUrl(m_requestUrl);
				m_authorizedRequest.setURI(newUrl.toURI());
		    }
            AuthHttpUtils.applyHeadersToRequest(m_authorizedRequest, m_agSession.getProxyAccessHeaders());
		}
	}
	
	private void updateGatewayInfo() throws AuthManException {
		Utils.block("LoopingAuthManRequestImpl.updateGatewayInfo");
		m_agSession = getGatewayAuth().retrieveOrCreateAgSessionIfNeededToAccessStore(m_originalHttpRequest);
	}
	
	private TokenCaches getTokenCaches() { return m_requestParams.getTokenCaches(); }
	private GatewayAuth getGatewayAuth() { return new GatewayAuth(m_requestParams); }
	private StorefrontAuth getStorefrontAuth() { return new StorefrontAuth(m_requestParams); }

}
