/*
 * Reads the device location through a LocationHelper and turns its asynchronous callback reply
 * into a Bundle returned to a waiting caller, reports whether the network or GPS provider is on,
 * and copies a stored location and error state from the "GeofencePrefs" preferences into a
 * caller's Bundle. getCurrentLocation shares one Bundle and one ConditionVariable with its
 * anonymous callback. Each callback method opens the gate, and the caller then returns whatever
 * the bundle holds.
 */
package com.pelvaro.work.MAM;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.ConditionVariable;

import com.pelvaro.mdx.agent.Logger;
import com.pelvaro.mdx.agent.interfaces.IMDXAgentCallback;
import com.pelvaro.mdx.agent.interfaces.MDXAgentParams;
import com.pelvaro.mdx.agent.interfaces.MDXAgentResult;

public class GeofenceUtils {
    private static final Logger m_logger = Logger.getLogger(GeofenceUtils.class);

    public static Bundle getCurrentLocation(Context context, String appId, int appVersion) {
        MDXAgentParams inParams = new MDXAgentParams(context, 0L, 0, appId, appVersion);
        // Both are final so the anonymous callback can capture them; the callback fills the bundle
        // that the caller returns.
        final Bundle bundle = new Bundle();
        final ConditionVariable conditionVariable = new ConditionVariable();

        IMDXAgentCallback callback = new IMDXAgentCallback() {

            @Override
            public void onSuccess(MDXAgentResult result) {
                m_logger.i("Success");

                bundle.putAll(result.bundle);
                conditionVariable.open();
            }


            @Override
            public void onFailure(MDXAgentResult result) {
                m_logger.e("Failure = " + result.iResult);

                // Only failure code 2 copies the result's bundle; any other code leaves the
                // returned bundle empty.
                switch (result.iResult) {
                    case 2:
                        bundle.putAll(result.bundle);
                        break;
                    default:
                        m_logger.e("Unhandled case " + result.asyncTaskStatus);
                }

                conditionVariable.open();
            }

            @Override
            public void onCancel() {

                m_logger.i("Cancelled");

                // Cancellation opens the gate too, so the waiting caller resumes and gets an empty
                // bundle.
                conditionVariable.open();
            }
        };

        // Reset so this call waits for its own result
        conditionVariable.close();
        LocationHelper helper = new LocationHelper(inParams, callback);
        // Blocks the calling thread with no timeout until a callback opens the gate. If execute()
        // returns false, this call's bundle is returned at once.
        if (helper.execute()) {
            conditionVariable.block();
        }

        return bundle;
    }

    public static int isLocationServicesEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either provider being enabled is enough: network on with GPS off still gives 1.
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return 1;
        }
        return 0;
    }

    public static void getLocationBundle(Context context, Bundle bundle) {

        double latitude = 0;
        double longitude = 0;
        int errorState = 5;
        SharedPreferences geoPrefs = context.getSharedPreferences("GeofencePrefs", Context.MODE_PRIVATE);

        try {
            latitude = Double.parseDouble(geoPrefs.getString("Latitude", "0.0"));
            longitude = Double.parseDouble(geoPrefs.getString("Longitude", "0.0"));
        } catch (NumberFormatException e) {
            m_logger.e("Number format exception while parsing latitude/ longitude");
            latitude = 0;
            longitude = 0;
        }

        // Read outside the try, so the earlier 5 is always replaced, falling back to 5 only when
        // the key is absent.
        errorState = geoPrefs.getInt("GeofenceErrorState", 5);

        bundle.putDouble("GeofenceCurrentLatitude", latitude);
        bundle.putDouble("GeofenceCurrentLongitude", longitude);
        bundle.putInt("GeofenceState", errorState);
    }

}
