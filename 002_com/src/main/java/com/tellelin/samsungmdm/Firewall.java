/*
 * Pushes Samsung enterprise firewall settings: iptables proxy, reroute, allow and deny rules, plus
 * a device-wide URL filter list. Each iptables setter takes its FirewallPolicy from the Knox
 * container's KnoxContainerManager, after requiring a Knox version value of at least 5, or from
 * the device-wide "enterprise_policy" service; both branches run the same steps. A null or empty
 * list clears that kind of rule, otherwise the list is applied, and any false result from the
 * policy becomes a thrown Exception; reroute, allow and deny then switch iptables on.
 * selectiveWipe undoes everything on the device policy, while test and logRules apply a sample
 * rule set and print the live state.
 */
package com.tellelin.samsungmdm;

import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.FirewallPolicy;
import android.content.Context;

import com.pelvaro.work.log.Logger;
import com.sec.enterprise.knox.EnterpriseKnoxManager;
import com.sec.enterprise.knox.container.KnoxContainerManager;

import java.util.ArrayList;
import java.util.List;

// Firewall Rule format  <dest ip mask>:<dest port filter>;<proto filter>
// dest ip mask: This is either an IP address, or an IP network can be supplied here. If the entire value is *, then it applies to all IPs

public class Firewall {
	final static Logger logger = Logger.getLogger("samsungmdm.Firewall");

	// With isContainer, the rule enforcement only applies to the Knox container.
	public static void setProxyRule(Context context, String proxyString, boolean isContainer) throws Exception {
		// The container branch obtains the container's FirewallPolicy; the else branch does the
		// same work on the device-wide policy without a version check.
		if (isContainer ) {
            if (Version.getKnoxVersionInt(context) < 5)
                throw new Exception("Knox API < 2.0");
            EnterpriseKnoxManager ekm = EnterpriseKnoxManager.getInstance();
            KnoxContainerManager kmcm = ekm.getKnoxContainerManager(context, Container.getId(context));
            FirewallPolicy firewallPolicy = kmcm.getFirewallPolicy();

            // No proxy disables the proxy option; stored proxy rules are left in place, since only
            // selectiveWipe calls cleanIptablesProxyRules.
            if (proxyString == null || proxyString.length() == 0) {
                firewallPolicy.setIptablesProxyOption(false);
            } else {
                logger.d("proxy " + proxyString);
                String[] elements = proxyString.split(":");
                if (elements.length != 2)
                    throw new Exception("Invalid proxy: " + proxyString);

                // The rules are set before the proxy option is turned on, so a rejected rule
                // throws and leaves the option as it was.
                if (!firewallPolicy.setIptablesProxyRules(elements[0], elements[1]))
                    throw new Exception("Could not set proxy rule");

                firewallPolicy.setIptablesProxyOption(true);
            }
        } else {
		    EnterpriseDeviceManager edm = (EnterpriseDeviceManager) context.getSystemService("enterprise_policy");
            FirewallPolicy firewallPolicy = edm.getFirewallPolicy();

            if (proxyString == null || proxyString.length() == 0) {
                firewallPolicy.setIptablesProxyOption(false);
            } else {
                logger.d("proxy " + proxyString);
                String[] elements = proxyString.split(":");
                if (elements.length != 2)
                    throw new Exception("Invalid proxy: " + proxyString);

                if (!firewallPolicy.setIptablesProxyRules(elements[0], elements[1]))
                    throw new Exception("Could not set proxy rule");

                firewallPolicy.setIptablesProxyOption(true);
            }
        }
	}

	// This is applied to whole device
	public static void setUrlRules(Context context, List<String> urlList) throws Exception {
		// URL filtering has only a device-wide form and needs an SDK version value of at least 7,
		// which the message reports as MDM API 5.0.
		if (Version.getSdkVersionInt(context) < 7)
			throw new Exception("mdm API < 5.0");

		EnterpriseDeviceManager edm = (EnterpriseDeviceManager) context.getSystemService("enterprise_policy");
		FirewallPolicy firewallPolicy = edm.getFirewallPolicy();

		// Unlike the iptables setters, the list is passed as given, with no null or empty branch
		// and no iptables switch.
		firewallPolicy.setURLFilterList(urlList);
	}

