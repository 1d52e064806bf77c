package com.pelvaro.auth.impl.network;

import com.pelvaro.work.authmanager.networklocation.NetworkLocationDiscoveryUtil.NetworkLocation;
import android.content.Context;
import android.text.TextUtils;

import com.pelvaro.auth.AMClientDependencies;
import com.pelvaro.auth.BeaconInfo;
import com.pelvaro.auth.OperationCanceller;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.impl.Utils;

import java.net.InetAddress;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.client.HttpClient;

// Used to discover location of network - (internal or external or paywall or unknown)
public class NetworkLocationDiscoveryUtil
{

	/**
	 * Each BeaconLocationDiscoverer also starts its own thread. At most four beacons are probed at
	 * once and the rest wait in the queue.
	 */
	private static final int THREAD_COUNT = 4;
	private ExecutorService m_executor = Executors.newFixedThreadPool(THREAD_COUNT);
    /**
     * Prefixed to a beacon host name. The trailing dot makes it a new leftmost label of that host.
     */
    private static final String NonExistentSubdomain = "NonExistingSubDomain6a1e1a4c."; // this would not resolve in the router, if OpenDNS is being used


	public NetworkLocationDiscoveryUtil()
	{

	}

    /**
     * With both lists configured, a DNS probe is followed by HTTP beacon checks. With one list the
     * answer is fixed and no network traffic happens. With neither list the answer is Outside.
     * Unknown is returned when offline, cancelled or inconclusive.
     */
    public NetworkLocation getLocation(Context appContext,
                                       AMClientDependencies dependencies,
                                       OperationCanceller canceller,
                                       ArrayList<BeaconInfo> internalBeaconList,
                                       int maxAttemptTimeInternalBeacons,
                                       ArrayList<BeaconInfo> externalBeaconList,
                                       int maxAttemptTimeExternalBeacons) throws AuthManException
    {
        Utils.amLog("NetworkLocationDiscoveryUtil.getLocation starts");
		// A null canceller is replaced by one that is never cancelled, so later isCancelled calls
		// need no null checks.
		if (canceller == null)
		{
			// create an inline abstract class which returns false for isCancelled - so remaining methods
			// of the parent class are  executed.
			OperationCanceller localCanceller = new OperationCanceller()
			{
				@Override
				public boolean isCancelled()
				{
					return false;
				}
			};
            canceller = localCanceller;
		}
		// Default to unknown
		NetworkLocation locationToReturn = NetworkLocation.Unknown;

        boolean bExternalListConfigured =  (externalBeaconList != null && !externalBeaconList.isEmpty()) ? true: false;

        boolean bInternalListConfigured = (internalBeaconList != null && !internalBeaconList.isEmpty()) ? true: false;
		Utils.amLog("bExternalListConfigured(%s) bInternalListConfigured(%s)", bExternalListConfigured, bInternalListConfigured);
		//both lists nonempty.
		if(bExternalListConfigured && bInternalListConfigured)
		{

			{
				// if network is not available - location will be unknown
                boolean bEnabled = (appContext == null || ConnectivityUtils.isOnline(appContext))? true:false;
				// A null appContext is treated as online.
				if (bEnabled)
				{
                    Utils.amLog("Network is available");

                    try
                    {
                        HttpClient httpclient;
                        httpclient = createHttpClientWhichAcceptsAllCerts(dependencies);

                        // If no internal host passes the DNS probe, the internal beacons are never
                        // contacted over HTTP.
                        if (!canBeInside(canceller, internalBeaconList, maxAttemptTimeInternalBeacons))
                        {
                            // if we cannot be inside try and determine network location from  external list
                            Utils.amLog("Location cannot be inside.");
                            locationToReturn = processBeaconForNetworkLocation(canceller, httpclient, externalBeaconList, maxAttemptTimeExternalBeacons);
                            Utils.amLog("Location for external list was %s ", locationToReturn);
                            // Only Found becomes Outside. PayWall and Unknown from the external
                            // list are returned as they are.
                            if (locationToReturn == NetworkLocation.Found)
                            {
                                Utils.amLog("Location Found for external List so Outside.");
                                locationToReturn = NetworkLocation.Outside;
                            }
                        }
                        else
                        {
                            // we potentially could be inside - so check from internal list
                            NetworkLocation internalLocation = processBeaconForNetworkLocation(canceller, httpclient, internalBeaconList, maxAttemptTimeInternalBeacons);
                            Utils.amLog("Location for internal list was %s ", internalLocation);
                            if (internalLocation == NetworkLocation.Found)
                            {
                                Utils.amLog("Location Found for internal list so Inside.");
                                locationToReturn = NetworkLocation.Inside;
                            }
                            // if not found from internal lookup - look for it from external list.
                            else if (!canceller.isCancelled())
                            {
                                // Reached when the internal list gave PayWall or Unknown and the
                                // check was not cancelled. A paywall seen internally is therefore
                                // decided by the external list.
                                locationToReturn = processBeaconForNetworkLocation(canceller, httpclient, externalBeaconList, maxAttemptTimeExternalBeacons);
                                Utils.amLog("Location for external list was %s ", locationToReturn);
                                if (locationToReturn == NetworkLocation.Found)
                                {
                                    Utils.amLog("Location Found for external list so Outside.");
                                    locationToReturn = NetworkLocation.Outside;
                                }
                            }
                        }
                    }
                    catch (NoSuchAlgorithmException e)
                    {
                        // On a trust store failure no beacon is checked and the location stays
                        // Unknown.
                        e.printStackTrace();
                    }
                    catch (KeyStoreException e)
                    {
                        e.printStackTrace();
                    }
                    // After this, m_executor rejects new tasks, so an instance supports one full
                    // two-list check. This runs only on the both-lists online path.
                    m_executor.shutdownNow();
                }
            }
        }
        // only internal list present so only return inside
        else if(bInternalListConfigured)
        {
            // No DNS or HTTP traffic on this path.
            locationToReturn = NetworkLocation.Inside;
            Utils.amLog("bInternalListConfigured is true so location is %s", locationToReturn);
        }
        // only external list present so only return outside
        else if(bExternalListConfigured)
        {
            locationToReturn = NetworkLocation.Outside;
            Utils.amLog("bExternalListConfigured is true so location is %s", locationToReturn);
        }
        // no list present so return outside
        else
        {
            locationToReturn = NetworkLocation.Outside;
            Utils.amLog("No beacons configured so location is %s", locationToReturn);
        }

        Utils.amLog("Location being returned is %s.",locationToReturn);
        return locationToReturn;
    }

