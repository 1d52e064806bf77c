package com.pelvaro.auth;

/**
 * Receives AuthMan's debug output; the host sets its own through AuthManLoggerUtils.setLogger.
 */
public interface AuthManLogger
{
  void d(String msg);
}
