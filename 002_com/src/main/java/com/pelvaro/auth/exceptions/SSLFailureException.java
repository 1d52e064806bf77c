package com.pelvaro.auth.exceptions;

import javax.net.ssl.SSLException;

/**
 * The TLS handshake or connection failed; carries the SSLException found in the cause chain.
 */
public class SSLFailureException extends AuthManException
{
  private static final long serialVersionUID = 1L;

  private final SSLException m_sslException;

  public SSLFailureException(final String details, final Throwable cause, final SSLException sslException)
  {
    super(details, cause);
    m_sslException = sslException;
  }

  public SSLException getSSLException()
  {
    return m_sslException;
  }
}
