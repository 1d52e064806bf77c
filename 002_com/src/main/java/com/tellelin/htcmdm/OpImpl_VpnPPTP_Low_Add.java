package com.tellelin.htcmdm;

import com.pelvaro.work.log.Logger;
import com.htc.app.admin.VpnConfigInfo;
import com.tellelin.htcmdm.op.Op_VpnPPTP_Low_Add;
import com.tellelin.htcmdm.opresult.OpResult_VpnPPTP_Low_Add;

//Adds a PPTP VPN through the native HTC MDM interface
class OpImpl_VpnPPTP_Low_Add extends OpImpl implements Op_VpnPPTP_Low_Add, OpResult_VpnPPTP_Low_Add {

    /**
     * Matches the 300-second default that OpImpl_VpnPPTP_Add gives this low-level step.
     */
    public static final int DEFAULT_TIMEOUT = 300;
	
	



    /**
     * Operation-specific parameters.
     */
    String configId = null;

    String vpnName = null;

    String serverAddress = null;

    String userName = null;

    String password = null;

    boolean usePppEncryption = false;

    
    /**
     * Set once the result of the low-level operation has been handled.
     */	
    boolean processedLowLevelOperationResult = false;

    
    /**
     * Raw result code returned by the native add-VPN call.
     */
    public int rawResult = -98764;
    

    
    /**
     * Result: whether the VPN was added.
     */
    boolean vpnAdded = false;

    
    /* Result: error condition code, null if none.
      */
    String errorCondition = null;

	
	
    /**
     * Operation class constructor.
     */
    OpImpl_VpnPPTP_Low_Add(ZpHtcMdmExecutor mdmExec) {
    	super(mdmExec);
    	timeoutSeconds = DEFAULT_TIMEOUT;  //overwrite default-value for this supertype
    }


    
    @Override
	public final boolean checkWhetherReadyToPerform() {
		
    	//Confirm minimally required setup-parameter condition
    	
    	if ((configId == null) || (vpnName == null) || (serverAddress == null) || 
    			(userName == null) || (password == null)) {
    		return false;
    	}
    	
    	return true;
    }

    



	@Override
	public final void setParm_ConfigId(String s) {
		// Null or empty values are logged and ignored, and the field keeps its previous value. A
		// field that was never accepted keeps checkWhetherReadyToPerform false.
		if (isInPrePerformanceStatus() && (s != null) && !s.isEmpty()) {
			configId = s;
		}
		else {
        	mdmExec.loggerOtherThread.e("invalid OpImpl_VpnPPTP_Low_Add set-parm-ConfigId, "
               	+ "current status " + status.toString() + ", ci [" + s + "]");
		}
	}
	
	
	
	@Override
	public final void setParm_VpnName(String s) {
		if (isInPrePerformanceStatus() && (s != null) && !s.isEmpty()) {
			vpnName = s;
		}
		else {
        	mdmExec.loggerOtherThread.e("invalid OpImpl_VpnPPTP_Low_Add set-parm-VpnName, "
               	+ "current status " + status.toString() + ", vn [" + s + "]");
		}
	}

	

	@Override
	public final void setParm_ServerAddress(String s) {
		if (isInPrePerformanceStatus() && (s != null) && !s.isEmpty()) {
			serverAddress = s;
		}
		else {
        	mdmExec.loggerOtherThread.e("invalid OpImpl_VpnPPTP_Low_Add set-parm-ServerAddress, "
               	+ "current status " + status.toString() + ", sa [" + s + "]");
		}
	}
	

