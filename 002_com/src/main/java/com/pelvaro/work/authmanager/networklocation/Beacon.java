package com.pelvaro.work.authmanager.networklocation;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Class that holds beacon configuration objects.
 */
public class Beacon implements Serializable {
	public URL url;
	private static final long serialVersionUID = 1L;
	/**
	 * Whether this beacon counts as internal or external. The constructor stores it as given,
	 * without a null check.
	 */
	public enum BeaconType { Internal, External };
	public Beacon.BeaconType beaconType;
	
	/** 
	 * Constructor for the beacon object.
	 * @param url
	 * @param beaconType
	 * @throws MalformedURLException is thrown if the URL format is not well-formed.
	 * @see java.net.MalformedURLException
	 */
	public Beacon(String url, Beacon.BeaconType beaconType) throws MalformedURLException {
		// Parsing here makes a malformed string fail when the beacon is built, not later when it
		// is used.
		this.url = new URL(url);
		this.beaconType = beaconType;
	}
}
