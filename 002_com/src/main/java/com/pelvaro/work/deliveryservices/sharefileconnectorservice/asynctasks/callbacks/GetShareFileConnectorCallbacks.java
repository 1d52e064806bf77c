/*
 * Callbacks through which a ShareFile connector lookup reports back: a cancel carries only the
 * profile, while failure and success each carry the connector result and the profile.
 */
package com.pelvaro.work.deliveryservices.sharefileconnectorservice.asynctasks.callbacks;

import com.pelvaro.work.deliveryservices.sharefileconnectorservice.asynctasks.results.DSShareFileConnectorResult;
import com.pelvaro.work.profile.ProfileData;

public interface GetShareFileConnectorCallbacks
{
    void onGetShareFileConnectorTaskCancelled(ProfileData profileData);

    void onGetShareFileConnectorTaskFailure(DSShareFileConnectorResult connectorResult, ProfileData profile);

    void onGetShareFileConnectorTaskSuccess(DSShareFileConnectorResult connectorResult, ProfileData profile);
}
