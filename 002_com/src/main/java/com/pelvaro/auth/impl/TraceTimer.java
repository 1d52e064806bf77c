package com.pelvaro.auth.impl;

import com.pelvaro.auth.AuthSettings;

/**
 * This class is used to measure time duration between beginning and ending.
 *
 */
public class TraceTimer
{

    private String m_BlockName;
    private long m_StartTime;

    /**
     * Constructor.
     * @param blockName
     */
    public TraceTimer(final String blockName)
    {
        m_BlockName = blockName;

        // The start time is recorded only when trace timing is enabled.
        if(shouldTrace())
        {
            m_StartTime = System.currentTimeMillis();
            Utils.amLog("'%s' starts.", m_BlockName);
        }
    }

    private boolean shouldTrace()
    {
        return AuthSettings.isTraceTimingEnabled();
    }

    /**
     * This method should be called at the end of the block to measure.
     */
    public void endTimer()
    {
        if(shouldTrace())
        {
            // Elapsed milliseconds are split for the log; for example, 3725 ms prints as 3 seconds
            // 725 milliseconds.
            final long endTime =  System.currentTimeMillis() - m_StartTime;
            final long seconds = ( endTime / 1000);
            final long milliSeconds = ( endTime % 1000);

            Utils.amLog("'%s' ends. Duration: %d seconds %d milliseconds", m_BlockName, seconds, milliSeconds);
        }
    }

}
