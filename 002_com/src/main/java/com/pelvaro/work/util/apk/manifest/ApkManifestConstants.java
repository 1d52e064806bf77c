/*
 * Holds names shared by APKManifestParser and ApplicationFilter. Element names are matched against
 * SAX local names ignoring case, and qualified attribute names are looked up by exact qName. The
 * delimiter joins a configuration attribute to its value, and the enums map configuration value
 * words to the integer codes the device reports.
 */
package com.pelvaro.work.util.apk.manifest;

public final class ApkManifestConstants {

	public static final String MANIFEST_USES_LIBRARY = "uses-library";
	public static final String MANIFEST_SUPPORTS_SCREENS = "supports-screens";
	public static final String MANIFEST_USES_FEATURE = "uses-feature";
	public static final String MANIFEST_USES_CONFIGURATION = "uses-configuration";

	// Attribute names with the android namespace prefix
	public static final String QNAME_ATTR_NAME = "android:name";
	public static final String QNAME_ATTR_REQUIRED = "android:required";
	public static final String QNAME_ATTR_GLESVERSION = "android:glEsVersion";
	public static final String QNAME_ATTR_TOUCHSCREEN = "android:reqTouchScreen";
	public static final String QNAME_ATTR_FIVEWAYNAV = "android:reqFiveWayNav";
	public static final String QNAME_ATTR_HARDKEYBOARD = "android:reqHardKeyboard";
	public static final String QNAME_ATTR_KEYBOARDTYPE = "android:reqKeyboardType";
	public static final String QNAME_ATTR_NAVIGATION = "android:reqNavigation";

	// Separates an attribute name from its value in configuration entries
	public static final String MANIFEST_ELE_DELIMITER = "|";

	/**
	 * Names are compared, ignoring case, with the text after the delimiter. For example, qwerty
	 * gives 2, which must equal ConfigurationInfo.reqKeyboardType exactly.
	 */
	public enum KeyBoardType {
		undefined(0),
		nokeys(1),
		qwerty(2),
		twelevekey(3);

		private int kbtype;

		KeyBoardType(int kbtype) {
			this.kbtype = kbtype;
		}

		public int getKbType() {
			return this.kbtype;
		}
	}

	/**
	 * Matched the same way, against ConfigurationInfo.reqNavigation; for example, dpad gives 2.
	 */
	public enum NavigationType {
		undefined(0),
		nonav(1),
		dpad(2),
		trackball(3),
		wheel(4);

		private int navtype;

		NavigationType(int navtype) {
			this.navtype = navtype;
		}

		public int getNavType() {
			return this.navtype;
		}
	}

	/**
	 * Matched the same way, against ConfigurationInfo.reqTouchScreen; for example, finger gives 3.
	 */
	public enum TouchScreenReq {
		undefined(0),
		notouch(1),
		stylus(2),
		finger(3);

		private int touch;

		TouchScreenReq(int touch) {
			this.touch = touch;
		}

		public int getTouchScreen() {
			return this.touch;
		}
	}
}
