package com.tellelin.htcmdm;

import com.pelvaro.work.log.Logger;
import com.tellelin.htcmdm.op.Op_VpnPPTP_Add;
import com.tellelin.htcmdm.opresult.OpResult_VpnPPTP_Add;
import com.tellelin.htcmdm.opresult.OpResult_VpnPPTP_Low_Add;

//Adds a PPTP VPN by delegating to the low-level add sub-operation
class OpImpl_VpnPPTP_Add extends OpImpl implements Op_VpnPPTP_Add, OpResult_VpnPPTP_Add {


    /**
     * The whole operation gets 600 seconds, twice the 300 seconds given by default to the
     * low-level add it waits on.
     */
    public static final int DEFAULT_TIMEOUT = 600;

    
	
    /**
     * Timeout used for the low-level add sub-operation.
     */
    public int timeoutSeconds_VpnPPTP_Low_Add = 300;


    /**
     * Operation-specific parameters.
     */
    String configId = null;

    String vpnName = null;

    String serverAddress = null;

    String userName = null;

    String password = null;

    /**
     * Not checked by checkWhetherReadyToPerform, so false is used unless it is set.
     */
    boolean usePppEncryption = false;

    
    /**
     * Set once the result of the low-level sub-operation has been handled.
     */	
    boolean processedSubresult_VpnPPTP_Low_Add = false;

    
    /**
     * Result: whether the VPN was added.
     */
    boolean vpnAdded = false;

    
    /* Result: error condition code, null if none.
      */
    String errorCondition = null;

    
    /**
     * Low-level add sub-operation, created on the first call to pushAlongInner.
     */
	public OpImpl_VpnPPTP_Low_Add subResult_VpnPPTP_Low_Add = null;

	
	
    /**
     * Operation class constructor.
     */
    OpImpl_VpnPPTP_Add(ZpHtcMdmExecutor mdmExec) {
    	super(mdmExec);
    	timeoutSeconds = DEFAULT_TIMEOUT;  //overwrite default-value for this supertype
    }


    
    @Override
	public final boolean checkWhetherReadyToPerform() {
		
    	//Confirm minimally required setup-parameter condition
    	
    	if ((configId == null) || (vpnName == null) || (serverAddress == null) || 
    			(userName == null) || (password == null)) {
    		// All five string parameters must have been accepted by their setters, which reject
    		// null and empty values. A single rejected value keeps the operation from being ready.
    		return false;
    	}
    	
    	return true;
    }

    


    /*
     * Timeout used for the low-level add sub-operation.
     */
	@Override
	public int getTimeoutSeconds_SubOp_VpnPPTP_Low_Add() {
		return timeoutSeconds_VpnPPTP_Low_Add;
	}


	/*
	 * Sets timeout used for the low-level add sub-operation.
	 *
	 * Only accepted before the operation is performed, and only if positive.
	 */
	@Override
	public void setTimeoutSeconds_SubOp_VpnPPTP_Low_Add(int timeout) {
		if (isInPrePerformanceStatus() && (timeout > 0)) {
			timeoutSeconds_VpnPPTP_Low_Add = timeout;
		}
		else {
        	mdmExec.loggerOtherThread.e("invalid sub-Op-VpnPPTP_Low_Add timeout set, "
               	+ "current status " + status.toString() + ", timeout " + timeout);
		}
	}



	@Override
	public final void setParm_ConfigId(String s) {
		// Null or empty values are logged and ignored, and the field keeps its previous value.
		if (isInPrePerformanceStatus() && (s != null) && !s.isEmpty()) {
			configId = s;
		}
		else {
        	mdmExec.loggerOtherThread.e("invalid OpImpl_VpnPPTP_Add set-parm-ConfigId, "
               	+ "current status " + status.toString() + ", ci [" + s + "]");
		}
	}
	
	
	
	@Override
	public final void setParm_VpnName(String s) {
		if (isInPrePerformanceStatus() && (s != null) && !s.isEmpty()) {
			vpnName = s;
		}
		else {
        	mdmExec.loggerOtherThread.e("invalid OpImpl_VpnPPTP_Add set-parm-VpnName, "
               	+ "current status " + status.toString() + ", vn [" + s + "]");
		}
	}

	

	@Override
	public final void setParm_ServerAddress(String s) {
		if (isInPrePerformanceStatus() && (s != null) && !s.isEmpty()) {
			serverAddress = s;
		}
		else {
        	mdmExec.loggerOtherThread.e("invalid OpImpl_VpnPPTP_Add set-parm-ServerAddress, "
               	+ "current status " + status.toString() + ", sa [" + s + "]");
		}
	}
	

	@Override
	public final void setParm_UserName(String s) {
		if (isInPrePerformanceStatus() && (s != null) && !s.isEmpty()) {
			userName = s;
		}
		else {
        	mdmExec.loggerOtherThread.e("invalid OpImpl_VpnPPTP_Add set-parm-UserName, "
               	+ "current status " + status.toString() + ", un [" + s + "]");
		}
	}

	
	
	

	@Override
	public final void setParm_Password(String s) {
		if (isInPrePerformanceStatus() && (s != null) && !s.isEmpty()) {
			password = s;
		}
		else {
			//the password itself is not logged
        	mdmExec.loggerOtherThread.e("invalid OpImpl_VpnPPTP_Add set-parm-Password, "
               	+ "current status " + status.toString() + ", pw [" + ((s == null || s.isEmpty()) ? s : "***") + "]");
		}
	}

	
	
	

