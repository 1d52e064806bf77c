package com.tellelin.htcmdm.op;

import com.tellelin.htcmdm.opresult.OpResult;

/**
 * Common contract for every op: set its parameters and timeout, then call perform(). Subinterfaces
 * narrow perform() to their own result type, and every result reports whether the op was
 * initiated, timed out, succeeded or failed.
 */
public interface Op
{
	// ---------      ---------      ---------      ---------      ---------
	
	enum Status
	{
		/**
		 * Indicates the op has just been created but has not been initialized.
		 */
		NOT_INITED,
		
		/**
		 * Indicates the op has just been initialized and is ready to be performed.
		 */
		READY_TO_PERFORM,
		
		/**
		 * Between READY_TO_PERFORM and DONE while perform() runs.
		 */
		PERFORMING,
		
		/**
		 * Indicates the op has finished and delivered its results to the customer.
		 */		
		DONE,
		
		/**
		 * Two failure states, so a caller can tell a failure during setup from a failure during
		 * perform().
		 */
		ERROR_INITING,
		ERROR_PERFORMING;
	}
	
	
	
	// ---------      ---------      ---------      ---------      ---------

	// Methods for getting and setting generic op settings.
	
	/**
	 * getTimeoutSeconds()
	 * 
	 * Get the maximum number of seconds to wait for this op to complete, or zero if no 
	 * timeout is specified.
	 * 
	 * If this op is an internal composite that contains one or more "low op's", all the timeouts should
	 * be divided up proportionally between the high op and all low ops
	 * 
	 * @return
	 */
	public int getTimeoutSeconds();
	
	
	/**
	 * setTimeoutSeconds()
	 * 
	 * Set the maximum number of seconds to wait for this op to complete, or zero if no 
	 * timeout is specified (an infinite timeout).
	 * 
	 * If this op is a composite that contains one or more "low op's" (which should not be called directly
	 * by developers), this method should update the timeout for all its of its child Op's.
	 * In this way, when the timeout is specified by the developer, the timeout applies to the entire
	 * operation -- high-level and all low-level ops. 
	 * 
	 * @param pTimeout
	 */
	public void setTimeoutSeconds (int pTimeout);
	
	
	/**
	 * getOpName()
	 * 
	 * Get a symbolic name that indicates what operation this op is.
	 * 
	 * @return
	 */
	public String getOpName();
	
	/**
	 * setOpName()
	 * 
	 * Set a symbolic name that indicates what operation this op is.
	 * 
	 * @param pOpName
	 */
	public void setOpName(String pOpName);

	/**
	 * getStatus()
	 * 
	 * Return a value that indicates the current state of this op (has it been inited
	 * or not etc).
	 * 
	 * @return
	 */
	public Status getStatus();
	
	
	
	// --------------------------- perform() & OpResult ---------------------------
	
	public OpResult perform();
}
