/*
 * Wraps the native VPN API and its importer in dynamic proxies so that calls from the UI run one
 * at a time on a background thread with a timeout, while callbacks from native code are posted to
 * a Handler and run on its thread. The constructor builds the proxies in order: the API proxy,
 * then the callback proxy passed to Init, then the importer callback proxy and the importer proxy.
 * Callers use getApi and getACImporter, and shutdown stops the worker thread.
 */
package com.cisco.anyconnect.vpn.android.service;

import android.os.Handler;

import com.cisco.anyconnect.vpn.android.util.AppLog;
import com.cisco.anyconnect.vpn.jni.IACImporter;
import com.cisco.anyconnect.vpn.jni.IVpnApi;
import com.cisco.anyconnect.vpn.jni.IVpnApiCB;
import com.cisco.anyconnect.vpn.jni.VpnApiImpl;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A class that sets up a thread to execute type-safe API calls from the UI and
 * returns the results. It also posts calls to the UI and executes them on the UI
 * thread.
 * 
 * This prevents the UI from being stalled waiting for the native code to complete.
 */
	
class ApiService {

	public class PosterProxy implements InvocationHandler {
		private final Object mTarget;
		
		public PosterProxy(Object target) {
			mTarget = target;
		}

		@Override
		public Object invoke(final Object proxy, final Method method, final Object[] args)
				throws Throwable {
			// The call returns at once without waiting for the target, so any return value is lost
			// and callbacks behave as void; exceptions thrown by the target are only logged.
			mHandler.post(
				new Runnable() {
					public void run() {
						try {
							method.invoke(mTarget, args);
						} catch (Exception e) {
							AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
									"Failed to invoke API Callback: " + method.getName());						
						}
					}
				}
			);
			return null;
		}
	}
	
	public class SerializerProxy implements InvocationHandler {
		private final Object mTarget;
		
		public SerializerProxy(Object target) {
			mTarget = target;
		}
		
		@Override
		public Object invoke(final Object proxy, final Method method, final Object[] args)
				throws Throwable {
			Callable<Object> task = new Callable<Object>() {
				public Object call() throws Exception {
					return method.invoke(mTarget, args);
				}
			};
			// Timed-out or failed calls return this default. Boolean methods get false and int
			// methods get 0 because a null cannot be unboxed into a primitive return; other types
			// get null.
			Object defaultValue = null;
			if (method.getReturnType().equals(boolean.class)) {
				defaultValue = false;
			} else if (method.getReturnType().equals(int.class)) {
				defaultValue = 0;
			}
			return runTask(task, method.getName(), defaultValue);
		}
	}
	
	private final static String ENTITY_NAME = "ApiService";
	/**
	 * 20 * 1000 = 20000 ms, so each proxied call waits at most 20 seconds.
	 */
	private final static long API_TIMEOUT_MILLISECONDS = 20 * 1000;
	
	private final Handler mHandler;
	private final IVpnApi mApiProxy;
	private final IACImporter mACImporterProxy;
	private IVpnApiCB     mApiCallbackProxy;
	private final IACImporter.IACImporterCB mACImporterCBProxy;
	private final ExecutorService mExecutorService;
	
	public ApiService(Handler handler, IVpnApiCB apiCb, IACImporter.IACImporterCB acImporterCb) throws InitializationException {
		mHandler = handler;
		// One worker thread means all API and importer calls run strictly in submission order and
		// never at the same time.
		mExecutorService = Executors.newSingleThreadExecutor();

		IVpnApi api = new VpnApiImpl();
		mApiProxy = (IVpnApi) Proxy.newProxyInstance(
			ApiService.class.getClassLoader(),
			new Class[] { IVpnApi.class },
			new ApiService.SerializerProxy(api)
		);
		
		mApiCallbackProxy = (IVpnApiCB) Proxy.newProxyInstance(
			ApiService.class.getClassLoader(),
			new Class[] { IVpnApiCB.class },
			new ApiService.PosterProxy(apiCb)
		);		
		// Init goes through the serializer proxy, so it runs on the worker thread and yields false
		// if it times out or throws.
		boolean initialized = mApiProxy.Init(mApiCallbackProxy);
		if (!initialized) {
			// The executor is shut down before throwing so its worker thread can end, since the
			// caller never receives this object.
			mExecutorService.shutdown();
			throw new ApiService.InitializationException("Failed to initialize VpnApi");
		}

		mACImporterCBProxy = (IACImporter.IACImporterCB) Proxy.newProxyInstance(
				ApiService.class.getClassLoader(),
				new Class[]     { IACImporter.IACImporterCB.class },
				new ApiService.PosterProxy(acImporterCb)
			);
		// CreateACImporter is called on the raw api, not the proxy, so it runs on the calling
		// thread with no timeout.
		IACImporter acImporter = api.CreateACImporter(mACImporterCBProxy);
		if (acImporter == null) {
			mExecutorService.shutdown();
			throw new ApiService.InitializationException("Failed to create ACImporter");
		}
		mACImporterProxy = (IACImporter) Proxy.newProxyInstance(
				ApiService.class.getClassLoader(),
				new Class[] { IACImporter.class },
				new ApiService.SerializerProxy(acImporter)
			);
	}
	
	private <T> T runTask(Callable<T> task, String taskName) {
		return runTask(task, taskName, API_TIMEOUT_MILLISECONDS, null);
	}
	
	private <T> T runTask(Callable<T> task, String taskName, T defaultValue) {
		return runTask(task, taskName, API_TIMEOUT_MILLISECONDS, defaultValue);
	}
	
	/**
	 * The future is not cancelled on timeout, so a slow task keeps the worker busy and later calls
	 * queue behind it. For example, a call stuck for 30 s returns its default at 20 s, and the
	 * next call waits a further 10 s before it starts.
	 */
	private <T> T runTask(Callable<T> task, String taskName, long timeout, T defaultValue) {
		try {
			Future<T> future = mExecutorService.submit(task);
			return future.get(timeout, TimeUnit.MILLISECONDS);
		} catch (TimeoutException tmt) {
	    	AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
					"Timed out executing task: " + taskName);						
	    } catch (Exception ex) {
	    	// This catch also covers interruption and ExecutionException, which wraps what the
	    	// target method threw through reflection.
	    	AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
					"Exception executing task:" + taskName, ex);
	    }
        return defaultValue;
	}
	
	public IVpnApi getApi() {
		return mApiProxy;
	}

	public IACImporter getACImporter() {
		return mACImporterProxy;
	}
	
	/**
	 * Queued tasks still finish, but new submissions are rejected, so later proxy calls fail in
	 * submit and return their default value.
	 */
	public void shutdown() {
		mExecutorService.shutdown();
	}

	static class InitializationException extends Exception {
	    private static final long serialVersionUID = 1L;
	    	
		public InitializationException(String message) {
			super(message);
		}
	}
}
