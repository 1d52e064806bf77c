package com.pelvaro.auth.impl.network;

import com.pelvaro.auth.BeaconInfo;
import com.pelvaro.auth.OperationCanceller;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.work.authmanager.networklocation.NetworkLocationDiscoveryUtil.NetworkLocation;

/**
 * Finds and remembers the network location (inside, outside, behind a pay wall) for one set of beacons.
 */
public interface NetworkLocationManager
{
    void setBeacons(BeaconInfo[] beaconList);

    NetworkLocation getNetworkLocation();

    NetworkLocation getNetworkLocationWithoutInterfaceCheck();

    void setNetworkLocation(NetworkLocation newLocation);

    void setNetworkLocationWithoutInterfaceChange(NetworkLocation newLocation);

    void clearLocation();

    void doNetworkLocationCheck(OperationCanceller canceller) throws AuthManException;
}
