package com.pelvaro.work;

/**
 * Class to encapsulate all the commonly used constants across workapp
 */

public class Constants {
    public static final String CITRIX_MEATWORK_PACKAGE = "com.tellelin";
    public static final String CITRIX_X1_PACKAGE = "com.pelvaro.receiver.android";
    public static final String CLASSIC_RECEIVER_PACKAGE = "com.pelvaro.Receiver";

    /**
     * Results are matched by request code, so every code in this class must stay distinct from the
     * others.
     */
    public static final int FRAGMENT_UI_CALLBACK_ACTIVITY = 1007;

    public static final int APPCOMPAT_FRAGMENT_UI_CALLBACK_ACTIVITY = 1009;

    /**
     * request code for FragmentCallback that represents an activity
     * that contains fragments
     */
    public static final int UI_CALLBACK_ACTIVITY = 1006;

    /**
     * request code for activities that represent pages
     */
    public static final int SLIDING_FRAGMENT_UI_CALLBACK_ACTIVITY = 1008;

    public static final int MAM_LAUNCH_INSTALLER = 1003;

    public static final int MAM_LAUNCH_INSTALLER_FORUPGRADE = 1004;

    public static final int VPN_LAUNCH_ACTIVITY = 1001;

    public static final int SLIDING_FRAGMENT_CALLBACK_ACTIVITY = 1010;

    /**
     * AuthControllerActivityHandler.onActivityResult matches SignInActivity results against this
     * code.
     */
    public static final int REQUEST_CODE_SIGNIN_ACTIVITY = 10000;
    public static final int REQUEST_CODE_OFFLINE_PASSWORD_CREATION_ACTIVITY = 10001;
    public static final int REQUEST_CODE_OFFLINE_AUTH_ACTIVITY = 10002;
    public static final int REQUEST_CODE_SEND_EMAIL = 10003;
    public static final int REQUEST_CODE_OFFLINE_AUTH_FOR_MDX = 10004;
    public static final int REQUEST_CODE_UNLOCK_UE = 10011;


    public static final int FILECHOOSER_ACTIVITY_RESULTCODE = 99;

    /**
     * Passed as a KeyStore type name, so it must match the standard PKCS12 type string exactly.
     */
    public static final String PKCS12 = "PKCS12";

    public static final String KEY_CHAIN_NAME = "name";

    public static final String KEY_CHAIN_CERT = "CERT";
    /**
     * URL to Privacy Policy, independent of language -- however this needs a valid Internet connection.
     * A more sophisticated approach would use R.raw.privacypolicy resource to support localized Privacy Policies when there is no Internet access.
     */
    public static final String PRIVACY_URL = "https://www.vendor.example/about/legal/privacy/plain.html";

    //Enum to represent profile server types
    public enum ServerType {
        /**
         * Unknown server type.
         */
        UNKNOWN,
        /**
         * Server used with X1 Access Gateway Express Edition with certificate domain and
         * the Account Service appended to the provided URL
         */
        ACCESS_GATEWAY_EE_CERT_DOMAIN_WITH_ACCOUNT_SERVICE,
        /**
         * URL for X1 management server (XMS)
         */
        X1_XMS_SERVER,
        /**
         * URL for X1 Store Front server
         */
        X1_STOREFRONT,
        /**
         * URL for X1 Access Gateway server
         */
        X1_AG
    }

}
