/*
 * Carries the profile whose token service client is used and the ShareFile device id sent as a
 * header in the SAML token fetch.
 */
package com.pelvaro.work.deliveryservices.sharefiletokenservice.asynctasks.parameters;

import com.pelvaro.work.profile.ProfileData;

public class GetSAMLTokenTaskParams
{
    public ProfileData m_profileData;
    public String m_ShareFileDeviceId;
    public GetSAMLTokenTaskParams(ProfileData profileData, String ShareFileDeviceId)
    {
        m_profileData = profileData;
        m_ShareFileDeviceId = ShareFileDeviceId;
    }
}
