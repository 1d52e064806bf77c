package com.pelvaro.work.deliveryservices.clientcert.asynctask.result;

import com.pelvaro.work.deliveryservices.DeliveryServicesResult;
import com.pelvaro.work.deliveryservices.clientcert.ClientCertResult;

/**
 * The outcome of DSClientCertGetTask: the client certificate, from the cache or the server.
 */
public class DSClientCertGetTaskResult extends DeliveryServicesResult {
	private static final long serialVersionUID = 1L;

	public ClientCertResult mResult;
}
