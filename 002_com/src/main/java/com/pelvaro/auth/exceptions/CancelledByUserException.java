/*
 * An AuthManException built from a detail message alone, with no cause attached.
 */
package com.pelvaro.auth.exceptions;

/**
 * The user cancelled the operation.
 */
public class CancelledByUserException extends AuthManException
{
  private static final long serialVersionUID = 1L;

  public CancelledByUserException(final String details)
  {
    super(details);
  }
}