	@Override
	public final void setParm_UsePppEncryption(boolean b) {

		// Any boolean value is valid, so only the status is checked.
		if (!isInPrePerformanceStatus()) {
        	mdmExec.loggerOtherThread.e("invalid OpImpl_VpnPPTP_Add set-parm-UsePppEncryption, "
            	+ "current status " + status.toString() + ", usePE [" + b + "]");
			return;
		}
		
		usePppEncryption = b;
	
	}
	

	
	
	/*
	 * Shorthand to cast result to more specific type than generic Op-result for convenience.
	 */
	@Override
	public final OpResult_VpnPPTP_Add perform() {
		return (OpResult_VpnPPTP_Add)super.perform();
	}



	/*  Starts the low-level add sub-operation on the first call, then takes over its
	 *  result once it has completed.
	 */
	@Override
	public final void pushAlongInner() {
		
		if (subResult_VpnPPTP_Low_Add == null) {  //on first-call, intiate sub-op
			subResult_VpnPPTP_Low_Add = (OpImpl_VpnPPTP_Low_Add)mdmExec.createOp_VpnPPTP_Low_Add();
			subResult_VpnPPTP_Low_Add.addDependingOp(this); 
			subResult_VpnPPTP_Low_Add.setTimeoutSeconds(timeoutSeconds_VpnPPTP_Low_Add);
			
			// The parameters must be copied before performInner below, because the low-level
			// setters accept values only before that operation is performed.
			subResult_VpnPPTP_Low_Add.setParm_ConfigId(configId);
			subResult_VpnPPTP_Low_Add.setParm_VpnName(vpnName);
			subResult_VpnPPTP_Low_Add.setParm_ServerAddress(serverAddress);
			subResult_VpnPPTP_Low_Add.setParm_UserName(userName);
			subResult_VpnPPTP_Low_Add.setParm_Password(password);
			subResult_VpnPPTP_Low_Add.setParm_UsePppEncryption(usePppEncryption);
			
			subResult_VpnPPTP_Low_Add.performInner(false); 
			
			// If the sub-operation did not start, this operation fails at once. No second
			// sub-operation is created, since subResult_VpnPPTP_Low_Add is already non-null.
			if (!subResult_VpnPPTP_Low_Add.opWasInitiated()) {
				endOperation(false);  //sub-op could not be started; fail as well
			}
		} 
		else if (!processedSubresult_VpnPPTP_Low_Add) {    //on next call, handle sub-op-result
														   //if completed

			processedSubresult_VpnPPTP_Low_Add = true;
			
			// Success and failure are handled alike: both results are taken over from the
			// sub-operation. This operation succeeds only if the VPN was actually added, not
			// merely because the sub-operation succeeded.
			if (subResult_VpnPPTP_Low_Add.opWasSuccessful() || subResult_VpnPPTP_Low_Add.opWasFailure()) {
			
				vpnAdded = subResult_VpnPPTP_Low_Add.vpnAdded;
				errorCondition = subResult_VpnPPTP_Low_Add.errorCondition;

				endOperation(vpnAdded);
			
		    } else {
		    	// Resetting lets the next call check the still-running sub-operation again.
		    	processedSubresult_VpnPPTP_Low_Add = false;  //wait until suboperation really was done
		    }
		} else {
			// Reached only if called again after the sub-operation result was taken over.
			endOperation(false); //not expected to be reached
		}
	}



	@Override
	public final boolean getResult_VpnAdded() {
		return vpnAdded;
	}



	@Override
	public final String getResult_ErrorCondition() {
		return errorCondition;
	}



	
	@Override
	public final OpResult_VpnPPTP_Low_Add getSubResult_VpnPPTP_Low_Add() {
		return subResult_VpnPPTP_Low_Add;
	}
	
	

	
	@Override
	protected final void dumpResultsInner(String pref, Logger logger, boolean sensitiveInfo) {

		logger.i(pref + "  config id       :  " + configId);
       	logger.i(pref + "  vpn name        :  " + vpnName);
       	logger.i(pref + "  server address  :  " + serverAddress);
       	logger.i(pref + "  user name       :  " + userName);
       	logger.i(pref + "  password        :  " + hashForLog(password));
       	logger.i(pref + "  use-ppe-encr    :  " + usePppEncryption);
       	logger.i(pref + "  error-condition :  " + errorCondition);
       	
       	// vpn-added is shown only when no error condition is set.
       	if (errorCondition == null) {
       		logger.i(pref + "  vpn-added       :  " + vpnAdded); 
       		
       	}

       	if (subResult_VpnPPTP_Low_Add == null) {
       		logger.i(pref + "  have-low-level  :  false");
       	} else {
       		// The sub-operation dump is indented four spaces further than this one.
       		subResult_VpnPPTP_Low_Add.dumpResults("    " + pref, sensitiveInfo);
       	}
	}	

	
	
    
	/**
     * Not used; the native work is done by the low-level add sub-operation.
	 */
	 @Override
	 protected final void initiateLowLevelWork_Native() throws Exception {
		 
		throw new Exception("*** not implemented because never used ***");
	}
	
	
}
