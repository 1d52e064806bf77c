/*
 * Translates string-encoded network policies into Samsung Knox firewall rules, applied either to
 * the device-wide firewall from EnterpriseDeviceManager or to the firewall of the Knox container
 * whose id Container.getId returns. Each public setter picks the firewall from its isContainer
 * flag, splits its strings on ':' and ';', builds IPv4 FirewallRule arrays, submits them through
 * addRules and checks the responses with checkFirewallResponse. After that it enables the
 * firewall. A null or empty list instead clears the stored rules of that kind through clearRules.
 * The integer passed to clearRules and getRules selects a rule kind: 1 for allow, 2 for deny and 4
 * for redirect, matching the log labels placed beside those calls.
 */
package com.tellelin.samsungmdm;

import android.content.Context;

import com.pelvaro.work.log.Logger;
import com.samsung.android.knox.AppIdentity;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.EnterpriseKnoxManager;
import com.samsung.android.knox.net.firewall.DomainFilterRule;
import com.samsung.android.knox.net.firewall.Firewall;
import com.samsung.android.knox.net.firewall.FirewallResponse;
import com.samsung.android.knox.net.firewall.FirewallRule;

import java.util.ArrayList;
import java.util.List;

/**
 * Knox firewall management
 */
public class KnoxFirewall
{
	/**
	 * Shared by every method here, including the private helpers.
	 */
	static final Logger logger = Logger.getLogger("samsungmdm.KnoxFirewall");

	public static void setRerouteRules(Context context, List<String> arlReroute, boolean isContainer) throws Exception
	{
		FirewallRule[] rules;
		String[] str;
		String[] target;
		String[] source;

		if (isContainer)
		{
			// Container firewalls are reached only on Knox API level 14 or higher; below that the
			// method throws before touching any firewall.
			if (Version.getKnoxAPILevel(context) < 14)
				throw new Exception("Knox API < 2.3");

			Firewall firewall = EnterpriseKnoxManager.getInstance(context)
					.getKnoxContainerManager(Container.getId(context)).getFirewall();

			// Reroute
			if (arlReroute != null && !arlReroute.isEmpty())
			{
				for (int index = 0; index < arlReroute.size(); index++)
				{
					// Divide reroute information into target and source information
					str = arlReroute.get(index).split(";");
					// Only the first two ';' parts are read; anything after a second ';' is
					// ignored.
					if (str.length < 2)
					{
						throw new Exception("Invalid reroute: " + arlReroute.get(index));
					}
					logger.d("reroute info" + str[0] + " , " + str[1]);

					// Divide the information on ReRoute into IP and port
					target = str[0].split(":");
					source = str[1].split(":");
					// Each side must split into exactly two pieces, so an address that itself
					// holds ':' is rejected here.
					if (target.length != 2 || source.length != 2)
					{
						throw new Exception("Invalid target or source info of reroute: " + arlReroute.get(index));
					}

					rules = new FirewallRule[1];
					rules[0] = new FirewallRule(FirewallRule.RuleType.REDIRECT, Firewall.AddressType.IPV4);
					// The source is the address being intercepted and the target is where its
					// traffic is sent.
					rules[0].setIpAddress(source[0]);
					rules[0].setPortNumber(source[1]);
					rules[0].setTargetIpAddress(target[0]);
					rules[0].setTargetPortNumber(target[1]);

					FirewallResponse[] responses = firewall.addRules(rules);
					if (!checkFirewallResponse(responses))
					{
						throw new Exception("Could not set reroute rules");
					}
				}
			}
			else
			{
				// Empty input clears redirect rules (kind 4) instead of adding any; a failed clear
				// throws from clearRules.
				clearRules(firewall, 4);
			}
			// Enabled on both paths, so even a clear leaves the firewall switched on.
			firewall.enableFirewall(true);
		}
		else
		{
			// Same parsing and rule building as the container branch, but against the device-wide
			// firewall, with no API level check.
			Firewall firewall = EnterpriseDeviceManager.getInstance(context).getFirewall();

			// Reroute
			if (arlReroute != null && !arlReroute.isEmpty())
			{
				for (int index = 0; index < arlReroute.size(); index++)
				{
					// Divide reroute information into target and source information
					str = arlReroute.get(index).split(";");
					if (str.length < 2)
					{
						throw new Exception("Invalid reroute: " + arlReroute.get(index));
					}
					logger.d("reroute info" + str[0] + " , " + str[1]);

					// Divide the information on ReRoute into IP and port
					target = str[0].split(":");
					source = str[1].split(":");
					if (target.length != 2 || source.length != 2)
					{
						throw new Exception("Invalid target or source info of reroute: " + arlReroute.get(index));
					}

					rules = new FirewallRule[1];
					rules[0] = new FirewallRule(FirewallRule.RuleType.REDIRECT, Firewall.AddressType.IPV4);
					rules[0].setIpAddress(source[0]);
					rules[0].setPortNumber(source[1]);
					rules[0].setTargetIpAddress(target[0]);
					rules[0].setTargetPortNumber(target[1]);

					FirewallResponse[] responses = firewall.addRules(rules);
					if (!checkFirewallResponse(responses))
					{
						throw new Exception("Could not set reroute rules");
					}
				}
			}
			else
			{
				clearRules(firewall, 4);
			}
			firewall.enableFirewall(true);
		}
	}

