/*
 * Client-side socket whose input is wrapped in a CtxClientConnectionStream; startReading, shutDown
 * and shutDownClientSide all forward to that stream, so getInputStream must be called before any
 * of them.
 */
package com.pelvaro.MAM.Android.AuthSSO.MITM;

import com.pelvaro.MAM.Android.AuthSSO.pkop.MITMLogger;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

public class CtxClientSocket extends CtxSocket {

	public final static String TAG = "MDX-MITM-ClientSockt";
	private static MITMLogger logger = MITMLogger.getLogger();
	public CtxClientConnectionStream in;

	CtxClientSocket(Socket socket, byte[] buffer, int length) {
		super(socket, buffer, length);		
	}
	CtxClientSocket(Socket socket) {
		super(socket, null, 0);		
	}

	@Override
	public InputStream getInputStream() throws IOException {

		in = new CtxClientConnectionStream(super.getInputStream());

		return in;
	}

	public void startReading(Socket serverSocket) {
		in.startReading(serverSocket);
	}
	public void shutDown() {
		in.shutDown();
	}
    public void shutDownClientSide() {
    	// The flag is set before closing so that a background read failing because of this close
    	// leaves the server socket open.
    	in.setClientOnly();
    	try {
			in.close();
		} catch (IOException e) {
			logger.e(TAG, "IOException", e);
		}
	}
	
}
