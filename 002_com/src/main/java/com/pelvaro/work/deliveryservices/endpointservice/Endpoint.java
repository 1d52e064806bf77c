/*
 * Holds an endpoint URL, built from a string passed through UriUtils.encodeStoreNameIfInUrl, plus
 * an optional capability list that is null when the one-argument constructor is used. Both public
 * fields can be changed directly.
 */
package com.pelvaro.work.deliveryservices.endpointservice;

import com.pelvaro.work.util.UriUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/** 
 * Comprises endpoint URI, capabilities
 */
public class Endpoint
{		
	public URL endpointUrl;
	public ArrayList<String> endpointCaps;
	
	public Endpoint (String endpointUrl, ArrayList<String> endpointCaps)
			throws MalformedURLException
	{	
		// Throws MalformedURLException when the string returned by encodeStoreNameIfInUrl is not a
		// valid URL.
		this.endpointUrl = new URL (UriUtils.encodeStoreNameIfInUrl(endpointUrl));
		this.endpointCaps = endpointCaps;
	}	

	public Endpoint (String endpointUrl)
			throws MalformedURLException
	{	
		this.endpointUrl = new URL (UriUtils.encodeStoreNameIfInUrl(endpointUrl));
		
		this.endpointCaps = null;
	}	
}
