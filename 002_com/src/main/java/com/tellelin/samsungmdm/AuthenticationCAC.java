/*
 * Sets, through the Knox container's smart card email policy, whether an email account requires
 * credentials, and returns the policy call's result. It throws when not targeting the container or
 * when the Knox version value is below 5.
 */
package com.tellelin.samsungmdm;

import android.content.Context;

import com.sec.enterprise.knox.EnterpriseKnoxManager;
import com.sec.enterprise.knox.container.KnoxContainerManager;
import com.sec.enterprise.knox.smartcard.policy.SmartCardEmailPolicy;

public class AuthenticationCAC {
	// Requires Knox 2.0; applies only inside the container
	public static boolean cacEmail(Context context,String accountName, boolean value,boolean isContainer) throws Exception {
		if (isContainer) {
			// Version value 5 is the cutoff this code reports as Knox API 2.0.
			if (Version.getKnoxVersionInt(context) < 5)
				throw new Exception("Knox API < 2.0");
			EnterpriseKnoxManager ekm = EnterpriseKnoxManager.getInstance();
			KnoxContainerManager kmcm = ekm.getKnoxContainerManager(context, Container.getId(context));
			SmartCardEmailPolicy policy = kmcm.getSmartCardEmailPolicy();
			return policy.requireCredentials(accountName, value);
		} else
			throw new Exception("Cannot apply containerBarrier outside of container");
	}
}
