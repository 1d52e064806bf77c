package com.pelvaro.auth.impl;

import com.pelvaro.auth.OperationCanceller;
import com.pelvaro.auth.Route;
import com.pelvaro.auth.StoreConfiguration;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.work.authmanager.networklocation.NetworkLocationDiscoveryUtil.NetworkLocation;

/**
 * Decides how a store is reached (directly or through its gateway) from the network location that its
 * beacons show.
 */
public interface ConnectivitySupport
{
    Route getRouteForResource(StoreConfiguration storeConfig) throws AuthManException;

    void clearCachedLocations();

    NetworkLocation getNetworkLocationForStore(StoreConfiguration storeConfig);

    boolean updateLocationForStore(StoreConfiguration storeConfig, OperationCanceller canceller) throws AuthManException;
}
