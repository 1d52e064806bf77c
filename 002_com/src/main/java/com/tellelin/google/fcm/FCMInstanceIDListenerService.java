package com.tellelin.google.fcm;

import com.pelvaro.work.log.Logger;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * onTokenRefresh() gets called if the Token (instance of the Firebase Application)
 * changes; it fetches the current token again.
 *
 */

public abstract class FCMInstanceIDListenerService extends FirebaseInstanceIdService {
    static Logger logger = new Logger("FCM");

    public FCMInstanceIDListenerService(String name) {
    }

    @Override
    public void onTokenRefresh() {
        // The returned token is not kept. The call only asks Firebase for the current token again.
        FirebaseInstanceId.getInstance().getToken();
    }
}
