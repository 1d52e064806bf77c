package com.pelvaro.work.vpnutils;

/**
 * Class to fullsslsdk library load
 * 
 */
public class SSLSDKLoader {
	/**
	 * The static block runs once, the first time this class is initialized, so touching the class
	 * is what loads the native library; if the library is missing it fails with
	 * UnsatisfiedLinkError.
	 */
	static
	{
	  System.loadLibrary("fullsslsdk");
	}
}
