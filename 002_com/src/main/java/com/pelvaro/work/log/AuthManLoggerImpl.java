/*
 * Forwards each debug message from the AuthManLogger interface to a Logger named AuthMan.
 */
package com.pelvaro.work.log;

import com.pelvaro.auth.AuthManLogger;

public class AuthManLoggerImpl implements AuthManLogger
{
  private Logger m_amLogger = new Logger("AuthMan");

  @Override
  public void d(final String msg)
  {
    m_amLogger.d(msg);
  }
}
