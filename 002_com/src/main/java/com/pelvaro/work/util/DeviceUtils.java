/*
 * Answers device questions for the app: the local IPv4 address as bytes or dotted text, whether
 * manufacturer plus model match a comma-separated exclusion list, whether the OS release lies
 * within a minimum or maximum version, and whether the tablet resource flag is set.
 * getLocalIPAddress formats the bytes from getDeviceIp and falls back to the loopback address when
 * the interface scan fails. Both platform checks use getVersionValue to turn a dotted version into
 * three integers, and both answer true when either version fails to parse.
 */
package com.pelvaro.work.util;

import android.os.Build;

import com.pelvaro.work.log.Logger;
import com.tellelin.R;
import com.tellelin.monitor.Monitor;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.regex.Pattern;

public class DeviceUtils {
	private static final String LoopbackAddress = "127.0.0.1";
	/**
	 * Every non-loopback IPv4 address overwrites the buffer, so the last one found wins. If none
	 * exists, four zero bytes are returned. The result is null only when listing interfaces throws
	 * SocketException.
	 */
	public static byte[] getDeviceIp() {
		byte[] bDeviceIp = new byte[4];
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
						byte[] bAddress = inetAddress.getAddress();
						System.arraycopy(bAddress, 0, bDeviceIp, 0, 4);
					}
				}
			}
		} catch (SocketException ex) {
			ex.printStackTrace();
			bDeviceIp = null;
		}
		return bDeviceIp;
	}

	public static String getLocalIPAddress() {
		String strLocalIpAddress = "";
		byte[] bDeviceIP = getDeviceIp();
		if (bDeviceIP != null) {
			int i = 4;
			for (byte b : bDeviceIP) {
				// Masking with 0xFF turns a signed byte such as -64 into 192. The countdown adds a
				// dot after the first three octets only.
				strLocalIpAddress = strLocalIpAddress + (b & 0xFF);
				--i;
				if (i > 0) {
					strLocalIpAddress = strLocalIpAddress + ".";
				}
			}
		} else {
			strLocalIpAddress = LoopbackAddress;
			Logger.e("getLocalIPAddress", "Unable to get IP address returning loopback address");
		}
		return strLocalIpAddress;
	}

	/**
	 * Both strings are lower-cased and stripped of whitespace, so a list entry "Samsung SM-T"
	 * matches manufacturer "samsung" plus model "SM-T..." as "samsungsm-t". Each non-empty entry
	 * is tested as a substring, and the first hit returns true.
	 */
	public static boolean IsDeviceInExcludedList(String strDeviceList) {

		String deviceName = new String(Build.MANUFACTURER + Build.MODEL);
		deviceName = deviceName.toLowerCase(Locale.getDefault());
		deviceName = deviceName.replaceAll("\\s", "");

		boolean anyRestiction = false;
		strDeviceList = strDeviceList.toLowerCase(Locale.getDefault());
		strDeviceList = strDeviceList.replaceAll("\\s", "");

		Pattern DEVICE_REG = Pattern.compile(",", Pattern.LITERAL);
		String[] gestures = DEVICE_REG.split(strDeviceList);
		/** Parsing the string device list **/
		for (int i = 0; i < gestures.length; i++) {
			if (gestures[i].trim().length() > 0) {
				if (deviceName.contains(gestures[i].trim())) {
					anyRestiction = true;
					break;
				}
			}
		}
		return anyRestiction;
	}

	// Splits on a literal '.'
	private static final Pattern VERSION_PATTERN = Pattern.compile(".",
			Pattern.LITERAL);

	/**
	 * Returns true when the OS release is at or above strVersion, comparing major, then minor,
	 * then patch. For a minimum of "4.4" against OS "4.4.2", [4,4,0] is compared with [4,4,2], and
	 * patch 0 < 2 gives true.
	 */
	public static boolean CheckMinPlaformSupported(String strVersion) {
		String strOSVersion = Build.VERSION.RELEASE;
		int[] minVersionParts = null;
		int[] osVersionParts = null;
		try {
			minVersionParts = getVersionValue(strVersion);
			osVersionParts = getVersionValue(strOSVersion);
		} catch (NumberFormatException nfe) {
			// An unparseable version on either side counts as supported.
			return true;
		}
		if (minVersionParts[0] < osVersionParts[0]) {
			return true;
		}
		if (minVersionParts[0] > osVersionParts[0]) {
			return false;
		}
		if (minVersionParts[0] == osVersionParts[0]) {
			if (minVersionParts[1] < osVersionParts[1]) {
				return true;
			} else if (minVersionParts[1] > osVersionParts[1]) {
				return false;
			}

			if (minVersionParts[1] == osVersionParts[1]) {
				if (minVersionParts[2] < osVersionParts[2]) {
					return true;
				} else if (minVersionParts[2] > osVersionParts[2]) {
					return false;
				}
				if (minVersionParts[2] == osVersionParts[2]) {
					return true;
				}
			}
		}
		return true;
	}

	/**
	 * Mirrors the minimum check: returns true when the OS release is at or below strVersion, and
	 * equal versions pass.
	 */
	public static boolean CheckMaxPlatformSupported(String strVersion) {
		String strOSVersion = Build.VERSION.RELEASE;
		int[] maxVersionParts = null;
		int[] osVersionParts = null;
		try {
			maxVersionParts = getVersionValue(strVersion);
			osVersionParts = getVersionValue(strOSVersion);
		} catch (NumberFormatException nfe) {
			return true;
		}

		if (maxVersionParts[0] < osVersionParts[0]) {
			return false;
		}
		if (maxVersionParts[0] > osVersionParts[0]) {
			return true;
		}
		if (maxVersionParts[0] == osVersionParts[0]) {
			if (maxVersionParts[1] < osVersionParts[1]) {
				return false;
			} else if (maxVersionParts[1] > osVersionParts[1]) {
				return true;
			}

			if (maxVersionParts[1] == osVersionParts[1]) {
				if (maxVersionParts[2] < osVersionParts[2]) {
					return false;
				} else if (maxVersionParts[2] > osVersionParts[2]) {
					return true;
				} 
				if (maxVersionParts[2] == osVersionParts[2]) {
					return true;
				}
			}
		}
		return true;
	}

	private static int[] getVersionValue(String strVersion)
			throws NumberFormatException {
		int[] intArray = new int[3];
		String[] strVersionArray = VERSION_PATTERN.split(strVersion);

		for (int i = 0; i < strVersionArray.length && i < 3; i++) {
			// A non-numeric part, such as the "4W" in "4.4W", makes Integer.valueOf throw
			// NumberFormatException to the caller.
			intArray[i] = Integer.valueOf(strVersionArray[i]);

		}
		return intArray;
	}
	
	public static boolean isTablet() {
		// Reads the is_tablet boolean resource through the application context obtained from
		// Monitor.
		if (Monitor.getAppContext().getResources().getBoolean(R.bool.is_tablet)) {
			return true;			
		}
		return false;		
	}
}
