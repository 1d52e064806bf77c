/*
 * Replays bytes already held in a buffer and then reads from the wrapped stream; a single call
 * never mixes bytes from both sources.
 */
package com.pelvaro.MAM.Android.AuthSSO.MITM;

import java.io.IOException;
import java.io.InputStream;

public class CtxServerConnectionStream extends NetworkInputStream {

	byte[] buffer;
	int buflen;
	int offset;
	InputStream input;
	
	public CtxServerConnectionStream (byte[] b, int l, InputStream in) {
		super (in);
		buffer = b;
		buflen = l;
		offset = 0;
		input = in;
	}	

	public int read(byte b[], int off, int len)
			throws IOException {

		// The strict comparison sends the case where exactly len bytes remain to the next branch;
		// for example, buflen 10, offset 4 and len 6 copy 6 bytes there and set offset to 10.
		if (buflen - offset > len) {
			System.arraycopy(buffer, offset, b, off, len);
			offset = offset + len;
			return len;
		}
		else
		if (buflen - offset > 0) {				
			int remainder = buflen - offset;
			System.arraycopy(buffer, offset, b, off, buflen - offset);
			offset = buflen;
			return remainder;				
		}
		else
			return super.read (b, off, len);				

	}
	
	
}
