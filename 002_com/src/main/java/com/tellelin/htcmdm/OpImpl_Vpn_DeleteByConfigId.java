/*
 * Deletes one VPN configuration, selected by config id, through the executor's device-policy
 * interface and reports whether it was removed. After setParm_ConfigId and perform, pushAlongInner
 * starts the native deleteVPN call through initiateLowLevelOperationIfNotDoneAlready. Once
 * lowLevelOperationResultIsAvailable is true, it turns rawResultCode into vpnInfoDeleted and
 * errorCondition. The object is its own result, so each getter reads a field filled in there and
 * each setResultInjected method overwrites one directly.
 */
package com.tellelin.htcmdm;

import com.pelvaro.work.log.Logger;
import com.htc.app.admin.VpnConfigInfo;
import com.tellelin.htcmdm.op.Op_Vpn_DeleteByConfigId;
import com.tellelin.htcmdm.opresult.OpResult_Vpn_DeleteByConfigId;

class OpImpl_Vpn_DeleteByConfigId extends OpImpl implements
	Op_Vpn_DeleteByConfigId,
	OpResult_Vpn_DeleteByConfigId
{
	String configId = null;

	/**
	 * Set once the low-level result has been interpreted; any later pushAlongInner call then goes
	 * straight to endOperation(false).
	 */
	boolean processedLowLevelOperationResult = false;

	public VpnConfigInfo resultInfo = null;
	/**
	 * This class reads rawResultCode and resultInfo but never writes them; if the code still holds
	 * this starting value when interpreted, it falls to the failure branch and errorCondition
	 * becomes "vpn_delete_by_config_id_failed_with_uncategorized_other_error_-98764".
	 */
	public int rawResultCode = -98764;
	// these will be set in the appropriate method.
	boolean vpnInfoDeleted = false;
	String errorCondition = null;
	public String configIdFeedback = null;


	/**
	 * Not open to public.
	 */
	OpImpl_Vpn_DeleteByConfigId(ZpHtcMdmExecutor mdmExec) {
		super(mdmExec);
	}



	@Override 
	public final boolean checkWhetherReadyToPerform() {
		return (this.configId != null);
	}



	@Override 
	public final void setParm_ConfigId(String configId) {
		// A null or empty id is rejected and logged, as is any call made after the operation has
		// left its pre-performance status; configId keeps its old value, so
		// checkWhetherReadyToPerform stays false if no valid id was ever given.
		if( this.isInPrePerformanceStatus() && configId != null && !(configId.isEmpty()) ) {
			this.configId = configId;
		}
		else {
			this.mdmExec.loggerOtherThread.e("invalid OpImpl_Vpn_DeleteByConfigId set-parm-ConfigId, current status " +
				this.status.toString() +
				", ci [" +
				configId +
				"]");
		}
	}



	@Override 
	public final OpResult_Vpn_DeleteByConfigId perform() {
		return ((OpResult_Vpn_DeleteByConfigId) super.perform());
	}



	@Override 
	public final void pushAlongInner() {
		if( !(this.processedLowLevelOperationResult) ) {
			this.initiateLowLevelOperationIfNotDoneAlready();

			if( this.lowLevelOperationResultIsAvailable() ) {
				// In simulation mode nothing is interpreted, so endOperation below receives
				// whatever vpnInfoDeleted already holds, which is false unless
				// setResultInjected_VpnInfoDeleted changed it.
				if(this.mdmExec.prefs.supportSimulationOfHtcMdmApi) {

				}
				else {
					this.mdmExec.logger.i("interpreting result of vpn-delete-by-config-id");

					this.mdmExec.logger.i("contacted HtcIfDevicePolicyManager to vpn-delete-by-config-id, result [" +
						this.rawResultCode +
						"]");

					// all of these present though, even though not all of them will be checked in/utilized here.
					// because it is useful info to have, so that people do not get confused when seeing this result,
					// when they compare it to other (potentially HTC SDK) sources of info re monitoring a call made
					// to 'ZpHtcMdmExecutor'.

					this.mdmExec.logger.d("  will check against condition 'DPM_ERROR_DELETE_VPN_SUCCESS'  [6]");

					// Only code 6 counts as success; any other value, for example -400, leaves
					// vpnInfoDeleted false and sets errorCondition to
					// "vpn_delete_by_config_id_failed_with_uncategorized_other_error_-400".
					if( 6 == this.rawResultCode ) {
						this.mdmExec.logger.i("vpn-delete-by-config-id operation succeeded");
						this.vpnInfoDeleted = true;
					}
					else {
						this.mdmExec.logger.e("vpn-delete-by-config-id operation failed, unknown result [" +
							this.rawResultCode +
							"]");
						this.errorCondition = "vpn_delete_by_config_id_failed_with_uncategorized_other_error_" + this.rawResultCode;
					}

					// return-value is where the errors are found, but errors are not found here.
					if(null != this.resultInfo) {
						// The echoed config id is recorded whether or not the delete succeeded.
						this.configIdFeedback = this.convertToNullIfEmpty(this.resultInfo.getConfigId());
					}
				}

				this.processedLowLevelOperationResult = true;
				this.endOperation(this.vpnInfoDeleted);
			}
		}
		else {
			this.endOperation(false);
		}
	}



	@Override 
	public final boolean getResult_VpnInfoDeleted() {
		return (this.vpnInfoDeleted);
	}

	
	public final void setResultInjected_VpnInfoDeleted(boolean value) {
		this.vpnInfoDeleted = value;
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
	protected final void dumpResultsInner(String indentWith, Logger logger, boolean showSecrets) {

		logger.i(indentWith + "  config-id       :  " + configId);
		logger.i(indentWith + "  rawResultCode   :  " + this.rawResultCode);
		logger.i(indentWith + "  error-condition :  " + this.errorCondition);
		if( null == this.errorCondition ) {
			logger.i(indentWith + "  vpn-info-deleted:  " + vpnInfoDeleted);
		}
		logger.i(indentWith + "  have-obj-back   :  " +
			(	(null != this.resultInfo) ?
				(true)
			:
				(false)
			) );

		logger.i(indentWith + "  config-id-back  :  " + this.configIdFeedback);
	}



	@Override
	protected final void initiateLowLevelWork_Native() throws Exception {
		try {
			this.mdmExec.logger.i("initiating low-level native vpn-delete-by-config-id operation");

			// Only the config id is set on the object handed to deleteVPN.
			VpnConfigInfo vpnConfigInfo = new VpnConfigInfo();
			vpnConfigInfo.setConfigId(this.configId);

			this.mdmExec.realHtcMdmIface.deleteVPN(vpnConfigInfo);
		}
		catch(Exception ex) {
			this.mdmExec.logger.e("problems initiating low-level native vpn-delete-by-config-id operation",ex);
			throw ex;
		}
	}



}
