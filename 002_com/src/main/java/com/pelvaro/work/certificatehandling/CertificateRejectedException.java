package com.pelvaro.work.certificatehandling;

import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;

import java.security.cert.CertificateException;

/**
 * Thrown to indicate that certificate validation failed.
 *
 */
public class CertificateRejectedException extends CertificateException {

	private static final long serialVersionUID = 4585700210411202524L;
	/**
	 * Stays null unless a constructor argument or setException supplies it. It carries the
	 * delivery-services failure behind the rejection.
	 */
	private DeliveryServicesException mException = null;

	/**
	 * Default constructor
	 */
	public CertificateRejectedException() {
	}

	/**
	 * Constructor
	 * 
	 * @param e
	 *            DeliveryServicesException
	 */
	public CertificateRejectedException(DeliveryServicesException e) {
		setException(e);
	}

	/**
	 * Gets DeliveryServicesException which occurred during processing
	 * 
	 * @return DeliveryServicesException
	 */
	public DeliveryServicesException getException() {
		return mException;
	}

	/**
	 * Sets DeliveryServicesException which occurred during processing
	 * 
	 * @param e
	 *            DeliveryServicesException
	 */
	public void setException(DeliveryServicesException e) {
		mException = e;
	}

}
