package com.pelvaro.work.rsa.softtoken;

/**
 * Told by RSATokenFileBroadcastReceiver that the soft token changed.
 */
public interface IRefreshRSASoftoken
{
    void refreshRSASoftoken();
}
