/*
 * Binds to a service component in a given package and sends it install and sign-in requests as
 * Messenger messages, blocking the caller until a reply arrives or four seconds pass. The static
 * methods share one RPCConnection, which starts and binds the service and then waits on its own
 * monitor until onServiceConnected stores the Messenger and calls notify. Each request builds an
 * RPC with its own HandlerThread, whose RPCHandler takes the reply and wakes the waiting sender.
 * close unbinds and swaps in a fresh connection, and -1 means no connection or no reply.
 */
package com.pelvaro.xmhl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import java.util.Map;

/**
 * Interface to XMHL Secure Hub
 *
 */
public class SecureRPC {

	private static final String TAG = "XMHL:SecureRPC";

	// helper
	private static void updateInstallTimeStamp(String appId) {
	    Map<String, Long> installTSMap = Info.getInstance().getPackageInstallTimestampMap();
	    // Stores the current time in the shared Info map under the given key, replacing any
	    // earlier entry for it.
	    installTSMap.put(appId, System.currentTimeMillis());
	}

	// helper class
	private static class RPCConnection implements ServiceConnection {

		private Context context = null;
		private Messenger messenger = null;
		private static final String CLASS = "com.pelvaro.xmhl.SecureService";
		/**
		 * Static, so it is shared by every RPCConnection, including the one made by close; it is
		 * set when a bind is still pending after open gives up waiting.
		 */
		private static boolean connecting = false;

		public synchronized boolean open(Context ctx, String pkg) {

			// While an earlier bind is pending, open fails at once instead of binding again; only
			// onServiceConnected or close clears the flag.
			if (connecting) {
				Log.w(TAG, "Service connection still in progress (multiple attempts)");
				return false;
			}

			context = ctx;

			if (messenger != null) {
				Log.i(TAG, "RPCConnection is open");
				return true;
			}

			// startService returns null when no such service component exists, so nothing is
			// bound.
			if (ctx.startService(makeIntent(pkg)) == null) {
				return false;
			}

			if (!ctx.bindService(makeIntent(pkg), this, Context.BIND_AUTO_CREATE)) {
				return false;
			}

			// wait releases this monitor so the synchronized onServiceConnected callback,
			// delivered on the main thread, can run and call notify. Waiting on the main thread
			// would block that callback, so open returns false there and leaves connecting set.
			if (!isMainThread()) {

				Log.d(TAG, "Waiting for connection (4 seconds max)");

				try {
					wait(4000);
				} catch (Exception e) {
				}

			} else {
				Log.w(TAG, "Can't wait for connection from main thread: IGNORE this if the environment is not MWE v1 enabled.");
			}

			if (messenger == null) {
				connecting = true;
				return false;
			}

			Log.i(TAG, "RPCConnection is open");
			return true;
		}

		public synchronized void close(Context ctx) {
			ctx.unbindService(this);
			connecting = false;
		}

		@Override
		public synchronized void onServiceConnected(ComponentName name, IBinder service) {
			messenger = new Messenger(service);
			connecting = false;
			notify();
		}

		@Override
		public synchronized void onServiceDisconnected(ComponentName name) {
			Log.d(TAG, "Disconnected from service");
			messenger = null;
		}

		private synchronized int installApp(String appId, String appName) {

			if (messenger != null) {
				return new RPC(messenger).installApp(appId, appName);
			}

			return -1;
		}

		private synchronized int signInToSecureHub() {

			int result = -1;

			if (messenger != null) {
				result = new RPC(messenger).signInToSecureHub();
			} else {
				Log.w(TAG, "Can't sign-in before connected");
			}

			return result;
		}

		private Intent makeIntent(String pkg) {
			Intent boundIntent = new Intent();
			boundIntent.setComponent(new ComponentName(pkg, CLASS));
			return boundIntent;
		}

		private boolean isMainThread() {
			return Looper.myLooper() == Looper.getMainLooper();
		}
	}

	private static RPCConnection conn = new RPCConnection();

	protected static synchronized int installApp(Context ctx, String pkg, String appId, String appName) {

		// The timestamp is stored before connecting, so it is kept even when the call returns -1.
		updateInstallTimeStamp(appName);
		if (conn.open(ctx, pkg)) {
			return conn.installApp(appId, appName);
		}

		return -1;
	}

	protected static synchronized int signInToSecureHub(Context ctx, String pkg) {

		if (conn.open(ctx, pkg)) {
			return conn.signInToSecureHub();
		}

		return -1;
	}

	public static synchronized void close(Context ctx) {
		conn.close(ctx);
		// A fresh instance starts with a null messenger, so the next call starts and binds again.
		conn = new RPCConnection();
	}

	// helper class
	private static class RPC {

		Messenger messenger;
		HandlerThread thread;
		RPCHandler handler;

		private static final int CallInstallApp = 0;
		private static final int CallSignInToSecureHub = 1;

		public RPC(Messenger m) {
			messenger = m;
			thread = new HandlerThread("RPC");
			thread.start();
			// The reply is handled on this thread, not the caller's, because transact holds the
			// handler's monitor while it waits. handleMessage can only take that monitor while
			// wait has released it.
			handler = new RPCHandler(thread.getLooper());
		}

		public int installApp(String appId, String appName) {

			Message msg = Message.obtain(null, CallInstallApp, 0, 0);
			Bundle data = new Bundle();

			data.putString("appId", appId);
			data.putString("appName", appName);

			msg.setData(data);
			// The service answers through replyTo, and the arg1 of its reply becomes the result.
			msg.replyTo = new Messenger(handler);

			int result = handler.transact(messenger, msg);
			thread.quit();
			return result;
		}

		public int signInToSecureHub() {

			Message msg = Message.obtain(null, CallSignInToSecureHub, 0, 0);
			Bundle data = new Bundle();

			msg.setData(data);
			msg.replyTo = new Messenger(handler);

			int result = handler.transact(messenger, msg);
			thread.quit();
			return result;
		}
	}

	// helper class
	private static class RPCHandler extends Handler {

		private int result = -1;

		private static final int ResultOfInstallApp = 0;
		private static final int ResultOfSignInToSecureHub = 1;

		public RPCHandler(Looper l) {
			super(l);
		}

		public synchronized int transact(Messenger messenger, Message message) {
			try {
				messenger.send(message);
				// Wakes on notify from handleMessage or after four seconds; on timeout result
				// keeps its starting value of -1.
				wait(4000);
			} catch (Exception e) {
			}

			Log.i(TAG, "RPCHandler timed out: IGNORE this if the environment is not MWE v1 enabled.");
			return result;
		}

		@Override
		public synchronized void handleMessage(Message msg) {

			switch (msg.what) {
			case ResultOfInstallApp:
				result = msg.arg1;
				Log.d(TAG, "RPC install app result: " + result);
				notify();
				break;

			case ResultOfSignInToSecureHub:
				result = msg.arg1;
				Log.d(TAG, "RPC sign-in to secure hub result: " + result);
				notify();
				break;

			default:
				// Any other reply code leaves result unchanged and wakes no waiter.
				super.handleMessage(msg);
			}
		}
	}
}
