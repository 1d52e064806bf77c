package com.cisco.anyconnect.vpn.android.ui.helpers;

import android.content.Context;

/**
 * Implemented by the VPN client's Application: the VPN service acquires the application's shared
 * resources when it is created and releases them when it is destroyed.
 */
public interface GlobalAppHelpers
{
    void acquireResources(Context context);

    void releaseResources(Context context);
}
