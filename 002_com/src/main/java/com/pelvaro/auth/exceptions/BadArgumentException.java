package com.pelvaro.auth.exceptions;

/**
 * A caller passed a bad argument.
 */
public class BadArgumentException extends AuthManException
{
  private static final long serialVersionUID = 1L;

  public BadArgumentException(final String details)
  {
    super(details);
  }
}
