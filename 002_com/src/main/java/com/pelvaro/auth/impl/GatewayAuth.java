/*
 * Entry point for gateway session work tied to one set of request params. Each call creates a
 * fresh CachePurger or SessionCreator from those params and delegates to it.
 * reportInvalidAgSession purges a session that has been found invalid, and
 * retrieveOrCreateAgSessionIfNeededToAccessStore returns the session a request to the store needs.
 */
package com.pelvaro.auth.impl;

import com.pelvaro.auth.exceptions.AuthManException;

import org.apache.http.client.methods.HttpRequestBase;

public class GatewayAuth
{
    private final InternalRequestParams m_requestParams;

    public GatewayAuth(InternalRequestParams requestParams)
    {
        m_requestParams = requestParams;
    }

    public void reportInvalidAgSession(AgSession agSession)
    {
        Utils.block("GatewayAuth.reportInvalidAgSession agSession=%s", agSession);
        getCachePurger().purgeInvalidSession(agSession);
    }

    public AgSession retrieveOrCreateAgSessionIfNeededToAccessStore(HttpRequestBase request) throws AuthManException
    {
        Utils.block("GatewayAuth.retrieveOrCreateAgSessionIfNeededToAccessStore storeId='%s'", m_requestParams.getStoreId());
        SessionCreator sessionCreator = getSessionCreator();
        // Delegates entirely, so any AuthManException from the session creator reaches the caller
        // unchanged.
        return sessionCreator.retrieveOrCreateAgSessionIfNeededToAccessStore(request);
    }

    private CachePurger getCachePurger()
    {
        // A new purger on each call, so nothing is cached between calls; it receives only the
        // dependencies, not the full params.
        return new CachePurger(m_requestParams.getDependencies());
    }

    private SessionCreator getSessionCreator()
    {
        // A new creator on each call, given the full request params.
        return new SessionCreator(m_requestParams);
    }
}
