package com.pelvaro.auth.exceptions;

/**
 * Access to the resource was denied.
 */
public class AccessDeniedException extends AuthManException
{
  private static final long serialVersionUID = 1L;

  public AccessDeniedException(final String details)
  {
    super(details);
  }
}
