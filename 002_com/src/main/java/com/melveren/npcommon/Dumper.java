package com.melveren.npcommon;

/**
 * Hex dump of packet bytes for the logs: 16 bytes a line, the offset, the bytes in hex and their
 * printable characters ('.' for the others). Null data dumps as "null".
 */
public class Dumper {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	public static StringBuffer dump(StringBuffer buffer, byte[] data) {
		if (data == null) {
			buffer.append("null");
			return buffer;
		}
		for (int line = 0; line < data.length; line += 16) {
			buffer.append('\n');
			String offset = Integer.toHexString(line);
			for (int i = offset.length(); i < 4; i++)
				buffer.append('0');
			buffer.append(offset).append(": ");
			for (int i = line; i < line + 16; i++) {
				if (i < data.length) {
					buffer.append(HEX[(data[i] >> 4) & 0x0f]).append(HEX[data[i] & 0x0f]).append(' ');
				} else {
					buffer.append("   ");
				}
			}
			buffer.append(' ');
			for (int i = line; i < line + 16 && i < data.length; i++) {
				char c = (char) (data[i] & 0xff);
				buffer.append(c >= 0x20 && c < 0x7f ? c : '.');
			}
		}
		return buffer;
	}

	public static String dump(byte[] data) {
		return dump(new StringBuffer(), data).toString();
	}
}
