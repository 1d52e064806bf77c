/*
 * Service side of the Messenger calls made by SecureRPC. Binding returns a Messenger whose
 * SecureServiceHandler accepts call code 0 for install and 1 for sign-in. Each call runs on a new
 * thread that loads SecureServiceUtil by reflection and invokes its static method with the
 * Context. The integer result, or -1 on any failure, goes back to msg.replyTo with the matching
 * result code in what and the status in arg1. onStartCommand returns START_NOT_STICKY, and the
 * remaining lifecycle callbacks do nothing.
 */
package com.pelvaro.xmhl;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * Interface to xmhl Secure Hub
 *
 */
public class SecureService extends Service {

	/**
	 * Resolved by name at call time. If the class is absent, Class.forName throws and the client
	 * receives -1.
	 */
	private static final String SECURE_SERVICE_UTIL_CLASS = "com.pelvaro.work.xmhl.SecureServiceUtil";

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind creates a new handler on the looper of the thread running onBind.
		return new Messenger(new SecureServiceHandler(this)).getBinder();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		//no-op
	}

	@Override
	public void onCreate() {
		//no-op
	}

	@Override
	public void onDestroy() {
		//no-op
	}

	@Override
	public void onLowMemory() {
		//no-op
	}

	@Override
	public void onRebind(Intent intent) {
		//no-op
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		//no-op
	}

	@Override
	public void onTrimMemory(int level) {
		//no-op
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning false means onRebind is not called when clients bind again later.
		return false;
	}

	static class SecureServiceHandler extends Handler {

		private static final String TAG = "SecureServiceHandler";
		/**
		 * Static, so every new handler overwrites it and all handlers use the context of the
		 * latest bind.
		 */
		private static Context ctx;

		private static final int CallInstallApp = 0;
		private static final int CallSignInToSecureHub = 1;
		private static final int ResultOfInstallApp = 0;
		private static final int ResultOfSignInToSecureHub = 1;

		SecureServiceHandler(Context context) {
			ctx = context;
		}

		private void reply(Messenger messenger, int call, int status) {
			if (messenger != null) {
				try {
					// what is the result code and arg1 the status, matching RPCHandler's switch. A
					// failed send, for example when the client has gone, is dropped silently.
					messenger.send(Message.obtain(new Handler(ctx
							.getMainLooper()), call, status, 0));
				} catch (Exception e) {
				}
			}
		}

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

			case CallInstallApp:
				Bundle data = msg.getData();
				if (data != null) {
					String appId = data.getString("appId");
					String appName = data.getString("appName");
					// Message fields are read now because the message is recycled once
					// handleMessage returns. The worker copies replyTo in init for the same
					// reason.
					installApp(ctx, appId, appName, msg);
				}
				break;

			case CallSignInToSecureHub:
				signInToSecureHub(ctx, msg);
				break;

			default:
				super.handleMessage(msg);
			}
		}

		private void installApp(Context context, final String appId,	final String appName, Message msg) {

			(new Thread(new Runnable() {

				private Context ctx;
				private String appId;
				private String appName;
				private Messenger replyTo;

				@Override
				public void run() {
					int result = -1;
					try {
						Class cls = Class.forName(SECURE_SERVICE_UTIL_CLASS);
						Method method = cls.getMethod("installApp", new Class[] { Context.class, String.class,	String.class });
						// The target is a static method, so the receiver is null. A null return
						// fails on unboxing and is caught, leaving -1.
						result = (Integer) method.invoke(null, ctx, appId,appName);
					} catch (Exception e) {
						Log.w(TAG, "installApp failed, e: " + e.getMessage() + ": IGNORE this if the environment is not MWE v1 enabled.");
					}
					reply(replyTo, ResultOfInstallApp, result);
				}

				public Runnable init(Context ctx, String appId, String appName, Message msg) {
					this.ctx = ctx;
					this.appId = appId;
					this.appName = appName;
					this.replyTo = msg.replyTo;
					return this;
				}
			}.init(context, appId, appName, msg))).start();
		}

		private void signInToSecureHub(Context context, Message msg) {

			(new Thread(new Runnable() {

				private Context ctx;
				private Messenger replyTo;

				@Override
				public void run() {

					int result = -1;

					try {
						Class cls = Class.forName(SECURE_SERVICE_UTIL_CLASS);
						Method method = cls.getMethod("signInToSecureHub", new Class[] { Context.class });
						// Any failure, from a missing class or method to an exception thrown
						// inside it, leaves result at -1 for the reply below.
						result = (Integer) method.invoke(null, ctx);
					} catch (Exception e) {
						Log.w(TAG, "signInToSecureHub failed, e: " + e.getMessage() + ": IGNORE this if the environment is not MWE v1 enabled.");
					}

					reply(replyTo, ResultOfSignInToSecureHub, result);
				}

				public Runnable init(Context ctx, Message msg) {
					this.ctx = ctx;
					this.replyTo = msg.replyTo;
					return this;
				}
			}.init(context, msg))).start();
		}
	}
}
