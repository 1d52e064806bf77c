/*
 * Applies a location policy according to how the app manages the device. As device owner it writes
 * the secure location-mode setting from the managed-device info and sets the geofence policy with
 * the GPS-disabled notification off. As profile owner it sets only the geofence policy, with the
 * notification flag taken from the profile info. In every case it then either starts the geofence
 * service or cancels location jobs, depending on whether geofencing ended up enabled.
 */
package com.pelvaro.work.EMM.AndroidWork;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.provider.Settings;

import com.pelvaro.work.EMM.AndroidWork.pojo.location.LocationPolicyParams;
import com.pelvaro.work.EMM.AndroidWork.pojo.location.ManagedDevice;
import com.pelvaro.work.EMM.AndroidWork.pojo.location.ManagedProfile;
import com.pelvaro.work.EMM.EMMUtil;
import com.pelvaro.work.location.geofence.GeofenceServiceManager;
import com.pelvaro.work.location.geofence.LocationJob;
import com.pelvaro.work.location.geofence.policy.GeofencePolicyManager;
import com.pelvaro.work.log.Logger;

public class AwLocation {

    private Context context;
    private LocationPolicyParams policy;
    private DevicePolicyManager dpm;
    private Logger logger = Logger.getLogger(AwLocation.class.getSimpleName());

    public AwLocation(Context context, LocationPolicyParams policyParams) {
        this.context = context;
        this.policy = policyParams;
        dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    /**
     * To apply Location policy for Managed Device and Managed Profile
     */
    public boolean apply()
    {
        // Stays false when the app is neither device owner nor profile owner, since no policy is
        // applied then.
        boolean result=false;
        if(EMMUtil.isDeviceOwner(context))
        {
            logger.i("Applying location policy in DO mode");
            ManagedDevice managedDevice = policy.getManagedDeviceInfo();
            // The sharing strength is written as its decimal string, the form secure settings
            // take.
            dpm.setSecureSetting(AndroidWorkProvider.getComponentName(context),
                    Settings.Secure.LOCATION_MODE, String.valueOf(managedDevice.getLocationSharingStrength()));

            result = GeofencePolicyManager.setPolicy(context,managedDevice.getGeoFenceInfo(),false);



        }
        else if(EMMUtil.isProfileOwner(context)){
            logger.i("Applying location policy in PO mode");
            ManagedProfile managedProfile = policy.getManagedProfileInfo();
            result = GeofencePolicyManager.setPolicy(context,managedProfile.getGeoFenceInfo(),managedProfile.isNotifyIfGpsDisabled());
        }

        // This runs in every mode, including neither owner mode, and reads the geofence state that
        // setPolicy may just have changed.
        if(GeofenceServiceManager.isGeofenceEnabled(context)) {
            logger.i("starting geofence service manager");
            GeofenceServiceManager.start(context);
        } else {
            logger.w("geofence service is disabled. Canceling existing location updates");
            LocationJob.cancelJobs();
        }

        return result;
    }


}
