/*
 * Receives the app id sets to subscribe and to unsubscribe.
 */
package com.pelvaro.work.appmanagement;

import java.util.Set;

public interface AppSubscriptionUpdateListener {
    public void syncAppSubscriptions(Set<String> subscribedAppIds, Set<String> unsubscribedAppIds);
}
