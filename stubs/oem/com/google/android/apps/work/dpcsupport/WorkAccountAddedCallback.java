/*
 * Stand-in for com.google.android.apps.work.dpcsupport.WorkAccountAddedCallback (the Google DPC support library), which no package
 * registry serves: the calls the app makes, on a * simulated device (standin.oem.SimulatedDevice).
 */
package com.google.android.apps.work.dpcsupport;


public abstract class WorkAccountAddedCallback {

    public abstract void onAccountReady(android.accounts.Account arg0, String arg1);

    public abstract void onFailure(com.google.android.apps.work.dpcsupport.WorkAccountAddedCallback.Error arg0);

    public enum Error { AUTHENTICATION_FAILED, EXCEPTION_ADDING_ACCOUNT }
}
