/*
 * Chooses whether requests for a store go directly or through the store's preferred gateway.
 * getRouteForResource checks a settings override first, then getFixedRoute. getFixedRoute settles
 * the route from the store's route option, a VPN connection to the preferred gateway, or the
 * absence of internal beacons. Only when getFixedRoute returns null is a per-store
 * NetworkLocationManager from the cache consulted. updateLocationForStore reruns the location
 * check only for stores without a fixed route and reports whether the location moved to Inside or
 * Outside. A null route results from a null store configuration or a PayWall or Unknown location.
 */
package com.pelvaro.auth.impl;

import com.pelvaro.auth.AMClientDependencies;
import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.AuthSettings;
import com.pelvaro.auth.BeaconInfo;
import com.pelvaro.auth.GatewayInfo;
import com.pelvaro.auth.OperationCanceller;
import com.pelvaro.auth.Route;
import com.pelvaro.auth.StoreConfiguration;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.exceptions.CancelledByUserException;
import com.pelvaro.auth.exceptions.TemporaryFailureException;
import com.pelvaro.work.authmanager.networklocation.NetworkLocationDiscoveryUtil.NetworkLocation;
import com.pelvaro.auth.impl.network.NetworkLocationManager;
import com.pelvaro.auth.impl.network.NetworkLocationManagerFactory;

/**
 * Implementation of the ConnectivitySupport interface
 */
public class ConnectivitySupportImpl implements ConnectivitySupport {

    private final NetworkLocationManagerCache m_networkLocationManagerCache;
    private final AMClientDependencies m_dependencies;

    /**
     * A null dependency object is rejected at once, because isVPNConnectedToPreferredGateway reads
     * the VPN-connected gateways from it.
     */
    public ConnectivitySupportImpl(AMClientDependencies clientDependencies,
                                   NetworkLocationManagerFactory networkLocationManagerFactory) {
        if (clientDependencies == null) {
            throw new RuntimeException("ConnectivitySupportImpl cosntructed with null AuthManDependencies");
        }
        m_dependencies = clientDependencies;
        m_networkLocationManagerCache = new NetworkLocationManagerCache(networkLocationManagerFactory);
    }

    /**
     * Returns null for a null configuration. When the forced-gateway setting is on, any store gets
     * a gateway route built from the configured URL string and auth type, and the store's own
     * configuration is not consulted.
     */
    @Override
    public Route getRouteForResource(StoreConfiguration storeConfig) throws AuthManException {
        if (storeConfig == null) {
            Utils.amLog("ConnectivitySupportImpl::getRouteForResource was passed a null StoreConfiguration!");
            return null;
        }
        Utils.amLog("ConnectivitySupportImpl::getRouteForResource starts for store %s", storeConfig.getStoreId());

        if (AuthSettings.forceX1AuthViaGateway()) {
            Route tempRoute = Route.viaGateway(Gateway.create(new GatewayInfo(new AMUrl(AuthSettings.getForcedX1AuthGatewayStr()),
                                                                               AuthSettings.getForcedX1AuthGatewayAuthType())));
            Utils.amLog("ConnectivitySupportImpl::getRouteForResource forceX1AuthViaGateway route is: %s", tempRoute);
            return tempRoute;
        }

        // first check configuration or states that require fixed routes.
        Route fixedRoute = getFixedRoute( storeConfig );
        if (fixedRoute != null) {
            Utils.amLog("ConnectivitySupportImpl::getRouteForResource route is from configuration / state: " + fixedRoute.toString());
            return fixedRoute;
        }

        // If configuration/state was roaming or unknown, default to old location checks.
        final Route route = getRouteForResourceFromLocationManager(storeConfig);
        Utils.amLog("ConnectivitySupportImpl::getRouteForResource route is: %s", route);
        return route;
    }

    @Override
    public void clearCachedLocations() {
        m_networkLocationManagerCache.clearCachedLocations();
    }

