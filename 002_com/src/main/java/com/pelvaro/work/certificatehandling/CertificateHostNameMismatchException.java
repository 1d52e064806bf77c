package com.pelvaro.work.certificatehandling;

import javax.net.ssl.SSLException;

/**
 *  Thrown when the name(s) in the certificate may not match the host name
 *  we are connected to.
 */
public class CertificateHostNameMismatchException extends SSLException
{
	/**
	 * Carries only a message; subclassing SSLException lets SSL error handlers catch it.
	 */
	public CertificateHostNameMismatchException(String s)
	{
		super(s);
	}

	private static final long serialVersionUID = -9164161844233747980L;

}
