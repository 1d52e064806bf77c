package com.pelvaro.auth.impl;

import com.pelvaro.auth.OperationCanceller;

/**
 * Keeps requests from outliving a logoff: a request whose canceller was made before a logoff started, or
 * while one is running, reads as cancelled, so it cannot carry tokens or cookies from before the logoff into
 * the state after it. Requests made after the logoff completed are unaffected.
 */
public class RequestValidator
{
  private final Object m_lock = new Object();
  private long m_logoffCount = 0;
  private boolean m_logoffInProgress = false;

  public void notifyLogoffStarting()
  {
    synchronized (m_lock)
    {
      m_logoffCount += 1;
      m_logoffInProgress = true;
    }
  }

  public void notifyLogoffComplete()
  {
    synchronized (m_lock)
    {
      m_logoffInProgress = false;
    }
  }

  public OperationCanceller createWrapOperationCanceller(final OperationCanceller wrapped)
  {
    final long createdAfter;
    final boolean createdDuringLogoff;
    synchronized (m_lock)
    {
      createdAfter = m_logoffCount;
      createdDuringLogoff = m_logoffInProgress;
    }
    return new OperationCanceller()
    {
      @Override
      public boolean isCancelled()
      {
        if (wrapped != null && wrapped.isCancelled())
          return true;
        synchronized (m_lock)
        {
          return createdDuringLogoff || m_logoffCount != createdAfter;
        }
      }
    };
  }
}
