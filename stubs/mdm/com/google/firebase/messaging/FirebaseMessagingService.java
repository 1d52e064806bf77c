/*
 * Stand-in for the push service's message service (Firebase): a Service whose subclasses get new
 * tokens and messages; a test or a stand-in push server delivers them by calling the two methods.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
