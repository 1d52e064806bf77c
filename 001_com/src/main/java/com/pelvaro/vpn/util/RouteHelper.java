/*
 * Converts between IPv4 text, long, int, byte and InetAddress forms, and turns address ranges into
 * CIDR blocks and routes. ipRangeToCIDRList builds "a.b.c.d/n" strings, which CIDRtoMask turns
 * into RouteEntry objects holding a dotted netmask. The CIDR2MASK table maps a prefix length n to
 * a 32-bit mask with the top n bits set. The resolver helpers return the non-link-local IPv4
 * results of a DNS lookup, or throw UnknownHostException.
 */
package com.pelvaro.vpn.util;

import android.util.Patterns;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

public class RouteHelper
{
	// mask look up to convert cidr to mask
	public static final int[] CIDR2MASK = new int[] 
			{
		   0x00000000, 0x80000000, 0xC0000000,
		   0xE0000000, 0xF0000000, 0xF8000000, 
		   0xFC000000, 0xFE000000, 0xFF000000,
		   0xFF800000, 0xFFC00000, 0xFFE00000,
		   0xFFF00000, 0xFFF80000, 0xFFFC0000,
		   0xFFFE0000, 0xFFFF0000, 0xFFFF8000,
		   0xFFFFC000, 0xFFFFE000, 0xFFFFF000,
		   0xFFFFF800, 0xFFFFFC00, 0xFFFFFE00,
		   0xFFFFFF00, 0xFFFFFF80, 0xFFFFFFC0,
		   0xFFFFFFE0, 0xFFFFFFF0, 0xFFFFFFF8, 
		   0xFFFFFFFC, 0xFFFFFFFE, 0xFFFFFFFF };
			
	/*   Function to return the list of CIDR blocks covering
	 *   an ip range.
	 */
	public static List<String> ipRangeToCIDRList(String start_ip, String end_ip)
	{
		// Unparseable addresses become 0 through ipToLong, so a malformed start is treated as
		// 0.0.0.0.
		long start_long = ipToLong(start_ip);
		long end_long = ipToLong(end_ip);
		
		return ipRangeToCIDRList(start_long, end_long);
	}
	
	public static List<String> ipRangeToCIDRList(long start, long end)
	{
		long maxdiff;
		ArrayList<String> cidrlist = new ArrayList<String>();

		// Each pass greedily emits the largest aligned block that starts at start and fits in the
		// rest of the range; if end is below start the list is empty.
		while (end >= start)
		{
			byte maxsize = 32;
			// Lowers the prefix while start stays aligned to that block size. The sign-extended
			// mask sets bits above 32, but start has none there, so the comparison holds.
			while (maxsize > 0)
			{
				long mask = CIDR2MASK[maxsize - 1];
				long maskedBase = start & mask;
				if (maskedBase != start)
					break;
				maxsize--;
			}
			// maxdiff is the smallest prefix whose block size, 2^(32-prefix), still fits in the
			// end-start+1 addresses left.
			maxdiff = (byte) (32 - Math.floor(Math.log(end-start+1)/Math.log(2d)));
		
			if (maxsize < maxdiff) 
				maxsize = (byte) maxdiff;
		
			String ip = longToIP(start);
			cidrlist.add(ip + "/" + maxsize);
			start += Math.pow(2, 32 - maxsize);
		}
		return cidrlist;
	}
	
