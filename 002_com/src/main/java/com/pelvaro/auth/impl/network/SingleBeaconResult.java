package com.pelvaro.auth.impl.network;

import com.pelvaro.auth.BeaconInfo;

/**
 * The outcome of probing one beacon (a HEAD request): whether it answered, its status code, where it
 * redirected to, and the exception if the probe failed or timed out.
 */
class SingleBeaconResult
{
	BeaconInfo beacon;
	boolean bStatus;
	int statusCode;
	String redirectLocation;
	Exception e;
}
