package com.tellelin.htcmdm;

import com.pelvaro.work.log.Logger;
import com.tellelin.htcmdm.op.Op_SetXYZ;
import com.tellelin.htcmdm.opresult.OpResult_GetXYZ;
import com.tellelin.htcmdm.opresult.OpResult_SetXYZ;

/**
 * Sets XYZ only when needed. It first reads the current value through a get-XYZ sub-operation, and
 * ends successfully without setting anything when that value already equals the requested one.
 */
class OpImpl_SetXYZ extends OpImpl implements Op_SetXYZ, OpResult_SetXYZ {
    public static final int DEFAULT_TIMEOUT = 600;
	
	
	/**
     * Timeout used for the get-XYZ sub-operation.
     */
    public int timeoutSeconds_GetXYZ = 300;
	
    String parmXyz = null;
	
    boolean processedSubOpResult = false;
	
    
    
    /**
     * Set once the result of the low-level operation has been handled.
     */	
    boolean processedLowLevelOperationResult = false;

	
	
	/*
	 * Get-XYZ sub-operation, created on the first call to pushAlongInner.
	 */
	
	public OpImpl_GetXYZ subResult_GetXYZ = null;
	


    /**
     * Operation class constructor.
     */
    OpImpl_SetXYZ(ZpHtcMdmExecutor mdmExec) {
    	super(mdmExec);
    	// The whole operation gets 600 seconds, longer than the 300 seconds given by default to
    	// the get-XYZ step it waits on.
    	timeoutSeconds = DEFAULT_TIMEOUT;  //overwrite default-value for this supertype
    }

    
    
    @Override
	public final boolean checkWhetherReadyToPerform() {
		
    	//Confirm minimally required setup-parameter condition
    	
    	if (parmXyz == null ) {
    		return false;
    	}
    	
    	return true;
    }
    
    


    /*
     * Timeout used for the sub-operation that retrieves the present value of the 
     * XYZ-state.
     */
	@Override
	public final int getTimeoutSeconds_SubOp_GetXYZ() {
		return timeoutSeconds_GetXYZ;
	}


	/*
	 * Sets timeout used for the sub-operation that retrieves the present value of the 
	 * XYZ-state.
	 *
	 * Only accepted before the operation is performed, and only if positive.
	 */
	@Override
	public final void setTimeoutSeconds_SubOp_GetXYZ(int timeout) {
		
		// A rejected timeout is only logged, and the previous value stays in force.
		if (isInPrePerformanceStatus() && timeout > 0) {
			timeoutSeconds_GetXYZ = timeout;
		}
		else {
        	mdmExec.loggerOtherThread.e("invalid sub-Op-GetXYZ timeout set, "
               	+ "current status " + status.toString() + ", timeout " + timeout);
		}
	}




	@Override
	public final void setParm_XYZ(String xyz) {
		// Null or empty values are logged and ignored. parmXyz then stays null, so
		// checkWhetherReadyToPerform keeps returning false.
		if (isInPrePerformanceStatus() && (xyz != null) && !xyz.isEmpty()) {
			parmXyz = xyz;
		}
		else {
        	mdmExec.loggerOtherThread.e("invalid Op_SetXYZ set-parm-XYZ, "
               	+ "current status " + status.toString() + ", xyz [" + xyz + "]");
		}
	}



	/*
	 * Shorthand to cast result to more specific type than generic Op-result for convenience.
	 */
	@Override
	public final OpResult_SetXYZ perform() {
		// The cast relies on super.perform() returning this object, which implements
		// OpResult_SetXYZ.
		return (OpResult_SetXYZ)super.perform();
	}



	/** 
	 * Advances the operation: starts the get-XYZ sub-operation, then, once its result is
	 * available, ends the operation if the value is already set, or initiates the
	 * low-level set-XYZ work and ends with its result.
	 */
	@Override
	public final void pushAlongInner() {
		
		if (subResult_GetXYZ == null) {  //on first-call, intiate sub-op
			subResult_GetXYZ = (OpImpl_GetXYZ)mdmExec.createOp_GetXYZ();
			subResult_GetXYZ.addDependingOp(this); 
			// The timeout is copied once here. Later changes to timeoutSeconds_GetXYZ do not reach
			// the sub-operation.
			subResult_GetXYZ.setTimeoutSeconds(timeoutSeconds_GetXYZ);
			subResult_GetXYZ.performInner(false);
			if (!subResult_GetXYZ.opWasInitiated()) {
				endOperation(false);  //sub-op could not be started; fail as well
			}
			
		} else  if (!processedSubOpResult) {    //on next call, handle sub-op-result if completed
			// This is marked handled up front. The last else resets it, so a still-running
			// sub-operation is checked again on the next call.
			processedSubOpResult = true;
			
			if (subResult_GetXYZ.opWasSuccessful()) {
				
				//determine whether the value still needs to be set
				boolean needToSet = false;
				String xyz = subResult_GetXYZ.getResult_XYZ();
				
				// A null requested value fails. A current value equal to the requested one ends
				// with true and sets nothing. A null or different current value starts the set.
				// For example, current "on" with requested "on" ends at once, while current "off"
				// leads to a set.
				if ((xyz != null) || (parmXyz == null))  {
					if (parmXyz == null) {
						endOperation(false);  //null is not value to set or check-against; fail operation
						
					} else {
						// xyz is non-null here, because parmXyz is non-null and the outer
						// condition then requires xyz != null.
						if (parmXyz.equals(xyz)) {
							endOperation(true);
	
						} else {
							needToSet = true;
						}
					}
				} else  {
						needToSet = true;
						
				}
	
				if (needToSet) { //initiate xyz-setting operation
					initiateLowLevelOperationIfNotDoneAlready();
				}
				
		    } else if (subResult_GetXYZ.opWasFailure()) {    //sub-op-failed
		    	
		    	endOperation(false);
		    	
		    } else {
		    	processedSubOpResult = false;  //wait until suboperation really was done
		    }
		
		} else if (!processedLowLevelOperationResult) {
		    //after low-level-change completion, end with its result
			
			if (lowLevelOperationResultIsAvailable()) {
				processedLowLevelOperationResult = true;
				endOperation(lowLevelOperationSucceeded());
			}
		} else {
			// Reached only when called again after the low-level result was already used.
			endOperation(false); //not expected to be reached
		}
	}



	/*
	 * Returns the get-XYZ sub-operation, or null if it has not been started.
	 */
	@Override
	public final OpResult_GetXYZ getSubResult_GetXYZ() {
		return subResult_GetXYZ;
	}




	@Override
	protected final void dumpResultsInner(String pref, Logger logger, boolean sensitiveInfo) {
       	
		logger.i(pref + "  timeout-get-xyz :  " + timeoutSeconds_GetXYZ);
       	logger.i(pref + "  xyz             :  " + parmXyz);

       	if (subResult_GetXYZ == null) {
       		logger.i(pref + "  have-get-xyz    :  false");
       	} else {
       		subResult_GetXYZ.dumpResults("    " + pref, sensitiveInfo);
       	}
   	}	

    
    
	/**
	 * Not implemented for this operation.
     */
	@Override
	protected final void initiateLowLevelWork_Native() throws Exception {
		throw new Exception("not implemented");
	}
	
	
}
