/*
 * Pairs an MDM device management endpoint with a flag saying whether MDM enrollment is required.
 * The endpoint starts null and the flag starts false; DSServiceEndpoints creates this object when
 * it is first needed and reaches both values through it.
 */
package com.pelvaro.work.deliveryservices.endpointservice;

public class MDMDeviceManagementServiceInfo
{
	private Endpoint m_mdmDeviceManagementServiceEndpoint;
	private boolean m_mdmEnrollmentRequired = false;

	public Endpoint getMDMDeviceManagementServiceEndpoint()
	{
		return m_mdmDeviceManagementServiceEndpoint;
	}

	public void setMDMDeviceManagementServiceEndpoint(Endpoint mdmDeviceManagementServiceEndpoint)
	{
		m_mdmDeviceManagementServiceEndpoint = mdmDeviceManagementServiceEndpoint;
	}

	public boolean isMDMEnrollmentRequired()
	{
		return m_mdmEnrollmentRequired;
	}

	public void setMDMEnrollmentRequired(boolean mdmEnrollmentRequired)
	{
		m_mdmEnrollmentRequired = mdmEnrollmentRequired;
	}
}
