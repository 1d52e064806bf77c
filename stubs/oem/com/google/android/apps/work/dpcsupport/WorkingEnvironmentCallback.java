/*
 * Stand-in for com.google.android.apps.work.dpcsupport.WorkingEnvironmentCallback (the Google DPC support library), which no package
 * registry serves: the calls the app makes, on a * simulated device (standin.oem.SimulatedDevice).
 */
package com.google.android.apps.work.dpcsupport;


public abstract class WorkingEnvironmentCallback {

    public abstract void onSuccess();

    public abstract void onFailure(com.google.android.apps.work.dpcsupport.WorkingEnvironmentCallback.Error arg0);

    public enum Error { PLAY_SERVICES_OUTDATED, PLAY_STORE_OUTDATED }
}