	public static void setProxyRule(Context context, String strProxy, boolean isContainer) throws Exception
	{
		String[] str;
		FirewallRule[] rules;

		if (isContainer)
		{
			if (Version.getKnoxAPILevel(context) < 14)
				throw new Exception("Knox API < 2.3");

			Firewall firewall = EnterpriseKnoxManager.getInstance(context)
					.getKnoxContainerManager(Container.getId(context)).getFirewall();
			if (strProxy == null || strProxy.length() == 0)
			{
				firewall.enableFirewall(true);
			}
			else
			{
				logger.d("proxy " + strProxy);
				str = strProxy.split(":");
				if (str.length != 2)
				{
					throw new Exception("Invalid proxy: " + strProxy);
				}

				// Clear all rules for reroute
				firewall.clearRules(4);

				// Redirect rules (kind 4) were cleared just above, without checking that response,
				// so the proxy rule replaces any earlier reroute or proxy rules.
				rules = new FirewallRule[1];
				rules[0] = new FirewallRule(FirewallRule.RuleType.REDIRECT, Firewall.AddressType.IPV4);
				// '*' matches every address, so only the port limits which traffic is redirected.
				rules[0].setIpAddress("*");
				rules[0].setPortNumber("80");
				rules[0].setTargetIpAddress(str[0]);
				rules[0].setTargetPortNumber(str[1]);

				FirewallResponse[] result = firewall.addRules(rules);
				if (!checkFirewallResponse(result))
				{
					throw new Exception("Could not set proxy rule");
				}

				firewall.enableFirewall(true);
			}
		}
		else
		{
			Firewall firewall = EnterpriseDeviceManager.getInstance(context).getFirewall();
			if (strProxy == null || strProxy.length() == 0)
			{
				firewall.enableFirewall(true);
			}
			else
			{
				logger.d("proxy " + strProxy);
				str = strProxy.split(":");
				if (str.length != 2)
				{
					throw new Exception("Invalid proxy: " + strProxy);
				}

				// Clear all rules for reroute
				firewall.clearRules(4);

				rules = new FirewallRule[1];
				rules[0] = new FirewallRule(FirewallRule.RuleType.REDIRECT, Firewall.AddressType.IPV4);
				rules[0].setIpAddress("*");
				rules[0].setPortNumber("80");
				rules[0].setTargetIpAddress(str[0]);
				rules[0].setTargetPortNumber(str[1]);

				FirewallResponse[] result = firewall.addRules(rules);
				if (!checkFirewallResponse(result))
				{
					throw new Exception("Could not set proxy rule");
				}

				firewall.enableFirewall(true);
			}
		}
	}

