/*
 * Parses a binary VPN configuration packet held in a ByteBuffer and exposes its fields. The
 * constructor picks the byte order from the first byte and records the gateway address. initConfig
 * must then run once: it reads the HTTP port list, seven NUL-terminated strings, the route table
 * and the domain, suffix, home-page and app-name strings, and fills the lists that validateConfig,
 * isInternalURL and the Bundle and XML builders read. Fixed-header getters read absolute offsets
 * from the buffer on each call. getConfig and getNgsDefaultConfig build and parse in one step and
 * return null when parsing fails.
 */
package com.pelvaro.vpn.config;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;

import com.pelvaro.vpn.commands.Command;
import com.pelvaro.vpn.log.VpnLogger;
import com.pelvaro.vpn.util.RouteHelper;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

/**
 * @exclude VPNConfigCommandV16 is the class which can parse VPNConfigCommandV16 configuration packet
 * 
 */
public class VPNConfigCommandV16 extends VPNConfiguration implements
		IVPNConfiguration {
	/**
	 * CTOR for VPNConfiguration. Accepts configuration in the form of a byte[].
	 * If <code>cfg</code> is null or empty it will be ignored
	 * 
	 * @param cfg
	 *            - data in the form of a byte array that is used by the
	 *            VPNConfiguration
	 */
	
    private String appHomePage;  //Application home page.
	/**
	 * Wraps cfg without copying, so vpnConfig and originalConfigBytes share the caller's array. A
	 * null or empty array leaves vpnConfig null, and initConfig then rejects the object.
	 */
	public VPNConfigCommandV16(byte[] cfg, String gatewayIP) {
		if (cfg != null && cfg.length > 0) {
			vpnConfig = ByteBuffer.wrap(cfg);
			originalConfigBytes = cfg;
			// ByteBuffer starts big-endian, and a non-zero first byte means the major version's
			// low byte came first. Example: major version 1 sent as 01 00 switches to
			// little-endian, while 00 01 keeps big-endian.
			if (vpnConfig.get(0) != 0)
				vpnConfig.order(ByteOrder.LITTLE_ENDIAN);
		}
		// With no gateway address, mGatewayIPlong stays 0, and the route helpers then split no
		// range around it.
		if(!TextUtils.isEmpty(gatewayIP)){
			mGatewayIPlong = RouteHelper.ipToLong(gatewayIP);
		}
	}

	/**
	 * Returns null rather than a partly parsed object when initConfig reports failure, so callers
	 * must check for null.
	 */
	public static IVPNConfiguration getConfig(byte[] cfg, String gatewayIP) {
		VPNConfigCommandV16 result = new VPNConfigCommandV16(cfg, gatewayIP);
		if (!result.initConfig()) {
			result = null;
		}

		return result;
	}

	/**
	 * Parses the built-in default buffer the same way getConfig parses received bytes. The result
	 * is null if parsing or validation fails.
	 */
	public static VPNConfigCommandV16 getNgsDefaultConfig(String gatewayIP) {
		byte[] defaultConfig = generateNgsDefaultConfigBuffer();
		VPNConfigCommandV16 result = new VPNConfigCommandV16(defaultConfig, gatewayIP);
		if (!result.initConfig()) {
			result = null;
		}

		return result;
	}
	
  /**
   * First of the seven NUL-terminated strings after the port list, set by initConfig.
   */
  protected String clientSecurityString;

    /**
     * initConfig appends to this list without clearing it, so it should run once per object.
     */
    protected List<Integer> httpPortList = new ArrayList<Integer>();

    /**
     * Stays null when the constructor got no bytes. Every header getter reads it directly, so
     * those getters need a non-empty array.
     */
    protected ByteBuffer vpnConfig;
    
    /**
     * The same array the caller passed in, handed back by getConfigByteArray.
     */
    private byte[] originalConfigBytes;

    /**
     * Minimum size of the fixed VPN config structure.
     */
    private static final int MINIMUM_VPN_CONFIG_V16_STRUCT_SIZE = 40;

    /**
     * Bundle keys used by addSplitTunnelSettingsToBundle.
     */
    private static final String KEY_ROUTE_LIST = "RouteList";

    private static final String KEY_SUFFIX_LIST = "SuffixList";

    private static final String KEY_INTRANETAPP_LIST = "IntranetAppList";

    private static final String KEY_INTRANETIP_LIST = "IntranetIpList";

    private static final String KEY_SPLIT_TUNNEL_OFF = "SplitTunnelOff";

    private static final String KEY_SPLIT_TUNNEL_ON = "SplitTunnelOn";

    private static final String KEY_SPLIT_DNS = "SplitDNS";

    private static final String KEY_SPLIT_TUNNEL_REVERSE = "SplitTunnelReverse";

    /**
     * The gateway goes into the Bundle as the long from RouteHelper.ipToLong, or 0 when none was
     * given.
     */
    private static final String KEY_AG_IP = "gatewayIP";
    private static final String TAG = "VPNConfigCommandV16";

    /* Config Structure Variables */
    private long mGatewayIPlong;
    /* Route related variables */
    private List<String> routeList;

    /* Split Dns related variables */
    private String suffixList;

    /* Split tunnel related variables */
    private String intranetAppNames;

    /**
     * CIDR strings for every configured range, built in the first route pass whatever the
     * split-tunnel mode, with the gateway address left out.
     */
    private List<String> intranetIpAddresses;
    /**
     * initConfig always sets this to an empty string, because the packet has no field for it.
     */
    private String clientAppNames;

    /**
     * Intranet domains, each followed by ';'. Example: entries a and b give "a;b;".
     */
    private String intranetDomains;
    
    /**
     * The fourth to seventh NUL-terminated strings, null until initConfig parses them.
     */
    private String serverBuildVersion;
    private String userName;
    private String loginScripts;
    private String logoutScripts;
    
    /**
     * Start/end pairs as longs, recorded before any gateway split. In reverse mode they are the
     * gaps between excluded ranges. isInternalURL and getIntranetOptions read this list.
     */
    private ArrayList<Pair<Long, Long>> pairList;
    
    /* Check for good config */
    private boolean isGoodConfig = false;

    private static final VpnLogger LOGGER = VpnLogger.getLogger(TAG);

    /**
     * Second and third NUL-terminated strings, null until parsed.
     */
    private String forwardProxy = null;
    private String forwardProxyExceptionList = null;

    /**
     * Initializes the data structure using the constructor's parameter values.
     * The value will be set in the fields of the object.
     *
     * @return <code>true</code> iff the configuration bytes was correctly
     *         parsed based on the rules and the conditions for the useful
     *         configuration are met.
     */
    public boolean initConfig() {
        boolean ret = false;
        // The variable part starts at offset 39, one byte below the minimum struct size, and the
        // list of 16-bit HTTP ports begins there.
        int curOffset = MINIMUM_VPN_CONFIG_V16_STRUCT_SIZE - 1;

        if (vpnConfig == null) {
           ret = false;
        } else {
            try {
                /* Till the List terminator, which is 0x00 0x00 */
                int httpPort = vpnConfig.getShort(curOffset);
                // Each port is 2 bytes in the buffer's byte order, and a zero value ends the list.
                // Example: 80, 443, 0 adds two ports and leaves curOffset on the terminator.
                while (httpPort != 0x00) {
                    httpPortList.add(httpPort);
                    curOffset += 2;
                    httpPort = vpnConfig.getShort(curOffset);
                }
                // Skips the 2-byte terminator so that curOffset points at the first string.
                curOffset += 2;
                vpnConfig.position(curOffset);
            
            	// Copies everything after the port list. The offset arithmetic below counts one
            	// decoded char per byte.
            	byte[] newbytearry = new byte[vpnConfig.capacity()-curOffset];
                vpnConfig.get(newbytearry, 0, vpnConfig.capacity()-curOffset);
            	String remainingCfg = new String(newbytearry, "US-ASCII");
            	// Limit 8 splits at no more than seven NULs, so an eighth piece holds the unsplit
            	// rest (the route table and later data) and is ignored here. Fewer than seven
            	// pieces means fewer than six NULs. The method then returns false at once, and
            	// isGoodConfig stays false.
            	String[] subStrings = remainingCfg.split("\0",8);
            	if(subStrings.length < 7) {
            		return false;
            	}
            	// Each string moves curOffset forward by its length plus its NUL, so after the
            	// loop curOffset is the absolute offset of the first route entry. Example: "ab"
            	// and six empty strings starting at 41 give 41 + 3 + 6 = 50.
            	for(int i=0; i< 7;i++) {
            	    switch(i) {
            	     case 0: clientSecurityString = subStrings[0];
            	             curOffset +=subStrings[0].length()+1;
            	             break;
            	     case 1: forwardProxy = subStrings[1];
            	             curOffset +=subStrings[1].length()+1;
            	             break;
            	     case 2: forwardProxyExceptionList=subStrings[2];
            	             curOffset +=subStrings[2].length()+1;
            	             break;
            	     case 3: serverBuildVersion=subStrings[3];
            	             curOffset +=subStrings[3].length()+1;
            	             break;
            	     case 4: userName = subStrings[4];
            	             curOffset +=subStrings[4].length()+1;
            	             break;
            	     case 5: loginScripts = subStrings[5];
            	              curOffset +=subStrings[5].length()+1;
            	             break;
            	     case 6: logoutScripts = subStrings[6];
            	             curOffset +=subStrings[6].length()+1;
            	            break;
            	    }       
            	}
                
                /**
                 * Number of route entries
                 */
                int sizeForTimerFeatureListLen = vpnConfig.getShort(24);

                
                /**
                 * Reading route related fields
                 */
                routeList = new ArrayList<String>();
                pairList = new ArrayList<Pair<Long, Long>>();
                /* Go to start of the route list */
                vpnConfig.position(curOffset);
                /* Read list of routes, 20 bytes per entry */
                int ipOffset = 4;
                long lStartIp;
                long lEndIp; 
                
                // Both route passes walk the same entries. This pass uses the copy tempOffset,
                // which leaves curOffset on the first entry for the mode-specific pass that
                // advances it.
                intranetIpAddresses = new ArrayList<String>();
                int tempOffset = curOffset;
                // Each entry is 20 bytes, with the start address at +4 and the end address at +8,
                // each converted to long by RouteHelper.intTolong.
                for (int routeListLen = sizeForTimerFeatureListLen;
                         routeListLen > 0; routeListLen--) {
                	 lStartIp = RouteHelper.intTolong(vpnConfig.getInt(tempOffset + ipOffset));
                	 lEndIp = RouteHelper.intTolong(vpnConfig.getInt(tempOffset + ipOffset + 4));
                	 addPairToIpList(lStartIp, lEndIp);
                	 tempOffset+=20;
                }
                if (isSplitTunnelReverse()) {


                    List<Long> addrs = new ArrayList<Long>();
                    addrs.add(-1L);  // lower sentinel
                    for (int routeListLen = sizeForTimerFeatureListLen;
                         routeListLen != 0; routeListLen--) {

                         lStartIp = RouteHelper.intTolong(vpnConfig.getInt(curOffset + ipOffset));
                        lEndIp = RouteHelper.intTolong(vpnConfig.getInt(curOffset + ipOffset + 4));
                        addrs.add(lStartIp);  // start address
                        addrs.add(lEndIp);    // end address

                        curOffset+=20;
                    }
                    
                    addrs.add(RouteHelper.ipToLong("255.255.255.255") + (long) 1); // upper sentinel


                    /* Routes are the gaps between the excluded ranges */
                    Collections.sort(addrs);
                    long lMinIp;
                    long lMaxIp;
                    for (int i = 0; i < addrs.size(); i += 2) {

                        lMinIp  = addrs.get(i) + (long) 1;
                        lMaxIp  = addrs.get(i + 1) - (long) 1;
                        LOGGER.d("Route pair: " + RouteHelper.longToIP(lMinIp) + " --> " + RouteHelper.longToIP(lMaxIp));
                        addPairToRouteList(lMinIp, lMaxIp);

                    }

                } else {

                    // Normal mode: each configured range becomes a route as it is, apart from the
                    // gateway split.
                    for (int routeListLen = sizeForTimerFeatureListLen;
                         routeListLen != 0; routeListLen--) {


                        lStartIp = RouteHelper.intTolong(vpnConfig.getInt(curOffset + ipOffset));
                        lEndIp = RouteHelper.intTolong(vpnConfig.getInt(curOffset + ipOffset + 4));
                        addPairToRouteList(lStartIp, lEndIp);
                        curOffset+=20;

                    }
                }
                /* Read Split DNS Structure */
                /* Go to section where split DNS field lies */

                vpnConfig.position(curOffset);

                // Re-reads from the first byte after the route table. Limit -1 keeps trailing
                // empty pieces, so empty strings at the end still count as entries.
                byte[] newbyte = new byte[vpnConfig.capacity()-curOffset];
                vpnConfig.get(newbyte, 0, vpnConfig.capacity()-curOffset);
                String remainingConfig = new String(newbyte, "US-ASCII");
                subStrings = remainingConfig.split("\0", -1);
                // The domain count is the short at 26. Each domain, empty ones included, is
                // appended with a trailing ';', and the running index is shared with the lists
                // that follow.
                int length = vpnConfig.getShort(26);
                int index = 0;
                intranetDomains = "";
                while (length != 0) {
                    curOffset += subStrings[index].length()+1;
                    intranetDomains += subStrings[index++] + ";";
                    length--;
                }

                suffixList = "";
                // Suffixes follow the domains directly, counted by the short at 28.
                length = vpnConfig.getShort(28);
                while (length != 0) {
                    curOffset += subStrings[index].length()+1;
                    suffixList += subStrings[index++] + ";";
                    length--;
                }


                /**
                 * Read Home Page of APPS
                 */
                appHomePage = "";
                // The home page is optional and is taken only if a piece remains after the
                // suffixes.
                if (index < subStrings.length) {
                    curOffset += subStrings[index].length()+1;
                    appHomePage = subStrings[index++];
                }

                /**
                 * Read Split Tunnel Related fields section.
                 */
                intranetAppNames = "";
                // The app name count is at byte 30. Each name is read at the current index before
                // index is advanced. Empty names do not reduce the count.
                length = vpnConfig.getShort(30);
        		StringBuilder sb = new StringBuilder();
                // If the pieces run out before the count reaches zero, subStrings throws
                // ArrayIndexOutOfBoundsException and the config is rejected. Example: count 2 over
                // the pieces "a", "", "b" gives "a;b;".
                while(length != 0) {
                	curOffset += subStrings[index].length()+1;
                 
                 String hostName = subStrings[index++];
                 if(hostName == null || hostName.isEmpty())
                 {
                	 continue;
                 }
                 length--;
                 sb.append(hostName + ";");
                }
                intranetAppNames=sb.toString();

                clientAppNames="";
                // Reached only when every section parsed. On any exception isGoodConfig stays
                // false, so ret reports failure.
                isGoodConfig = validateConfig();
            } catch (ArrayIndexOutOfBoundsException e) {
                /* Alien config */
                LOGGER.e("Alien config, ArrayIndexOutOfBoundsException");
            } catch (UnsupportedEncodingException e) {
                /* Alien config */
                LOGGER.e("Alien config, UnsupportedEncodingException");
            } catch (Exception e) {
                // Catches the other failures, such as IndexOutOfBoundsException from a ByteBuffer
                // read past the end, or a negative array size when curOffset passes the buffer
                // capacity.
                LOGGER.e("Failed to initialize configuration, " + e.getMessage());
            }
            ret = isGoodConfig;
        }

        return ret;
    }

    private void addPairToIpList(Long start, Long end) {


        if (mGatewayIPlong != 0 && start <= mGatewayIPlong && mGatewayIPlong <= end) {


            intranetIpAddresses.addAll(RouteHelper.ipRangeToCIDRList(start, mGatewayIPlong - 1));
            intranetIpAddresses.addAll(RouteHelper.ipRangeToCIDRList(mGatewayIPlong + 1, end));

        } else {
            intranetIpAddresses.addAll(RouteHelper.ipRangeToCIDRList(start, end));
        }
    }
    /**
     * Splits around the gateway as addPairToIpList does, but first records the unsplit pair in
     * pairList, so range checks in isInternalURL still cover the gateway.
     */
    private void addPairToRouteList(Long start, Long end) {
        pairList.add(new Pair(start,end));


        if (mGatewayIPlong != 0 && start <= mGatewayIPlong && mGatewayIPlong <= end) {



            routeList.addAll(RouteHelper.ipRangeToCIDRList(start, mGatewayIPlong - 1));
            routeList.addAll(RouteHelper.ipRangeToCIDRList(mGatewayIPlong + 1, end));

        } else {
            routeList.addAll(RouteHelper.ipRangeToCIDRList(start, end));
        }
    }

    /**
     * Fails only when split tunnel is on and routes, intranet IPs, app names and suffixes are all
     * absent, so any one of them lets the config pass. An empty app-name string counts as absent,
     * since initConfig stores "" when none are listed.
     */
    private boolean validateConfig() {
        boolean ret = true;
        List<String> routesList = getRoutesList();
        List<String> intranetIps = getIntranetIpAddresses();
        String intranetAppsList = getIntranetAppNames();
        List<String> suffixes = getSuffixList();
        if (isSplitTunnelOn() && (routesList == null || routesList.isEmpty())
                && (intranetIps == null || intranetIps.isEmpty())
                && (
                (intranetAppsList == null || intranetAppsList.isEmpty())
                        && (suffixes == null || suffixes.isEmpty()))) {
            // config issue: when split tunnel is ON empty intranet resources
            // and DNS suffixes communicated
            LOGGER.e("Split tunnel is ON but there are no intranet resources "
                    + "or DNS suffixes added.");
            ret = false;
        }

        // Any split DNS value other than 1 (Local) with no suffixes only logs a warning and does
        // not fail validation.
        if (getSplitDns() != 1 && (suffixes == null || suffixes.isEmpty())) {
            LOGGER.w("Split DNS is either Remote/Both but no DNS suffixes are configured");
        }

        return ret;
    }

    /**
     * VPN Config Getters
     */

    @Override
    public int getMajorVersion() {
        /* Read 2 bytes beginning from 0th index */
        return vpnConfig.getShort(0);
    }

    @Override
    public int getMinorVersion() {
        /* Read 2 bytes beginning from 2nd index */
        return vpnConfig.getShort(2);
    }

    /**
     * Flag words are 4-byte ints in the buffer's byte order. The split-tunnel, debug and
     * truncate-fix helpers test bits of this value, read again at each call.
     */
    @Override
    public int getVpnFlag() {
        /* Read 4 bytes beginning from 4th index */
        return vpnConfig.getInt(4);
    }

    @Override
    public int getClientCleanUpFlag() {
        /* Read 4 bytes beginning from 8th index */
        return vpnConfig.getInt(8);
    }

    /**
     * Reads the same bytes as getNSIP, but as an int in buffer order. In a little-endian buffer,
     * byte 12 becomes the lowest byte of the result.
     */
    public int getNSIPint() {
        /* Read 4 bytes beginning from 12th index */
        return vpnConfig.getInt(12);
    }

    /**
     * Not read from the packet. It is the value derived from the constructor's gatewayIP, and 0
     * when none was given.
     */
    public long getGatewayIP() {
        return mGatewayIPlong;
    }

    /**
     * Copies the bytes one at a time, so the address keeps its stored order whatever order the
     * buffer uses. A 4-byte array is a legal IPv4 length for getByAddress, so the catch path does
     * not run.
     */
    @Override
    public InetAddress getNSIP() {
        /* Read 4 bytes beginning from 12th index in stored order */
        byte[] temp = {vpnConfig.get(12), vpnConfig.get(13), vpnConfig.get(14), vpnConfig.get(15)};

        InetAddress in = null;
        try {
            in = InetAddress.getByAddress(temp);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        return in;
    }

    public int getClientIntranetIpInt() {
        /* Read 4 bytes beginning from 16th index */
        return vpnConfig.getInt(16);
    }

    /**
     * The same byte-by-byte read as getNSIP, for offset 16.
     */
    @Override
    public InetAddress getClientIntranetIp() {
        /* Read 4 bytes beginning from 16th index in stored order */
        byte[] temp = {vpnConfig.get(16), vpnConfig.get(17), vpnConfig.get(18), vpnConfig.get(19)};

        InetAddress in = null;
        try {
            in = InetAddress.getByAddress(temp);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        return in;
    }

    /**
     * Timeouts and counts are 16-bit shorts in buffer order, sign-extended when widened to int.
     */
    @Override
    public int getClientIdleTimeout() {
        /* Read 2 bytes beginning from 20th index */
        return vpnConfig.getShort(20);
    }

    /**
     * Single-byte fields such as 22 and 23 do not depend on byte order.
     */
    @Override
    public int getClientIdleTmeoutWarning() {
        /* Read 1 byte at 22nd index */
        return vpnConfig.get(22);
    }

    @Override
    public int getSplitDns() {
        /* Read 1 byte at 23rd index */
        return vpnConfig.get(23);
    }

    /**
     * The same count initConfig uses to walk the 20-byte route entries.
     */
    public int getRouteEntryListLen() {
        /* Read 2 bytes beginning from 24th index */
        return vpnConfig.getShort(24);
    }

    public int getIntranetDomainListLen() {
        /* Read 2 bytes beginning from 26th index */
        return vpnConfig.getShort(26);
    }

    public int getSuffixListListLen() {
        /* Read 2 bytes beginning from 28th index */
        return vpnConfig.getShort(28);
    }

    public int getIntranetAppsListLen() {
        /* Read 2 bytes beginning from 30th index */
        return vpnConfig.getShort(30);
    }

    @Override
    public int getForceTimeout() {
        /* Read 1 byte at 32nd index */
        return vpnConfig.get(32);
    }

    @Override
    public int getForceTimeoutWarning() {
        /* Read 1 byte at 33rd index */
        return vpnConfig.get(33);
    }

    /**
     * Returns the live list, so callers see the parsed ports and can change them.
     */
    @Override
    public List<Integer> getHttpPortList() {
        return httpPortList;
    }

    @Override
    public String getClientSecurityString() {
        return clientSecurityString;
    }

    @Override
    public String getForwardProxy() {
        return forwardProxy;
    }

    @Override
    public String getForwardProxyExceptionList() {
        return forwardProxyExceptionList;
    }

    @Override
    public String getServerBuildVersion() {
        return serverBuildVersion;
    }
    @Override
    public String getUserName() {
        return userName;
    }
    @Override
    public String getLoginScripts() {
        return loginScripts;
    }
    @Override
    public String getLogoutScripts() {
        return logoutScripts;
    }
    
    /**
     * Route variables getters
     */
    @Override
    public ArrayList<Pair<Long, Long>> getRoutesPairList(){
        // In reverse mode these are the computed gaps, not the configured ranges.
        return pairList;
    }
    /**
     * Split DNS feature variables getters
     */
    @Override
    public String getIntranetDomains() {
        return intranetDomains;
    }

    @Override
    public List<String> getSuffixList() {
        // Builds a new fixed-size list on each call by splitting the stored "a;b;" form, and split
        // drops the trailing empty piece. Returns null rather than an empty list when no suffixes
        // were parsed.
        List<String> ret = null;
        if (!TextUtils.isEmpty(suffixList)) {
            ret = Arrays.asList(suffixList.split(";"));
        }
        return ret;
    }
    
    /**
     * Empty when no piece followed the suffixes.
     */
    public String getAppHomePage(){
    	return appHomePage;
    }

    /**
     * Split tunnel variable feature getters
     */
    @Override
    public String getIntranetAppNames() {
        return intranetAppNames;
    }

    @Override
    public List<String> getIntranetIpAddresses() {
        return intranetIpAddresses;
    }

    @Override
    public String getClientAppNames() {
        return clientAppNames;
    }

    /**
     * Helper getter
     */
    public boolean isGoodConfig() {
        return isGoodConfig;
    }

    /**
     * The DEBUG bit wins and gives INFO. Otherwise, with a DEBUGMASK bit set, STATS gives SEVERE
     * and EVENTS gives WARNING. A mask bit with neither of these, or no bits, gives OFF.
     */
    public Level getDebugLogLevel() {
        int vpn_flag = getVpnFlag();
        if ((vpn_flag & VPN_FLAG_DEBUG) != 0 || (vpn_flag & VPN_FLAG_DEBUGMASK) != 0) {
            if ((vpn_flag & VPN_FLAG_DEBUG) != 0) {
                return Level.INFO;
            } else if ((vpn_flag & VPN_FLAG_STATS) != 0) {
                return Level.SEVERE;
            } else if ((vpn_flag & VPN_FLAG_EVENTS) != 0) {
                return Level.WARNING;
            }
        }
        return Level.OFF;
    }

    /**
     * Returns true when the truncate-fix bit is clear, so setting the bit turns the flag off.
     */
    @Override
    public boolean getTruncateFixFlag() {
        return (getVpnFlag() & VPN_FLAG_DNSTRUNCATE_FIX) == 0;
    }
	
	@Override
	protected Command _Copy() {
		return null;
	}

    /**
     * Writes into the given Bundle and returns it. List keys are added only when their source is
     * non-null: suffixes are missing when none were parsed, and routes and intranet IPs are
     * missing before initConfig builds them. The split-tunnel booleans, split DNS byte and gateway
     * long are always written.
     */
    public Bundle addSplitTunnelSettingsToBundle(Bundle bundle) {
        if (getSuffixList() != null) {
            List<String> suffixListWork = getSuffixList();

            String[] itemsSuffixes = new String[suffixListWork.size()];
            itemsSuffixes = suffixListWork.toArray(itemsSuffixes);
            bundle.putStringArray(KEY_SUFFIX_LIST, itemsSuffixes);
        }

        if (getRoutesList() != null) {
            List<String> routesWork = getRoutesList();

            String[] items = new String[routesWork.size()];
            items = routesWork.toArray(items);
            bundle.putStringArray(KEY_ROUTE_LIST, items);
        }
        if (getIntranetAppNames() != null) {
            // split(";") drops the trailing empty piece, so "a;b;" gives [a, b], while an empty
            // string gives a single empty element.
            String[] intranetAppsList = (getIntranetAppNames().split(";"));
            if (intranetAppsList != null) {
                bundle.putStringArray(KEY_INTRANETAPP_LIST, intranetAppsList);
            }
        }
        if (getIntranetIpAddresses() != null) {
            List<String> intranetIpAddressesWork = getIntranetIpAddresses();
            String[] itemsIntranetIp = new String[intranetIpAddressesWork.size()];
            itemsIntranetIp = intranetIpAddressesWork.toArray(itemsIntranetIp);
            bundle.putStringArray(KEY_INTRANETIP_LIST, itemsIntranetIp);
        }


        bundle.putBoolean(KEY_SPLIT_TUNNEL_REVERSE, isSplitTunnelReverse());
        bundle.putBoolean(KEY_SPLIT_TUNNEL_OFF, isSplitTunnelOff());
        bundle.putBoolean(KEY_SPLIT_TUNNEL_ON, isSplitTunnelOn());

        bundle.putInt(KEY_SPLIT_DNS, getSplitDns());

        bundle.putLong(KEY_AG_IP, getGatewayIP());

        return bundle;
    }

    /**
     * Helper function to check if split tunnel is on
     */
    @Override
    public boolean isSplitTunnelOn() {
        // The three mode bits are tested independently, so more than one can be set.
        // getSplitTunnelState reports the first of On, Off and Reverse that is set.
        return (getVpnFlag() & VPN_FLAG_ST_ON) != 0;
    }

    /**
     * Helper function to check if split tunnel is off
     */
    @Override
    public boolean isSplitTunnelOff() {
        return (getVpnFlag() &
                VPN_FLAG_ST_OFF) != 0;
    }

    /**
     * Helper function to check if split tunnel is reverse
     */
    @Override
    public boolean
    isSplitTunnelReverse() {
          return (getVpnFlag() &
                VPN_FLAG_ST_REVERSE) != 0;
    }


    public List<String> getRoutesList() {
        return routeList;
    }

    /**
     * routeList exists only after initConfig has run. Added entries go to routeList alone, not
     * pairList, so isInternalURL does not see them.
     */
    public void addRoute(List<String> route) {

        routeList.addAll(route);
    }

    /**
     * Null or empty input is never internal, and with split tunnel off every other input is. IP
     * literals are matched against the pairList ranges, and host names against the DNS suffixes.
     */
    public boolean isInternalURL(String internalURL) {
        boolean ret = false;

        if (!TextUtils.isEmpty(internalURL)) {

            if (!isSplitTunnelOff()) {
                boolean isIPAddress = RouteHelper.isIPAddress(internalURL);
                if (isIPAddress) {
                    // Starts from the reverse flag and flips it on a range hit. In normal mode, an
                    // address inside a configured range gives true. In reverse mode pairList holds
                    // the gaps, so an address inside a gap gives false and one inside an excluded
                    // range gives true.
                    ret = isSplitTunnelReverse();

                    Long ipLong = RouteHelper.ipToLong(internalURL);
                    Iterator<Pair<Long, Long>> itr = pairList.iterator();
                    while (itr.hasNext()) {
                        Pair<Long, Long> range = itr.next();
                        if (range.first <= ipLong && ipLong <= range.second) {
                            ret = !isSplitTunnelReverse();
                            break;
                        }
                    }
                } else {
                    ret = false;
                    List<String> list = getSuffixList();
                    if (list != null) {
                        for (String suffix : list) {
                            // A plain string suffix test: "host.example.com" matches the suffix
                            // "example.com", as does any name that ends with those characters.
                            if (internalURL.endsWith(suffix)) {
                                ret = true;
                                break;
                            }
                        }
                    }
                }
            } else {
                ret = true;
            }
        }
        return ret;
    }

    public String toString()
    {
      // Joins the section strings in a fixed order. Each section reads the buffer and parsed
      // fields live, so the result reflects the state after initConfig.
      return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + 
        "<Configuration>" + 
        getGeneralConfig() + 
        getTimeoutConfig() + 
        getClientCleanOptions() + 
        getDNSConfig() + 
        getSplitTunnelConfig() + 
        getIntranetOptions() + "\n" + 
        "</Configuration>";
    }

    private String getGeneralConfig()
    {
      String s1 = "\n\t\t<MajorVersion>" + getMajorVersion() + "</MajorVersion>";
      String s2 = "\n\t\t<MinorVersion>" + getMinorVersion() + "</MinorVersion>";
      // String concatenation prints "null" for a version not yet parsed, and the addresses appear
      // through InetAddress.toString.
      String s3 = "\n\t\t<ServerBuildVersion>" + getServerBuildVersion() + "</ServerBuildVersion>";
      String s4 = "\n\t\t<NSIP>" + getNSIP() + "</NSIP>";
      String s5 = "\n\t\t<ClientIntranetIp>" + getClientIntranetIp() + "</ClientIntranetIp>";



      String s6 = "\n\t\t<TraceLevel>" + getTraceLevel() + "</TraceLevel>";
      return "\n\t<General>" + s1 + s2 + s3 + s4 + s5 + s6 + "\n\t</General>";
    }

    private String getTimeoutConfig() {
        String s1 = "\n\t\t<ClientIdleTimeout>" + getClientIdleTimeout() + "</ClientIdleTimeout>";
        String s2 = "\n\t\t<ClientIdleTimeoutWarning>" + getClientIdleTmeoutWarning() +
                "</ClientIdleTimeoutWarning>";
        String s3 = "\n\t\t<ForceTimeout>" + getForceTimeout() + "</ForceTimeout>";
        String s4 = "\n\t\t<ForceTimeoutWarning>" + getForceTimeoutWarning() +
                "</ForceTimeoutWarning>";
        return "\n\t<Timeout>" + s1 + s2 + s3 + s4 + "\n\t</Timeout>";
    }

    private String getClientCleanOptions() {
        /* ClientCleanup Options */
        StringBuilder sb = new StringBuilder();
        // CleanupNone compares the whole flag word for equality. Every other entry tests one bit,
        // so several entries can be true at once.
        int ccVal = getClientCleanUpFlag();
        sb.append("\n\t<CleanupOptions>");
        sb.append("\n\t\t<CleanupNone value=\"" +
                (ccVal == VPN_CLEANUP_NONE)
                + "\"/>");
        sb.append("\n\t\t<CleanupAll value=\"" +
                ((ccVal & VPN_CLEANUP_ALL) != 0) + "\"/>");

        sb.append("\n\t\t<CleanupPrompt value=\"" +
                ((ccVal & VPN_CLEANUP_PROMPT) != 0)
                + "\"/>");
        sb.append("\n\t\t<CleanupAddressbar value=\"" +
                ((ccVal & VPN_CLEANUP_ADDRESSBAR) != 0)
                + "\"/>");
        sb.append("\n\t\t<CleanupAppData value=\"" +
                ((ccVal & VPN_CLEANUP_APPDATA) != 0)
                + "\"/>");
        sb.append("\n\t\t<CleanupAppWin value=\"" +
                ((ccVal & VPN_CLEANUP_APPWIN) != 0)
                + "\"/>");
        sb.append("\n\t\t<CleanupAutoComp value=\"" +
                ((ccVal & VPN_CLEANUP_AUTOCOMP) != 0)
                + "\"/>");
        sb.append("\n\t\t<CleanupCookie value=\"" +
                ((ccVal & VPN_CLEANUP_COOKIE) != 0)
                + "\"/>");
        sb.append("\n\t\t<CleanupCache value=\"" +
                ((ccVal & VPN_CLEANUP_CACHE) != 0)
                + "\"/>");
        sb.append("\n\t\t<CleanupSSLClientCA value=\"" +
                ((ccVal & VPN_CLEANUP_SSLCLIENTCA) != 0)
                + "\"/>");

        sb.append("\n\t\t<CleanupFSWin value=\"" +
                ((ccVal & VPN_CLEANUP_FSWIN) != 0)
                + "\"/>");
        sb.append("\n\t\t<CleanupPlugin value=\""
                + ((ccVal & VPN_CLEANUP_PLUGIN) != 0)
                + "\"/>");
        sb.append("\n\t\t<CleanupBasic value=\""
                + ((ccVal & VPN_CLEANUP_BASIC) != 0)
                + "\"/>");
        sb.append("\n\t\t<CleanupCustomize value=\""
                + ((ccVal & VPN_CLEANUP_CUSTOMIZE) != 0)
                + "\"/>");
        sb.append("\n\t\t<CleanupComplete value=\""
                + ((ccVal & VPN_CLEANUP_COMPLETE) != 0)
                + "\"/>");

        sb.append("\n\t</CleanupOptions>");

        return sb.toString();
    }

    private String getDNSConfig() {

        /* Client DNS Configuration */
        StringBuilder sb = new StringBuilder();
        sb.append("\n\t<DNS>");
        // The split DNS byte maps to text: 1 Local, 2 Remote, 3 Both, any other value Unknown.
        sb.append("\n\t\t<SplitDNS>" + getSplitDNSString(getSplitDns()) +
                "</SplitDNS>"); // 1 byte

        sb.append("\n\t\t<TruncateFixFlag>" + getTruncateFixFlag() + "</TruncateFixFlag>");

        // DNS Suffix
        List<String> dnssuffixes = getSuffixList();
        sb.append("\n\t\t<DNSSuffixList>");
        if (dnssuffixes != null) {
            for (String dnssuffix : dnssuffixes) {
                sb.append("\n\t\t\t<DNSSuffix>" + dnssuffix + "</DNSSuffix>");
            }
        }
        sb.append("\n\t\t</DNSSuffixList>");
        sb.append("\n\t</DNS>");
        return sb.toString();
    }

    private String getSplitTunnelConfig() {
        /* Split Tunnel Configuration */
        StringBuilder sb = new StringBuilder();
        sb.append("\n\t<SplitTunnel>");
        sb.append("\n\t\t<State>" + getSplitTunnelState() + "</State>");
        sb.append("\n\t\t<IntranetAppNames>" +
                getIntranetAppNames() + "</IntranetAppNames>");

        /* Bitmask Flag*/
        sb.append("\n\t\t<Flags>");
        int vpnFlag = getVpnFlag();
        sb.append("\n\t\t\t<KillConnectionsWhenSplitTunnelOFF value=\"" + ((vpnFlag &
                VPN_FLAG_ST_OFF_NOKILL) != 0) + "\"/>");
        sb.append("\n\t\t\t<SpoofLocalIP value=\"" + ((vpnFlag &
                VPN_FLAG_ST_OFF_SPOOFIP) != 0) + "\"/>");
        sb.append("\n\t\t\t<EnableLANAccess value=\"" + ((vpnFlag &
                VPN_FLAG_ST_LANACCESS) != 0) + "\"/>");
        sb.append("\n\t\t\t<AllowRFC1918 value=\"" + ((vpnFlag &
                VPN_FLAG_ST_RFC1918) != 0) + "\"/>");
        sb.append("\n\t\t\t<PrecedenceLocal value=\"" + ((vpnFlag &
                VPN_FLAG_ST_PRECEDENCE_LOCAL) != 0) + "\"/>");
        sb.append("\n\t\t</Flags>");
        sb.append("\n\t</SplitTunnel>");
        return sb.toString();
    }

    public String getIntranetOptions() {
        StringBuilder sb = new StringBuilder();
        /* Intranet Options details */

        sb.append("\n\t<IntranetOptions>");
        sb.append("\n\t\t<IntranetDomains>" + getIntranetDomains() + "</IntranetDomains>");

        // Lists the pairList ranges as dotted start-end pairs, so in reverse mode the computed
        // gaps appear instead of the configured exclusions.
        List<Pair<Long, Long>> routesList = getRoutesPairList();
        sb.append("\n\t\t<IntranetRoutes>");
        if (routesList != null) {
            for (Pair<Long, Long> route : routesList) {
                sb.append("\n\t\t\t<Route>" + RouteHelper.longToIP(route.first)
                        + "-" + RouteHelper.longToIP(route.second) + "</Route>");
            }
        }
        sb.append("\n\t\t</IntranetRoutes>");
        sb.append("\n\t</IntranetOptions>");
        return sb.toString();
    }

    private String getSplitTunnelState() {

        return isSplitTunnelOn() ? "On" : isSplitTunnelOff() ? "Off" :
                isSplitTunnelReverse() ? "Reverse" : "Unknown";
    }

    private String getSplitDNSString(int value) {
        switch (value) {
            case 1:
                return "Local";
            case 2:
                return "Remote";
            case 3:
                return "Both";
            default:
                return "Unknown";
        }
    }

    /**
     * The text form of getDebugLogLevel: Debug, Stats, Events or Disabled, checked in the same bit
     * order.
     */
    private String getTraceLevel() {
        int vpn_flag = getVpnFlag();
        if ((vpn_flag & VPN_FLAG_DEBUG) != 0 || (vpn_flag & VPN_FLAG_DEBUGMASK) != 0) {
            if ((vpn_flag & VPN_FLAG_DEBUG) != 0) {
                return "Debug";
            } else if ((vpn_flag & VPN_FLAG_STATS) != 0) {
                return "Stats";
            } else if ((vpn_flag & VPN_FLAG_EVENTS) != 0) {
                return "Events";
            }
        }
        return "Disabled";
    }
    /**
     * Returns the caller's own array, which vpnConfig also wraps, so changes to it show in every
     * later getter.
     */
    public byte[] getConfigByteArray()
    {
    	return originalConfigBytes;
    }

    private static byte[] generateNgsDefaultConfigBuffer()
    {

         // Writes 24 header bytes into a zeroed 49-byte buffer: version 1.6, fixed flag and NSIP
         // words, cleanup flag 1, client IP 0, timeouts 0 and split DNS 1. The zero counts at
         // 24–31, the zero port terminator at 39 and eight zero bytes from 41 let initConfig parse
         // it. Its first split gives seven empty strings and an eighth piece, which moves
         // curOffset to 48.
         ByteBuffer vpnConfig = ByteBuffer.allocate(49);
	 vpnConfig.order(ByteOrder.LITTLE_ENDIAN);

	 // The first byte written is 0x01, so the constructor's byte-0 test picks little-endian, the
	 // same order used here.
	 vpnConfig.putShort((short) 0x1);      vpnConfig.putShort((short) 0x6);       vpnConfig.putInt(0x8C8080);         vpnConfig.putInt(0x1);         vpnConfig.putInt(0xfefea8c0);     vpnConfig.putInt(0x0);      vpnConfig.putShort((short) 0x0); vpnConfig.put((byte) 0x0);         vpnConfig.put((byte) 0x1);
         // array() returns the whole backing array, including the 25 zero bytes after the header.
         return vpnConfig.array();
    }
}