    /**
     * A store without a preferred gateway always gets a direct route, whatever its route option.
     * For Roaming, a VPN link to the preferred gateway or a lack of internal beacons forces the
     * gateway route. Otherwise null is returned, and the route then depends on the network
     * location.
     */
    private Route getFixedRoute(StoreConfiguration storeConfig) throws AuthManException {
        GatewayInfo preferredGateway = storeConfig.getPreferredGateway();
        if (preferredGateway == null) {
            Utils.amLog("ConnectivitySupportImpl::getFixedRoute no gateways returning Direct route");
            return Route.direct();
        }

        StoreConfiguration.RouteOption routeOption = storeConfig.getRouteOption();
        switch (routeOption) {
            case FixedDirect:
                Utils.amLog("ConnectivitySupportImpl::getFixedRoute StoreConfiguration is FixedDirect returning Direct route");
                return Route.direct();

            case FixedViaGateway:
                Utils.amLog("ConnectivitySupportImpl::getFixedRoute StoreConfiguration is FixedViaGateway returning Gateway route");
                return Route.viaGateway(preferredGateway);

            case Roaming:
                if (isVPNConnectedToPreferredGateway(storeConfig)) {
                    Utils.amLog("ConnectivitySupportImpl::getFixedRoute VPN is connected to Store gateway so returning Gateway route");
                    return Route.viaGateway(preferredGateway);
                }
                if (!doesStoreHaveInternalBeacons(storeConfig)){
                    Utils.amLog("ConnectivitySupportImpl::getFixedRoute Store has no internal beacons so connectivity check not possible. Returning Gateway route");
                    return Route.viaGateway(preferredGateway);
                }
                // The store has at least one internal beacon so the route is not fixed
                Utils.amLog("ConnectivitySupportImpl::getFixedRoute The route is not fixed. Returning null");
                return null;
            default:
                throw AuthManException.systemError("Got an unknown RouteOption enum! : " + routeOption.toString());
        }
    }

    /**
     * An empty beacon array gives false, which sends a Roaming store without a VPN link through
     * its gateway.
     */
    private static boolean doesStoreHaveInternalBeacons(StoreConfiguration storeConfig) {
        BeaconInfo[] beacons = storeConfig.getBeacons();
        for (BeaconInfo beacon:beacons) {
            if (beacon.getBeaconType() == BeaconInfo.BeaconType.Internal){
                return true;
            }
        }
        return false;
    }

    /**
     * Inside maps to a direct route and Outside to the preferred gateway. PayWall and Unknown map
     * to null. Found and any unlisted value are raised as system errors rather than turned into a
     * route.
     */
    private Route getRouteForResourceFromLocationManager(StoreConfiguration storeConfig)
            throws TemporaryFailureException, AuthManException {
        GatewayInfo preferredGateway = storeConfig.getPreferredGateway();

        NetworkLocationManager locationManager = m_networkLocationManagerCache.getNetworkLocationManager(storeConfig);

        NetworkLocation networkState = locationManager.getNetworkLocation();

        //  Transform network state into a route.
        switch (networkState) {
            case Inside:
                Utils.amLog("ConnectivitySupportImpl::getRouteForResourceFromLocationManager state is Inside returning Direct route");
                return Route.direct();

            case Outside:
                Utils.amLog("ConnectivitySupportImpl::getRouteForResourceFromLocationManager state is Outside returning Gateway route");
                return Route.viaGateway(preferredGateway);

            case PayWall:
                Utils.amLog("ConnectivitySupportImpl::getRouteForResourceFromLocationManager state is PayWall returning null");
                return null;

            case Unknown:
                Utils.amLog("ConnectivitySupportImpl::getRouteForResourceFromLocationManager state is Unknown returning null");
                return null;

            case Found:
                throw AuthManException.systemError("The NetworkLocation.Found enum was returned from NetworkLocationManager. That internal state should never get exposed!");

            default:
                throw AuthManException.systemError("Unknown NetworkLocation type: " + networkState.name());
        }
    }

    /**
     * Unlike getRouteForResource, this ignores fixed routes and the forced-gateway setting. It
     * returns whatever the store's location manager currently reports.
     */
    @Override
    public NetworkLocation getNetworkLocationForStore(StoreConfiguration storeConfig) {
        NetworkLocationManager locationManager = m_networkLocationManagerCache.getNetworkLocationManager(storeConfig);

        return locationManager.getNetworkLocation();
    }

