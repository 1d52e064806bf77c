package com.tellelin.tunnel;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelvaro.work.log.Logger;

import java.util.Hashtable;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Class to map the destination host with the tunnel port
 */
public class TunnelMapper {
	
	private SharedPreferences prefTunnelDeinition = null;
	static final Logger logger = new Logger("TunnelMapper");
	private Hashtable<String,Integer> tunnelHashNamePort = new Hashtable<String,Integer>();
	private Hashtable<String,String> tunnelHashNameDestHost = new Hashtable<String,String>();
	private Hashtable<Integer,String> tunnelHashPortDestHost = new Hashtable<Integer,String>();
	
	/**
	 * Maps are built once here from "FileConfig", so later preference changes are not seen by this
	 * instance.
	 */
	public TunnelMapper(Context context) {
		this.prefTunnelDeinition = context.getSharedPreferences("FileConfig", Context.MODE_PRIVATE);
		readTunnelConfig();
    }

	public static final String PORT_TAG = "Port";
	public static final String DESTHOST_TAG = "DestHost";
	public static final String PORTDEST_TAG = "DestPort";
	
	
	/**
	 * readTunnelConfig method reads the tunnel config from shared preferences and creates Hashtables of 
	 * Port vs Name, Name vs DestHost , and Port vs DestHost.
	 */
	private void readTunnelConfig() {
		
		if (this.prefTunnelDeinition == null){
        	logger.e("Tunnel Definition Shared Prefs SETTING is NULL");
			return;
		}
		Map<String, ?> prefTunnelMap  = prefTunnelDeinition.getAll();
    	logger.d( "$$$$#### prefTunnelMap.size() =" + prefTunnelMap.size());
    	
    	for(String prefKey : prefTunnelMap.keySet()){
    		
       		String key = prefKey.toString();
       		if(prefTunnelMap.get(key) != null){
	    		/*************** Port vs Name *******************/
	    		if(key.contains(PORT_TAG) && key.contains(PORTDEST_TAG) == false){
	    			String tunnelName = getTunnelName(key);
	    			if(tunnelName != null){
	    				// A value that does not parse as an integer throws NumberFormatException
	    				// out of the constructor.
	    				Integer port = Integer.valueOf( prefTunnelMap.get(key).toString());
	    				tunnelHashNamePort.put(tunnelName, port);
	    			}	
	    			
	    		}
	    		/******************* Name vs DestHost *****************/
	    		if(key.contains(DESTHOST_TAG)){
	    			String tunnelName = getTunnelName(key);
	    			if(tunnelName != null){
	    				String destHost = prefTunnelMap.get(key).toString();
	    				tunnelHashNameDestHost.put(tunnelName, destHost );
	    			}	
	    		}
       		}
    	}	    		
    	
    	mergeHashTables();
	}
	
	/**
	 * Method will extract tunnel name from the string that has the tunnel name
	 * @param subStr
	 * @return tunnel name
	 */
	private String getTunnelName(String subStr){
		 String tunnelName = null;
		 // The name is the token after the first token equal to "Tunnels", ignoring case. Example:
		 // "Tunnels\web\Port" gives "web".
		 StringTokenizer stringTokenizer = new StringTokenizer(subStr,"\\");
		 while (stringTokenizer.hasMoreTokens()) { 
			if(stringTokenizer.nextToken().equalsIgnoreCase("Tunnels")){
				tunnelName = stringTokenizer.nextToken();
				logger.d("Tunnel Name\t" + tunnelName);		//$$$ debug
				return tunnelName;
			}
		}
		 return null;
	}
	
    /**
     * Merge the port vs name and name vs destHost hashtable
     */
    private void mergeHashTables() {
    	
    	// Joins on the tunnel name: "web" with Port 8080 and DestHost h gives 8080 -> h. A tunnel
    	// without DestHost is left out, and two tunnels on one port keep whichever merges last.
    	for(String portHashkey : tunnelHashNamePort.keySet()){
    		for(String destHostHashkey : tunnelHashNameDestHost.keySet()){
    			logger.d("portHashkey" + portHashkey);	//$$$ debug
    			logger.d("destHostHashkey" + destHostHashkey);		//$$$ debug
    			if(portHashkey.equals(destHostHashkey)){
    				logger.d("Tunnel POrt  " + String.valueOf(tunnelHashNamePort.get(portHashkey))+ "Tunnel DestHost " + tunnelHashNameDestHost.get(destHostHashkey));		//$$$ debug
    				tunnelHashPortDestHost.put(tunnelHashNamePort.get(portHashkey), tunnelHashNameDestHost.get(destHostHashkey) );
    			}
    		}
    	}	
    }

    /**
     * Method returns the destination host for a given port
     * @param port
     * @return destination host
     */
    public String getDestHostName(int port) {
    	
    	// Prints the whole port map to standard output on every lookup.
    	printtunnelHashPortDestHost();		//$$$ debug
		// The map is created at construction and never reassigned. An unknown port therefore
		// returns null rather than "".
		if(tunnelHashPortDestHost != null)
			return tunnelHashPortDestHost.get(new Integer (port));
		else
			logger.e("tunnelHashPortDestHost is null");
		return "";
    }
    
    /**
     * Function used for debug purposes
     */
    private void printtunnelHashPortDestHost(){
    	java.util.Iterator it = tunnelHashPortDestHost.entrySet().iterator();
    	while (it.hasNext()) {
    	    Map.Entry pairs = (Map.Entry)it.next();
    	    System.out.println(pairs.getKey() + ", " + pairs.getValue());
    	}	
    }
}
