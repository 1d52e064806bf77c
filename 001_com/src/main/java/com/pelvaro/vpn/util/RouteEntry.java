package com.pelvaro.vpn.util;

/**
 * A route: its destination address and its netmask in dotted form.
 */
public class RouteEntry {
    public final String destination;
    public final String gateway;

    public RouteEntry(String destination, String gateway) {
        this.destination = destination;
        this.gateway = gateway;
    }
}
