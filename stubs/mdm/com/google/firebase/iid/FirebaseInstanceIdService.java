/*
 * Stand-in for the push service's older token listener (Firebase): a Service whose subclasses
 * hear that the instance token changed; a test or a stand-in push server calls onTokenRefresh.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
