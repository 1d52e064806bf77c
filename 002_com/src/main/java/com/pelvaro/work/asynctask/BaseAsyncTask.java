/*
 * Base for deprecated AsyncTask subclasses that make delivery services calls. Each task creates
 * one DSClientExecutionContext from the activity callback, the application context and the
 * optional auth arguments.
 */
package com.pelvaro.work.asynctask;

import android.content.Context;
import android.os.AsyncTask;

import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.authmanager.storefront.AuthCustomArgs;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;

@Deprecated
public abstract class BaseAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	// Execution context for the Delivery Services calls made by this task
	private DSClientExecutionContext m_dsExecutionContext;

	protected BaseAsyncTask(final IUIActivityCallback activity, final Context applicationContext) {
		m_dsExecutionContext = new DSClientExecutionContext(activity, applicationContext);
	}

	protected BaseAsyncTask(final IUIActivityCallback activity, final Context applicationContext, AuthCustomArgs authCustomArgs) {
		m_dsExecutionContext = new DSClientExecutionContext(activity, applicationContext, authCustomArgs);
	}

	/**
	 * Returns the context built in the constructor; the private field is only assigned there.
	 */
	protected DSClientExecutionContext getExecutionContext() {
		return m_dsExecutionContext;
	}

	/**
	 * Cancels the execution context before the AsyncTask itself, so the context is cancelled as
	 * well as the task.
	 */
	protected void notifyOnCancel(boolean mayInterruptIfRunning) {
		m_dsExecutionContext.cancel();
		cancel(mayInterruptIfRunning);
	}
}
