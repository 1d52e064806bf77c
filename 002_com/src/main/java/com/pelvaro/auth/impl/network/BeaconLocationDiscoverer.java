package com.pelvaro.auth.impl.network;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.BeaconInfo;
import com.pelvaro.auth.impl.AuthHttpUtils;
import com.pelvaro.auth.impl.Utils;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeoutException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.protocol.BasicHttpContext;

// put together the location discoverer - checks the connectivity with the server for the passed in Beaconinfo
// and returns back a SingleBeaconResult object.

class BeaconLocationDiscoverer implements Callable<SingleBeaconResult>
{
	private static final String RedirectLocationHeader = "location";
	private HttpClient m_httpClient;
	private BeaconInfo m_beacon;
	private int m_timeout;

	/**
	 * Rejects a null client or beacon up front. The timeout goes to Thread.join, where 0 means
	 * wait with no limit and a negative value makes join throw IllegalArgumentException out of
	 * call().
	 */
	public BeaconLocationDiscoverer(HttpClient httpClient, BeaconInfo beacon, int timeout)
	{
		if (httpClient == null)
			throw new IllegalArgumentException("httpClient");
		if (beacon == null)
			throw new IllegalArgumentException("beacon");

		m_httpClient = httpClient;
		m_beacon = beacon;
		m_timeout = timeout;
	}

	@Override
	public SingleBeaconResult call() throws Exception
	{
		// Only the worker thread writes to this result object. It is returned only once the worker
		// has finished; a timeout or interrupt returns a separate result object.
		final SingleBeaconResult result = new SingleBeaconResult();
		result.beacon = m_beacon;
		final HttpHead head = new HttpHead(m_beacon.getUrl().getCanonicalURL());

        // Run the http request & processing in a separate thread so that it can be given up
        // once the timeout expires.
		Thread t = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// identify the url - check for response
					HttpResponse response = m_httpClient.execute(head, new BasicHttpContext());
					if (response != null)
					{
						StatusLine statusLine = response.getStatusLine();
						// determine the status code
						int statusCode = statusLine.getStatusCode();
						// statusCode is recorded for every response. Only 200-299, any 3xx and
						// 401-403 set bStatus to true, so a 404 or 500 keeps its code but is not a
						// completed lookup.
						result.statusCode = statusCode;
						// determine if the url has redirections.
						if (statusCode >= HttpStatus.SC_MULTIPLE_CHOICES && /* 300 */statusCode < HttpStatus.SC_BAD_REQUEST)
						{
							// get from location header
							Header locationHeader = response.getFirstHeader(RedirectLocationHeader);
							if (locationHeader != null)
							{
								String location = locationHeader.getValue();
								// if the location starts with a '/' it implies the redirect is hostRelative - just the path/folder to redirect to is present
								// so build the complete url.
								if (location.startsWith("/"))
								{
									// Host-relative paths are joined to the beacon's own host, so
									// the caller can compare redirects from different beacons as
									// full URLs.
									AMUrl requeryUrl = AuthHttpUtils.constructUrlFromHostRelativePath(m_beacon.getUrl(), location);
									result.redirectLocation = requeryUrl.getCanonicalURL();
								}
								// complete url is present so set it.
								else
								{
									result.redirectLocation = location;
								}
							}
							// a redirect still counts as a completed lookup - return true.
							result.bStatus = true;
						}
                        // for authentication errors the operation has still been carried out.
						else if ((statusCode >= HttpStatus.SC_UNAUTHORIZED && statusCode <= HttpStatus.SC_FORBIDDEN) || (statusCode >= HttpStatus.SC_OK && statusCode < HttpStatus.SC_MULTIPLE_CHOICES))
						{
							result.bStatus = true;
						}
					}
				}
				catch (Exception e)
				{
                    // on exceptions return false for status. If required the caller can check the e exception object to check the the exception which occured.
					Utils.amLog("Caught exception " + e.toString() + " during beacon lookup for " + m_beacon.getUrl().getCanonicalURL());
					result.e = e;
				}
			}
		});
        // start the thread and wait for it to join back - thread will only join back on operation to complete or join timeout to expire.
		t.start();
		try
		{
			// Waits at most m_timeout milliseconds for the worker.
			t.join(m_timeout);
			// if the wait timed out and thread has not completed set the timeout and interrupt the thread + abort the request
			if (t.isAlive())
			{
				Utils.amLog("Beacon lookup for " + m_beacon.getUrl().getCanonicalURL() + " timed out." + "Aborting operation");
				// The request is aborted before the interrupt. A thread blocked in socket I/O
				// inside execute does not stop on interrupt alone.
				head.abort();
				t.interrupt();
				SingleBeaconResult timedOut = new SingleBeaconResult();
				timedOut.beacon = m_beacon;
				timedOut.bStatus = false;
				timedOut.e = new TimeoutException(); // report the timeout as an exception
				return timedOut;
			}
		}
		catch (InterruptedException e)
		{
			Utils.amLog("Caught InterruptedException while waiting to join on network thread");
			// On this path the request is aborted, the interrupt status is kept and a separate
			// result reports the failure.
			head.abort();
			t.interrupt();
			Thread.currentThread().interrupt();
			SingleBeaconResult interrupted = new SingleBeaconResult();
			interrupted.beacon = m_beacon;
			interrupted.bStatus = false;
			interrupted.e = e;
			return interrupted;
		}

		return result;
	}

}
