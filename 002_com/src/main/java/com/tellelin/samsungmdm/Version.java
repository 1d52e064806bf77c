package com.tellelin.samsungmdm;

import android.content.Context;

import com.pelvaro.work.log.Logger;
import com.samsung.android.knox.EnterpriseDeviceManager;

/**
 * The version of the Samsung MDM API and of KNOX supported on the current platform.
 */
public class Version {

	/**
	 * The lowest version of the Samsung MDM API
	 */
	 public static final double STANDARD_SDK_VERSION_BASE = 4.0;

	/**
	 * The lowest KNOX version code
	 */
	public static final int KNOX_VERSION_CODE_BASE = 6;

	public static final String STANDARD_SDK_VERSION_5_3 = "5.3";
	public static final String STANDARD_SDK_VERSION_5_4 = "5.4";
	public static final String STANDARD_SDK_VERSION_5_5 = "5.5";
	public static final String STANDARD_SDK_VERSION_5_6 = "5.6";
	public static final String STANDARD_SDK_VERSION_5_7 = "5.7";
	public static final String STANDARD_SDK_VERSION_5_8 = "5.8";
	public static final String STANDARD_SDK_VERSION_5_9 = "5.9";
	public static final String STANDARD_SDK_VERSION_6_0 = "6.0";
	public static final String STANDARD_SDK_VERSION_6_1 = "6.1";
	private static Logger logger = Logger.getLogger("samsungmdm.Version");
	private static boolean test = false;
	private static String testKnoxVersion = null;

	/**
	 * Package-private hooks that let tests replace the device lookup in getKnoxVersionString.
	 */
	static void setTest(boolean t) {
		test = t;
	}

	static void setTestKnoxVersion(String v){
		testKnoxVersion = v;
	}

