package com.pelvaro.work.deliveryservices.policyservice.asynctasks.results;

import com.pelvaro.work.deliveryservices.DeliveryServicesResult;
import com.pelvaro.work.deliveryservices.policyservice.DSPoliciesResult;

/**
 * The outcome of DSPoliciesTask: the policy service's answer for the app.
 */
public class PoliciesFetchResult extends DeliveryServicesResult {
	private static final long serialVersionUID = 1L;

	public DSPoliciesResult m_policyResult;
}
