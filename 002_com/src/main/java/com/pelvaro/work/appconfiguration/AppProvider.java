/*
 * Resolves an intent string to an app configuration: only an exact match with LAUNCHER_INTENT
 * returns a new LauncherAppConfig, and any other value, null included, is logged and returns null.
 */
package com.pelvaro.work.appconfiguration;

import com.pelvaro.work.launcher.LauncherAppConfig;
import com.pelvaro.work.log.Logger;

public class AppProvider
{

    private static final Logger logger = Logger.getLogger(AppProvider.class.getSimpleName());
    public static final String LAUNCHER_INTENT = "CITRIX_ANDROID_LAUNCHER_INTENT";

    public static IAppConfig getAppTypeFromIntent(String intent)
    {
        if(LAUNCHER_INTENT.equals(intent))
        {
            logger.i("Returning Launcher App Config");
            return new LauncherAppConfig();
        }

        logger.i("No app found for intent: " + intent + ". Returning null");
        return null;
    }
}
