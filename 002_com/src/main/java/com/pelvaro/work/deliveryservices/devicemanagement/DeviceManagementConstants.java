/*
 * Holds the fixed strings and state enums shared by the device-management clients: endpoint path
 * suffixes, HTTP header names, state names and device id parts. Both enums map integer codes to
 * states, and any unlisted code maps to Unknown.
 */
package com.pelvaro.work.deliveryservices.devicemanagement;

public class DeviceManagementConstants
{
	public static final String DEVICE_TYPE = "Android";

	public enum DeviceState
	{
        Wipe, Lock, OK, Unknown;
        /**
         * Maps codes 0, 1 and 2 to Wipe, Lock and OK, which also matches their ordinals. Any other
         * value, including negatives, maps to Unknown; for example, fromInt(7) returns Unknown.
         */
        public static DeviceState fromInt(int value) {
            switch (value) {
                case 0:
                	return Wipe;
                case 1:
                	return Lock;
                case 2:
                	return OK;
                default:
                	return Unknown;
            }
        }
	}
	/**
	 * These text forms equal the enum constant names, so DeviceState.valueOf accepts them.
	 */
	public static final String DEVICE_STATE_WIPE = "Wipe";
	public static final String DEVICE_STATE_LOCK = "Lock";

	public enum AppState
	{
		Enable, Disabled, NotFound, Unknown;
		/**
		 * Same scheme as DeviceState: 0 is Enable, 1 Disabled, 2 NotFound, and anything else
		 * Unknown.
		 */
		public static AppState fromInt(int value) {
            switch (value) {
                case 0:
                	return Enable;
                case 1:
                	return Disabled;
                case 2:
                	return NotFound;
                default:
                	return Unknown;
            }
        }
	}
	public static final String APP_STATE_ENABLE = "Enable";
	/**
	 * Two spellings exist for the enabled state; only "Enable" equals an AppState constant name,
	 * so valueOf would reject "Enabled".
	 */
	public static final String APP_STATE_ENABLED = "Enabled";
	public static final String APP_STATE_DISABLED = "Disabled";
	public static final String APP_STATE_NOT_FOUND = "NotFound";

	// DS Specific Suffixes
	public static final String DEVICE_REGISTER_ADDRESS_ENDPOINT_SUFFIX = "/Register";
	public static final String DEVICE_RETRIEVE_KEY_ADDRESS_ENDPOINT_SUFFIX = "/retrieve_key";
	public static final String DEVICE_DELETE_KEY_ADDRESS_ENDPOINT_SUFFIX = "/delete_key";
	public static final String DEVICE_DEREGISTER_ADDRESS_ENDPOINT_SUFFIX = "/DeRegister";
	public static final String DEVICE_CHECK_DS_ADDRESS_ENDPOINT_SUFFIX = "/Check";
	public static final String DEVICE_UPDATE_ADDRESS_ENDPOINT_SUFFIX = "/Update";

	public static final String DEVICE_PROPERTIES_CONTENT_TYPE = "application/vnd.citrix.deviceproperties+xml";

	// AG Specific suffixes
	public static final String DEVICE_CHECK_AG_ADDRESS_SUFFIX = "/AGServices/device_check";

	// HTTP Headers
	public static final String DEVICE_UNIQUE_ID_HEADER_KEY = "X-Citrix-Device-Token";
	/**
	 * The gateway client sends this header with the device id from its constructor on both
	 * id-based checks.
	 */
	public static final String DEVICE_ID_HEADER_KEY = "X-Citrix-Device-ID";
	public static final String APP_ID_HEADER_KEY = "X-Citrix-AppID";
	public static final String APP_STATE_HEADER_KEY = "X-Citrix-App-State";
	/**
	 * Read from 200 responses only; when it is absent, the gateway client reports the device as
	 * OK.
	 */
	public static final String DEVICE_STATE_HEADER_KEY = "X-Citrix-Device-State";
	public static final String DEVICE_X_CITRIX_KMS_CREATE_HEADER_KEY = "X-Citrix-KMS-Create";
	/**
	 * The gateway client sends this header only on first launch, always paired with the value
	 * below.
	 */
	public static final String APP_FIRST_TIME_LAUNCH_HEADER_KEY = "X-Citrix-FTI";
	
	public static final String APP_FIRST_TIME_LAUNCH_HEADER_VALUE = "1";

	// Delimiters
	public static final String DEVICE_UNIQUE_ID_DELIMITER = ":";
	public static final String DEVICE_UNIQUE_ID_VERSION_PREFIX = "1";
	public static final String DEVICE_UNIQUE_ID_RECEIVER_PREFIX = "CitrixReceiver";
	public static final String ANDROID_MAGIC_ID = "9774d56d682e549c";
}
