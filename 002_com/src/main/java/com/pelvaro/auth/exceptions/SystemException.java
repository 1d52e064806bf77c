/*
 * An AuthManException subclass that takes only a detail message and no cause.
 */
package com.pelvaro.auth.exceptions;

/**
 * An unexpected system error.
 */
public class SystemException extends AuthManException
{
  private static final long serialVersionUID = 1L;

  public SystemException(final String details)
  {
    super(details);
  }
}
