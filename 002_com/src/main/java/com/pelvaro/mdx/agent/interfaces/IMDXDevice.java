/*
 * Declares per-profile device lookup and a callback for device state changes.
 */
package com.pelvaro.mdx.agent.interfaces;

import android.content.Context;

import com.pelvaro.MAM.Android.ManagedAppHelper.Interface.MAMAppInfo;

public interface IMDXDevice
{
    MDXDevice getMDXDevice( Context ctx, int profile_id );
    void onDeviceStateChange(Context context, int profile_id, MAMAppInfo.DeviceState status );
}
