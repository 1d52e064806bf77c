package com.tellelin.htcmdm.opresult;

/**
 * Outcome flags shared by all results. Check opWasInitiated() first, because a subinterface's
 * getResult_ values may only be read when it is true. Timeout, success and failure all assume the
 * op was initiated.
 */
public interface OpResult
{	
	/**
	 * opWasInitiated()
	 * 
	 * If true, all required parameters were valid and the operation was  
	 * initiated, and a timeout was specified if needed by the operation
	 * 
	 * If true, the op may either succeed or fail.  
	 * 
	 * If false, the op was stillborn -- either a required parameter (or a timeout where
	 * needed) was not supplied, or a supplied parameter was illegal.  
	 */
	public boolean opWasInitiated();
	
	
	
	/**
	 * opFailedDueToTimeout()
	 * 
	 * If true, the op was initiated, but did not complete before the timeout.
	 */
	public boolean opFailedDueToTimeout();
	
	
	/**
	 * opWasSuccessful()
	 * 
	 * If true, the op was initiated and properly returned from the HTC server.
	 * There may still have been problems actually doing what the op was supposed
	 * to do, but the issue was with the op, not with super-low-level problems.
	 */
	public boolean opWasSuccessful();
	
	
	/**
	 * opWasFailure
	 * 
	 * If true, the op was initiated but for some reason it failed (due to super 
	 * low-level problems that made it impossible to perform the operation properly) 
	 */
	public boolean opWasFailure();
}
