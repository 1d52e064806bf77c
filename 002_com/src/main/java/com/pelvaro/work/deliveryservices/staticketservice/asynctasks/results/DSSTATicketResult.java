package com.pelvaro.work.deliveryservices.staticketservice.asynctasks.results;

import com.pelvaro.work.deliveryservices.DeliveryServicesResult;

/**
 * The outcome of DSGetSTATokenTask: the ticket text the STA ticket service answered.
 */
public class DSSTATicketResult extends DeliveryServicesResult {
	private static final long serialVersionUID = 1L;

	public String m_token;
}
