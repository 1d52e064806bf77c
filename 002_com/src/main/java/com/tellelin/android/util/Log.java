package com.tellelin.android.util;

import com.pelvaro.work.log.Logger;

/**
 * Log wrapper that delegates to {@link Logger}
 * 
 */
public class Log {

    
	/**
     * Logs Errors
     * @param tag String tag appended to the error message, usually the calling class
     * @param msg the Message to be shown in the Log
     */
    public static final void e(String tag, String msg) {
    	// Every method here is static and passes tag and message to Logger unchanged.
    	// Constants.LOG_DEBUG and LOG_ERROR are not checked, so nothing is filtered.
    	Logger.e(tag, msg);
    }

    /**
     * Logs Debug messages
     * @param tag String tag appended to the error message, usually the calling class
     * @param msg the Message to be shown in the Log
     */
    public static final void d(String tag, String msg) {
    	Logger.d(tag, msg);
    }
    
    /**
     * Logs Warning messages
     * @param tag String tag appended to the error message, usually the calling class
     * @param msg the Message to be shown in the Log
     */
    public static final void w(String tag, String msg) {
    	Logger.w(tag, msg);
    }
    
    /**
     * Logs Info messages
     * @param tag String tag appended to the error message, usually the calling class
     * @param msg the Message to be shown in the Log
     */
    public static final void i(String tag, String msg) {
    	Logger.i(tag, msg);
    }
    
    /**
     * Logs Verbose messages
     * @param tag String tag appended to the error message, usually the calling class
     * @param msg the Message to be shown in the Log
     */
    public static void v(String tag, String msg) {
    	Logger.v(tag, msg);
	}
    
    /**
     * Logs Error including an Exception.
     * @param tag String tag appended to the error message, usually the calling class
     * @param msg the Message to be shown in the Log
     * @param tr Exception's message to be shown in the Log
     */
    public static void e(String tag, String msg, Exception tr) {
    	// Takes Exception rather than Throwable, so an Error cannot be logged through this
    	// overload.
    	Logger.e(tag, msg, tr);
    }
}
