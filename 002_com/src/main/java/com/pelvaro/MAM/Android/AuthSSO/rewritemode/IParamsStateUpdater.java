package com.pelvaro.MAM.Android.AuthSSO.rewritemode;

import android.content.Context;

/**
 * Keeps the gateway connection's state current: a session cookie that the gateway reports as
 * expired is checked against the one held, and the app is told when it is the current one.
 */
public interface IParamsStateUpdater {
    void validateCookieAndSendMessage(String cookie, Context context);
}
