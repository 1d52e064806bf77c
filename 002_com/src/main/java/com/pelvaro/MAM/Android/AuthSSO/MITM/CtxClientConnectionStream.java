/*
 * Lets a single byte be read from the wrapped stream on a shared pool thread and handed to the
 * next read call. startReading submits a Worker that reads through this same stream; the next
 * read(byte[], int, int) waits on that future and returns its byte, and only later calls fall
 * through to the parent stream. A read failure in the worker closes the paired server socket
 * unless setClientOnly was called, then reaches the caller as an IOException.
 */
package com.pelvaro.MAM.Android.AuthSSO.MITM;

import com.pelvaro.MAM.Android.AuthSSO.pkop.MITMLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class CtxClientConnectionStream extends NetworkInputStream {

	public final static String TAG = "MDX-MITM-ClientConStrm";
	private static MITMLogger logger = MITMLogger.getLogger();
	/**
	 * Static pool shared by every instance, so at most 100 background reads run at once across all
	 * streams.
	 */
	private static ExecutorService exec = Executors.newFixedThreadPool(100);
	Future<Integer> readFuture = null;
	boolean clientOnly = false;

	public CtxClientConnectionStream(InputStream in) {
		super(in);
	}

	@Override
	public int read(byte b[], int off, int len) throws IOException, IndexOutOfBoundsException {
		if (readFuture != null) {
			try {
				// Blocks until the worker's byte arrives and returns at most one byte whatever len
				// is: a pending value of 65 with off 4 stores 65 in b[4] and returns 1.
				int ret = readFuture.get();
				this.shutDown();
				readFuture = null;
				if (ret == -1) {
					return -1;
				} else {
					b[off] = (byte) ret;
					return 1;
				}
			} catch (InterruptedException e) {
				logger.e(TAG, "Interrupted Exception",e);
				Thread.currentThread().interrupt();
				throw new InterruptedIOException("Interrupted while waiting for read");
			} catch (ExecutionException e) {
				throw new IOException("");
			}
		}
		return super.read(b, off, len);
	}

	public void startReading(Socket serverSocket) {
		readFuture = exec.submit(new Worker(this, serverSocket));
	}

	public void shutDown() {
		if (readFuture != null) {
			readFuture.cancel(true);
		}
	}

	public void setClientOnly() {
		clientOnly = true;
	}

	class Worker implements Callable<Integer> {
		InputStream input;
		Socket serverSocket;

		public Worker(InputStream input, Socket serverSocket) {
			this.input = input;
			this.serverSocket = serverSocket;
		}

		@Override
		public Integer call() throws Exception {

			try {
				return input.read();
			} catch (IOException e) {
				logger.d(TAG, "App closed connection source port:"
						+ serverSocket.getPort() + "proxy port:"
						+ serverSocket.getLocalPort() + "exception:", e);
				try {
					if (!clientOnly) {
						serverSocket.close();
					}
				} catch (Exception e1) {
				}
				throw e;
			}

		}
	}

}
