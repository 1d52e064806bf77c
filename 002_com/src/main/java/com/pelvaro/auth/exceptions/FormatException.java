package com.pelvaro.auth.exceptions;

/**
 * Data from the server or the caller had the wrong format.
 */
public class FormatException extends AuthManException
{
  private static final long serialVersionUID = 1L;

  public FormatException(final String details)
  {
    super(details);
  }
}
