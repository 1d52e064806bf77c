package com.pelvaro.auth;

/**
 * The counters below are read and written only under m_lock, so wrapper creation and cancel-all
 * are ordered against each other.
 */
public class OperationCancellerFactory
{
    /**
     * Creates a wrapper for an OperationCanceller.  The resulting
     * wrapped OperationCanceller will be cancelled if the wrapped
     * canceller is cancelled OR the wrapper was created before
     * a call to {@link #cancelAllCurrentOperations()}
     * @param wrapped An optional OperationCanceller to wrap. can be null
     * @return the wrapping OperationCanceller
     */
    public OperationCanceller createWrapOperationCanceller(OperationCanceller wrapped)
    {
        synchronized (m_lock)
        {
            // Ids start at 1 and rise by one per wrapper, recording creation order.
            m_operationCount += 1;

            return new OperationCancellerImpl(wrapped, m_operationCount);
        }
    }

    /**
     * Causes all wrappers created so far to behave as if they'd been cancelled.
     * Wrappers created afterwards are not affected.
     */
    public void cancelAllCurrentOperations()
    {
        synchronized (m_lock)
        {
            // Example: after three wrappers (ids 1 to 3) the cutoff becomes 4. Those three then
            // read as cancelled, while the next wrapper gets id 4, which is not below 4.
            m_cancelAllOperationsBefore = m_operationCount + 1;
        }
    }

    private class OperationCancellerImpl implements OperationCanceller
    {
        OperationCancellerImpl(OperationCanceller wrapped, long creationOrder)
        {
            m_wrapped = wrapped;
            m_creationOrder = creationOrder;
        }

        @Override
        public boolean isCancelled()
        {
            // The wrapped canceller's isCancelled runs while this lock is held.
            synchronized (m_lock)
            {
                // If wrapped is not null and is cancelled behave as if cancelled
                if (m_wrapped != null && m_wrapped.isCancelled())
                    return true;

                // At this point if m_wrapped was non_null it is not cancelled)
                // Check against cancel all before
                if (m_creationOrder < m_cancelAllOperationsBefore)
                {
                    return true;
                }
                else
                {
                    return false;
                }
            }
        }

        OperationCanceller m_wrapped;
        long m_creationOrder;
    }

    private long m_operationCount = 0;
    /**
     * Zero cancels nothing, because every id is at least 1.
     */
    private long m_cancelAllOperationsBefore = 0;
    private final Object m_lock = new Object();
}
