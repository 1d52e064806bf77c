/*
 * Fetches one VPN configuration by config id through the executor's device-policy interface and
 * exposes its fields as results. After setParm_ConfigId and perform, pushAlongInner starts the
 * native getVPNByConfigId call through initiateLowLevelOperationIfNotDoneAlready. Once
 * lowLevelOperationResultIsAvailable is true, it maps rawResultCode to vpnInfoFound and
 * errorCondition and copies the fields of resultInfo. Each getter returns a field filled in there,
 * and each setResultInjected method overwrites one directly.
 */
package com.tellelin.htcmdm;

import com.pelvaro.work.log.Logger;
import com.htc.app.admin.VpnConfigInfo;
import com.tellelin.htcmdm.op.Op_Vpn_GetByConfigId;
import com.tellelin.htcmdm.opresult.OpResult_Vpn_GetByConfigId;

class OpImpl_Vpn_GetByConfigId extends OpImpl implements
	Op_Vpn_GetByConfigId,
	OpResult_Vpn_GetByConfigId
{

	String configId = null;

	boolean processedLowLevelOperationResult = false;

	public VpnConfigInfo resultInfo = null;
	/**
	 * This is the starting value for the code; if interpretation finds it unchanged, it counts as
	 * an unknown result and errorCondition ends in "_-98764".
	 */
	public int rawResultCode = -98764;
	// these will be set in the appropriate method.
	boolean vpnInfoFound = false;
	String errorCondition = null;
	public String configIdFeedback = null;

	/**
	 * The value stays -1 when no object came back.
	 */
	int vpnType = -1;
	String vpnName = null;
	String serverAddress = null;
	String userName = null;
	String password = null;
	/**
	 * It is filled from getPPPencryption and stays false when no object came back.
	 */
	boolean usePpeEncryption = false;

	
	
	/**
	 * Not open to public.
	 */
	OpImpl_Vpn_GetByConfigId(ZpHtcMdmExecutor mdmExec) {
		super(mdmExec);
	}


	
	@Override 
	public final boolean checkWhetherReadyToPerform() {
		return (this.configId != null);
	}
	
	
	
	@Override 
	public final void setParm_ConfigId(String configId) {
		// A null or empty id is rejected and logged, as is one set after the operation has left
		// its pre-performance status; configId keeps its old value, so checkWhetherReadyToPerform
		// stays false if no valid id was ever given.
		if( this.isInPrePerformanceStatus() && configId != null && !(configId.isEmpty()) ) {
			this.configId = configId;
		}
		else {
			this.mdmExec.loggerOtherThread.e("invalid OpImpl_Vpn_GetByConfigId set-parm-ConfigId, current status " +
				this.status.toString() +
				", ci [" +
				configId +
				"]");
		}
	}
	


	@Override 
	public final OpResult_Vpn_GetByConfigId perform() {
		// The cast holds only if super.perform returns an object of the result type; this class
		// implements that interface itself.
		return ((OpResult_Vpn_GetByConfigId) super.perform());
	}



	@Override 
	public final void pushAlongInner() {
		// After the result has been processed once, every further call goes straight to
		// endOperation(false).
		if( !(this.processedLowLevelOperationResult) ) {
			this.initiateLowLevelOperationIfNotDoneAlready();

			if( this.lowLevelOperationResultIsAvailable() ) {
				// In simulation mode nothing is read from rawResultCode or resultInfo, so
				// endOperation receives whatever vpnInfoFound already holds, which is false unless
				// setResultInjected_VpnInfoFound changed it.
				if(this.mdmExec.prefs.supportSimulationOfHtcMdmApi) {

				}
				else {
					this.mdmExec.logger.i("interpreting result of vpn-get-by-config-id");

					this.mdmExec.logger.i("contacted HtcIfDevicePolicyManager to vpn-get-by-config-id, result [" +
						this.rawResultCode +
						"]");

					// all of these present though, even though not all of them will be checked in/utilized here.
					// because it is useful info to have, so that people do not get confused when seeing this result,
					// when they compare it to other (potentially HTC SDK) sources of info re monitoring a call made
					// to 'ZpHtcMdmExecutor'.

					this.mdmExec.logger.d("  will check against condition 'DPM_ERROR_GET_VPN_SUCCESS'  [7]");
					this.mdmExec.logger.d("  will check against condition 'DPM_ERROR_GET_VPN_FAILED'   [-400]");

					// in *this* operation, there is special treatment, whereby although it said that the operation
					// succeeded as per standard, there was no actual data passed back.

					if( 7 == this.rawResultCode ) {
						this.mdmExec.logger.i("vpn-get-by-config-id operation succeeded");
						this.vpnInfoFound = true;
					}
					else if( -400 == this.rawResultCode ) {
						this.mdmExec.logger.e("vpn-get-by-config-id operation failed");
						// -400 is the one named failure; every other code except 7, for example 5,
						// falls to the next branch and yields
						// "vpn_get_by_config_id_failed_with_uncategorized_other_error_5".
						this.errorCondition = "vpn_get_by_config_id_failed";
					}
					else {
						this.mdmExec.logger.e("vpn-get-by-config-id operation failed, unknown result [" +
							this.rawResultCode +
							"]");
						this.errorCondition = "vpn_get_by_config_id_failed_with_uncategorized_other_error_" + this.rawResultCode;
					}

					// A success code is downgraded when resultInfo is null: code 7 with no object
					// back ends with vpnInfoFound false and errorCondition
					// "vpn_get_by_config_id_failed_with_null_result".
					if( this.vpnInfoFound && (null == this.resultInfo) ) {
						this.mdmExec.logger.e("vpn-get-by-config-id operation " +
							"supposedly succeeded, but got null back, changing to failure");
						this.vpnInfoFound = false;
						this.errorCondition = "vpn_get_by_config_id_failed_with_null_result";
					}

					// return-value is where the real success or failure is found, but other results are found here.
					if(null != this.resultInfo) {
						// These fields are copied whenever an object came back, even when the code
						// reported failure, so on failure the getters may still return values.
						this.configIdFeedback = this.convertToNullIfEmpty(this.resultInfo.getConfigId());
						this.vpnType = this.resultInfo.getVpnType();
						this.vpnName = this.convertToNullIfEmpty(this.resultInfo.getVpnName());
						this.serverAddress = this.convertToNullIfEmpty(this.resultInfo.getServerAddress());
						this.userName = this.convertToNullIfEmpty(this.resultInfo.getUsername());
						// The password is stored as received; only the dump passes it through
						// hashForLog.
						this.password = this.convertToNullIfEmpty(this.resultInfo.getPassword());
						this.usePpeEncryption = this.resultInfo.getPPPencryption();
					}
				}

				// It is set before ending so the result is interpreted at most once.
				this.processedLowLevelOperationResult = true;
				this.endOperation(this.vpnInfoFound);
			}
		}
		else {
			this.endOperation(false);
		}
	}

	
	
	@Override 
	public final boolean getResult_VpnInfoFound() {
		return (this.vpnInfoFound);
	}
	


	public final void setResultInjected_VpnInfoFound(boolean value) {
		this.vpnInfoFound = value;
	}
	


	@Override 
	public final String getResult_ErrorCondition() {
		return (this.errorCondition);
	}



	public final void setResultInjected_ErrorCondition(String value) {
		this.errorCondition = value;
	}



	@Override 
	public final String getResult_ConfigIdFeedback() {
		return (this.configIdFeedback);
	}



	public final void setResultInjected_ConfigIdFeedback(String value) {
		this.configIdFeedback = value;
	}



	@Override 
	public final int getResult_VpnType() {
		return (this.vpnType);
	}



	public final void setResultInjected_VpnType(int value) {
		this.vpnType = value;
	}



	@Override 
	public final String getResult_VpnName() {
		return (this.vpnName);
	}



	public final void setResultInjected_VpnName(String value) {
		this.vpnName = value;
	}



	@Override 
	public final String getResult_ServerAddress() {
		return (this.serverAddress);
	}



	public final void setResultInjected_ServerAddress(String value) {
		this.serverAddress = value;
	}



	@Override 
	public final String getResult_UserName() {
		return (this.userName);
	}



	public final void setResultInjected_UserName(String value) {
		this.userName = value;
	}



	@Override 
	public final String getResult_Password() {
		return (this.password);
	}



	public final void setResultInjected_Password(String value) {
		this.password = value;
	}



	@Override 
	public final boolean getResult_UsePppEncryption() {
		return (this.usePpeEncryption);
	}



	public final void setResultInjected_UsePppEncryption(boolean value) {
		this.usePpeEncryption = value;
	}



	@Override
	protected final void dumpResultsInner(String indentWith, Logger logger, boolean showSecrets) {

		logger.i(indentWith + "  config-id       :  " + configId);
		logger.i(indentWith + "  rawResultCode   :  " + this.rawResultCode);
		logger.i(indentWith + "  error-condition :  " + this.errorCondition);
		// The found flag is printed only when there is no error condition.
		if( null == this.errorCondition ) {
			logger.i(indentWith + "  vpn-info-found  :  " + vpnInfoFound);
		}
		logger.i(indentWith + "  have-obj-back   :  " +
			(	(null != this.resultInfo) ?
				(true)
			:
				(false)
			) );

		logger.i(indentWith + "  config-id-back  :  " + this.configIdFeedback);
		logger.i(indentWith + "  vpn-type-as-int :  " + this.vpnType);

		// Only type 0 gets a name here; any other value, for example 1 or the default -1, is shown
		// just as the integer line above.
		String vpnTypeAsString = null;

		if(this.vpnType == 0) {
			vpnTypeAsString = "PPTP";
		}

		if(null != vpnTypeAsString) {
			logger.i(indentWith + "  vpn-type        :  " + vpnTypeAsString);
		}

		logger.i(indentWith + "  vpn-name        :  " + this.vpnName);
		logger.i(indentWith + "  server-address  :  " + this.serverAddress);
		logger.i(indentWith + "  user-name       :  " + this.userName);
		logger.i(indentWith + "  password        :  " + this.hashForLog(this.password));
		logger.i(indentWith + "  use-ppe-encr    :  " + this.usePpeEncryption);
	}



	@Override
	protected final void initiateLowLevelWork_Native() throws Exception {
		try {
			this.mdmExec.logger.i("initiating low-level native vpn-get-by-config-id operation");

			this.mdmExec.realHtcMdmIface.getVPNByConfigId(this.configId);
		}
		catch(Exception ex) {
			// Failures are logged and rethrown unchanged, so the exception still reaches the
			// caller.
			this.mdmExec.logger.e("problems initiating low-level native vpn-get-by-config-id operation",ex);
			throw ex;
		}
	}


}
