/*
 * Reboots the device by setting a POLICY_REBOOT policy for this app's admin component.
 */
package com.tellelin.amazonmdm;

import android.content.ComponentName;
import android.content.Context;

import com.amazon.policy.AmazonPolicyManager;
import com.amazon.policy.Policy;
import com.tellelin.configuration.AdminFunction;

public class Device {

	public static void reboot(final Context context)
	{
		ComponentName me = new ComponentName(context, AdminFunction.class);
		AmazonPolicyManager amapm = AmazonPolicyManager.newInstance(context);
		amapm.setPolicy(me, Policy.newPolicy("POLICY_REBOOT"));
	}
}
