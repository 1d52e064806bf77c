/*
 * Any construction of this exception, or of a subclass that passes through this constructor,
 * writes a fixed log line through Utils.amLog.
 */
package com.pelvaro.auth.exceptions;

import com.pelvaro.auth.impl.Utils;

/**
 * Exception that logs its creation.
 *
 */
public class SwitchToHighPriorityAndReQueueException extends AuthManException
{
  private static final long serialVersionUID = 5991820800893272410L;

  public SwitchToHighPriorityAndReQueueException(String string)
  {
    super(string);
    Utils.amLog("SwitchToHighPriorityAndReQueueException or subclass created");
  }

}
