package com.pelvaro.auth.impl.network;

import com.pelvaro.work.authmanager.networklocation.NetworkLocationDiscoveryUtil.NetworkLocation;
import android.content.Context;

import com.pelvaro.auth.AMClientDependencies;
import com.pelvaro.auth.BeaconInfo;
import com.pelvaro.auth.OperationCanceller;
import com.pelvaro.auth.exceptions.AuthManException;

import java.util.ArrayList;

public class NetworkLocationManagerImpl implements NetworkLocationManager
{
    private AMClientDependencies m_dependencies = null;

    private Context m_appContext = null;

    // timeout for internal beacon lookups.
    public static final int BeaconLookupTimeoutShort = 5 * 1000;
    // timeout for external beacon lookups.
    public static final int BeaconLookupTimeoutLong = 10 * 1000;

    private NetworkLocation m_networkLocation = NetworkLocation.Unknown;
    /**
     * -1 means no location is tied to an interface, so getNetworkLocation skips the interface
     * check.
     */
    private int m_lastNetworCheckInterfaceHash = -1;

    private ArrayList<BeaconInfo> m_internalList = new ArrayList<BeaconInfo>();
    private ArrayList<BeaconInfo> m_externalList = new ArrayList<BeaconInfo>();

    public NetworkLocationManagerImpl(Context appContext,
                                      AMClientDependencies amConfig)
    {
        if (amConfig == null)
        {

            throw new RuntimeException("NetworkLocationManager constructed with null AuthManDependencies");
        }

        m_dependencies = amConfig;
        m_appContext = appContext;
    }

    // set the internal and external beacon list
    @Override
    public void setBeacons(BeaconInfo[] beaconList)
    {
        // traverse over the contents of the internal list and external list and add to internal or external array list held in NetworkLocationManager
        for (BeaconInfo beacon : beaconList)
        {
            // Calls append to the existing lists, so repeated calls accumulate beacons. Every type
            // other than Internal goes to the external list.
            if (beacon.getBeaconType() == BeaconInfo.BeaconType.Internal)
            {
                m_internalList.add(beacon);
            }
            else
            {
                m_externalList.add(beacon);
            }
        }
    }
    @Override
    synchronized public NetworkLocation getNetworkLocation()
    {
        // if interface changed - location must be 'Unknown'
        if (m_lastNetworCheckInterfaceHash != -1)
        {
            // Example: stored while on one Wi-Fi network and now on mobile gives Unknown.
            // m_networkLocation is kept, so switching back returns it again.
            if (m_lastNetworCheckInterfaceHash != ConnectivityUtils.getActiveInterfaceHash(m_appContext))
            {
                return NetworkLocation.Unknown;
            }
        }
        return m_networkLocation;
    }
    @Override
    synchronized public NetworkLocation getNetworkLocationWithoutInterfaceCheck()
    {
        return m_networkLocation;
    }
    @Override
    // stores the network location together with the hash of the interface currently in use.
    synchronized public void setNetworkLocation(NetworkLocation newLocation)
    {
        m_networkLocation = newLocation;
        // The hash is taken when the location is stored. With no connected network it is -1, which
        // turns the interface check off.
        m_lastNetworCheckInterfaceHash = ConnectivityUtils.getActiveInterfaceHash(m_appContext);
    }
    // no change to last checked interface hash - will still return whatever location was set here
    @Override
    synchronized public void setNetworkLocationWithoutInterfaceChange(NetworkLocation newLocation)
    {
        // The location stays tied to whichever interface hash was stored before.
        m_networkLocation = newLocation;
    }
    // clear the location.
    @Override
    synchronized public void clearLocation()
    {
        // Resets both fields, so the interface check stays off until a location is set again.
        m_networkLocation = NetworkLocation.Unknown;
        m_lastNetworCheckInterfaceHash = -1;
    }

    // check on the network - finds out if we are in an internal network or on a paywall or on an external network
    @Override
    public void doNetworkLocationCheck(OperationCanceller canceller) throws AuthManException
    {
        NetworkLocation networkLocationToSet = NetworkLocation.Unknown;

        // are we on a mobile network ?
        boolean bConnecctedOnMobileNetwork = ConnectivityUtils.isConnectedOnMobileNetwork(m_appContext);

        // if on mobile network then we are smart enough to realize we are on the outside
        if (bConnecctedOnMobileNetwork)
        {
            // No beacon traffic is made on mobile networks.
            networkLocationToSet = NetworkLocation.Outside;
        }
        // not connected on Mobile we should do the eval
        else
        {
            // check the beacons for network connectivity.
            NetworkLocationDiscoveryUtil servicesLocator = new NetworkLocationDiscoveryUtil();
            networkLocationToSet = servicesLocator.getLocation(m_appContext, m_dependencies, canceller, m_internalList, BeaconLookupTimeoutShort, m_externalList, BeaconLookupTimeoutLong);
        }

        // if we got a network location set that.
        if (networkLocationToSet != NetworkLocation.Unknown)
        {
            // Unknown never overwrites a stored location. The previous value and its interface
            // hash stay in place.
            setNetworkLocation(networkLocationToSet);
        }

    }

}
