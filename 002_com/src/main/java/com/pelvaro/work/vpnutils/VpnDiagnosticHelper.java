/*
 * Builds a plain-text routing table for the support bundle while the VPN is connected.
 * addRoutingTableToSupportBundle checks the agent's VPN state. When connected, it puts a header in
 * front of the text from getIPRoutingTable, which asks ConnectivityManager for every network and
 * writes one row per route. Otherwise it removes any earlier RoutingTable.txt. Separate private
 * readers parse the kernel's /proc/net/route and /proc/net/ipv6_route text into aligned columns,
 * using shared helpers that turn hex fields into dotted or colon addresses and flag bits into
 * letters. No state is kept between calls; each method rebuilds its text from scratch.
 */
package com.pelvaro.work.vpnutils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.RouteInfo;
import android.util.Log;

import com.pelvaro.mdx.agent.subsystem.MDXAgent;
import com.pelvaro.work.log.Logger;
import com.pelvaro.worx.sdk.CtxLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.Inet6Address;
import java.net.UnknownHostException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VpnDiagnosticHelper {
    public static final String TAG = "VPNDiagnosticHelper";

    private static final Logger m_logger = Logger.getLogger(VpnDiagnosticHelper.class);

    /**
     * Entry name used both to write the table and to remove it, so both branches act on the same
     * bundle file.
     */
    public static final String SUPPORT_BUNDLE_ROUTING_TABLE_FILE_NAME = "RoutingTable.txt";

    public static void addRoutingTableToSupportBundle(Context context) {
        if (MDXAgent.isVpnConnected()) {
            // IP Routing Table header
            StringBuilder route = new StringBuilder();
            route.append("####  IP Routing Table ####\n\n");

            route.append(getIPRoutingTable(context));
            // getBytes() encodes with the platform default charset; the text is plain ASCII column
            // data.
            CtxLog.addToSupportBundle(SUPPORT_BUNDLE_ROUTING_TABLE_FILE_NAME, route.toString().getBytes());
        } else {
            m_logger.i("addRoutingTableToSupportBundle: failed because VPN is not connected");
            // Removing the entry here means a table captured during an earlier connected call is
            // not left in the bundle after the VPN drops.
            CtxLog.removeFromSupportBundle(SUPPORT_BUNDLE_ROUTING_TABLE_FILE_NAME);
        }
    }

    /**
     * /proc/net/route file is used to get the IPV4 routing table. The contents
     * of the file are in the below format. Iface Destination Gateway Flags
     * RefCnt Use Metric Mask MTU Window IRTT eth0 00000000 0f00000a 0003 0 0 0
     * 00000000 0 0 0 eth1 0000000a 00000000 0001 0 0 0 00ffffff 0 0 0
     */
    private static String getIPV4RoutingTable() {
        File routingTableFile = new File("/proc/net/route");

        BufferedReader br;
        StringBuilder sb = new StringBuilder();

        // A missing or unreadable file skips everything and the method returns an empty string.
        if (routingTableFile.exists() && routingTableFile.canRead()) {
            try {
                br = new BufferedReader(new FileReader(routingTableFile));
                String line = br.readLine();
                String[] lineArray = null;

                // The first line is the kernel's column header and is printed unchanged; it must
                // split into at least 11 tab-separated fields, or an
                // ArrayIndexOutOfBoundsException escapes, since only FileNotFoundException and
                // IOException are caught.
                if (line != null) {
                    lineArray = line.split("\\t+");
                    sb.append(String.format("%-8s %-15s %-15s %-8s %-8s %-8s %-8s %-15s %-8s %-8s %-8s\n", lineArray[0],
                            lineArray[1], lineArray[2], lineArray[3], lineArray[4], lineArray[5], lineArray[6],
                            lineArray[7], lineArray[8], lineArray[9], lineArray[10]));

                    while ((line = br.readLine()) != null) {
                        lineArray = line.split("\\t+");
                        // Destination, gateway and mask are hex with the byte order reversed, for
                        // example 0f00000a becomes 10.0.0.15.
                        lineArray[1] = getIPV4AddressFromHexBytes(lineArray[1]);
                        lineArray[2] = getIPV4AddressFromHexBytes(lineArray[2]);
                        lineArray[7] = getIPV4AddressFromHexBytes(lineArray[7]);
                        // The flags column is hex, so 0003 parses to 3 and prints as "UG".
                        lineArray[3] = getRouteFlags(Long.parseLong(lineArray[3], 16));
                        sb.append(String.format("%-8s %-15s %-15s %-8s %-8s %-8s %-8s %-15s %-8s %-8s %-8s\n",
                                lineArray[0], lineArray[1], lineArray[2], lineArray[3], lineArray[4], lineArray[5],
                                lineArray[6], lineArray[7], lineArray[8], lineArray[9], lineArray[10]));
                    }
                }
                br.close();
            } catch (FileNotFoundException e) {
                // On a read error the stack trace is printed and whatever rows were already built
                // are still returned.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * /proc/net/ipv6_route file is used to get the IPV6 routing table. The
     * contents of the file are in the below format. Destination DestPrefix
     * Source
     * SrcPrefix NextHop Metric RefCnt Use Flags Iface 00000000000000000000000000000000
     * 00 00000000000000000000000000000000 00 00000000000000000000000000000000 00000400
     * 00000001 00000000 00200200 lo 00000000000000000000000000000001 80 00000000000000000000000000000000
     * 00 00000000000000000000000000000000 FFFFFFFF 00000001 00000000 80000200 lo 20016DB8
     * 00000000000000000000000000000000
     * 08 00000000000000000000000000000000 FE800000 00000000000000000000000000000000 00000100
     * 00000002 00000000 00000001 dummy0
     */
    private static String getIPV6RoutingTable() {
        File routingTableFile = new File("/proc/net/ipv6_route");

        BufferedReader br;
        String routingTable = "";
        StringBuilder sb = new StringBuilder();

        if (routingTableFile.exists() && routingTableFile.canRead()) {
            try {
                br = new BufferedReader(new FileReader(routingTableFile));
                // The header row is written before any line is read, so a readable file with no
                // matching lines still yields the header.
                sb.append(String.format("%-8s %-43s %-39s %-8s %-8s %-8s %-8s\n", "Iface", "Destination",
                        "Next Hop", "Flags", "RefCnt", "Use", "Metric"));

                // Groups are 1 destination, 2 destination prefix, 3 source, 4 source prefix, 5
                // next hop, 6 metric, 7 refcount, 8 use, 9 flags and 10 interface; lines that do
                // not match the whole pattern are skipped silently.
                Pattern pattern = Pattern.compile("^([0-9A-Fa-f]+)\\s(\\d+)\\s([0-9A-Fa-f]+)\\s(\\d+)\\s"
                        + "([0-9A-Fa-f]+)\\s([0-9A-Fa-f]+)\\s(\\d+)\\s([0-9A-Fa-f]+)\\s(\\d+)\\s+(.*)$");

                while ((routingTable = br.readLine()) != null) {
                    Matcher matcher = pattern.matcher(routingTable);

                    if (matcher.matches()) {
                        // The prefix length is hex text, so "40" becomes 64 and the destination
                        // prints as, for example, fe80::/64.
                        String destination = getCompressedIPV6Address(convertToIPV6AddressFromHexBytes(matcher
                                .group(1))) + "/" + Integer.parseInt(matcher.group(2), 16);
                        String nexthop = getCompressedIPV6Address(convertToIPV6AddressFromHexBytes(matcher
                                .group(5)));
                        long metric = Long.parseLong(matcher.group(6), 16);

                        // Rows whose metric field is ffffffff, compared as text without regard to
                        // case, are left out of the table.
                        if (!matcher.group(6).equalsIgnoreCase("ffffffff")) {
                            long refCnt = Long.parseLong(matcher.group(7), 16);
                            long use = Long.parseLong(matcher.group(8), 16);
                            String flags = getRouteFlags(Long.parseLong(matcher.group(9), 16));
                            sb.append(String.format("%-8s %-43s %-39s %-8s %-8d %-8d %-8d\n",
                                    matcher.group(10), destination, nexthop, flags, refCnt, use, metric));
                        }
                    }
                }

                br.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return sb.toString();
    }

    /**
     * Reads two hex digits at a time and puts each byte in front of the earlier ones, which
     * reverses the order: for 0f00000a the steps give "15.", "0.15.", "0.0.15." and then
     * "10.0.0.15.". An empty or odd-length input throws StringIndexOutOfBoundsException.
     */
    private static String getIPV4AddressFromHexBytes(String hexString) {
        String ip = "";
        for (int i = 0; i < hexString.length(); i = i + 2) {
            String ipPart = hexString.substring(i, i + 2);
            ip = Integer.valueOf(ipPart, 16) + "." + ip;
        }

        // Drops the trailing dot that the loop leaves after the last byte added.
        return ip.substring(0, ip.length() - 1);
    }

    /**
     * Only for IPV6 address hex format we are using %s:%s:%s:%s:%s:%s:%s:%s and
     * we need not use a setter method since we are not storing anywhere.
     * 
     * @param hexString
     */
    public static String convertToIPV6AddressFromHexBytes(String hexString) {
        // Needs at least 32 hex characters and puts a colon after every four, with no compression,
        // so fe80 followed by zeros and ending in 1 becomes
        // fe80:0000:0000:0000:0000:0000:0000:0001.
        String ip = String.format("%s:%s:%s:%s:%s:%s:%s:%s", hexString.substring(0, 4), hexString.substring(4, 8),
                hexString.substring(8, 12), hexString.substring(12, 16), hexString.substring(16, 20),
                hexString.substring(20, 24), hexString.substring(24, 28), hexString.substring(28, 32));

        return ip;
    }

    public static String getCompressedIPV6Address(String ip) throws UnknownHostException {
        // getByName parses a literal address without a lookup, and getHostAddress drops leading
        // zeros in each group, giving fe80:0:0:0:0:0:0:1.
        ip = Inet6Address.getByName(ip).getHostAddress();
        // The first run of two or more zero groups collapses to "::", so fe80:0:0:0:0:0:0:1
        // becomes fe80::1 and all zeros become "::". A single zero group is left as "0".
        Pattern pattern = Pattern.compile("(^|:)(0+(:|$)){2,8}");
        Matcher matcher = pattern.matcher(ip);
        ip = matcher.replaceFirst("::");

        return ip;
    }

    /**
     * Letters are added in a fixed bit order and unlisted bits are ignored, so 0x0003 gives "UG"
     * and 0 gives an empty string.
     */
    private static String getRouteFlags(long flags) {
        String routeFlag = "";

        if ((flags & 0x0001) != 0)
            routeFlag += "U"; /* Up */

        if ((flags & 0x0002) != 0)
            routeFlag += "G"; /* Gateway */

        if ((flags & 0x0004) != 0)
            routeFlag += "H"; /* Host route */

        if ((flags & 0x0008) != 0)
            routeFlag += "R"; /* Reinstate route for dynamic routing */

        if ((flags & 0x0010) != 0)
            routeFlag += "D"; /* Dynamically installed by daemon or redirect */

        if ((flags & 0x0020) != 0)
            routeFlag += "M"; /* Modified from routing daemon or redirect */

        if ((flags & 0x0200) != 0)
            routeFlag += "!"; // Reject route.

        if ((flags & 0x00200000) != 0)
            routeFlag += "n";

        if ((flags & 0x01000000) != 0)
            routeFlag += "C";

        return routeFlag;
    }

    /**
     * Get the routes of all networks known to the connectivity manager.
     */
    public static String getIPRoutingTable(Context context) {
        StringBuilder output = new StringBuilder();
        StringBuilder routingTable = new StringBuilder();
        // Unlike the /proc readers, this path depends only on the networks ConnectivityManager
        // reports and needs no file access.
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network[] myNetworks = connMgr.getAllNetworks();

        // The header is always written, so the result is never empty even when no network has
        // routes.
        routingTable.append(String.format("%-12s %-43s %-39s \n", "Interface", "Destination", "Gateway"));

        for (Network mNetwork : myNetworks) {
            try {
                LinkProperties properties = connMgr.getLinkProperties(mNetwork);
                if (properties != null) {
                    List<RouteInfo> routes = properties.getRoutes();
                    // Networks with no link properties or an empty route list add no rows.
                    if (routes != null && routes.size() != 0) {
                        for (RouteInfo route : routes) {
                            // The destination prints in its prefix form through toString, and the
                            // gateway prints through getHostAddress on the gateway address.
                            routingTable.append(String.format("%-12s %-43s %-39s \n", route.getInterface(), route
                                    .getDestination().toString(), route.getGateway().getHostAddress()));
                        }
                    }
                }
            } catch (NullPointerException e) {
                Log.d(TAG, "NullPointerException", e);
            }
        }
        return routingTable.toString();
    }
}
