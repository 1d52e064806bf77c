package com.pelvaro.work.deliveryservices.discoveryservice.parser;

import com.pelvaro.work.authmanager.networklocation.Beacon;
import com.pelvaro.work.util.UriUtils;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Stores information for a particular Store
 *
 */
public class StoreInfo implements Serializable
{	   
	private static final long serialVersionUID = 1L;
	
	public String srid;				
	private String name;
	private URL discoveryUrl;
	private ArrayList<GatewayInfo> gateways = new ArrayList<GatewayInfo> ();
	private ArrayList<Beacon> beacons = new ArrayList<Beacon>();
	
	public StoreInfo (
			String srid, 
			String name,
			String dsDiscoveryUrl, 
			ArrayList<GatewayInfo>gateways, 
			ArrayList<Beacon>beacons) 
					throws MalformedURLException 
	{
		this.srid = srid;
        this.name = name;    
        // The discovery URL string goes through UriUtils.encodeStoreNameIfInUrl before parsing. A
        // string that still cannot be parsed makes the constructor throw MalformedURLException, so
        // no StoreInfo exists without a discovery URL.
        this.discoveryUrl = new URL ((UriUtils.encodeStoreNameIfInUrl(dsDiscoveryUrl)));  
        // Both lists are kept by reference, not copied. A null list replaces the empty default,
        // and getDefaultGateway would then throw NullPointerException.
        this.gateways = gateways;
        this.beacons = beacons;        
	}   
	
	public String getName () 
	{
		return (name);
	}
	
	public URL getDiscoveryUrl ()
	{
		return (discoveryUrl);
	}
	
	/**
	 * Get a list of gateways to which this store connects
	 * 
	 * @return list of gateways
	 */
	public ArrayList<GatewayInfo> getGateways ()
	{
		// Returns the live list, so changes made by the caller also change this store.
		return (gateways);
	}
	
	/**
	 * Get a list of beacons associated with this store
	 * 
	 * @return list of beacons
	 */
	public ArrayList<Beacon> getBeacons ()
	{
		return (beacons);
	}
	
	/**
	 * Get the default gateway for this store
	 * 
	 * @return default gateway
	 */
	public GatewayInfo getDefaultGateway ()
	{
		// Returns the first gateway whose bDefault is set, and null when none is set or the list
		// is empty.
		Iterator<GatewayInfo> iter = gateways.iterator();
		while (iter.hasNext())
		{
			GatewayInfo gateway = iter.next ();
			if (gateway.bDefault)
			{
				return gateway;
			}
		}
		
		return null;
	}
};
