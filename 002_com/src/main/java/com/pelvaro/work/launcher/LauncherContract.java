/*
 * Holds the names shared by the agent and the launcher: the provider authority and paths with
 * their UriMatcher codes, vault and intent extra keys, and the launcher package and activity
 * names.
 */
package com.pelvaro.work.launcher;

public class LauncherContract {
    public static final String LAUNCHER_EXIT_KEY = "launcherExitKey";
    public static final String LAUNCHER_EXIT_SALT_KEY = "launcherSaltKey";
    public static final String LAUNCHER_PROPERTIES_PAYLOAD_KEY = "launcherProperties";
    public static final String AGENT_PACKAGE_NAME_KEY = "agentPackageNameKey";
    public static final String LAUNCHER_COMMUNICATION_KEY = "launcherCommunication";
    public static final String LAUNCHER_WIPE_CONFIG = "wipeLauncherConfig";

    public static final String LAUNCHER_COSU_MODE_URI = "setDefaultLauncher";
    public static final String AUTHORITY = "com.pelvaro.work.launcher.v1.LauncherConfigProvider";
    public static final String CONTENT_URI = "ConfigProperties";
    /**
     * These are the codes LauncherConfigProvider's UriMatcher returns for ConfigProperties and
     * setDefaultLauncher.
     */
    public static final int CODE_LAUNCHER_APP = 1002;
    public static final int CODE_DEFAULT_LAUNCHER_APP = 1003;
    public static final String LAUNCHER_AS_DEFAULT = "setCitrixLauncherAsDefault";
    public static final String LAUNCHER_PACKAGE_NAME = "com.pelvaro.launcher";
    /**
     * Derived from the base name, giving com.pelvaro.launcher.droid.
     */
    public static final String LAUNCHER_COSU_PACKAGE_NAME = LAUNCHER_PACKAGE_NAME + ".droid";
    public static final String LAUNCHER_HOMESCREEN = LAUNCHER_PACKAGE_NAME +".activities.HomeScreen";
    public static final String URI = "uriExtra";
}
