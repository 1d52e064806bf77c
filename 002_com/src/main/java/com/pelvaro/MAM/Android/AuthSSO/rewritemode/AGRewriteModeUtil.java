/*
 * Wraps the rewrite-mode fetch and pulls the value of the first "SB:" line out of the returned
 * body.
 */
package com.pelvaro.MAM.Android.AuthSSO.rewritemode;

import android.content.Context;
import android.text.TextUtils;

import java.util.concurrent.CancellationException;

public class AGRewriteModeUtil {
	private static final String SB = "SB:";
	private static final String NEWLINE = "\\r?\\n";
	
	public static String getAGRewriteMode(String translatedurl, String userAgent, Context context) throws CancellationException {
		AGRewriteMode agMode = new AGRewriteMode(translatedurl, userAgent, context);
		String str = null;
		str = agMode.getRewriteMode();
		return str;
	}
	/**
	 * Splits on LF or CRLF and returns the rest of the first line starting with "SB:"; for
	 * "x\r\nSB:abc" this returns abc. Empty or null input, or no such line, gives null.
	 */
	public static String getSBPrefix(String body) {
		if (!TextUtils.isEmpty(body)) {
			String[] lines = body.split(NEWLINE);
			if (lines != null && lines.length > 0) {
				for (String line : lines) {
					if (line.startsWith(SB)) {
						return line.substring(SB.length());
					}
				}
			}
		}
		return null;
	}
}