	// With isContainer, the rule enforcement only applies to the Knox container.
	public static void setRerouteRules(Context context, List<String> rerouteList, boolean isContainer) throws Exception {
		if (isContainer ) {
            if (Version.getKnoxVersionInt(context) < 5)
                throw new Exception("Knox API < 2.0");

            EnterpriseKnoxManager ekm = EnterpriseKnoxManager.getInstance();
            KnoxContainerManager kmcm = ekm.getKnoxContainerManager(context, Container.getId(context));
            FirewallPolicy firewallPolicy = kmcm.getFirewallPolicy();

            // An empty list means clearing all reroute rules; iptables is still switched on
            // afterwards, so the firewall stays active with no reroutes.
            if (rerouteList == null || rerouteList.isEmpty()) {
                if (!firewallPolicy.cleanIptablesRerouteRules())
                    throw new Exception("Could not set empty reroute rules");
            } else {
                for (String x : rerouteList)
                    logger.d("reroute " + x);

                // A false return throws, so iptables is only switched on when the rules were
                // accepted.
                if (!firewallPolicy.setIptablesRerouteRules(rerouteList))
                    throw new Exception("Could not set reroute rules");
            }
            // turn on iptables
            firewallPolicy.setIptablesOption(true);
        } else {
            // Same steps on the device-wide policy; no version check is made on this path.
            EnterpriseDeviceManager edm = (EnterpriseDeviceManager) context.getSystemService("enterprise_policy");
            FirewallPolicy firewallPolicy = edm.getFirewallPolicy();

            if (rerouteList == null || rerouteList.isEmpty()) {
                if (!firewallPolicy.cleanIptablesRerouteRules())
                    throw new Exception("Could not set empty reroute rules");
            } else {
                for (String x : rerouteList)
                    logger.d("reroute " + x);

                if (!firewallPolicy.setIptablesRerouteRules(rerouteList))
                    throw new Exception("Could not set reroute rules");
            }
            // turn on iptables
            firewallPolicy.setIptablesOption(true);
        }
	}

	// With isContainer, the rule enforcement only applies to the Knox container.
	public static void setAllowRules(Context context,List<String> allowList,boolean isContainer) throws Exception {
		if (isContainer ) {
            if (Version.getKnoxVersionInt(context) < 5)
                throw new Exception("Knox API < 2.0");

            EnterpriseKnoxManager ekm = EnterpriseKnoxManager.getInstance();
            KnoxContainerManager kmcm = ekm.getKnoxContainerManager(context, Container.getId(context));
            FirewallPolicy firewallPolicy = kmcm.getFirewallPolicy();

            // Null or empty clears every allow rule instead of applying nothing; a failed clear
            // throws before iptables is switched on.
            if (allowList == null || allowList.isEmpty()) {
                if (!firewallPolicy.cleanIptablesAllowRules())
                    throw new Exception("Could not set empty allow rules");
            } else {
                // Each rule is logged before the whole list is handed over in one call.
                for (String x : allowList)
                    logger.d("allow " + x);

                // A false result throws, so the iptables switch below is skipped.
                if (!firewallPolicy.setIptablesAllowRules(allowList))
                    throw new Exception("Could not set allow rules");
            }
            // turn on iptables
            firewallPolicy.setIptablesOption(true);
        } else {
            // Device-wide twin of the container branch above.
            EnterpriseDeviceManager edm = (EnterpriseDeviceManager) context.getSystemService("enterprise_policy");
            FirewallPolicy firewallPolicy = edm.getFirewallPolicy();

            if (allowList == null || allowList.isEmpty()) {
                if (!firewallPolicy.cleanIptablesAllowRules())
                    throw new Exception("Could not set empty allow rules");
            } else {
                for (String x : allowList)
                    logger.d("allow " + x);

                if (!firewallPolicy.setIptablesAllowRules(allowList))
                    throw new Exception("Could not set allow rules");
            }
            // turn on iptables
            firewallPolicy.setIptablesOption(true);
        }
	}

	// With isContainer, the rule enforcement only applies to the Knox container.
	public static void setDenyRules(Context context, List<String> denyList, boolean isContainer) throws Exception {
        if (isContainer ) {
            if (Version.getKnoxVersionInt(context) < 5)
                throw new Exception("Knox API < 2.0");

            EnterpriseKnoxManager ekm = EnterpriseKnoxManager.getInstance();
            KnoxContainerManager kmcm = ekm.getKnoxContainerManager(context, Container.getId(context));
            FirewallPolicy firewallPolicy = kmcm.getFirewallPolicy();

            // Null or empty clears all deny rules; the method then still turns iptables on.
            if (denyList == null || denyList.isEmpty()) {
                if (!firewallPolicy.cleanIptablesDenyRules())
                    throw new Exception("Could not set empty deny rules");
            } else {
                for (String x : denyList)
                    logger.d("deny " + x);

                // With a false result the Exception skips the iptables switch.
                if (!firewallPolicy.setIptablesDenyRules(denyList))
                    throw new Exception("Could not set deny rules");
            }
            // turn on iptables
            firewallPolicy.setIptablesOption(true);
        } else {
            EnterpriseDeviceManager edm = (EnterpriseDeviceManager) context.getSystemService("enterprise_policy");
            FirewallPolicy firewallPolicy = edm.getFirewallPolicy();

            if (denyList == null || denyList.isEmpty()) {
                if (!firewallPolicy.cleanIptablesDenyRules())
                    throw new Exception("Could not set empty deny rules");
            } else {
                for (String x : denyList)
                    logger.d("deny " + x);

                if (!firewallPolicy.setIptablesDenyRules(denyList))
                    throw new Exception("Could not set deny rules");
            }
            // turn on iptables
            firewallPolicy.setIptablesOption(true);
        }
	}