	/**
	 * Throws when the MDM SDK version is below 14. Builds a DomainFilterRule for a new AppIdentity
	 * and gives it urlRules as its denied domains; context is used only for the version check.
	 */
	public static void setUrlRules(Context context, List<String> urlRules) throws Exception {

		if (Version.getSdkVersionInt(context) < 14)
			throw new Exception("mdm API < 5.3");

		AppIdentity appIdentity = new AppIdentity();
		DomainFilterRule filterRule = new DomainFilterRule(appIdentity);
		filterRule.setDenyDomains(urlRules);
	}

	public static void setAllowRules(Context context, List<String> allowRules, boolean isContainer) throws Exception
	{
		FirewallRule[] rules;

		if (isContainer)
		{
			if (Version.getKnoxAPILevel(context) < 14)
				throw new Exception("Knox API < 2.3");

			Firewall firewall = EnterpriseKnoxManager.getInstance(context)
					.getKnoxContainerManager(Container.getId(context)).getFirewall();
			// Allow

			if (allowRules != null && !allowRules.isEmpty())
			{
				rules = new FirewallRule[allowRules.size()];
				for (int index = 0; index < allowRules.size(); index++)
				{
					String strRule = allowRules.get(index);
					logger.d("allow " + strRule);

					// Divide the allow rule into IP and port
					String[] inspector = strRule.split(":");
					// The text after ':' must hold both port and option, since a second ':' makes
					// the split longer than two.
					if (inspector.length != 2)
					{
						throw new Exception("Invalid allow rule: " + strRule);
					}

					rules[index] = new FirewallRule(FirewallRule.RuleType.ALLOW, Firewall.AddressType.IPV4);
					// Set ip address
					rules[index].setIpAddress(inspector[0]);

					// Check for option
					String[] portSplits = inspector[1].split(";");
					// Only the text before the first ';' becomes the port: "*;*" gives port "*",
					// and a plain "443" with no ';' gives "443".
					if (inspector[1].contains(";"))
					{
						portSplits = inspector[1].split(";");
					}
					if (portSplits != null)
					{
						// Ignore option
						rules[index].setPortNumber(portSplits[0]);
					}
				}

				// Add allow rules to firewall
				FirewallResponse[] result = firewall.addRules(rules);
				// A single FAILED response rejects the whole batch.
				if (!checkFirewallResponse(result))
				{
					throw new Exception("Could not set allow rules");
				}
			}
			else
			{
				clearRules(firewall, 1);
			}
			firewall.enableFirewall(true);
		}
		else
		{
			Firewall firewall = EnterpriseDeviceManager.getInstance(context).getFirewall();

			// Allow
			if (allowRules != null && !allowRules.isEmpty())
			{
				rules = new FirewallRule[allowRules.size()];
				for (int index = 0; index < allowRules.size(); index++)
				{
					String strRule = allowRules.get(index);
					logger.d("allow " + strRule);

					// Divide the allow rule into IP and port
					String[] inspector = strRule.split(":");
					if (inspector.length != 2)
					{
						throw new Exception("Invalid allow rule: " + strRule);
					}

					rules[index] = new FirewallRule(FirewallRule.RuleType.ALLOW, Firewall.AddressType.IPV4);
					// Set ip address
					rules[index].setIpAddress(inspector[0]);

					// Check for option
					String[] portSplits = inspector[1].split(";");
					if (inspector[1].contains(";"))
					{
						portSplits = inspector[1].split(";");
					}
					if (portSplits != null)
					{
						// Ignore option
						rules[index].setPortNumber(portSplits[0]);
					}
				}

				// Add allow rules to firewall
				FirewallResponse[] result = firewall.addRules(rules);
				if (!checkFirewallResponse(result))
				{
					throw new Exception("Could not set allow rules");
				}
			}
			else
			{
				clearRules(firewall, 1);
			}
			firewall.enableFirewall(true);
		}
	}

