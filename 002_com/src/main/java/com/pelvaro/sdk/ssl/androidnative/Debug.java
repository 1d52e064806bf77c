package com.pelvaro.sdk.ssl.androidnative;

import android.util.Log;

import java.util.Locale;

/**
 * SSL debugging support
 * 
 */
public class Debug {

	/**
	 * Log methods never check this flag themselves; callers test it before building costly
	 * messages.
	 */
	public static boolean isON = false;
	private static final String TAG = "CCK-JSSE";

	public static void logd(String msg) {
		Log.w(TAG, "[D]==> " + msg);
	}

	public static void logd(String fmt, Object... args) {
		Log.w(TAG, "[D]==> " + String.format(Locale.US, fmt, args));
	}

	public static void logw(String msg) {
		Log.w(TAG, "[W]==> " + msg);
	}

	public static void logw(String fmt, Object... args) {
		Log.w(TAG, "[W]==> " + String.format(Locale.US, fmt, args));
	}

	public static void loge(String msg) {
		Log.e(TAG, "[E]==> " + msg);
	}

	public static void loge(String fmt, Object... args) {
		Log.e(TAG, "[E]==> " + String.format(Locale.US, fmt, args));
	}

	public static void log(Exception e) {
		loge("%s: %s", e.getClass().getSimpleName(), e.getMessage());
	}

	// Returns a string containing each byte formatted with 2 hex digits.
	public static String prettyHexBytes(byte[] bytes) {
		return prettyHexBytes(bytes, 0, bytes.length);
	}

	// Returns a string containing each byte formatted with 2 hex digits.
	public static String prettyHexBytes(byte[] bytes, int offset, int count) {
		StringBuffer sb = new StringBuffer(2 * count);

		for (int i = 0; i < count; i++) {
			byte b = bytes[offset + i];
			// Masking with 0xf after the shift keeps negative bytes correct, e.g. -1 gives "FF";
			// {0x0A, -1} yields "[2|0AFF]".
			sb.append(hexs.charAt((b >> 4) & 0xf));
			sb.append(hexs.charAt(b & 0xf));
		}
		return "[" + count + "|" + sb.toString() + "]";
	}

	// Returns a stringified version of the buffer contents with \r and \n
	// sensibly escaped as "\r" and "\n".
	public static String sensiblyStringified(byte[] bytes, int offset, int count) {
		// Each byte adds one char, or two for \r and \n, so 2 * count covers the worst case.
		StringBuffer sb = new StringBuffer(2 * count);

		for (int i = 0; i < count; i++) {
			byte b = bytes[offset + i];
			if (b == '\r')
				sb.append("\\r");
			else if (b == '\n')
				sb.append("\\n");
			else
				sb.append((char) b);
		}
		return "\"" + sb.toString() + "\"";
	}

	private static String hexs = "0123456789ABCDEF";

	// Returns a string containing each byte formatted as an unsigned decimal value.
	public static String prettyDecBytes(byte[] bytes) {
		StringBuffer sb = new StringBuffer(3 * bytes.length);

		for (byte b : bytes) {
			// Masking with 0xff prints bytes unsigned, so {1, -1} yields "[2|1 255]" after trim
			// drops the last space; empty gives "[0|]".
			sb.append(b & 0xff);
			sb.append(' ');
		}
		return "[" + bytes.length + "|" + sb.toString().trim() + "]";
	}

};
