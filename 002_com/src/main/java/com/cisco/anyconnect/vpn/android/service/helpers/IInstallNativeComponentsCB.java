package com.cisco.anyconnect.vpn.android.service.helpers;

/**
 * Progress and end of NativeComponentInstaller's install of the native components.
 */
public interface IInstallNativeComponentsCB
{
    void InstallStartCB(String progressMsg);

    void InstallEndCB(NativeComponentInstaller.ReturnCode result);
}
