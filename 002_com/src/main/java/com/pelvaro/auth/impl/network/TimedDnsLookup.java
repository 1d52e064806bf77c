package com.pelvaro.auth.impl.network;

import com.pelvaro.auth.impl.Utils;

import java.net.InetAddress;
import java.net.UnknownHostException;

// resolves a host name, giving up once the given time has passed - returns null if the name could not be resolved in time.
public class TimedDnsLookup
{

	/**
	 * Written by the lookup thread. A fresh instance per lookup keeps results of separate lookups
	 * apart.
	 */
	public InetAddress inetAddr = null;
	
	public InetAddress resolveServerAddressWithTimeout(final String server, int maxAttemptTime)
	{

		Thread t = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					inetAddr = InetAddress.getByName(server);
				}
				catch (UnknownHostException e)
				{
					// don't log - it's expected here
				}
			}
		});
		t.start();

		long waitTime = maxAttemptTime;
		try
		{
			t.join(waitTime);
			if (t.isAlive())
			{
				Utils.amLog("TimedDnsLookup timed out");
				// The interrupt does not cancel InetAddress.getByName, so the thread may still
				// finish and write inetAddr later.
				t.interrupt();
			}
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		// Null when the name did not resolve or had not resolved by the time the wait ended.
		return inetAddr;
	}
}
