/*
 * Extends the delivery services result with a profile row id and an optional policy compliance
 * failure, and turns that failure into a user-facing message. getErrorString departs from the
 * inherited message only when a failure was recorded through setPolicyCheckFailureError and its
 * policy kind has a specific string here.
 */
package com.pelvaro.work.appmanagement.asynctasks.results;

import android.content.Context;

import com.pelvaro.mdx.agent.subsystem.MDXAgent;
import com.pelvaro.work.deliveryservices.DeliveryServicesResult;
import com.pelvaro.work.exception.PolicyComplianceException;
import com.tellelin.R;

/**
 * Result (Output) class for AppLaunchTask<br>
 *
 */
public class AppLaunchTaskResult extends DeliveryServicesResult {
	/**
	 * Stays -1 until setProfilerowId is called.
	 */
	private int m_profileRowId = -1;
	private PolicyComplianceException m_policycheckFailedError = null;

	public void setPolicyCheckFailureError(final PolicyComplianceException failedPolicy) {
		m_policycheckFailedError = failedPolicy;
	}

	/**
	 * @return the error message
	 */
	@Override
	public String getErrorString(final Context context) {
		String errorString;
		if (m_policycheckFailedError != null) {
			// Picks a localized string resource according to the kind of policy that failed.
			switch (m_policycheckFailedError.m_policyFailed) {
				case ROOTED_DEVICE_CHECK:
					errorString = getErrorMessage(context, R.string.strResourcePolicyCheckFailedRootedDevice);
					break;
				case WIFI_ONLY:
					errorString = getErrorMessage(context, R.string.strResourcePolicyCheckFailedWifiOnly);
					break;
				case REQUIRE_INTERNAL_NETWORK:
					// The wording depends on whether MDXAgent reports a VPN connection as up.
					if (MDXAgent.isVpnConnected()) {
						errorString = getErrorMessage(context, R.string.strResourcePolicyCheckFailedInternalNetworkWithVPN);
					} else {
						errorString = getErrorMessage(context, R.string.strResourcePolicyCheckFailedInternalNetwork);
					}
					break;
				case REQUIRE_INTERNAL_NETWORK_LIST:
					// Builds the header followed by one allowed network per line; for example, a
					// list of two names gives the header plus two newline-prefixed lines. A null
					// list leaves only the header.
					final StringBuilder sb = new StringBuilder(getErrorMessage(context, R.string.strResourcePolicyCheckFailedInternalNetworkList));
					if (m_policycheckFailedError.m_allowedNetworksList != null) {
						for (final String iterator : m_policycheckFailedError.m_allowedNetworksList) {
							sb.append("\n");
							sb.append(iterator);
						}
					}
					errorString = sb.toString();
					break;
				// Non specific policy filter errors get reported in a generic manner
				default:
					errorString = super.getErrorString(context);
					break;
			}
		} else {
			// When no policy failure has been recorded, the inherited message is used unchanged.
			errorString = super.getErrorString(context);
		}
		return errorString;
	}

	/**
	 * @return the profileRowId
	 */
	public int getProfileRowId() {
		return m_profileRowId;
	}

	/**
	 * @param profileRowId the profileRowId to set
	 */
	public void setProfilerowId(final int profileRowId) {
		m_profileRowId = profileRowId;
	}
}
