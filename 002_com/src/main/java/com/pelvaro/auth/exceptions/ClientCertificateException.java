package com.pelvaro.auth.exceptions;

import javax.net.ssl.SSLException;

/**
 * The client certificate was refused (for example, it has expired); carries the SSLException found in the cause
 * chain.
 */
public class ClientCertificateException extends AuthManException
{
  private static final long serialVersionUID = 1L;

  private final SSLException m_sslException;

  public ClientCertificateException(final String details, final Throwable cause, final SSLException sslException)
  {
    super(details, cause);
    m_sslException = sslException;
  }

  public SSLException getSSLException()
  {
    return m_sslException;
  }
}
