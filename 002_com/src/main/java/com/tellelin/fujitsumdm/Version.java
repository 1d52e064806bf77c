package com.tellelin.fujitsumdm;

import android.content.Context;

public class Version {
	
	/**
	 * Looks at the build number written by the FMDM API to identify the version number.
	 * @param context
	 * @return the version as "major.minor"
	 */
	public static String getSdkVersion(Context context) {
		
		// build is set only by the permission-test reply, so before a successful init this returns
		// "1.0". Example: characters '2' and '3' at indexes 7 and 8 give "2.3".
		if (Manager.build == null || Manager.build.length() < 9) {
			// no usable build number, assume V1
			return "1.0";
		}
		else {
			// the version digits are the 8th and 9th characters of the build number
			return Manager.build.charAt(7) + "." + Manager.build.charAt(8);
		}
	}
}
