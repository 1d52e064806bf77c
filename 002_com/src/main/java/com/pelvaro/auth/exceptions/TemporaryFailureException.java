package com.pelvaro.auth.exceptions;

/**
 * A temporary failure: the operation may succeed if tried again later.
 */
public class TemporaryFailureException extends AuthManException
{
  private static final long serialVersionUID = 1L;

  public TemporaryFailureException(final String details)
  {
    super(details);
  }
}
