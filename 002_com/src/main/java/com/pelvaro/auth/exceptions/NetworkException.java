package com.pelvaro.auth.exceptions;

/**
 * A network failure: the server could not be reached or the connection broke.
 */
public class NetworkException extends AuthManException
{
  private static final long serialVersionUID = 1L;

  public NetworkException(final String details)
  {
    super(details);
  }

  public NetworkException(final String details, final Throwable cause)
  {
    super(details, cause);
  }
}
