package com.pelvaro.auth.exceptions;

import java.security.cert.CertificateException;

/**
 * The server certificate was not trusted; carries the CertificateException found in the cause chain.
 */
public class ServerCertificateException extends AuthManException
{
  private static final long serialVersionUID = 1L;

  private final CertificateException m_certificateException;

  public ServerCertificateException(final String details, final Throwable cause,
                                    final CertificateException certificateException)
  {
    super(details, cause);
    m_certificateException = certificateException;
  }

  public CertificateException getCertificateException()
  {
    return m_certificateException;
  }
}
