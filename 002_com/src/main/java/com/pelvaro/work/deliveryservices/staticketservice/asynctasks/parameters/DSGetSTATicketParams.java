/*
 * Carries the app id that DSGetSTATokenTask requests a ticket for.
 */
package com.pelvaro.work.deliveryservices.staticketservice.asynctasks.parameters;

public class DSGetSTATicketParams 
{
    public String m_appId;
    
	public DSGetSTATicketParams(String appId) 
	{
		m_appId = appId;
	}
}