	@Override
	public final void setParm_UserName(String s) {
		if (isInPrePerformanceStatus() && (s != null) && !s.isEmpty()) {
			userName = s;
		}
		else {
        	mdmExec.loggerOtherThread.e("invalid OpImpl_VpnPPTP_Low_Add set-parm-UserName, "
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
        	mdmExec.loggerOtherThread.e("invalid OpImpl_VpnPPTP_Low_Add set-parm-Password, "
               	+ "current status " + status.toString() + ", pw [" + ((s == null || s.isEmpty()) ? s : "***") + "]");
		}
	}

	
	
	

	@Override
	public final void setParm_UsePppEncryption(boolean b) {

		// Any boolean value is valid, so only the status is checked.
		if (!isInPrePerformanceStatus()) {
        	mdmExec.loggerOtherThread.e("invalid OpImpl_VpnPPTP_Low_Add set-parm-UsePppEncryption, "
            	+ "current status " + status.toString() + ", usePE [" + b + "]");
			return;
		}
		
		usePppEncryption = b;
	
	}
	

	
	
	/*
	 * Shorthand to cast result to more specific type than generic Op-result for convenience.
	 */
	@Override
	public final OpResult_VpnPPTP_Low_Add perform() {
		return (OpResult_VpnPPTP_Low_Add)super.perform();
	}


	
	/** 
	 * Initiates the native add-VPN work if not done yet, and once its result is
	 * available interprets the raw result code and ends the operation.
	 */
	@Override                               
	public final void pushAlongInner() {
		
		if (!processedLowLevelOperationResult) {
			// This runs on every push until the result is handled. The call itself keeps the
			// native work from being started twice.
			initiateLowLevelOperationIfNotDoneAlready();
			
			if (lowLevelOperationResultIsAvailable()) {
			
				//when simulating, the results are injected instead of interpreted here
				if (!mdmExec.prefs.supportSimulationOfHtcMdmApi) {
					
					mdmExec.logger.i("interpreting result of vpn-pptp-low-add");
						
					mdmExec.logger.i("contacted HtcIfDevicePolicyManager to vpn-pptp-low-add, "
							+ "result [" + rawResult + "]");
						
					mdmExec.logger.d("  will check against condition 'DPM_ERROR_ADD_VPN_SUCCESS'          " + 
						"[5]");

					mdmExec.logger.d("  will check against condition 'DPM_ERROR_VPN_ADD_FAILED'           " + 
							"[-401]");

					mdmExec.logger.d("  will check against condition 'DPM_ERROR_VPN_NAME_ALREADY_EXISTS'  " + 
							"[-411]");

					// Codes 5, -401 and -411 map to success, a general failure and an already
					// existing name. Any other code is kept in the error condition; for example,
					// 12 gives "vpn_pptp_low_add_failed_with_uncategorized_other_error_12".
					if (5 == rawResult) {
						mdmExec.logger.i("vpn-pptp-low-add operation succeeded");
							vpnAdded = true;
							
					} else if (-401 == rawResult) {
						mdmExec.logger.e("vpn-pptp-low-add operation failed (other reason)");
						errorCondition = "vpn_pptp_low_add_failed_other";
						
					} else if (-411 == rawResult) {
						mdmExec.logger.e("vpn-pptp-low-add operation failed, already exists");
						errorCondition = "vpn_pptp_low_add_failed_already_exists";
											
					} else {
						mdmExec.logger.e("vpn-pptp-low-add operation failed, unknown result "
								+ "[" + rawResult + "]");
						errorCondition = "vpn_pptp_low_add_failed_with_uncategorized_other_error_" + rawResult;
					}
				}
				
				// Set before ending, so that a later call falls through to the failing else branch
				// instead of interpreting the result again.
				processedLowLevelOperationResult = true;
				 
				// When simulating, vpnAdded is whatever setResultInjected_VpnAdded stored, and
				// stays false if nothing was injected.
				endOperation(vpnAdded);
			}
		} else {
			// Any call after the result was handled ends the operation as failed.
			endOperation(false);
		}
	}



	@Override
	public final boolean getResult_VpnAdded() {
		return vpnAdded;
	}



	/*
	 * Sets the result directly instead of interpreting a native result code.
	 */
	public final void setResultInjected_VpnAdded(boolean b) {
		// Accepted in any status. endOperation receives whatever value is present when the result
		// is handled.
		vpnAdded = b;
	}


	@Override
	public final String getResult_ErrorCondition() {
		return errorCondition;
	}



	/*
	 * Sets the error condition directly instead of interpreting a native result code.
	 */
	public final void setResultInjected_ErrorCondition(String errCnd) {
		// Accepted in any status. Null means no error condition.
		errorCondition = errCnd;       
	}

	
	
	
    
	@Override
	protected final void dumpResultsInner(String pref, Logger logger, boolean sensitiveInfo) {

		logger.i(pref + "  config id       :  " + configId);
       	logger.i(pref + "  vpn name        :  " + vpnName);
       	logger.i(pref + "  server address  :  " + serverAddress);
       	logger.i(pref + "  user name       :  " + userName);
       	logger.i(pref + "  password        :  " + hashForLog(password));
       	logger.i(pref + "  use-ppe-encr    :  " + usePppEncryption);
       	// The raw code is dumped even when simulating, where it is not interpreted.
       	logger.i(pref + "  rawResult       :  " + rawResult);
       	
       	logger.i(pref + "  error-condition :  " + errorCondition);
       	
       	if (errorCondition == null) {
       		logger.i(pref + "  vpn-added       :  " + vpnAdded); 
       		
       	}
	}	

	
	
    
	/**
     * Builds the PPTP VPN configuration and hands it to the native HTC MDM interface.
     * Problems are logged, not thrown.
	 */
    @Override
	protected final void initiateLowLevelWork_Native() throws Exception {
	
		try { 

			mdmExec.logger.i("initiating low-level native vpn-pptp-low-add operation");
		    
		    VpnConfigInfo configInfo = new VpnConfigInfo();
		    
		    configInfo.setVpnType(0);
		    configInfo.setConfigId(configId);
		    configInfo.setPPTP_VPN(vpnName, serverAddress, usePppEncryption);
		    configInfo.setUsername(userName); 
		    configInfo.setPassword(password);
		    
			// Any exception from building the configuration or from addVPN is logged below and
			// passed on, so the low-level work fails at once.
			mdmExec.realHtcMdmIface.addVPN(configInfo);
			
		} catch (Exception e) {
	
			mdmExec.logger.e("problems initiating low-level native vpn-pptp-low-add operation", e);
			throw e;
		}
	}
	
	
}
