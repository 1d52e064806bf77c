/*
 * Detects forms being filled in a rapid loop by timing each auth fulfilment. Callers bracket each
 * fulfilment with onFulfillAuthRequirementsBegins and then onFulfillAuthRequirementsEnds. Ends
 * records the elapsed time in a window of the last 10 durations and, once more than 10 fulfilments
 * have been seen, throws a SystemException if the window's average is under 500 ms. All public
 * methods are synchronized because they share the counters.
 */
package com.pelvaro.auth.impl;

import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.exceptions.SystemException;

import java.util.LinkedList;

public class FormAutoFillLoopDetector
{
    private final static int MAX_QUEUE_SIZE = 10;
    private final static int MAX_AUTOMATIC_RESPONSE_TIME = 500;
    private final static int FORM_COUNT_BEFORE_CHECKS = 10;

    /**
     * Starts at 0, so an Ends call that had no Begins before it records a duration equal to the
     * current epoch milliseconds.
     */
    private long m_lastTimeInAuthFulfiller = 0;
    /**
     * Counts every recorded fulfilment and is never reset, so once past the threshold every later
     * Ends call is checked.
     */
    private int m_requestsToAuthFulfiller = 0;
    private LinkedList<Long> m_timeQueue = new LinkedList<Long>();

    public synchronized void onFulfillAuthRequirementsBegins()
    {
        m_lastTimeInAuthFulfiller =  System.currentTimeMillis();
    }

    public synchronized void onFulfillAuthRequirementsEnds() throws SystemException
    {
        long currentTime = System.currentTimeMillis();

        addTime(currentTime - m_lastTimeInAuthFulfiller);

        throwOnBadLoopingBehaviour();
    }

    private void addTime(long time)
    {
        m_requestsToAuthFulfiller++;

        m_timeQueue.add(time);

        // Drops the oldest entry so the window keeps at most 10 durations.
        if(m_timeQueue.size() > MAX_QUEUE_SIZE)
        {
            m_timeQueue.removeFirst();
        }
    }

    private long getAverageTimeInAuthFulfiller()
    {
        long averageTime = 0;

        if(m_timeQueue.size() > 0)
        {
            for(long time : m_timeQueue)
            {
                averageTime += time;
            }

            // Integer division truncates, so durations of 499 and 500 average to 499.
            averageTime = averageTime / m_timeQueue.size();
        }

        return averageTime;
    }

    private void throwOnBadLoopingBehaviour() throws SystemException
    {
        //Only perform checks if enough iterations have been sent
        if(m_requestsToAuthFulfiller > FORM_COUNT_BEFORE_CHECKS)
        {
            long averageTimeInAuthFulfiller = getAverageTimeInAuthFulfiller();

            //If average response time is below automatic response time
            if(averageTimeInAuthFulfiller < MAX_AUTOMATIC_RESPONSE_TIME)
            {
                throw AuthManException.systemError(
                    Utils.format(
                        "FormAutoFillLoopDetector detected auto-fill looping behaviour. %s auth fulfiller requests. Average time %s milliseconds for last %s loops",
                    m_requestsToAuthFulfiller, averageTimeInAuthFulfiller, m_timeQueue.size()));
            }
        }
    }
}
