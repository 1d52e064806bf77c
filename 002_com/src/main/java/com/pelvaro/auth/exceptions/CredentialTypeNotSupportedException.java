package com.pelvaro.auth.exceptions;

/**
 * The server asked for a credential type that the client cannot supply.
 */
public class CredentialTypeNotSupportedException extends AuthManException
{
  private static final long serialVersionUID = 1L;

  public CredentialTypeNotSupportedException(final String details)
  {
    super(details);
  }
}