	/**
	 * Parsed like setAllowRules but with DENY rules, so "*:*;*" becomes a deny rule for any
	 * address and any port. All entries go out in one addRules call, and a null or empty list
	 * clears deny rules (kind 2).
	 */
	public static void setDenyRules(Context context, List<String> denyRules, boolean isContainer) throws Exception
	{
		FirewallRule[] rules;
		if (isContainer)
		{
			if (Version.getKnoxAPILevel(context) < 14)
				throw new Exception("Knox API < 2.3");

			Firewall firewall = EnterpriseKnoxManager.getInstance(context)
					.getKnoxContainerManager(Container.getId(context)).getFirewall();

			if (denyRules != null && !denyRules.isEmpty())
			{
				rules = new FirewallRule[denyRules.size()];

				for (int index = 0; index < denyRules.size(); index++)
				{
					String strRule = denyRules.get(index);
					logger.d("deny " + strRule);

					// Divide the deny rule into IP and port
					String inspector[] = strRule.split(":");
					if (inspector.length != 2)
					{
						throw new Exception("Invalid deny rule: " + strRule);
					}

					rules[index] = new FirewallRule(FirewallRule.RuleType.DENY, Firewall.AddressType.IPV4);
					// Set ip address
					rules[index].setIpAddress(inspector[0]);

					// As in setAllowRules, the port is the text before the first ';' and the
					// option after it is dropped.
					String[] portSplits = inspector[1].split(";");
					// Check for option
					if (inspector[1].contains(";"))
					{
						portSplits = inspector[1].split(";");
					}

					if (portSplits != null)
					{
						// Ignore option
						logger.i("port modified " + portSplits[0]);
						rules[index].setPortNumber(portSplits[0]);
					}
				}

				// Add deny rules to firewall
				FirewallResponse[] result = firewall.addRules(rules);
				if (!checkFirewallResponse(result))
				{
					throw new Exception("Could not set deny rules");
				}
			}
			else
			{
				clearRules(firewall, 2);
			}
			firewall.enableFirewall(true);
		}
		else
		{
			// Deny
			Firewall firewall = EnterpriseDeviceManager.getInstance(context).getFirewall();
			// Logs 0 for a null list rather than dereferencing it.
			logger.i("deny rules " + (denyRules != null ? denyRules.size() : 0));
			if (denyRules != null && !denyRules.isEmpty())
			{
				rules = new FirewallRule[denyRules.size()];
				for (int index = 0; index < denyRules.size(); index++)
				{
					String strRule = denyRules.get(index);
					logger.d("deny " + strRule);

					// Divide the deny rule into IP and port
					String inspector[] = strRule.split(":");
					if (inspector.length != 2)
					{
						throw new Exception("Invalid deny rule: " + strRule);
					}

					rules[index] = new FirewallRule(FirewallRule.RuleType.DENY, Firewall.AddressType.IPV4);
					// Set ip address
					rules[index].setIpAddress(inspector[0]);

					String[] portSplits = inspector[1].split(";");
					// Check for option
					if (inspector[1].contains(";"))
						portSplits = inspector[1].split(";");

					if (portSplits != null)
					{
						// Ignore option
						logger.i("port modified " + portSplits[0]);
						rules[index].setPortNumber(portSplits[0]);
					}
				}

				// Add deny rules to firewall
				FirewallResponse[] result = firewall.addRules(rules);
				if (!checkFirewallResponse(result))
				{
					throw new Exception("Could not set deny rules");
				}
			}
			else
			{
				clearRules(firewall, 2);
			}
			firewall.enableFirewall(true);
		}
	}

	/**
	 * Acts only on the device-wide firewall, never on the container one. Clears with mask 15,
	 * whose low four bits include the allow, deny and redirect kinds, then turns the firewall off;
	 * neither response is checked.
	 */
	public static void selectiveWipe(Context context)
	{
		EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
		Firewall firewall = edm.getFirewall();
		// Wipe on all
		firewall.clearRules(15);
		firewall.enableFirewall(false);
	}

