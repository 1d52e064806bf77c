package com.pelvaro.work.activities;

import com.tellelin.gui.NPNotification;

/**
 * The store (MAM) session's connection state for a store-only account. The status notification
 * reads it; each change makes the notification refresh at once.
 */
public class MAMService {

    public static volatile ConnectionState mNotificationState = ConnectionState.STATE_DISCONNECTED;

    public static void update(ConnectionState state) {
        mNotificationState = state;
        NPNotification.update();
    }
}
