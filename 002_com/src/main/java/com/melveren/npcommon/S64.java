package com.melveren.npcommon;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 (RFC 4648 alphabet, padded, no line breaks) of the protocol's text fields: certificate
 * requests, session ids, stored passwords. Decoding skips line breaks.
 */
public final class S64 {

	private S64() {
	}

	public static String encodeBytes(byte[] source) {
		return Base64.getEncoder().encodeToString(source);
	}

	public static byte[] decode(String s) {
		return Base64.getMimeDecoder().decode(s);
	}

	public static byte[] decode(byte[] source, int off, int len) {
		byte[] part = new byte[len];
		System.arraycopy(source, off, part, 0, len);
		return Base64.getMimeDecoder().decode(new String(part, StandardCharsets.US_ASCII));
	}
}
