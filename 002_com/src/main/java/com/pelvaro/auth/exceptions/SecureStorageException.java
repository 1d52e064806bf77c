package com.pelvaro.auth.exceptions;

/**
 * Saving or loading the persisted state in the host's secure storage failed.
 */
public class SecureStorageException extends AuthManException
{
  private static final long serialVersionUID = 1L;

  public SecureStorageException(final String details, final Throwable cause)
  {
    super(details, cause);
  }
}
