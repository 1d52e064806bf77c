/*
 * Fetches one device location fix on a background thread, reports it to the caller's callbacks and
 * records a state code under GEOFENCEERROR_KEY in the GeofencePrefs preferences. execute() starts
 * a worker thread that checks which providers are enabled and picks one. If neither is enabled it
 * fails at once with code 6. Otherwise it uses the network provider when that is enabled and a
 * connection exists, else GPS, and else it reports code 8. A chosen provider gets a single-update
 * request on a looper that the worker thread prepares, while a Timer gives up after 120 seconds.
 * The listener reports success with code 7 and, when the fix differs from the stored one, saves it
 * and sends a "PoliciesUpdated" intent. The worker thread, the timer thread and the listener share
 * isLocationAvailable, locationError, mdxResult and sharedPreferences.
 */
package com.pelvaro.work.MAM;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;

import com.pelvaro.mdx.agent.Logger;
import com.pelvaro.mdx.agent.interfaces.IMDXAgentCallback;
import com.pelvaro.mdx.agent.interfaces.MDXAgentParams;
import com.pelvaro.mdx.agent.interfaces.MDXAgentResult;

import java.util.Timer;
import java.util.TimerTask;

public class LocationHelper
{
    private static final Logger m_logger = Logger.getLogger (LocationHelper.class);

    private final MDXAgentParams params;
    private final IMDXAgentCallback callbacks;
    private MDXAgentResult mdxResult = new MDXAgentResult ();

    LocationManager locationManager = null;

    /**
     * State code last set by this class; the starting value 5 is replaced by 6 (no provider
     * enabled), 7 (fix sent) or 8 (no fix) before it is written to preferences and into the result
     * bundle.
     */
    int locationError = 5;

    /**
     * sendThisLocation sets this to true; the timer tasks read it to decide whether to give up,
     * and the GPS branch reads it before requesting.
     */
    private boolean isLocationAvailable = false;
    private boolean isNetworkEnabled = false;
    private boolean isGPSEnabled = false;

    private double latitude = 0.0;
    private double longitude = 0.0;

    /**
     * Loaded from preferences in onLocationChanged, so a new fix is saved and announced only when
     * it differs from the last stored one.
     */
    private double previousLatitude = 0.0;
    private double previousLongitude = 0.0;

    private SharedPreferences sharedPreferences;
    /**
     * Latitude and longitude are stored as strings through String.valueOf and read back with
     * Double.parseDouble; the error key holds an int.
     */
    public static final String GEOFENCE_PREFS = "GeofencePrefs";
    public static final String LATITUDE_KEY = "Latitude";
    public static final String LONGITUDE_KEY = "Longitude";
    public static final String GEOFENCEERROR_KEY = "GeofenceErrorState";

    /**
     * 120000 ms is two minutes, and both the network and the GPS branch use it as their timeout.
     */
    public static final int GPS_TIMEOUT_IN_MILLISECONDS = 120000;

    /**
     * Only stores its arguments; nothing is fetched until execute() is called.
     */
    public LocationHelper(MDXAgentParams params, IMDXAgentCallback callbacks)
    {
        this.params = params;
        this.callbacks = callbacks;
    }

    public boolean isLocationAvailable() {
        return isLocationAvailable;
    }

    public void setLocationAvailable(boolean locationAvailable) {
        isLocationAvailable = locationAvailable;
    }

    /**
     * Returns true on the first connected network it finds: Wi-Fi, then mobile, then whatever is
     * active. Example: Wi-Fi disconnected and mobile null, but the active network connected, gives
     * true.
     */
    public boolean hasInternetConnection()
    {
        ConnectivityManager conMgr = (ConnectivityManager) params.context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if (netInfo == null || !netInfo.isConnected())
            netInfo = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        if (netInfo != null && netInfo.isConnected())
            return true;

        netInfo = conMgr.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected())
            return true;

