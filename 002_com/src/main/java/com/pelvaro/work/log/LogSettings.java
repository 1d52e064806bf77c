/*
 * Serializable holder for a log level, a log target value and three flags; equals compares all
 * five fields.
 */
package com.pelvaro.work.log;

import java.io.Serializable;

public class LogSettings implements Serializable
{
  private static final long serialVersionUID = 1L;

  public int m_logLevel;

  public int m_logTargets;

  public boolean m_logClear = false;

  public boolean m_logReset = true;

  public boolean m_logUseWorxMail = true;

  @Override
  public boolean equals(Object other)
  {
    LogSettings o = (LogSettings) other;
    return (m_logLevel == o.m_logLevel) && (m_logTargets == o.m_logTargets) && (m_logClear == o.m_logClear) && (m_logReset == o.m_logReset) && (m_logUseWorxMail == o.m_logUseWorxMail);
  }

  public boolean isEqualAppLogSettings(LogSettings o)
  {
    // Compares only the level, the targets and the clear flag, and ignores m_logReset and
    // m_logUseWorxMail.
    return (m_logLevel == o.m_logLevel) && (m_logTargets == o.m_logTargets) && (m_logClear == o.m_logClear);
  }
}
