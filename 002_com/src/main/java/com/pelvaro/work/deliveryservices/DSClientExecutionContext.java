/*
 * Holds the per-request state for delivery services calls: a UI callback, an application context,
 * optional custom auth arguments and a cancel flag. Without a UI callback the request is treated
 * as silent. setUICallback installs a stub whose UI methods all throw StatusErrorSilentAuthFailed.
 * Another thread may call cancel; the worker polls throwIfCancelled between steps and stops with
 * StatusUserCancelled.
 */
package com.pelvaro.work.deliveryservices;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.IUIActivityThreadRunnable;
import com.pelvaro.work.authmanager.storefront.AuthCustomArgs;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;

public class DSClientExecutionContext
{
	private boolean m_isCancelled;
    private IUIActivityCallback m_uiCallback;
    private Context m_applicationContext;
    private AuthCustomArgs m_customAuthArgs;

	public DSClientExecutionContext(final IUIActivityCallback uiCallback, final Context applicationContext)
	{
        m_isCancelled = false;
        m_uiCallback = null;
        m_applicationContext = null;
        m_customAuthArgs = null;

        setUICallback(uiCallback);
        m_applicationContext = applicationContext;
        m_customAuthArgs = null;
	}

	/**
	 * Constructor for DSClientExecutionContext
	 *
	 * @param uiCallback        The activity callback for UI operations.
	 * @param applicationContext The application context.
	 * @param customAuthArgs
	 */
	public DSClientExecutionContext(final IUIActivityCallback uiCallback, final Context applicationContext, AuthCustomArgs customAuthArgs)
	{
        m_isCancelled = false;
        m_uiCallback = null;
        m_applicationContext = null;
        m_customAuthArgs = null;

		setUICallback(uiCallback);
		m_applicationContext = applicationContext;
		m_customAuthArgs = customAuthArgs;
		// Restarts the attempt counter on the caller's own AuthCustomArgs object each time a
		// context is built with it.
		if (m_customAuthArgs != null) m_customAuthArgs.attempts = 0;
	}

	public IUIActivityCallback getUICallback()
	{
		return m_uiCallback;
	}

	public Context getApplicationContext()
	{
		// With no stored context it falls back to the visible activity's application context. A
		// silent context's stub returns no activity, so the result is then null.
		Context applicationContext = m_applicationContext;
		if(applicationContext == null)
		{
			// Get the application context of the current visible activity.
			Activity activity = getUICallback().getVisibleActivity();
			applicationContext = ((activity != null) ? activity.getApplicationContext() : null);
		}

		return applicationContext;
	}

	public AuthCustomArgs getCustomAuthArgs() { return m_customAuthArgs; }

	public void setCustomAuthArgs(AuthCustomArgs customAuthArgs) { m_customAuthArgs = customAuthArgs; }

	public void setUICallback(IUIActivityCallback callback)
	{
		// The stub means getUICallback never returns null, so callers need no null check; any
		// attempt to start or launch an activity, or to run on the UI thread, fails instead.
		if ( callback == null )
		{
            // Throw an exception if the client made any silent request.
            m_uiCallback = new IUIActivityCallback()
            {
                @Override
                public int startActivityAndWaitForResult( Intent activity )
                        throws DeliveryServicesException
                {
                    throw new DeliveryServicesException( AsyncTaskStatus.StatusErrorSilentAuthFailed );
                }

                @Override
                public void launchActivity( Intent activity ) throws DeliveryServicesException
                {
                    throw new DeliveryServicesException( AsyncTaskStatus.StatusErrorSilentAuthFailed );
                }

                @Override
                public void runOnUiThread( IUIActivityThreadRunnable runnable )
                        throws DeliveryServicesException
                {
                    throw new DeliveryServicesException( AsyncTaskStatus.StatusErrorSilentAuthFailed );
                }

                @Override
                public Activity getVisibleActivity()
                {
                    return null;
                }
            };
		}
		else
		{
			m_uiCallback = callback;
		}
	}

	/**
	 * The synchronized cancel, isCancelled and throwIfCancelled share one lock, so a flag set on
	 * one thread is seen by the polling thread.
	 */
	public synchronized void cancel()
	{
		m_isCancelled = true;
	}
	
	public synchronized boolean isCancelled()
	{
		return m_isCancelled;
	}
	
	
	public synchronized void throwIfCancelled() throws DeliveryServicesException
	{
		if ( isCancelled() == true )
		{
			throw new DeliveryServicesException( AsyncTaskStatus.StatusUserCancelled );
		}	
	}

	/**
	 * Without custom auth args, auth failures are always handled; otherwise the args'
	 * m_handleAuthFaliure flag decides.
	 */
	public boolean shouldHandleAuthFailure()
	{
		return (m_customAuthArgs == null || m_customAuthArgs.m_handleAuthFaliure);
	}
}
