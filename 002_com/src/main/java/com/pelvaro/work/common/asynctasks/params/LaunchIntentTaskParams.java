/*
 * Mutable holder that bundles an Android Context and an Intent into one parameter object; the
 * constructor sets both, either can be replaced later through its setter, and no value is checked
 * for null.
 */
package com.pelvaro.work.common.asynctasks.params;

import android.content.Context;
import android.content.Intent;

public class LaunchIntentTaskParams
{
	private Context m_context;
    private Intent m_intent;
	
    public LaunchIntentTaskParams(Context context, Intent intent)
    {
    	m_context = context;
    	m_intent = intent;
    }
    
    public Context getContext()
    {
    	return m_context;
    }

    public void setContext(Context context)
    {
    	m_context = context;
    }
    
    public Intent getIntent()
    {
    	return m_intent;
    }

    public void setIntent(Intent intent)
    {
    	m_intent = intent;
    }
}
