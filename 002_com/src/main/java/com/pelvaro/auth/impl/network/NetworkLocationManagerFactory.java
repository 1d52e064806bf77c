package com.pelvaro.auth.impl.network;

/**
 * Makes a new NetworkLocationManager for each set of beacons.
 */
public interface NetworkLocationManagerFactory
{
	NetworkLocationManager create();
}
