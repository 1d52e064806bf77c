package com.pelvaro.auth;

import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.impl.Gateway;
import com.pelvaro.auth.impl.Utils;

/**
 * Identifies a route in Citrix terms provided by zero or one Gateways i.e. either a direct route has been selected,
 * or a gateway has been chosen to connect to the target environment.
 */
//#exclude_from_documentation
public class Route
{
    /**
     * Returns a new Route instance representing a direct route
     * @return A Route instance for direct route
     */
    public static Route direct()
    {
        // A null gateway is what marks a route as direct.
        return new Route(null);
    }

    /**
     * Returns a new Route representing a route that passes via a gateway
     * @param gateway A Gateway implementation that implements the gateway.
     * @return A Route instance via the gateway
     */
    public static Route viaGateway(Gateway gateway)
    {
        // Without this check, a null gateway would produce a route reporting DIRECT.
        Utils.amAssert(gateway != null, "GatewayRoute called with null gateway");

        return new Route(gateway);
    }

    /**
     * Returns a new Route representing a route that passes via the gateway with the supplied info
     * @param gatewayInfo The GatewayInfo identifying the gateway
     * @return A Route instance via the gateway
     */
    public static Route viaGateway(GatewayInfo gatewayInfo)
    {
        Utils.amAssert(gatewayInfo != null, "GatewayRoute called with null gatewayInfo");

        return new Route(Gateway.create(gatewayInfo));
    }

    /**
     * Returns the Gateway implementation for this route
     * @return The Gateway implementation
     * @throws AuthManException if this is a direct route
     */
    public Gateway getGateway() throws AuthManException
    {
        // A direct route throws here rather than returning null. Check getConnectivity first.
        if (m_gateway == null)
            throw AuthManException.systemError("Route.getGateway called on direct route");

        return m_gateway;
    }

    /**
     * The connectivity details for the route
     */
    public enum Connectivity
    {
        /**
         * The route is a direct route
         */
        DIRECT,
        /**
         * The route passes via a gateway
         */
        GATEWAY
    }

    /**
     * The connectivity details of the route
     * @return DIRECT for a direct route, GATEWAY otherwise
     */
    public Connectivity getConnectivity()
    {
        return (m_gateway == null) ? Connectivity.DIRECT : Connectivity.GATEWAY;
    }

    /**
     * Returns a text description of this route.
     * @return the text description of this route
     */
    public String toString()
    {
        return (m_gateway == null) ? "DIRECT" : "VIA GATEWAY " + m_gateway.getIdUrl();
    }

    /**
     * Null means a direct route. getConnectivity, getGateway and toString all branch on this.
     */
    private Gateway m_gateway;

    /**
     * Private, so instances come only from the factory methods above, which keep the
     * null-means-direct rule.
     */
    private Route(Gateway gateway)
    {
        m_gateway = gateway;
    }
}
