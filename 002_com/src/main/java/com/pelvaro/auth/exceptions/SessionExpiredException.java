package com.pelvaro.auth.exceptions;

/**
 * The gateway or server session has expired.
 */
public class SessionExpiredException extends AuthManException
{
  private static final long serialVersionUID = 1L;

  public SessionExpiredException(final String details)
  {
    super(details);
  }
}
