package com.pelvaro.work.certificatehandling;

import android.net.http.SslCertificate;

import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;

/**
 * Asks the user whether to trust a server certificate chain that failed validation.
 */
public interface ValidateCertificateCallback {
	/**
	 * @param sslServerCert the server's leaf certificate
	 * @param sslError the SslError code of the failure
	 * @return true when the user accepts the chain
	 */
	boolean promptUserForCertificateChainTrust(SslCertificate sslServerCert, int sslError)
			throws DeliveryServicesException;
}
