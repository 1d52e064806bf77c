package com.pelvaro.work.certificatehandling;

import java.security.cert.CertificateException;

/**
 * Thrown when the user refused an untrusted server certificate chain, or when the policy
 * forbids accepting a new one and the user was only told so.
 */
public class CertificateRejectedByUserException extends CertificateException {

	private static final long serialVersionUID = 1L;

	public CertificateRejectedByUserException() {
		super("The server certificate was rejected by the user");
	}
}
