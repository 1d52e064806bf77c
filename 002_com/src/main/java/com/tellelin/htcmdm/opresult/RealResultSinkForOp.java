/*
 * Declares seven callbacks that receive raw results, one for each operation kind. Success flags
 * arrive as int codes rather than booleans. Both VPN-by-config-id callbacks also hand over an HTC
 * VpnConfigInfo.
 */
package com.tellelin.htcmdm.opresult;

import com.htc.app.admin.VpnConfigInfo;

public interface RealResultSinkForOp
{
	public void result_getActiveSyncId(String pResult_ActiveSyncId);
	
	public void result_easAccountDelete(int pResult_DeleteWasSuccessful);
	
	public void result_easAccountAdd(int pResult_AddWasSuccessful);
	
	public void result_wipeAllSdCards(int pResult_WipesWereSuccessful, String pResult_CardConditions);
	
	public void result_vpnAddLow(int pResult_VpnWasAddedSuccessfully);
	
	public void result_getVpnInfoByConfigId(int pResult_VpnInfoFound, VpnConfigInfo pResult_VpnConfigInfo);
	
	public void result_deleteVpnInfoByConfigId(int pResult_VpnInfoDeleted, VpnConfigInfo pResult_VpnConfigInfo);
}
