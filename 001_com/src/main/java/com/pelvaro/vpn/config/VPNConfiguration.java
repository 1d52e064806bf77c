/*
 * Abstract base for a parsed VPN configuration: it extends Command and declares the accessors that
 * concrete configurations implement, plus bit constants for decoding the integer flag words they
 * return. The VPN_FLAG_* values are masks for the configuration packet's VPN flags, the
 * VPN_CLEANUP_* values are cleanup bits, and the NAME_FLAG_* values use the low two bits. Several
 * constants share bit positions: DEFLATE and STATS are both 0x00200000, DEBUG and DNS_SPLIT_REMOTE
 * are both 0x2, and ST_LANACCESS, ST_RFC1918 and ST_PRECEDENCE_LOCAL equal CLEANUP_BASIC,
 * CUSTOMIZE and COMPLETE. A value therefore means something only relative to the word it is tested
 * against.
 */
package com.pelvaro.vpn.config;

import android.util.Pair;

import com.pelvaro.vpn.commands.Command;

import java.net.InetAddress;
import java.util.List;

public abstract class VPNConfiguration extends Command {

	/*
	 * VPN Flags in the configuration packet
	 */
    public static final int VPN_FLAG_NOHOMEPAGE =               0x80000000;

    public static final int VPN_FLAG_DNSTRUNCATE_FIX =          0x00000080;

    public static final int VPN_FLAG_DNS_SPLIT_LOCAL =          0x00000001;
    public static final int VPN_FLAG_DNS_SPLIT_REMOTE =         0x00000002;
    /**
     * Combines both split-DNS bits, giving 0x3.
     */
    public static final int VPN_FLAG_DNS_SPLIT_BOTH =           VPN_FLAG_DNS_SPLIT_LOCAL | VPN_FLAG_DNS_SPLIT_REMOTE;

    public static final int VPN_FLAG_TRACE_OFF  =               0x00800000;
    public static final int VPN_FLAG_EVENTS     =               0x00400000;
    public static final int VPN_FLAG_GZIP       =               0x00100000;
    public static final int VPN_FLAG_DEFLATE    =               0x00200000;
    public static final int VPN_FLAG_STATS    =                 0x00200000;                                                         // 00200000

    public static final int VPN_FLAG_DEBUG      =               0x00000002;
    /**
     * The mask 0x00F00000 covers GZIP 0x00100000, DEFLATE/STATS 0x00200000, EVENTS 0x00400000 and
     * TRACE_OFF 0x00800000, but not DEBUG 0x2.
     */
    public static final int VPN_FLAG_DEBUGMASK  =               0x00F00000;

    /**
     * These three bits lie above the split-tunnel mask and are tested as separate options.
     */
    public static final int VPN_FLAG_ST_LANACCESS  =			0x10000000;
    public static final int VPN_FLAG_ST_RFC1918  = 				0x20000000;
    public static final int VPN_FLAG_ST_PRECEDENCE_LOCAL = 		0x40000000;

    /**
     * The mask is ST_ON 0x00010000 | ST_OFF 0x00020000 | ST_REVERSE 0x00040000; for example, (flag
     * & VPN_FLAG_SPLITTUNNELMASK) == VPN_FLAG_ST_REVERSE selects reverse mode. SPOOFIP 0x00008000
     * and NOKILL 0x00080000 fall outside the mask, so they can be set alongside any mode.
     */
    public static final int VPN_FLAG_SPLITTUNNELMASK =          0x00070000;                                                         // ST_OFF | ST_ON | ST_REVERSE
    public static final int VPN_FLAG_ST_OFF_SPOOFIP =           0x00008000;
    public static final int VPN_FLAG_ST_OFF =                   0x00020000;
    public static final int VPN_FLAG_ST_ON =                    0x00010000;
    public static final int VPN_FLAG_ST_REVERSE =               0x00040000;
    public static final int VPN_FLAG_ST_OFF_NOKILL =            0x00080000;                                                         // don't kill existing split tunneled connections

    /**
     * 0x0ffffffe sets every bit from 0x2 up to 0x08000000, so it covers all the individual cleanup
     * bits below except PROMPT 0x1. It also excludes BASIC, CUSTOMIZE and COMPLETE, which sit at
     * 0x10000000 and above.
     */
    public static final int VPN_CLEANUP_ALL     =               0x0ffffffe;
    public static final int VPN_CLEANUP_BASIC   =               0x10000000;
    public static final int VPN_CLEANUP_CUSTOMIZE =             0x20000000;
    public static final int VPN_CLEANUP_COMPLETE =              0x40000000;

    /**
     * Name flags are read as (value & NAME_FLAG_APPNAME_MASK): 0 means HOSTNAME, 1 means APPNAME
     * and 3, with both bits set, means SPOOFAPPNAME.
     */
    public static final int NAME_FLAG_APPNAME                   = 0x00000001;
    public static final int NAME_FLAG_HOSTNAME                  = 0x00000000;
    public static final int NAME_FLAG_SPOOFAPPNAME              = 3;
    public static final int NAME_FLAG_APPNAME_MASK              = 0x00000003;
    /**
     * The single cleanup bits from 0x1 to 0x200 can be ORed together; the cleanup word is returned
     * by getClientCleanUpFlag.
     */
    public static final int VPN_CLEANUP_AUTOCOMP = 0x00000100;

    public static final int VPN_CLEANUP_APPDATA  = 0x00000040;
    public static final int VPN_CLEANUP_APPWIN  = 0x00000020;
    public static final int VPN_CLEANUP_FSWIN   = 0x00000010;
    public static final int VPN_CLEANUP_PLUGIN  = 0x00000008;
    public static final int VPN_CLEANUP_ADDRESSBAR = 0x4;
    public static final int VPN_CLEANUP_COOKIE = 0x2;
    public static final int VPN_CLEANUP_PROMPT = 0x1;
    public static final int VPN_CLEANUP_NONE = 0x0;
    public static final int VPN_CLEANUP_CACHE = 0x00000200;
    public static final int VPN_CLEANUP_SSLCLIENTCA = 0x00000080;

    public abstract List<Pair<Long, Long>> getRoutesPairList();

    public abstract InetAddress getNSIP();

    public abstract InetAddress getClientIntranetIp();

    public abstract int getClientIdleTimeout();

    public abstract int getClientIdleTmeoutWarning();

    public abstract String getClientAppNames();

    public abstract String getLoginScripts();

    public abstract String getLogoutScripts();

    public abstract int getVpnFlag();

    public abstract List<String> getSuffixList();

    public abstract String getClientSecurityString();

    public abstract int getClientCleanUpFlag();

    public abstract int getSplitDns();

    public abstract int getForceTimeout();

    public abstract int getForceTimeoutWarning();

    public abstract List<Integer> getHttpPortList();

    public abstract String getIntranetDomains();

    public abstract String getIntranetAppNames();

    public abstract String getForwardProxy();

    public abstract String getForwardProxyExceptionList();

    public abstract boolean getTruncateFixFlag();

    public abstract List<String> getIntranetIpAddresses();

    public abstract boolean isSplitTunnelReverse();

    public abstract boolean isSplitTunnelOn();

    public abstract boolean isSplitTunnelOff();

    public abstract int getMinorVersion();

    public abstract int getMajorVersion();

    public abstract String getServerBuildVersion();

    public abstract String getUserName();
}
