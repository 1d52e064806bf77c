package com.pelvaro.work.activities;

import android.app.Activity;

import com.pelvaro.work.IUIActivityCallback;

public class ActivitiesManager 
{
	private static ActivitiesManager m_instance = null;
	
	private IUIActivityCallback m_UIActivityCallback = null;
	
	private ActivitiesManager()
	{
		
	}
	
	public static ActivitiesManager getInstance()
	{
		if (m_instance == null) 
		{
			synchronized(ActivitiesManager.class)
			{
				if (m_instance == null) 
				{
					m_instance = new ActivitiesManager();
				}
			}
		}
		
		return m_instance;
	}

	/**
	 * Sets the callback for UI Activity
	 */
	public synchronized void registerContext(IUIActivityCallback context)
	{
		m_UIActivityCallback = context;
	}
	
	/**
	 * This returns the callback for UI Activity
	 */
	public synchronized IUIActivityCallback getUiCallback()
	{
		return m_UIActivityCallback;
	}
		
	/**
	 * Gets the current activity (ie activity on screen)
	 */
	public synchronized Activity getCurrentActivity()
	{
		return ((m_UIActivityCallback != null) ? m_UIActivityCallback.getVisibleActivity() : null);
	}

	/**
	 * Gets the current activity (ie activity on screen) if it is not finishing
	 */
	public synchronized Activity getActivityIfAvailable()
	{
		if (m_UIActivityCallback != null) {
			Activity activity = m_UIActivityCallback.getVisibleActivity();
			if(activity != null && !activity.isFinishing()) {
				return activity; 
			}
		}
		return null;
	}

	
}
