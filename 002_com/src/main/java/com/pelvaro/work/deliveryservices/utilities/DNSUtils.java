package com.pelvaro.work.deliveryservices.utilities;

import android.webkit.URLUtil;

import com.pelvaro.work.log.Logger;

import java.net.MalformedURLException;
import java.net.URL;

import org.xbill.DNS.DClass;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

public class DNSUtils {

	private static final Logger m_logger =  Logger.getLogger(DNSUtils.class);	
	
	/**
	 * Looks up SRV records for the given name and builds a URL from the chosen target. Returns
	 * null when no record is chosen.
	 */
	public static URL GetAddressUsingSRVRecords(String addressUsingDiscoveryRecord)
			throws TextParseException, MalformedURLException
	{
		URL addressForDiscovery = null;
		//Lookup may return cached data. Need to explicitly reset the cache.
		Lookup.getDefaultCache(DClass.IN).clearCache();
		Lookup.getDefaultCache(DClass.ANY).clearCache();
		Lookup lkp = new Lookup(addressUsingDiscoveryRecord, Type.SRV);
		Record[] records = lkp.run();
		m_logger.i("Lookup result: " + lkp.getResult());
		SRVRecord sr = getSRVRecordWithHighestPriorityAndHighestWeight(records);
		if(sr != null)
		{
			m_logger.i( "Host " + sr.getTarget() + " has priority " + sr.getPriority() + " with weight " + sr.getWeight() +
						" on port " +  sr.getPort() + " has additional name " + sr.getAdditionalName());

			/* Build the URL from the target host of the SRV record. */
			String authenticationHost = sr.getTarget().toString().trim();
			// SRV targets are absolute names ending in a dot, e.g. "host.example.com." becomes
			// "host.example.com".
			if( authenticationHost.endsWith("."))
				authenticationHost = authenticationHost.substring(0, authenticationHost.length() -1);

			/* Adding https to hostName if the hostname we got from SRV record doesn't have it specified */
			if(!URLUtil.isValidUrl(authenticationHost))
				authenticationHost = "https://" + authenticationHost;

			/*Get the URL constructed with the hostname from SRV record.*/
			URL serverUrl = new URL(authenticationHost);
			/* override the default port if port is mentioned in srv record else keep the default port */
			int portFromSrvRecord = sr.getPort();
			// Port 0 forces https on 443. Any other port keeps the URL's scheme and uses the
			// record's port.
			if( portFromSrvRecord == 0)
				addressForDiscovery = new URL("https", serverUrl.getHost(), 443, serverUrl.getPath());
			else
				addressForDiscovery = new URL(serverUrl.getProtocol(), serverUrl.getHost(), portFromSrvRecord, serverUrl.getPath());
		}

		return addressForDiscovery;
	}

    /**
     * Gets the SRV record with highest priority and highest weight from list of all the SRV records of
     * a particular host.
     */
    private static SRVRecord getSRVRecordWithHighestPriorityAndHighestWeight(Record[] records) {
        SRVRecord sr = null;
        if(records != null) {
            // A lower priority value wins, and ties go to the larger weight. On an exact tie the
            // first record is kept. Any priority value can be picked.
            int priority = Integer.MAX_VALUE;
            int weight = 0;
            for(int i=0; i < records.length; i++) {
                // The cast relies on the lookup having asked only for Type.SRV.
                SRVRecord tempSr = (SRVRecord)records[i];
                if(tempSr.getPriority() < priority) {
                    priority = tempSr.getPriority();
                    weight = tempSr.getWeight();
                    sr = tempSr;
                    continue;
                }
                if(tempSr.getPriority() == priority && tempSr.getWeight() > weight){
                    weight = tempSr.getWeight();
                    sr = tempSr;            			
                }
            }
        }

        return sr;
    }
}