	private HttpClient createHttpClientWhichAcceptsAllCerts(AMClientDependencies dependencies) throws NoSuchAlgorithmException, KeyStoreException, AuthManException
	{
		// Initialising with a null KeyStore loads the platform default trust anchors. The first
		// X509TrustManager found is handed to the client, so server certificates are checked
		// against the system default store.
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init((KeyStore) null);
		X509TrustManager trustManager = null;
		for (TrustManager tm : tmf.getTrustManagers())
		{
			if (tm instanceof X509TrustManager)
			{
				trustManager = (X509TrustManager) tm;
				break;
			}
		}
		if (trustManager == null)
		{
			throw new KeyStoreException("No X509TrustManager available");
		}
		return dependencies.createHttpClient(trustManager, null, 10000, 60000, false, false, false, null, null);
	}
	// we can be inside if one of the internal beacon hosts resolves and a made-up subdomain of it does not resolve
	// to the same address - a DNS provider that resolves the made-up name to the same address (e.g. OpenDNS)
	// would make any host look resolvable.
    private boolean canBeInside(OperationCanceller canceller, ArrayList<BeaconInfo> beaconList, int timeout)
	{

		// Cancellation is checked before each beacon and between its two lookups. After the first
		// true result the remaining beacons are skipped. Each lookup may take up to timeout, so 3
		// beacons at 5000 ms can take up to 30 s.
		boolean bInside = false;
		for(BeaconInfo currInfo:beaconList)
		{
			if(!canceller.isCancelled() && !bInside)
			{
				String serverToLookup = currInfo.getUrl().getHostName();
				
				InetAddress serverAddress = (new TimedDnsLookup()).resolveServerAddressWithTimeout(serverToLookup, timeout);
				
				if (serverAddress != null && !canceller.isCancelled())
				{
                    // Resolve the non existent subdomain. Also use the timeout provided.
                    InetAddress serverAddressForNonExistingSubDomain = (new TimedDnsLookup()).resolveServerAddressWithTimeout(NonExistentSubdomain + serverToLookup, timeout);
                    // if the non existent sub domain - resolves and is equal to the beacon IP,
                    // this a  false positive case
					if(serverAddressForNonExistingSubDomain != null)
					{
                        // An equal address means the resolver answers any name under this host, so
                        // the beacon resolving proves nothing.
                        if(serverAddress.equals(serverAddressForNonExistingSubDomain))
                        {
                            logDebug("OpenDNS case: nonexistent subdomain resolved, but addresses are the same with beacon address. This is false-positive case.");
                        }
                        else
                        {
                            logDebug("OpenDNS case: nonexistent subdomain resolved, but addresses are different from beacon address.");
                            bInside = true;
                        }
					}
                    // we can resolve the potentially routable address to an endpoint - we potentially could be inside.
                    else
					{
                        // this probably would not resolve - possibly different DNS servers - consider it as being a
                        // potential case of internal network
                        logDebug("Nonexistent can't be resolved. This is not an OpenDNS case.");
                        bInside = true;
					}
					
				}

			}
		}
		Utils.amLog("canBeInside returns %s",bInside);
		return bInside;
	}
    // got through the beacons and resolve the network location for them.
    private NetworkLocation processBeaconForNetworkLocation(final OperationCanceller canceller, final HttpClient httpclient, ArrayList<BeaconInfo> beacons, int timeout)
	{

		// Found means at least one beacon answered or redirects differed. PayWall means every
		// beacon redirected to one URL. Unknown means all failed, nothing counted, or the check
		// was cancelled.
		NetworkLocation locationToReturn = NetworkLocation.Unknown;

        // Results are keyed by BeaconInfo. The same beacon listed twice fills only one entry, so
        // the counts below cannot reach beacons.size() for that list.
        HashMap<BeaconInfo, Integer> successfulBeacons = new HashMap<BeaconInfo, Integer>();
        HashMap<BeaconInfo, String> redirectedBeacons = new HashMap<BeaconInfo, String>();
        HashMap<BeaconInfo, Exception> failedBeacons = new HashMap<BeaconInfo, Exception>();
		ArrayList<Future<SingleBeaconResult>> trackingFutures = new ArrayList<Future<SingleBeaconResult>>();

		// Create a completion service for the executor so that we can send all the beacons for the list off for processing and then fetch the results
		// individually from them.
		CompletionService<SingleBeaconResult> completionService = new ExecutorCompletionService<SingleBeaconResult>(m_executor);

        // send off the beacon determiner for processing for all the beacons in the list.
        for (BeaconInfo currBeaconInfo : beacons)
		{
	        logDebug("Examining beacon " + currBeaconInfo.getUrl().getCanonicalURL());
            Callable<SingleBeaconResult> flushWorker = new BeaconLocationDiscoverer(httpclient, currBeaconInfo, timeout);
			Future<SingleBeaconResult> future = completionService.submit(flushWorker);
			trackingFutures.add(future);
		}

        // take() is called at most once per submitted beacon. The loop ends early on cancellation
        // or on the first plain success.
        for (int i = 0; i < beacons.size() && !canceller.isCancelled(); i++)
		{
			try
			{
                logDebug("Getting beacon result");
				// this call blocks until some future completes
				Future<SingleBeaconResult> completedfuture = completionService.take();
				SingleBeaconResult result = completedfuture.get();
				// A result carrying an exception, including the TimeoutException from a timed-out
				// beacon, is counted as failed even if bStatus was set.
				if (result != null)
				{
                    // single success so cancel other  flushes
					if (result.bStatus && result.e == null)
					{
                        // if there is no redirect location this is considered a single successful request..cancel flush on others and break.
						if (TextUtils.isEmpty(result.redirectLocation))
						{
                            successfulBeacons.put(result.beacon, result.statusCode);
							logDebug("Received single successful lookup for " + result.beacon.getUrl().getCanonicalURL() + " cancelling other lookups");
							for (Future<SingleBeaconResult> fut : trackingFutures)
							{
								// cancel(true) interrupts callables still waiting and drops queued
								// ones. Their results are never read.
								fut.cancel(true);
							}
							break;
						}
						else

                        // remember the redirect location
						{
							logDebug("redirect detected to " + result.redirectLocation + " for " + result.beacon.getUrl().getCanonicalURL());
							redirectedBeacons.put(result.beacon, result.redirectLocation);
						}

					}
					// error - not successful
                    else
					{
						logError("Beacon lookup for " + result.beacon.getUrl().getCanonicalURL() + " failed with exception " + (result.e == null ? " no exception" : result.e.toString()));
                        failedBeacons.put(result.beacon, result.e);
					}
				}
            }
			// exception case not handled
			catch (ExecutionException e)
			{
				// Thrown when call() fails outside its own handling, e.g. on a negative timeout.
				// That beacon lands in no map, so the all-failed branch can no longer match.
				logDebug("Caught " + e.toString());
            }
			// the take() was interrupted - keep the interrupt status and, as when cancelled, return Unknown.
			catch (InterruptedException e)
			{
				logDebug("Caught " + e.toString());
				Thread.currentThread().interrupt();
				return locationToReturn;
			}
		}

        // at this point all async threads have been processed
        // make sure we have not been cancelled
        if (!canceller.isCancelled())
        {
            logDebug("Completed beacon lookups - examing results...");

            // Unknown only when every beacon failed. A single uncounted beacon sends the check to
            // the later branches.
            if (failedBeacons.size() == beacons.size())
            {
                // all failed - return unknown
                logDebug("All beacon queries returned failures");
                locationToReturn = NetworkLocation.Unknown;
            }
            // every beacon was redirected - a paywall if all redirects went to the same location.
            else if (redirectedBeacons.size() == beacons.size())
            {
                // multiple redirects - check if all were the same
                String allItems[] = {};
                // Sizes equal beacons.size(), and the caller only passes non-empty lists, so index
                // 0 exists. Example: three redirects to one URL give PayWall, and two distinct
                // URLs give Found.
                String[] destinationlocation = (redirectedBeacons.values()).toArray(allItems);
                String destlocationToCompare = destinationlocation[0];
                boolean bAllsame = true;
                // check if each value matches the location we are comparing against
                for (String currDestlocation : destinationlocation)
                {
                    if (!currDestlocation.equals(destlocationToCompare))
                    {
                        bAllsame = false;
                        break;
                    }

                }
                // all items same - we most likely are on a paywall.
                if (bAllsame)
                {
                    logDebug("All redirects went to the same location - assuming that this is a paywall");
                    locationToReturn = NetworkLocation.PayWall;
                }
                // redirects to different URLs - we most likely are not a paywall
                else
                {
                    logDebug("Some redirects were found but others succeeded - successfully determined location");
                    locationToReturn = NetworkLocation.Found;
                }
            }
            // nothing succeeded or was redirected - couldn't determine if  we were inside / outside etc - fail the call.
            else if (successfulBeacons.isEmpty() && redirectedBeacons.isEmpty())
            {
                // Reached when failures and uncounted results together cover the list.
                logDebug("No lookups were successful - failed");
                locationToReturn = NetworkLocation.Unknown;
            }
            // mixed results from all the beacons - at least one has succeeded or was redirected
            else
            {
                logDebug("At least one lookup succeeded or was redirected - success");
                locationToReturn = NetworkLocation.Found;
            }
        }

		// When cancelled, Unknown is returned whatever results were collected.
		return locationToReturn;
	}

	private static void logDebug(String message)
	{
		Utils.amLog(message);
	}

	private static void logError(String message)
	{
		Utils.amLog(message);
	}
}