    // Clears all device firewall rules and turns the firewall off.
	public static void selectiveWipe(Context context ) {

        // Works only on the device-wide policy; container rules set with isContainer are not
        // touched.
        EnterpriseDeviceManager edm = (EnterpriseDeviceManager) context.getSystemService("enterprise_policy");
        FirewallPolicy firewallPolicy = edm.getFirewallPolicy();

        // No results are checked, so every step runs even when one before it fails.
        firewallPolicy.cleanIptablesAllowRules();
        firewallPolicy.cleanIptablesDenyRules();
        firewallPolicy.cleanIptablesProxyRules();
        firewallPolicy.cleanIptablesRerouteRules();
        // Both switches go off after the rule lists are emptied, leaving proxy and iptables
        // disabled.
        firewallPolicy.setIptablesProxyOption(false);
        firewallPolicy.setIptablesOption(false);
    }

	public static void test(Context context,boolean isContainer){
		List<String> allowList = new ArrayList<String>();
		allowList.add("172.31.0.101:*;*");
		allowList.add("203.0.113.10:*;*");
		allowList.add("192.168.1.0-192.168.255.255:*;*");

		List<String> denyList = new ArrayList<String>();
		denyList.add("*:*;*");

		try {
				logger.d("before test");

				logRules(context, isContainer);

				// Allow rules are applied before deny rules; if setDenyRules throws, the allow
				// rules stay applied.
				setAllowRules(context, allowList,isContainer);
				setDenyRules(context, denyList, isContainer);

				logger.d("after test");
				logRules(context, isContainer);

		} catch (Exception e) {
			// Errors are logged and swallowed, so test never throws.
			logger.e("", e);
		}
	}

	/**
	 * Logs the firewall switch, the allow, deny, reroute and proxy rules, and the proxy switch,
	 * read from the container or the device-wide policy.
	 */
	private static void logRules(Context context,boolean isContainer) {
		if (isContainer ) {
            // Unlike the setters, an old Knox version is only logged and the Knox calls below
            // still run.
            if (Version.getKnoxVersionInt(context) < 5)
                logger.d("Knox API < 2.0");
            EnterpriseKnoxManager ekm = EnterpriseKnoxManager.getInstance();
            KnoxContainerManager kmcm = ekm.getKnoxContainerManager(context, Container.getId(context));
            FirewallPolicy firewallPolicy = kmcm.getFirewallPolicy();

            logger.d("firewall active=" + firewallPolicy.getIptablesOption());

            logger.d("allow");
            List<String> allowList = firewallPolicy.getIptablesAllowRules();
            for (String x : allowList)
                logger.d(x);

            logger.d("deby");
            List<String> denyList = firewallPolicy.getIptablesDenyRules();
            for (String x : denyList)
                logger.d(x);

            logger.d("reroute");
            List<String> rerouteList = firewallPolicy.getIptablesRerouteRules();
            for (String x : rerouteList)
                logger.d(x);

            logger.d("proxy active=" + firewallPolicy.getIptablesProxyOption());
            logger.d("proxy");
            List<String> proxyList = firewallPolicy.getIptablesProxyRules();
            for (String x : proxyList)
                logger.d(x);
        } else {
            // Same read-out from the device-wide policy.
            EnterpriseDeviceManager edm = (EnterpriseDeviceManager) context.getSystemService("enterprise_policy");
            FirewallPolicy firewallPolicy = edm.getFirewallPolicy();

            logger.d("firewall active=" + firewallPolicy.getIptablesOption());

            logger.d("allow");
            List<String> allowList = firewallPolicy.getIptablesAllowRules();
            for (String x : allowList)
                logger.d(x);

            logger.d("deby");
            List<String> denyList = firewallPolicy.getIptablesDenyRules();
            for (String x : denyList)
                logger.d(x);

            logger.d("reroute");
            List<String> rerouteList = firewallPolicy.getIptablesRerouteRules();
            for (String x : rerouteList)
                logger.d(x);

            logger.d("proxy active=" + firewallPolicy.getIptablesProxyOption());
            logger.d("proxy");
            List<String> proxyList = firewallPolicy.getIptablesProxyRules();
            for (String x : proxyList)
                logger.d(x);
        }

	}

}
