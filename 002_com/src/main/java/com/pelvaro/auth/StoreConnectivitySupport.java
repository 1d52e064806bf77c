package com.pelvaro.auth;

import com.pelvaro.auth.exceptions.AuthManException;

/**
 * Tells the host how a store is reached now, and lets it ask for a fresh network location check.
 */
public interface StoreConnectivitySupport
{
    Route getRouteForStore(String resourceId) throws AuthManException;

    boolean updateLocationForStore(String resourceId, OperationCanceller canceller) throws AuthManException;
}
