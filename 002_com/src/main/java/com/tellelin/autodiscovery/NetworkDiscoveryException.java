/*
 * DiscoveryException subtype thrown by internalGetServerInfo when the HTTP request fails.
 */
package com.tellelin.autodiscovery;

public class NetworkDiscoveryException extends DiscoveryException {
	public NetworkDiscoveryException(Exception ex) {
		super(ex);
	}

}
