/*
 * Adapts a DSClientExecutionContext to the OperationCanceller interface by forwarding isCancelled.
 * A null context is treated as never cancelled, so isCancelled then returns false.
 */
package com.pelvaro.work.authcontroller;

import com.pelvaro.auth.OperationCanceller;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;

public class DSClientExcecutionContextWrapperAdapter implements OperationCanceller
{
	
	private DSClientExecutionContext m_context;
	
	public DSClientExcecutionContextWrapperAdapter ( DSClientExecutionContext context)
	{
		m_context = context;
	}

	@Override
	public boolean isCancelled ()
	{
		if ( m_context != null )
		{
			return m_context.isCancelled() ;
		}
		return false;
	}

}