	/*
	 * Function to convert ip address to long 
	 */
	public static long ipToLong(String strIP)
	{
		long result = 0;
		try
		{
			long[] ip = new long[4];
			String[] ipSec = strIP.split("\\.");
			
			if (ipSec.length == 4)
			{
				for (int k = 0; k < 4; k++) 
					ip[k] = Long.valueOf(ipSec[k]);
				
				// Octets are not range-checked, and a part count other than four leaves the result
				// 0.
				result = (ip[0] << 24) + (ip[1] << 16) + (ip[2] << 8) + ip[3];
			}
		}
		catch (NumberFormatException ex)
		{
			ex.printStackTrace();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return result;
	}
	
	//Function to convert ip address to 32 bit integer
	public static int ipToInt(String strIP)
	{
		int result = 0;
		try
		{
			int[] ip = new int[4];
			String[] ipSec = strIP.split("\\.");
			
			if (ipSec.length == 4)
			{
				for (int k = 0; k < 4; k++) 
					ip[k] = Integer.valueOf(ipSec[k]);
				
				// In int arithmetic a first octet of 128 or more yields a negative value, which
				// intTolong turns back into the unsigned address.
				result = (ip[0] << 24) + (ip[1] << 16) + (ip[2] << 8) + ip[3];
			}
		}
		catch (NumberFormatException ex)
		{
			ex.printStackTrace();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return result;
	}
	
	//Function to convert ip address to byte array
	public static byte[] ipTobyte(String strIP)
	{
		InetAddress inetAddress = null;
		byte[] bs = null;
		try
		{		
			// getByName also accepts host names and may do a DNS lookup; on UnknownHostException
			// the method returns null.
			inetAddress = java.net.InetAddress.getByName(strIP);
			if(inetAddress != null)
			{		
				bs = inetAddress.getAddress();
			}
		}
		catch (UnknownHostException e)
		{
			e.printStackTrace();
		}
		return bs;
	}
	
	/*  Function to convert a long ip address to IP addr.
	 */
	public static String longToIP(long longIP)
	{
		StringBuffer sb = new StringBuffer("");
		// Prints the low 32 bits as four octets, most significant first.
		sb.append(String.valueOf((longIP >> 24) & 0xFF));
		sb.append(".");
		sb.append(String.valueOf((longIP & 0xFF0000) >> 16));
		sb.append(".");
		sb.append(String.valueOf((longIP & 0xFF00) >> 8));
		sb.append(".");
		sb.append(String.valueOf((longIP & 0xFF)));
		return sb.toString();
	}

    /*
     *   Convert list of CIDRS to list of RouteEntry.
     *   This just converts the netmask to ip address string.
     */
    public static List<RouteEntry> CIDRtoMask(List<String> cidrlist)
    {
        List<RouteEntry> routelist = new ArrayList<RouteEntry>();

        for (String cidr : cidrlist)
        {
            String subarray[] = cidr.split("/");

            String des = subarray[0];
            int maskval = 0;
            if (subarray.length < 2) // If CIDR val is not present, use a zero mask.
                maskval = 0;
            else
                maskval = Integer.parseInt(subarray[1]);

            long netmask = Long.decode("0x" + Integer.toHexString(CIDR2MASK[maskval]));
            String gateway = longToIP(netmask);

            // The second argument carries the dotted netmask, not a next-hop address.
            routelist.add(new RouteEntry(des, gateway));
        }
        return routelist;
    }

    //Function to get byte from integer
    public static byte byteOfInt (long value, int which) {
        int shift = which * 8;
        // which 0 selects the lowest byte; the cast keeps only the low 8 bits.
        return (byte) (value >> shift);
    }

    //Function to convert integer to Inet address
    public static InetAddress intToInet(long value) {
        byte[] bytes = new byte[4];
        // Writing byte i to index 3-i puts the most significant byte first, so 0xC0A80001 becomes
        // 192.168.0.1.
        for (int i = 0, j = 3; i < 4; ++i, --j) {
            bytes[j] = byteOfInt(value, i);
        }
        InetAddress inetAddress = null;
        try {
            inetAddress = InetAddress.getByAddress(bytes);
        } catch (UnknownHostException e) {
            // a 4-byte address is always of legal length
        }
        return inetAddress;
    }

    public static long intTolong (int ip) {
        // Masking after widening removes sign extension: -1062731775 becomes 3232235521, which is
        // 192.168.0.1.
        return ip & 0x00000000ffffffffL;
    }
    
    public static boolean isIPAddress(String target) {
        
        Matcher matcher = Patterns.IP_ADDRESS.matcher(target);        
        // matches() requires the whole string to fit the pattern, not just a substring.
        return matcher.matches();
    }
    
    public static String getIPv4Address(String server) throws UnknownHostException {
        
        String IpAddress = null;
        InetAddress[] inetAddress;
        
        // getAllByName throws UnknownHostException when resolution fails; otherwise the first
        // non-link-local IPv4 address in the returned order wins.
        inetAddress = java.net.InetAddress.getAllByName(server);
        boolean bIPv4Found = false;
        for(InetAddress address : inetAddress) {
            if(address instanceof Inet4Address) {
                if(!address.isLinkLocalAddress()){
                    IpAddress = address.getHostAddress();
                    bIPv4Found = true;
                    break;
                }
            }
        }
        if(!bIPv4Found)
            throw new UnknownHostException("Failed to get valid IPv4 Address for : "
                                + ((server == null) ? "null address object" : server));
        
        return IpAddress;        
    }
    
    public static List<Integer> getListOfIPv4Address(String server) throws UnknownHostException {
        
        List<Integer> iplist = new ArrayList<Integer>();
        InetAddress[] inetAddress = java.net.InetAddress.getAllByName(server);
        for(InetAddress address : inetAddress) {
            if(address instanceof Inet4Address) {
                if(!address.isLinkLocalAddress()){
	                int ip = ipToInt(address.getHostAddress());
	                iplist.add(ip);
	            }
	        }
        }

        // Reached when the lookup returns only IPv6 or link-local addresses.
        if(iplist.isEmpty()) {
            throw new UnknownHostException("Failed to get valid IPv4 Address, for :"
                                                + ((server == null) ? "null address object" : server));
        }

        return iplist;
    }
}
