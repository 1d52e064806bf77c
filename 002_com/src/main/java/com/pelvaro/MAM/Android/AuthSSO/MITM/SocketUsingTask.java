/*
 * Base for socket-owning tasks whose futures close the socket when cancelled. Subclasses register
 * the socket with setSocket before cancellation can reach it.
 */
package com.pelvaro.MAM.Android.AuthSSO.MITM;

import android.util.Log;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableFuture;

public abstract class SocketUsingTask<T> implements CancellableTask<T> {
	
	Socket socket;
	
	@Override
	public RunnableFuture<T> newTask() {
		return new FutureTask<T>(this) {
			/**
			 * Closes the task's socket before cancelling the future
			 */
			@Override
			public boolean cancel(boolean mayInterruptIfRunning) {
				// The socket is closed before the future is cancelled, because interrupting a
				// thread does not unblock a blocking socket read, while closing the socket does.
				SocketUsingTask.this.cancel();
				return super.cancel(mayInterruptIfRunning);
			}
		};
	}
	

	public void setSocket(Socket socket) {
		this.socket = socket;
	}


	public void cancel() {
		try {
			if (socket != null) socket.close();
		} catch (IOException e) {
			Log.e("MDX-MITM-SocketTask", "IOEXception", e);
		}
	}

}
