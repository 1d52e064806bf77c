/*
 * Guards and starts PKCS#12 certificate imports through the VPN API and tracks whether one is
 * pending. CanImport should be checked first. StartImportPKCS12 sets the pending flag on success
 * and OnImportCompleted clears it, while ImportPKCS12WithPassword makes a direct call that does
 * not touch the flag.
 */
package com.cisco.anyconnect.vpn.android.service;

import com.cisco.anyconnect.vpn.android.util.AppLog;
import com.cisco.anyconnect.vpn.jni.IVpnApi;
import com.cisco.anyconnect.vpn.jni.VPNState;

class CertImporter {
		
	private final static String ENTITY_NAME = "CertImporter";

	private boolean mIsImportInProgress;

	/**
	 * True only when the VPN is fully disconnected or fully connected, no connect action is under
	 * way and no import is pending.
	 */
	boolean CanImport(VPNState vpnState, ConnectProgressState connectProgressState)
	{
		if ((VPNState.DISCONNECTED == vpnState || VPNState.CONNECTED == vpnState)
				&& ConnectProgressState.NoAction == connectProgressState
				&& !mIsImportInProgress
				)
		{
			return true;
		}

		return false;
	}

	boolean StartImportPKCS12(IVpnApi api, byte[] p12) 
	{
		if ( null == api )
		{
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR ,ENTITY_NAME,
					"Unexpected null API for importPKCS12");
			return false;
		}
	
		if ( null == p12 )
		{
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR ,ENTITY_NAME,
					"Unexpected null cert data for importPKCS12");
			return false;
		}
	
		// Call API to import
	
		if (!api.RequestImportPKCS12(p12)) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR ,ENTITY_NAME,
					"IVpnAPI RequestImportPKCS12 failed");
			return false;
		}
	
	    // Set only after the request is accepted, so a failed request leaves CanImport free to
	    // allow a retry.
	    mIsImportInProgress = true;
		return true;
	}
	
	byte[] ImportPKCS12WithPassword(IVpnApi api, byte[] p12, String password)
	{
		if ( null == api )
		{
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR ,ENTITY_NAME,
					"Unexpected null API for importPKCS12");
			return null;
		}
		
		if ( null == p12 )
		{
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR ,ENTITY_NAME,
					"Unexpected null cert data for importPKCS12");
			return null;
		}	
		
		return api.ImportPKCS12WithPassword(p12, password);
	}
	
	boolean IsImportInProgress() {
		return mIsImportInProgress;
	}

	void OnImportCompleted() {
		mIsImportInProgress = false;
	}
}
