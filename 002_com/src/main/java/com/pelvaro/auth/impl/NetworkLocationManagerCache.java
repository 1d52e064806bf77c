package com.pelvaro.auth.impl;

import com.pelvaro.auth.BeaconInfo;
import com.pelvaro.auth.StoreConfiguration;
import com.pelvaro.auth.impl.network.NetworkLocationManager;
import com.pelvaro.auth.impl.network.NetworkLocationManagerFactory;

import java.util.Hashtable;
import java.util.Map;

/** Caches one NetworkLocationManager per set of Beacons in a StoreConfiguration.
 * The set of beacons (type and URL of each) forms the cache key, so stores with the same beacons
 * share the same NetworkLocationManager and its detected location.
 */
public class NetworkLocationManagerCache
{
    /** Stores all the NetworkLocationManager objects used throughout the session  */
    // Read and mutated by multiple threads; a j.u.Hashtable keeps access thread-safe.
    private Map<String, NetworkLocationManager> m_cache = new Hashtable<String, NetworkLocationManager>(10);
    
    /**
     * Never null after construction; the constructor rejects a null factory.
     */
    private NetworkLocationManagerFactory m_factory;
    
    /** Takes a Factory at construction to decouple this class from NetworkLocationManager's constructor.
     */
    public NetworkLocationManagerCache(NetworkLocationManagerFactory networkLocationManagerFactory)
    {
        if(networkLocationManagerFactory == null)
            throw new RuntimeException("NetworkLocationManagerCache given null factory");
        
        m_factory = networkLocationManagerFactory;
    }
    
    /** 
     * Obtains an instance of a NetworkLocationManager to match a set of beacons passed in.
     * @param storeConfiguration - Will extract Beacons
     * @return The "instance" (actually logically determined on set-inclusion basis)
     */
    synchronized public NetworkLocationManager getNetworkLocationManager(StoreConfiguration storeConfiguration)
    {
        // We are only going to store one object for each group of Beacons. So we need to know in which group
        // it goes in terms of its map key. 
        final String mapKey = getKeyForStore(storeConfiguration);
        
        // Lookup and insert happen under the method lock. Concurrent callers with the same beacons
        // therefore always get the same single instance.
        NetworkLocationManager result = m_cache.get(mapKey);
        
        if(result == null)
        {
            result = m_factory.create();
            // Beacons are applied only when the manager is created. A later store with an
            // identical key reuses it as is.
            result.setBeacons(storeConfiguration.getBeacons());
            m_cache.put(mapKey, result);
        }

        return result;
    }
    
    /**
     * Clears the location of every cached NetworkLocationManager
     */
    synchronized public void clearCachedLocations()
    {
        // Only the detected locations are reset. The managers stay cached with their beacons.
        for(Map.Entry<String, NetworkLocationManager> item : m_cache.entrySet())
        {
            NetworkLocationManager networkLocationManager = item.getValue();
            networkLocationManager.clearLocation();
        }
    }
    
    /**
     * Key is one line per beacon: "e" or "i" for type, then the URL, then CRLF. Example: External
     * U1 then Internal U2 gives "eU1\r\niU2\r\n". Beacon order changes the key. A store with no
     * beacons gets "", shared by all such stores.
     */
    static private String getKeyForStore(StoreConfiguration storeInfo)
    {
        StringBuilder key = new StringBuilder(200);
        
        for (BeaconInfo beacon : storeInfo.getBeacons())
            key.append((beacon.getBeaconType() == BeaconInfo.BeaconType.External ? "e" : "i") + beacon.getUrl().toString() + "\r\n");
            
        return key.toString();
    }
}
