package com.pelvaro.auth;

import com.pelvaro.auth.impl.Utils;

/**
 * Lets the host send AuthMan's debug output to its own log.
 */
public class AuthManLoggerUtils
{
  public static void setLogger(AuthManLogger logger)
  {
    Utils.setLogger(logger);
  }
}
