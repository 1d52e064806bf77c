package com.pelvaro.work.exception;

import com.pelvaro.work.deliveryservices.policyservice.parser.AppPolicies;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;

/*
 * Class specific to exceptions thrown during Offline App Policy Compliance checks. It holds the failure reason as well as the network list(if WiFi failed) 
 */
public class PolicyComplianceException extends DeliveryServicesException
{
	private static final long serialVersionUID = 1L;

	public AppPolicies.PolicyType m_policyFailed;
	public String[] m_allowedNetworksList;
	
	/**
	 * The status is always StatusErrorResourcePolicyCheckFailed, so callers tell failures apart by
	 * m_policyFailed. The network array is stored as given, not copied.
	 */
	public PolicyComplianceException(AppPolicies.PolicyType policyFailed, String[] allowedNetworksList)
	{
		super(AsyncTaskStatus.StatusErrorResourcePolicyCheckFailed);
		m_policyFailed = policyFailed;
		m_allowedNetworksList = allowedNetworksList;
	}
}
