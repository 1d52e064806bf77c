package com.melveren.npcommon.strongid;

/**
 * Base32 of the strong ids (RFC 4648 alphabet in lower case, no padding): 5 bytes give 8
 * characters, 10 bytes give 16. Decoding takes either case.
 */
public final class Base32 {

	private static final char[] ALPHABET = "abcdefghijklmnopqrstuvwxyz234567".toCharArray();

	private Base32() {
	}

	public static String encode(final byte[] data) {
		StringBuilder out = new StringBuilder((data.length * 8 + 4) / 5);
		int buffer = 0;
		int bits = 0;
		for (byte b : data) {
			buffer = (buffer << 8) | (b & 0xff);
			bits += 8;
			while (bits >= 5) {
				out.append(ALPHABET[(buffer >> (bits - 5)) & 0x1f]);
				bits -= 5;
			}
		}
		if (bits > 0) {
			out.append(ALPHABET[(buffer << (5 - bits)) & 0x1f]);
		}
		return out.toString();
	}

	public static byte[] decode(final String data) {
		return decode(data.toCharArray());
	}

	/**
	 * @throws IllegalArgumentException on a character outside the alphabet
	 */
	public static byte[] decode(final char[] data) {
		byte[] out = new byte[data.length * 5 / 8];
		int buffer = 0;
		int bits = 0;
		int pos = 0;
		for (char c : data) {
			int value;
			if (c >= 'a' && c <= 'z') {
				value = c - 'a';
			} else if (c >= 'A' && c <= 'Z') {
				value = c - 'A';
			} else if (c >= '2' && c <= '7') {
				value = c - '2' + 26;
			} else {
				throw new IllegalArgumentException("Not a base32 character: " + c);
			}
			buffer = (buffer << 5) | value;
			bits += 5;
			if (bits >= 8) {
				if (pos < out.length) {
					out[pos++] = (byte) (buffer >> (bits - 8));
				}
				bits -= 8;
			}
		}
		return out;
	}
}
