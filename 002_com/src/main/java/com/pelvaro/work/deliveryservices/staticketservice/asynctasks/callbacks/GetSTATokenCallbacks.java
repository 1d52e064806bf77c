/*
 * Three outcome callbacks, each naming the ProfileData concerned; success and failure both carry a
 * DSSTATicketResult.
 */
package com.pelvaro.work.deliveryservices.staticketservice.asynctasks.callbacks;

import com.pelvaro.work.deliveryservices.staticketservice.asynctasks.results.DSSTATicketResult;
import com.pelvaro.work.profile.ProfileData;

/**
 * How DSGetSTATokenTask reports its end.
 */
public interface GetSTATokenCallbacks {
	void onGetSTATokenTaskSuccess(DSSTATicketResult result, ProfileData profileData);

	void onGetSTATokenTaskFailure(DSSTATicketResult result, ProfileData profileData);

	/**
	 * Cancellation receives no result object, only the profile.
	 */
	void onGetSTATokenTaskCancelled(ProfileData profileData);
}
