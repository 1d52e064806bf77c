package com.pelvaro.auth.exceptions;

/**
 * The server's answer broke the expected protocol.
 */
public class ProtocolException extends AuthManException
{
  private static final long serialVersionUID = 1L;

  public ProtocolException(final String details)
  {
    super(details);
  }
}
