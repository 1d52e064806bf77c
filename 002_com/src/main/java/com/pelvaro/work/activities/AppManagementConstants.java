/*
 * Defines the strings that AppManagementActivity and AADDeviceRegisterActivity compare incoming
 * URI schemes, hosts and first path segments against, and the keys of the extras they put on
 * worker intents.
 */
package com.pelvaro.work.activities;

/**
 * Schemes, hosts, actions and query parameters of app management URIs.
 */
public class AppManagementConstants
{
    public static final String ME_AT_WORK_INTENT_SCHEME = "com.pelvaro.meatwork";
    public static final String X1_INTENT_SCHEME = "com.pelvaro.x1";
    /**
     * AADDeviceRegisterActivity pairs this scheme with APP_MGMT_HOST. AppManagementActivity does
     * not accept it.
     */
    public static final String AAD_DEVICE_REGISTRATION_INTENT_SCHEME = "ctxauth";  
    public static final String APP_MGMT_HOST = "AppMgmt";
    public static final String STORE_LOADED_HOST = "storeloaded";

    public static final String ACTION_INSTALL = "AppInstall";
    public static final String ACTION_LAUNCH = "AppLaunch";
    public static final String ACTION_UNINSTALL = "AppUnInstall";
    /**
     * Compared with the first path segment ignoring case, unlike the scheme and host constants,
     * which must match exactly.
     */
    public static final String ACTION_MENU_NAV = "MenuNav";
    public static final String ACTION_OPEN_STORE = "OpenStore";
    public static final String ACTION_AAD_USER_REG = "UserReg";
    public static final String ACTION_LAUNCH_WEB_STORE = "LaunchWebStore";
    public static final String ACTION_GO_TO_LAUNCH_PAD = "GoToLaunchPad";

    /**
     * In AppManagementActivity each PARAM name is both the URI query key that is read and the
     * extra key written on the worker intent, so renaming one changes both sides.
     */
    public static final String PARAM_STORE_ID = "store";
    public static final String PARAM_USER_ID = "user";
    public static final String PARAM_APP_URL = "appURL";
    public static final String PARAM_APP_ID = "app";
    public static final String PARAM_PROFILE_ID = "profileId";
    public static final String PARAM_APP_ROW_ID = "appRowId";
}
