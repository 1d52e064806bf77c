package com.pelvaro.work.xmhl;

import android.content.Context;
import android.text.TextUtils;

import com.pelvaro.work.common.TellelinHelper;
import com.pelvaro.xmhl.SecureStorage;
import com.tellelin.monitor.Monitor;

public class XmhlApi extends com.pelvaro.xmhl.XmhlApi {

    /**
     * Static-only helper; the private constructor blocks instantiation.
     */
    private XmhlApi() {

    }

    /**
     * Hides the parent's static getAuthInfo. A null result is returned as is; an empty user is
     * filled from TellelinHelper in place.
     */
    public static SecureStorage.AuthInfo getAuthInfo(Context context) {
        SecureStorage.AuthInfo authInfo = com.pelvaro.xmhl.XmhlApi.getAuthInfo(context);
        if (authInfo != null && TextUtils.isEmpty(authInfo.user)) {
            authInfo.user = TellelinHelper.getUsername(Monitor.getAppContext());
        }
        return authInfo;
    }
}