        return false;
    }


    /**
     * Returns true as soon as the worker thread starts; the outcome arrives later through
     * callbacks.onSuccess or onFailure.
     */
    public boolean execute()
    {
        m_logger.d("Execute for " + params.pkgName);

        locationManager = (LocationManager) params.context.getSystemService(Context.LOCATION_SERVICE);
        // Must be set before the thread starts, because the disabled-provider branch and
        // sendLocationNotAvailable write through it.
        sharedPreferences = params.context.getSharedPreferences(GEOFENCE_PREFS, Context.MODE_PRIVATE);

        Thread locationThread = new Thread()
        {
            @Override
            public void run()
            {
                locationManager = (LocationManager) params.context.getSystemService(Context.LOCATION_SERVICE);
                isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                // With no provider enabled no request is made, so no looper is needed; the failure
                // is reported with iResult 2 and zero coordinates.
                if (!isGPSEnabled && !isNetworkEnabled) {
                    locationError = 6;
                    SharedPreferences.Editor ed = sharedPreferences.edit();
                    ed.putInt(GEOFENCEERROR_KEY, locationError);
                    ed.commit();
                    mdxResult.iResult = 2;
                    mdxResult.bundle.putInt("GeofenceState", locationError);
                    mdxResult.bundle.putDouble("GeofenceCurrentLatitude", 0.0);
                    mdxResult.bundle.putDouble("GeofenceCurrentLongitude", 0.0);
                    m_logger.e("Location Services Disabled");
                    callbacks.onFailure(mdxResult);
                }
                else if (isNetworkEnabled && hasInternetConnection())
                {
                    // requestSingleUpdate with a null looper delivers callbacks on the calling
                    // thread's looper, so this thread needs one prepared and running. Example:
                    // network enabled but offline sends control to the GPS branch if GPS is on,
                    // and otherwise to sendLocationNotAvailable.
                    Looper.prepare();
                    m_logger.d("Network provider used to fetch location");
                    try
                    {
                        locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, locationListener, null);
                        final Looper workerLooper = Looper.myLooper();
                        // The task runs on the Timer's own thread, which has no looper, so it must
                        // quit workerLooper explicitly to end Looper.loop() below;
                        // stopLocationUpdate also removes the listener and reports code 8.
                        Timer timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                if (!isLocationAvailable()) {
                                    stopLocationUpdate();
                                    workerLooper.quit();
                                }
                            }
                        }, GPS_TIMEOUT_IN_MILLISECONDS);
                        m_logger.i("Sending location from network provider");
                        // Blocks until onLocationChanged or the timer quits this looper.
                        Looper.loop();
                        // Runs after the loop ends either way, so a successful fix does not leave
                        // the timeout pending.
                        timer.cancel();
                    } catch (java.lang.SecurityException securityException)
                    {
                        m_logger.e("SecurityException while obtaining location", securityException);
                        // A SecurityException, thrown for instance when location permission is
                        // missing, ends in the same code 8 failure as a timeout.
                        stopLocationUpdate();
                    }
                }
                else if (isGPSEnabled && !isLocationAvailable())
                {
                    Looper.prepare();
                    m_logger.i("GPS provider used to fetch location");
                    try
                    {
                        locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, locationListener, null);
                        final Looper workerLooper = Looper.myLooper();
                        Timer timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                if (!isLocationAvailable()) {
                                    stopLocationUpdate();
                                    workerLooper.quit();
                                }
                            }
                        }, GPS_TIMEOUT_IN_MILLISECONDS);
                        m_logger.i("Sending location from GPS provider");
                        Looper.loop();
                        timer.cancel();
                    } catch (java.lang.SecurityException securityException)
                    {
                        m_logger.e("SecurityException while obtaining location ", securityException);
                        stopLocationUpdate();
                    }
                }
                else
                {
                    // Reached when the network provider is unusable (disabled or offline) and GPS
                    // is off.
                    sendLocationNotAvailable();
                }
            }
        };
        locationThread.start();
        return true;
    }


    /**
     * Location Listener is invoked whenever the location is retrieved.
     */
    LocationListener locationListener = new LocationListener() {
        // Runs on the worker thread's looper. Quitting the looper makes Looper.loop() in execute
        // return once this callback finishes, so the rest of this method still runs.
        public void onLocationChanged(Location location)
        {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            sharedPreferences = params.context.getSharedPreferences(GEOFENCE_PREFS, Context.MODE_PRIVATE);
            try {
                // A missing key yields "0.0", so on the first fix the stored position is 0.0/0.0
                // and any nonzero fix counts as changed.
                previousLatitude = Double.parseDouble(sharedPreferences.getString(LATITUDE_KEY, "0.0"));
                previousLongitude = Double.parseDouble(sharedPreferences.getString(LONGITUDE_KEY, "0.0"));
            } catch (NumberFormatException nfe) {
                previousLatitude = 0.0;
                previousLongitude = 0.0;
                m_logger.e("Number format exception while parsing latitude/ longitude");
            }

            if (Looper.myLooper() != null)
                Looper.myLooper().quit();

            locationManager.removeUpdates(this);
            sendThisLocation(latitude, longitude);

            // Exact double comparison: stored "37.5" and a new 37.5 match, so nothing is saved and
            // no intent is sent.
            if ((latitude != previousLatitude) || (longitude != previousLongitude)) {
                SharedPreferences.Editor ed = sharedPreferences.edit();
                ed.putString(LATITUDE_KEY, String.valueOf(latitude));
                ed.putString(LONGITUDE_KEY, String.valueOf(longitude));
                ed.commit();
                Intent onPoliciesUpdated = new Intent("PoliciesUpdated");
                onPoliciesUpdated.setClassName(params.pkgName, "com.pelvaro.MAM.Android.ManagedApp.CtxAppManager");
                // startService throws IllegalStateException when background service starts are not
                // allowed; the broadcast is the fallback delivery.
                try {
                    params.context.startService(onPoliciesUpdated);
                } catch (IllegalStateException e) {
                    params.context.sendBroadcast(onPoliciesUpdated);
                }
            }
        }
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        public void onProviderEnabled(String provider)
        {
            m_logger.i("Provider enabled = " + provider);
        }

        public void onProviderDisabled(String provider) {
            m_logger.e("Provider disabled = " + provider);
        }
    };

    /**
     * Reports failure with code 8 and iResult 2, then notifies the named component in
     * params.pkgName.
     */
    private void sendLocationNotAvailable()
    {
        //Whenever the location cannot be retrieved in time or the request is refused.
        locationError = 8;
        SharedPreferences.Editor ed = sharedPreferences.edit();
        ed.putInt(GEOFENCEERROR_KEY, locationError);
        ed.commit();
        mdxResult.iResult = 2;
        mdxResult.bundle.putInt("GeofenceState", locationError);
        mdxResult.bundle.putDouble("GeofenceCurrentLatitude", 0.0);
        mdxResult.bundle.putDouble("GeofenceCurrentLongitude", 0.0);
        m_logger.e("Location not available");
        callbacks.onFailure(mdxResult);
        // This code is designed to send location state change to App Manager Service
        Intent onPoliciesUpdated = new Intent("PoliciesUpdated");
        onPoliciesUpdated.setClassName(params.pkgName, "com.pelvaro.MAM.Android.ManagedApp.CtxAppManager");
        try {
            params.context.startService(onPoliciesUpdated);
        } catch (IllegalStateException ex) {
            // Below Android O the exception is swallowed and no intent is delivered.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                params.context.sendBroadcast(onPoliciesUpdated);
            }
        }
    }

    private void sendThisLocation(double latitude, double longitude)
    {
        m_logger.d("Send this Location : latitude = " + latitude + " longitude = " + longitude);
        // Marked first, so a timer task that runs later sees a fix and does not report failure.
        setLocationAvailable(true);
        locationError = 7;
        SharedPreferences.Editor ed = sharedPreferences.edit();
        ed.putInt(GEOFENCEERROR_KEY, locationError);
        ed.commit();
        // 0 here marks success; both failure paths use 2.
        mdxResult.iResult = 0;
        mdxResult.bundle.putInt("GeofenceState", locationError);
        mdxResult.bundle.putDouble("GeofenceCurrentLatitude", latitude);
        mdxResult.bundle.putDouble("GeofenceCurrentLongitude", longitude);
        callbacks.onSuccess(mdxResult);
    }

    /**
     * May run on the timer thread (no looper, so only the explicit quit by the caller stops the
     * loop) or on the worker thread after a SecurityException.
     */
    private void stopLocationUpdate()
    {
        m_logger.d("stopLocationUpdate");
        if (Looper.myLooper() != null)
            Looper.myLooper().quit();
        locationManager.removeUpdates(locationListener);
        sendLocationNotAvailable();
    }
}
