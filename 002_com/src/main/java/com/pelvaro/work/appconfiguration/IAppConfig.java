package com.pelvaro.work.appconfiguration;

import android.content.Context;

/**
 * One implementation per configurable app; AppProvider picks it from an intent string.
 */
public interface IAppConfig
{

    public boolean configureApp(Context context, String extraData);

    public boolean isAppInstalled(boolean launchMode);

    // unconfigure and reset the app
    public boolean wipeAppConfiguration(Context context, String extraData);

    // get the name of the app which was configured.
    public String getConfiguredAppName();
}
