package com.pelvaro.auth.exceptions;

/**
 * No key manager was available for certificate authentication.
 */
public class NoKeyManagerException extends AuthManException
{
  private static final long serialVersionUID = 1L;

  public NoKeyManagerException(final String details)
  {
    super(details);
  }
}
