/*
 * Answers route and location queries for a store given by id. Each call resolves the id to a
 * StoreConfiguration through the client dependencies and hands that configuration to the wrapped
 * ConnectivitySupport.
 */
package com.pelvaro.auth.impl;

import com.pelvaro.auth.AMClientDependencies;
import com.pelvaro.auth.OperationCanceller;
import com.pelvaro.auth.Route;
import com.pelvaro.auth.StoreConfiguration;
import com.pelvaro.auth.StoreConnectivitySupport;
import com.pelvaro.auth.exceptions.AuthManException;

public class StoreConnectivitySupportImpl
    implements StoreConnectivitySupport
{
    private final AMClientDependencies m_dependencies;
    private final ConnectivitySupport  m_ConnectivitySupport;
    
    public StoreConnectivitySupportImpl(
        AMClientDependencies dependencies,
        ConnectivitySupport  connectivitySupport)
    {
        m_dependencies        = dependencies;
        m_ConnectivitySupport = connectivitySupport;
    }
    
    @Override
    public Route getRouteForStore(
        String resourceId)
        throws AuthManException
    {
        // A failed store lookup propagates before the connectivity support is consulted.
        StoreConfiguration storeConfig = m_dependencies.getStore(resourceId);
        return m_ConnectivitySupport.getRouteForResource(storeConfig);
    }
    
    @Override
    public boolean updateLocationForStore(
        String            resourceId,
        OperationCanceller canceller)
        throws AuthManException
    {
        StoreConfiguration storeConfig = m_dependencies.getStore(resourceId);
        // The canceller is passed through unchanged so the caller can stop the location update,
        // and the boolean result is returned as is.
        return m_ConnectivitySupport.updateLocationForStore(storeConfig, canceller);
    }
}
