package com.pelvaro.auth;

/**
 * Polled by long-running AuthMan operations: once it answers true the operation stops with an
 * OperationAbortedException.
 */
public interface OperationCanceller
{
  boolean isCancelled();
}
