package com.pelvaro.auth.exceptions;

/**
 * User interaction was needed but the request flags did not allow it.
 */
public class InteractionNotAllowedException extends AuthManException
{
  private static final long serialVersionUID = 1L;

  public InteractionNotAllowedException(final String details)
  {
    super(details);
  }
}
