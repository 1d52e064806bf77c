/*
 * Decides for each host whether its traffic goes through the tunnel, using lists taken from a
 * SecureBrowseArgs once in the constructor and only read afterwards. shouldTunnel first refuses
 * every host when no mode was supplied, then applies three exclusions that return false in every
 * mode: IPv4 ranges, domains with their subdomains, and exact background-service hosts. Only then
 * does it dispatch on the mode. ON tunnels only hosts matching a DNS suffix, an intranet app name
 * or an intranet IPv4 range. REVERSE tunnels everything except reverse-excluded domains, intranet
 * app names and intranet IPv4 ranges, and OFF tunnels all. Matching ignores case.
 */
package com.pelvaro.MAM.Android.AuthSSO.MITM;

import com.pelvaro.MAM.Android.AuthSSO.pkop.MITMLogger;
import com.pelvaro.MAM.Android.AuthSSO.proxy.SubnetUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class SplitTunnelRules {
	protected static final Pattern IPADDRESS_PATTERN   = Pattern.compile("^(25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)(\\.(25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)){3}$");
	protected static final Pattern IPV4_ADDRESS_SLASH_PATTERN  = Pattern.compile("^(25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)(\\.(25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)){3}/(\\d{1,3})");
	/**
	 * Full IPv6 form of exactly eight hex groups; the next pattern covers the "::" shortened form
	 * such as "fe80::1".
	 */
	private static final Pattern IPV6_STD_PATTERN      = Pattern.compile("^(?:[0-9a-fA-F]{1,4}:){7}[0-9a-fA-F]{1,4}$");
	private static final Pattern IPV6_HEX_COMPRESSED_PATTERN    = Pattern.compile("^((?:[0-9A-Fa-f]{1,4}(?::[0-9A-Fa-f]{1,4})*)?)::((?:[0-9A-Fa-f]{1,4}(?::[0-9A-Fa-f]{1,4})*)?)$");

	private static final String TAG = "MDX-MITM-SplitTunnel";

	public enum SplitTunnelMode {
		OFF,
		ON,
		REVERSE;
	}
	/**
	 * Stays null unless the args carry a mode; the flag below records whether it was set, so the
	 * switch in shouldTunnel never sees null.
	 */
	SplitTunnelMode mSplitTunnelMode;
	Boolean mIsSplitTunnelModeValid = false;

	private static MITMLogger logger = MITMLogger.getLogger();

	List<String> mNsIntranetIpList;
	List<String> mTunnelExcludeIpList;
	List<String> mXmsReverseExclList;
	List<String> mTunnelExcludeDomainList;
	List<String> mNsIntranetAppList;
	List<String> mNsSuffixList;

	List<String> mXmsSecureMailBackgroundServices;
	/**
	 * Constructor
	 *
	 * @param secureBrowseArgs a set of instructions defining the split tunneling rules that need to be applied.
	 */
	public SplitTunnelRules(SecureBrowseArgs secureBrowseArgs)
	{
		// Null args are replaced by a default instance so the field reads below cannot throw.
		if (secureBrowseArgs == null) {
			secureBrowseArgs = new SecureBrowseArgs();
		}

		// These lists are stored as given and may be null, so every use checks for null first.
		mNsIntranetIpList = secureBrowseArgs.nsIntranetIpList;
		// Entries that are not IPv4, such as IPv6 routes or host names, are dropped here so the
		// subnet checks only ever see IPv4 text.
		mTunnelExcludeIpList = getOnlyIPv4List(secureBrowseArgs.tunnelExcludeIpList);
		mXmsReverseExclList = secureBrowseArgs.xmsReverseExcludedDomainList;
		mTunnelExcludeDomainList = secureBrowseArgs.tunnelExcludeDomainList;
		mNsIntranetAppList = secureBrowseArgs.nsIntranetAppList;
		mNsSuffixList = secureBrowseArgs.nsSuffixList;
		mXmsSecureMailBackgroundServices = secureBrowseArgs.xmsSecureMailBackgroundServices;

		// Without a mode the flag stays false and shouldTunnel returns false for every host.
		if (secureBrowseArgs.nsSplitTunnelMode != null ) {
			mSplitTunnelMode = secureBrowseArgs.nsSplitTunnelMode;
			mIsSplitTunnelModeValid = true;
		}

	}

	/**
	 * Accepts a bare address or one with a "/prefix", so both hosts and subnet entries pass.
	 */
	protected boolean isIpv4Address(String address) {
		return (IPADDRESS_PATTERN.matcher(address).matches() || IPV4_ADDRESS_SLASH_PATTERN.matcher(address).matches());
	}

	protected List<String> getOnlyIPv4List(List<String> routes){
		if (routes != null && !routes.isEmpty()) {
			List<String> onlyIPv4Routes = new ArrayList<String>(routes.size());
			for (String route : routes) {
				if (isIpv4Address(route)) {
					onlyIPv4Routes.add(route);
				}
			}
			logger.d(TAG, "Filtered routes with only IPv4 : " + onlyIPv4Routes);
			return onlyIPv4Routes;
		}
		return routes;
	}

	/**
	 * Recognises a bare IPv4 address or either IPv6 form, but not the IPv4 "/prefix" form.
	 */
	private boolean isIP(String host) {
	    return (IPADDRESS_PATTERN.matcher(host).matches() || IPV6_STD_PATTERN.matcher(host).matches() || IPV6_HEX_COMPRESSED_PATTERN.matcher(host).matches());
	}


	public boolean shouldTunnel(String host) {
		boolean shouldTunnel = false;

		if (!mIsSplitTunnelModeValid) {
			logger.e (TAG, "Invalid tunnel mode received from Secure Hub. No traffic will be tunneled.");
			return shouldTunnel;
		}

		if (host == null || host.length() == 0) {
				logger.w (TAG, "Internal error - invalid host");
				return shouldTunnel;
		}
		String hostLowerCase = host.toLowerCase();
		// The IP exclusion is only tried when the host itself is IPv4 text; names are left to the
		// domain checks.
		if (mTunnelExcludeIpList != null && !mTunnelExcludeIpList.isEmpty() && isIpv4Address(hostLowerCase)) {
			boolean ipInExcludeList = isIPPresent(mTunnelExcludeIpList, hostLowerCase,  false);
			if (ipInExcludeList == true) {
				logger.d (TAG, "Should tunnel " + hostLowerCase + " results to false. IP is in the default exclusion list.");
				return false;
			}
		}
		if (mTunnelExcludeDomainList != null && !mTunnelExcludeDomainList.isEmpty()) {
			for (String excludeHost : mTunnelExcludeDomainList) {
				if (excludeHost != null) {
					String lowerCaseExcludeHost = excludeHost.toLowerCase();
					// The leading dot limits matches to whole labels: "corp.com" excludes
					// "mail.corp.com" but not "notcorp.com".
					if (hostLowerCase.equalsIgnoreCase(lowerCaseExcludeHost) || hostLowerCase.endsWith("." + lowerCaseExcludeHost)) {
						logger.d (TAG, "Should tunnel " + hostLowerCase + " results to false. Host is in the default exclusion list.");
						return false;
					}
				}

			}
		}
		if (mXmsSecureMailBackgroundServices!= null && !mXmsSecureMailBackgroundServices.isEmpty()) {
			for (String excludeBgHost : mXmsSecureMailBackgroundServices) {
				// Background services need an exact name match; subdomains are not excluded.
				if (excludeBgHost != null && hostLowerCase.equalsIgnoreCase(excludeBgHost)) {
					logger.d (TAG, "Should tunnel " + hostLowerCase + " results to false. Host is in the background services exclusion list.");
					return false;
				}
			}
		}
		shouldTunnel = true;

		// The mode is non-null here because the validity flag is only set together with a non-null
		// mode.
		switch (mSplitTunnelMode) {
		case ON:
			shouldTunnel = shouldTunnelSplitTunnelOn(hostLowerCase);
			break;
		case OFF:
			shouldTunnel = shouldTunnelSplitTunnelOff(hostLowerCase);
			break;
		case REVERSE:
			shouldTunnel = shouldTunnelSplitTunnelReverse(hostLowerCase);
			break;
		}

		logger.d (TAG, "Using split tunnel mode - " + mSplitTunnelMode + ". Should tunnel " + hostLowerCase + " results to " +
				shouldTunnel + ".");
		return shouldTunnel;
	}

	/**
	 * Returns true on the first match among suffixes, then exact app names, then intranet IPv4
	 * ranges; a host matching none stays outside the tunnel.
	 */
	private boolean shouldTunnelSplitTunnelOn(String host) {
		boolean shouldTunnel = false;
		String hostLowerCase = host.toLowerCase();
		if (mNsSuffixList != null) {
			for (String nsSuffix: mNsSuffixList) {
				if (nsSuffix != null) {
					String lowerCaseNsSuffix = nsSuffix.toLowerCase();
					if (hostLowerCase.equalsIgnoreCase(lowerCaseNsSuffix) || (hostLowerCase.endsWith("." + lowerCaseNsSuffix))) {
						shouldTunnel = true;
						return shouldTunnel;
					}
				}
			}
		}

		if (mNsIntranetAppList != null) {
			for (String nsIntranetApp : mNsIntranetAppList) {
				if (nsIntranetApp != null && hostLowerCase.equalsIgnoreCase(nsIntranetApp)) {
					shouldTunnel = true;
					return shouldTunnel;
				}
			}
		}

		if (mNsIntranetIpList != null && !mNsIntranetIpList.isEmpty() && isIpv4Address(hostLowerCase)) {
			boolean ipInIntranetIpList = isIPPresent(mNsIntranetIpList, hostLowerCase,  false);
			if (ipInIntranetIpList == true) {
				shouldTunnel = true;
			}
		}
		return shouldTunnel;
	}

	/**
	 * Mirror of the ON rules: any match among reverse-excluded domains, app names or intranet
	 * ranges keeps the host out, and everything else is tunneled.
	 */
	private boolean shouldTunnelSplitTunnelReverse(String host) {
		boolean shouldTunnel = true;
		String hostLowerCase = host.toLowerCase();
		// Dotless names such as "intranet" skip the reverse exclusion list, so only the app and IP
		// checks can keep them out of the tunnel.
		if (mXmsReverseExclList != null && hostLowerCase.contains(".")) {
			for (String revExclsuionHost : mXmsReverseExclList) {
				if (revExclsuionHost != null) {
					String lowerCaseRevExclsuionHost = revExclsuionHost.toLowerCase();
					if (hostLowerCase.equalsIgnoreCase(lowerCaseRevExclsuionHost) || (hostLowerCase.endsWith("." +lowerCaseRevExclsuionHost))) {
						shouldTunnel = false;
						return shouldTunnel;
					}
				}
			}
		}

		if (mNsIntranetAppList != null) {
			for (String nsIntranetApp : mNsIntranetAppList) {
				if (nsIntranetApp != null && hostLowerCase.equalsIgnoreCase(nsIntranetApp)) {
					shouldTunnel = false;
					return shouldTunnel;
				}
			}
		}

		if (mNsIntranetIpList != null && !mNsIntranetIpList.isEmpty() && isIpv4Address(hostLowerCase)) {
			boolean ipInIntranetIpList = isIPPresent(mNsIntranetIpList, hostLowerCase,  false);
			if (ipInIntranetIpList == true) {
				shouldTunnel = false;
			}
		}

		return shouldTunnel;
	}

	/**
	 * Every host that survived the common exclusions in shouldTunnel is tunneled.
	 */
	private boolean shouldTunnelSplitTunnelOff(String host) {

		boolean shouldTunnel = true;
		return shouldTunnel;
	}

	@Override
	public String toString() {
		return " \n *** SplitTunnel Configuration: *** " +

				" \n NetScaler Intranet Application resource list: " + mNsIntranetAppList +
				" \n NetScaler Intranet IP list: " +mNsIntranetIpList +
				" \n NetScaler Split Tunnel Mode: " +mSplitTunnelMode +
				" \n XMS TUNNEL_EXCLUDE_DOMAINS list: " + mTunnelExcludeDomainList +
				" \n XMS Reverse Exclusion list: " + mXmsReverseExclList +
				" \n MDX TUNNEL_EXCLUDE_DEFAULTS list: " + mTunnelExcludeIpList +
				" \n NetScaler DNS Suffix list: " + mNsSuffixList;
	}

	/**
	 * Walks the list and skips entries that are not IPv4. It builds a SubnetUtils for each
	 * remaining entry and stops at the first range that contains the host.
	 */
	private boolean isIPPresent(List<String> exclusionList, String host, boolean isInclusive) {
		boolean foundInSubnet = false;
		if (host != null && exclusionList != null && isIpv4Address(host)) {

			for(String subnet : exclusionList) {
				if (isIpv4Address(subnet)) {
					SubnetUtils utils = new SubnetUtils(subnet, isInclusive);
					utils.setInclusiveHostCount(true);
					if (utils.getInfo().isInRange(host)) {
						foundInSubnet = true;
						logger.i(TAG, host + " is in range.");
						break;
					}
				}
			}
		}
		return foundInSubnet;
	}
 }
