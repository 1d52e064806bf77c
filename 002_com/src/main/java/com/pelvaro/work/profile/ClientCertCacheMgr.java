/*
 * Caches client certificates by label in memory and fetches a missing one from the certificate
 * service on demand. The four one-step methods lock on the instance.
 */
package com.pelvaro.work.profile;

import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.clientcert.ClientCertResult;
import com.pelvaro.work.deliveryservices.clientcert.ClientCertServiceClient;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;

import java.util.HashMap;

public class ClientCertCacheMgr
{
	private HashMap<String, ClientCertResult> m_certList;

	public ClientCertCacheMgr() {
		m_certList = new HashMap<String, ClientCertResult>();
	}

	public synchronized void addCert(ClientCertResult result) {
		m_certList.put(result.mLabel, result);
	}

	public synchronized ClientCertResult getCert(String label) {
		return m_certList.get(label);
	}

	public synchronized void revokeCert(String label) {
		ClientCertResult result = getCert(label);
		if (result != null) {
			m_certList.remove(label);
		}
	}

	public synchronized void clearCert() {
		m_certList.clear();
	}

	/**
	 * Lookup and store lock separately, so callers that miss the same name at the same time may
	 * each fetch it. A null fetch is not cached, so the next call tries again. The result is
	 * stored under its own mLabel and is hit later only when that label equals clientCertName.
	 */
	public ClientCertResult getCert(DSClientExecutionContext serviceContext, ClientCertServiceClient client,
			String clientCertName) throws DeliveryServicesException {
		ClientCertResult result = getCert(clientCertName);
		if (result == null) {
			result = client.getClientCert(serviceContext, clientCertName);
			if (result != null) addCert(result);
		}
		return result;
	}
}
