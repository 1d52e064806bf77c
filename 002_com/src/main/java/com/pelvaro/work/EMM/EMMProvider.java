/*
 * Declares the device-management operations that a provider offers, from setup and provisioning
 * through password, lock and app-restriction policy to selective wipe and reset.
 * EMMProviderFactory returns one of two implementations, and IntermediateActivity calls
 * selectiveWipe on the result.
 */
package com.pelvaro.work.EMM;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.pelvaro.work.common.discover.multimode.utils.ProvisionInfo;
import com.pelvaro.work.log.Logger;
import com.tellelin.communication.SHTP;

import java.util.List;
import java.util.Map;

public interface EMMProvider {

	public void initialize(Activity activity);

	/**
	 * Older provisioning entry that takes the raw enrollment map and restrictions bundle; the
	 * overload below takes a single ProvisionInfo instead.
	 */
	@Deprecated
	public void provision(Activity activity, Map<String, String> map, Bundle restrictions);

	public void provision(Activity activity,ProvisionInfo provisionInfo);

	public boolean reset(Context context) throws Exception;

	public void selectiveWipe(SHTP shtp, Context context, boolean isSDCardClean);

	/**
	 * Same as the overload above, with an extra keepService flag passed through to the
	 * implementation.
	 */
	public void selectiveWipe(SHTP shtp, Context context, boolean isSDCardClean, boolean keepService);

	public int setPassword(Context context, List<String> policyIDList, List<String> paramsList, Logger logger);

	public boolean isDevicePasswordSufficient(Context context);

	public int provisionFromPolicy(Context context, String domain, String userid, String mailid, String name,
								   String deviceid, String policyVersion, String affiliationId);

	public boolean lock(Context context, String message, Integer lockTime);

	void checkAndSetAppRestrictions(Context context, String packageName);
}
