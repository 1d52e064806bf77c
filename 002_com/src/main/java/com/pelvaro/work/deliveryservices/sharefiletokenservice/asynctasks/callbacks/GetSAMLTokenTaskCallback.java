/*
 * Three outcome callbacks, each handed the ProfileData involved; only success also receives the
 * token XML as its own argument beside the result.
 */
package com.pelvaro.work.deliveryservices.sharefiletokenservice.asynctasks.callbacks;

import com.pelvaro.work.deliveryservices.sharefiletokenservice.results.SAMLTokenResult;
import com.pelvaro.work.profile.ProfileData;

/**
 * How GetSAMLTokenTask reports its end.
 */
public interface GetSAMLTokenTaskCallback {
	void onDataSAMLtokenGetTaskSucceeded(String tokenXML, SAMLTokenResult result, ProfileData profileData);

	void onDataSAMLtokenGetTaskFailed(SAMLTokenResult result, ProfileData profileData);

	/**
	 * Cancellation receives no result object, only the profile.
	 */
	void onDataSAMLtokenGetTaskCancelled(ProfileData profileData);
}
