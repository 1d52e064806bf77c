/*
 * Extends Result with a single Intent field, which stays null until setIntent assigns it.
 */
package com.pelvaro.work.common.asynctasks.results;

import android.content.Intent;

import com.pelvaro.work.Result;

public class LaunchIntentTaskResult extends Result
{
    private Intent m_intent;

    public Intent getIntent()
    {
    	return m_intent;
    }

    public void setIntent(Intent intent)
    {
    	m_intent = intent;
    }
}