	// true if the MDM firewall API can be loaded and an API level is reported
	private static boolean mdmCanRead(Context context) {
		try {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
				EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
				Class.forName("com.samsung.android.knox.net.firewall.Firewall");
			} else {
				Class.forName("android.app.enterprise.FirewallPolicy");
			}
		} catch (ClassNotFoundException | NoClassDefFoundError e) {
			return false;
		}
		return getKnoxAPILevel(context) != KNOX_ENTERPRISE_SDK_VERSION_NONE;
	}

	// probes for classes of successive versions; returns the last version whose class was found
	private static int testVersion(Context context){
		int foundVersion = KNOX_ENTERPRISE_SDK_VERSION_NONE;

		// try EdmManager and get esdk api version
		try {
			// On API 26 and above the Knox classes live under com.samsung.android.knox; older
			// builds use the android.app.enterprise and com.sec.enterprise names.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
				// Calling getInstance is itself the probe: without the Knox library it throws
				// NoClassDefFoundError, which the catch below turns into the NONE result.
				EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
			} else {
				Class.forName("android.app.enterprise.EnterpriseDeviceManager");
			}
			// Each probe raises foundVersion only after its class loads. The first missing class jumps to the
			// catch, leaving foundVersion at the last step that passed, so the probes must stay in ascending
			// version order.
			foundVersion = KNOX_VERSION_CODE_BASE;

			// test features in later versions

			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
				Class.forName("com.samsung.android.knox.bluetooth.BluetoothControlInfo");
			} else {
				Class.forName("android.app.enterprise.BluetoothControlInfo");
			}
			foundVersion = KNOX_VERSION_CODE_2_3;

			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
				Class.forName("com.samsung.android.knox.application.AppControlInfo");
			} else {
				Class.forName("android.app.enterprise.AppControlInfo");
			}
			foundVersion = KNOX_VERSION_CODE_2_4;

			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
				Class.forName("com.samsung.android.knox.ControlInfo");
			} else {
				Class.forName("android.app.enterprise.ControlInfo");
			}
			foundVersion = KNOX_VERSION_CODE_2_4_1;

			// firewall
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
				Class.forName("com.samsung.android.knox.net.firewall.Firewall");
			} else {
				Class.forName("android.app.enterprise.FirewallPolicy");
			}
			foundVersion = KNOX_VERSION_CODE_2_5;

			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
				Class.forName("com.samsung.android.knox.restriction.SPDControlPolicy");
			} else {
				Class.forName("com.sec.enterprise.spd.SPDControlPolicy");
			}
			foundVersion = KNOX_VERSION_CODE_2_6;

			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
				Class.forName("com.samsung.android.knox.container.AuthenticationConfig$AuthenticationRequestKeys");
			} else {
				Class.forName("com.sec.enterprise.identity.AuthenticationConfig$AuthenticationRequestKeys");
			}
			foundVersion = KNOX_VERSION_CODE_2_9;
		} catch (ClassNotFoundException | NoClassDefFoundError e) {
			// foundVersion is unchanged
		}

		return foundVersion;
	}

	private static int testVersionKnox() {
		int foundVersion = KNOX_ENTERPRISE_SDK_VERSION_NONE;

		// try EdmManager and get knox api version
		try {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
					Class.forName("com.samsung.android.knox.EnterpriseDeviceManager");
				} else {
					Class.forName("com.sec.enterprise.knox.EnterpriseKnoxManager");
				}
				foundVersion = KNOX_VERSION_CODE_BASE;


				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
					Class.forName("com.samsung.android.knox.container.KnoxContainerManager");
				} else {
					Class.forName("com.sec.enterprise.knox.container.KnoxContainerManager");
				}
				foundVersion = KNOX_VERSION_CODE_2_3;
            

		} catch (ClassNotFoundException e) {
		}

		return foundVersion;
	}


	/**
	 * Get the Version of the SDK supported on the current platform
	 *
	 * @return a String representing the supported version
	 */
	public static String getSdkVersion(Context context){
		if (mdmCanRead(context)) {
			return InternalVersion.getSdkVersion(context);
		} else {
			// Reached only when no API level can be read. Any code without a case, including NONE
			// (-99), yields an empty string.
			switch (testVersion(context)) {
				case KNOX_VERSION_CODE_BASE:
					return "1";
				case KNOX_VERSION_CODE_2_3:
					return STANDARD_SDK_VERSION_5_3;
				case KNOX_VERSION_CODE_2_4:
					return STANDARD_SDK_VERSION_5_4;
				case KNOX_VERSION_CODE_2_4_1:
					return "5.4.1";
				case KNOX_VERSION_CODE_2_5:
					return STANDARD_SDK_VERSION_5_5;
				case KNOX_VERSION_CODE_2_5_1:
					return "5.5.1";
				case KNOX_VERSION_CODE_2_6:
					return STANDARD_SDK_VERSION_5_6;
				case KNOX_VERSION_CODE_2_7:
					return STANDARD_SDK_VERSION_5_7;
				case KNOX_VERSION_CODE_2_7_1:
					return "5.7.1";
				case KNOX_VERSION_CODE_2_8:
					return STANDARD_SDK_VERSION_5_8;
				case KNOX_VERSION_CODE_2_9:
					return STANDARD_SDK_VERSION_5_9;
				default:
					return "";
			}
		}
	}

	/**
	 * Get the Version of the SDK supported on the current platform
	 *
	 * @return an int representing the supported version
	 */
	public static int getSdkVersionInt(Context context){
		if (mdmCanRead(context)) {
			return getKnoxAPILevel(context);
		} else {
			return testVersion(context);
		}
	}

	// true if the KNOX manager class can be loaded and a KNOX version is reported
	private static boolean knoxCanRead(Context context) {
		try {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
				EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
				Class.forName("com.samsung.android.knox.EnterpriseDeviceManager");
			} else {
				Class.forName("com.sec.enterprise.knox.EnterpriseKnoxManager");
			}
		} catch (ClassNotFoundException | NoClassDefFoundError e) {
			return false;
		}
		return InternalKnoxVersion.getKnoxVersionString(context) != KNOX_VERSION_CODE_NONE;
	}

	/**
	 * Get the level of the KNOX API supported on the current platform
	 *
	 * @return an int representing the supported level of knox
	 */
	public static int getKnoxVersionInt(Context context){
		if (knoxCanRead(context)) {
			return getKnoxAPILevel(context);
		} else {
			return testVersionKnox();
		}
	}

	public static String getKnoxVersion(Context context){
		if (knoxCanRead(context)) {
			return InternalKnoxVersion.getKnoxVersionString(context);
		} else {
			int knoxVersionCode = testVersionKnox();
			String knoxVersion;
			switch (knoxVersionCode) {
				case KNOX_VERSION_CODE_BASE:
					// These strings match the int codes that testVersionKnox returns: 6 for BASE
					// and 14 for 2_3.
					knoxVersion = "6";
					break;
				case KNOX_VERSION_CODE_2_3:
					knoxVersion = "14";
					break;
				default:
					knoxVersion = "";
					break;
			}
			return knoxVersion;
		}
	}

	public static String getKnoxVersionString(final Context context) {
		// The test hook takes priority over the device and returns testKnoxVersion as set, which
		// is null until setTestKnoxVersion is called.
		if (test){
			return testKnoxVersion;
		} else if (knoxCanRead(context)) {
			return InternalKnoxVersion.getKnoxVersionString(context);
		} else {
			return KNOX_VERSION_CODE_NONE;
		}
	}

	/**
	 * Get the Version of KNOX API supported on the current platform
	 *
	 * @return an int representing the supported version of knox
	 */
	public static int getKnoxAPILevel(final Context context){
		try {
			// Without the Samsung library this call fails to link, and the device is reported as
			// having no API level (-99).
			return EnterpriseDeviceManager.getAPILevel();
		} catch (java.lang.NoClassDefFoundError e) {
			logger.d("Caught exception: " + e.getMessage() + " \nMust be a non-Samsung device.");
			return KNOX_ENTERPRISE_SDK_VERSION_NONE;
		}
	}

	/**
	 * -99 is the shared "not available" sentinel, both as an int and as the string "-99". Callers
	 * compare against these constants, so they must stay in step.
	 */
	public static final int KNOX_ENTERPRISE_SDK_VERSION_NONE = -99;
	public static final String KNOX_VERSION_CODE_NONE = "-99";
	public static final int ENTERPRISE_SDK_VERSION_NONE = -99;
	/**
	 * Releases 1 through 4 map to -1 through 4, and release 5 maps to 7. The 2.x codes below build
	 * on that 7.
	 */
	public static final int ENTERPRISE_SDK_VERSION_1 = -1;
	public static final int ENTERPRISE_SDK_VERSION_2 = 0;
	public static final int ENTERPRISE_SDK_VERSION_2_1 = 1;
	public static final int ENTERPRISE_SDK_VERSION_2_2 = 2;
	public static final int ENTERPRISE_SDK_VERSION_3 = 3;
	public static final int ENTERPRISE_SDK_VERSION_4 = 4;
	public static final int ENTERPRISE_SDK_VERSION_5 = 7;

	public static final String KNOX_SDK_VERSION_2_3 = "2.3";
	public static final String KNOX_SDK_VERSION_2_4 = "2.4";
	public static final String KNOX_SDK_VERSION_2_4_1 = "2.4.1";
	public static final String KNOX_SDK_VERSION_2_5 = "2.5";
	public static final String KNOX_SDK_VERSION_2_5_1 = "2.5.1";
	public static final String KNOX_SDK_VERSION_2_6 = "2.6";
	public static final String KNOX_SDK_VERSION_2_7 = "2.7";
	public static final String KNOX_SDK_VERSION_2_7_1 = "2.7.1";
	public static final String KNOX_SDK_VERSION_2_8 = "2.8";
	public static final String KNOX_SDK_VERSION_2_9 = "2.9";
	public static final String KNOX_SDK_VERSION_3_0 = "3.0";
	public static final String KNOX_SDK_VERSION_BASE = "1.0";
	public static final String KNOX_SDK_VERSION_3_ABOVE = "3.1" ;


	/**
	 * Codes from here on are derived from ENTERPRISE_SDK_VERSION_5 (7): 2.3 is 14, 2.4 is 15, and
	 * so on up to 2.9 at 23, 3 at 24 and 3_ABOVE at 25. They are ordered and never collide with
	 * KNOX_VERSION_CODE_BASE (6), so they can share one switch.
	 */
	public static final int KNOX_VERSION_CODE_2_3 = ENTERPRISE_SDK_VERSION_5 * 2;
	public static final int KNOX_VERSION_CODE_2_4 = ENTERPRISE_SDK_VERSION_5 * 2 + 1;
	public static final int KNOX_VERSION_CODE_2_4_1 = ENTERPRISE_SDK_VERSION_5 * 2 + 2;
	public static final int KNOX_VERSION_CODE_2_5 = ENTERPRISE_SDK_VERSION_5 * 2 + 3;
	public static final int KNOX_VERSION_CODE_2_5_1 = ENTERPRISE_SDK_VERSION_5 * 2 + 4;
	public static final int KNOX_VERSION_CODE_2_6 = ENTERPRISE_SDK_VERSION_5 * 2 + 5;
	public static final int KNOX_VERSION_CODE_2_7 = ENTERPRISE_SDK_VERSION_5 * 2 + 6;
	public static final int KNOX_VERSION_CODE_2_7_1 = ENTERPRISE_SDK_VERSION_5 * 2 + 7;
	public static final int KNOX_VERSION_CODE_2_8 = ENTERPRISE_SDK_VERSION_5 * 2 + 8;
	public static final int KNOX_VERSION_CODE_2_9 = ENTERPRISE_SDK_VERSION_5 * 2 + 9;
	public static final int KNOX_VERSION_CODE_3 = ENTERPRISE_SDK_VERSION_5 * 2 + 10;
	public static final int KNOX_VERSION_CODE_3_ABOVE = ENTERPRISE_SDK_VERSION_5 * 2 + 11;
}
