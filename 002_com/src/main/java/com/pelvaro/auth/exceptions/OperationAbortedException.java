package com.pelvaro.auth.exceptions;

/**
 * The operation was aborted by the program.
 */
public class OperationAbortedException extends AuthManException
{
  private static final long serialVersionUID = 1L;

  public OperationAbortedException(final String details)
  {
    super(details);
  }
}