	/**
	 * Installs three allow entries, then a catch-all deny, logging the stored rules before and
	 * after. Any exception is caught and logged here, so callers never see a failure.
	 */
	public static void test(Context context, boolean isContainer)
	{
		try
		{
			logger.d("before test");
			logRules(context, isContainer);
			List<String> allow = new ArrayList<String>();
			allow.add("172.31.0.101:*;*");
			allow.add("203.0.113.10:*;*");
			allow.add("192.168.1.0-192.168.255.255:*;*");
			List<String> deny = new ArrayList<String>();
			deny.add("*:*;*");

			setAllowRules(context, allow, isContainer);
			setDenyRules(context, deny, isContainer);
			logger.d("after test");
			logRules(context, isContainer);
		}
		catch (Exception e)
		{
			logger.e("", e);
		}
	}

	/**
	 * Prints the enabled state and the allow, deny and redirect rules of the chosen firewall.
	 */
	private static void logRules(Context context, boolean isContainer)
	{

		if (isContainer)
		{
			// Below API level 14 this only logs a warning and still goes on to fetch the container
			// firewall.
			if (Version.getKnoxAPILevel(context) < 14)
				logger.d("Knox API < 2.3");

			Firewall firewall = EnterpriseKnoxManager.getInstance(context)
					.getKnoxContainerManager(Container.getId(context)).getFirewall();
			logger.d("firewall active=" + firewall.isFirewallEnabled());
			logger.d("allow");
			FirewallRule[] rules = firewall.getRules(1, null);
			for (FirewallRule rule : rules)
			{
				logger.d(String.valueOf(rule));
			}
			logger.d("deny");
			rules = firewall.getRules(2, null);
			for (FirewallRule rule : rules)
			{
				logger.d(String.valueOf(rule));
			}
			logger.d("reroute");
			logger.d("proxy active=" + firewall.isFirewallEnabled());
			logger.d("proxy");
			rules = firewall.getRules(4, null);
			for (FirewallRule rule : rules)
			{
				logger.d(String.valueOf(rule));
			}
		}
		else
		{
			Firewall firewall = EnterpriseDeviceManager.getInstance(context).getFirewall();
			logger.d("firewall active=" + firewall.isFirewallEnabled());
			logger.d("allow");
			FirewallRule[] rules = firewall.getRules(1, null);
			for (FirewallRule rule : rules)
			{
				logger.d(String.valueOf(rule));
			}
			logger.d("deny");
			rules = firewall.getRules(2, null);
			for (FirewallRule rule : rules)
			{
				logger.d(String.valueOf(rule));
			}
			logger.d("reroute");
			logger.d("proxy active=" + firewall.isFirewallEnabled());
			logger.d("proxy");
			rules = firewall.getRules(4, null);
			for (FirewallRule rule : rules)
			{
				logger.d(String.valueOf(rule));
			}
		}
	}

	/**
	 * Returns false for a null array or when any response reports FAILED; an empty array counts as
	 * success, since the loop never runs.
	 */
	private static boolean checkFirewallResponse(FirewallResponse[] result)
	{
		if (result == null)
		{
			return false;
		}
		for (FirewallResponse response : result)
		{
			FirewallResponse.Result res = response.getResult();
			if (FirewallResponse.Result.FAILED.equals(res))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Clears stored rules of the given kind and throws when the firewall returns null or reports a
	 * failure for any rule.
	 */
	private static void clearRules(Firewall firewall, int packetType) throws Exception
	{
		logger.d("Clearing the previously added IP rules");
		FirewallResponse[] result = firewall.clearRules(packetType);
		if (!checkFirewallResponse(result))
		{
			logger.e("The rules set is empty. The bitmask value is " + packetType);
			throw new Exception("Could not set empty rules");
		}
	}
}
