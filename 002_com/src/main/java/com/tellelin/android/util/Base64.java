package com.tellelin.android.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Base64 of the agent's certificates and digests: standard alphabet, padded, one line. Decoding
 * skips line breaks and spaces; text that is not Base64 throws IOException.
 */
public class Base64 {

	public static String encodeBytes(byte[] source) {
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}

	public static byte[] decode(String s) throws IOException {
		try {
			return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			throw new IOException("not Base64", e);
		}
	}

	/** A byte form of decode(String): not Base64 gives an IllegalArgumentException. */
	public static byte[] decode(byte[] source) {
		return android.util.Base64.decode(source, android.util.Base64.DEFAULT);
	}

	/**
	 * Returns the Base64 of a file's content, or null when the file cannot be read.
	 */
	public static String encodeFromFile(String filename) {
		File file = new File(filename);
		byte[] content = new byte[(int) file.length()];
		try (InputStream in = new FileInputStream(file)) {
			int off = 0;
			int n;
			while (off < content.length && (n = in.read(content, off, content.length - off)) > 0) {
				off += n;
			}
			return encodeBytes(content);
		} catch (IOException e) {
			return null;
		}
	}
}