    /**
     * A null canceller means the operation cannot be cancelled.
     */
    private static void throwIfCancelled(OperationCanceller canceller)
            throws CancelledByUserException
    {
        if (canceller != null && canceller.isCancelled()) {
            Utils.amLog("ConnectivitySupportImpl::throwIfCancelled cancelling due to caller cancel notification.");
            throw AuthManException.cancelledByUser("");
        }
    }

    /**
     * A store with a fixed route returns false without any network check, so only
     * location-dependent stores trigger doNetworkLocationCheck.
     */
    @Override
    public boolean updateLocationForStore(StoreConfiguration storeConfig, OperationCanceller canceller)
            throws AuthManException {
        Utils.amLog("ConnectivitySupportImpl::updateLocationForStore starts for store %s", storeConfig.getStoreId());

        throwIfCancelled(canceller);

        Route fixedRoute = getFixedRoute(storeConfig);
        if(fixedRoute != null) {
            Utils.amLog("ConnectivitySupportImpl::updateLocationForStore returning false. Fixed route: %s",
                                        fixedRoute.getConnectivity().name());
            return false;
        }
        boolean changed = legacyUpdateLocationForStore(storeConfig,canceller);
        Utils.amLog("ConnectivitySupportImpl::updateLocationForStore returning value: " +Boolean.toString(changed));
        return changed;
    }

    /**
     * Reads the location before and after doNetworkLocationCheck and returns true only if it
     * changed and the new value is Inside or Outside. For example, Unknown to Inside gives true,
     * Inside to Unknown gives false, and Outside to Outside gives false. Cancellation is checked
     * again afterwards, so a cancel during the check throws instead of returning a result.
     */
    private boolean legacyUpdateLocationForStore(StoreConfiguration storeConfig, OperationCanceller canceller)
            throws AuthManException {
        throwIfCancelled(canceller);
        NetworkLocationManager locationManager = m_networkLocationManagerCache.getNetworkLocationManager(storeConfig);

        NetworkLocation oldLocation = locationManager.getNetworkLocationWithoutInterfaceCheck();

        Utils.amLog("ConnectivitySupportImpl::legacyUpdateLocationForStore oldNetworkLocation is " + oldLocation.name());

        Utils.amLog("ConnectivitySupportImpl::legacyUpdateLocationForStore calling locationManager.doNetworkLocationCheck.");
        locationManager.doNetworkLocationCheck(canceller);
        Utils.amLog("ConnectivitySupportImpl::legacyUpdateLocationForStore finished locationManager.doNetworkLocationCheck call.");

        NetworkLocation newLocation = locationManager.getNetworkLocationWithoutInterfaceCheck();

        Utils.amLog("ConnectivitySupportImpl::legacyUpdateLocationForStore newLocation is " + newLocation.name());

        boolean ret = oldLocation != newLocation && (newLocation == NetworkLocation.Inside || newLocation == NetworkLocation.Outside);

        throwIfCancelled(canceller);

        return ret;
    }

    /**
     * Gateways are matched by URL through hasEqualUrl. A null preferred gateway or a null VPN list
     * gives false.
     */
    private boolean isVPNConnectedToPreferredGateway(StoreConfiguration storeConfig) throws AuthManException {

        GatewayInfo[] VPNGateways = m_dependencies.getVPNConnectedGateways();

        GatewayInfo preferredGateway = storeConfig.getPreferredGateway();

        if (preferredGateway != null && VPNGateways != null) {
            for (GatewayInfo VPNGateway : VPNGateways) {
                if(preferredGateway.hasEqualUrl(VPNGateway)){
                    Utils.amLog("ConnectivitySupportImpl::isVPNConnectedToPreferredGateway  Store '%s' has VPN connected preferred gateway '%s'",
                            storeConfig.getStoreId(), preferredGateway.getLogonPointUrl().toString());
                    return true;
                }
            }
        }
        Utils.amLog("ConnectivitySupportImpl::isVPNConnectedToPreferredGateway Store '%s' The preferred gateway is not VPN connected",
            storeConfig.getStoreId());
        return false;
    }


}
