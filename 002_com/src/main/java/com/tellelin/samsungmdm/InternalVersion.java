/*
 * Maps the Knox API level to an SDK version string. Levels above 24 return "6.1", then the table
 * from Check.loadStandardSDKVersion is consulted, then three fixed fallbacks are tried, and any
 * other level returns "-99". An exception, or a missing Knox class (NoClassDefFoundError), returns
 * an empty string.
 */
package com.tellelin.samsungmdm;

import android.content.Context;

import com.samsung.android.knox.EnterpriseDeviceManager;

import java.util.Map;

public class InternalVersion {
	   
    private static final String STANDARD_SDK_VERSION_5_4_1 = "5.4.1";
    private static final String STANDARD_SDK_VERSION_5_5_1 = "5.5.1";
    private static final String STANDARD_SDK_VERSION_5_7_1 = "5.7.1";

	public static String getSdkVersion(Context context) {
		try {
            Map<Integer, String> map = Check.loadStandardSDKVersion();
            int apiLevel=EnterpriseDeviceManager.getAPILevel(); 
            if ( apiLevel > 24 ) {
                return "6.1";
            }

            if(map.containsKey(apiLevel)){
                return map.get(apiLevel);
            }else{
                if(apiLevel == 16){
                    return STANDARD_SDK_VERSION_5_4_1;
                }else if(apiLevel == 18){
                    return STANDARD_SDK_VERSION_5_5_1;
                }else if(apiLevel == 21){
                    return STANDARD_SDK_VERSION_5_7_1;
                }else{
                    return "-99";
                }

            }
        } catch (Exception | NoClassDefFoundError e) {
        	return "";
		}
	}
}
