package com.cisco.anyconnect.vpn.android.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

/**
 * ServiceConnectionManager provides an activator one functional method (Activate) to bind
 * to the VpnService service.  The caller indicates the visibility (IsVisible) of it's
 * components upon activation and the binder provides two callbacks (ServcieReadyCB and
 * TimeoutCB).  TimeoutCB is only invoked if the connection fails to occur after a finite
 * period (20 seconds).
 */
public class ServiceConnectionManager {
    private static final String ENTITY_NAME = "ServiceConnectionManager";

    private ServiceConnectionCB mCallback;

    private boolean mIsActivated;

    private boolean mIsVisible;

    private Context mContext;

    // When true, suppress the connect messages
    private boolean mSuppressConnectMsg = true;

    public ServiceConnectionManager(ServiceConnectionCB serviceConnCB) {
        this.mCallback = serviceConnCB;
        this.mContext = mCallback.GetContext();
    }

    /**
     * 20000 ms, so the bind timeout fires 20 seconds after startTimer.
     */
    private static final int BIND_TIMEOUT_MILLISECONDS = 20000;

    private static final int TIMEOUT_MSG = 1;

    private IVpnService mVpnService;

    // callback from service to us, we translate to above events
    private IServiceStateListener mServiceStateListener = new IServiceStateListener.Stub() {
        @Override
        public void ServiceShutdownCB(final String shutdownMsg) throws RemoteException {
            // This arrives on a binder thread. Posting runs deactivate on mHandler's looper thread
            // instead.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    deactivate(true, shutdownMsg);
                }
            });
        }

        @Override
        public void ServiceReadyCB() throws RemoteException {
            // This locks the manager, so it excludes the manager's synchronized methods.
            synchronized (ServiceConnectionManager.this) {
                // After the first ready signal, later connecting messages in OnVisibilityChange
                // are no longer suppressed.
                mSuppressConnectMsg = false;
                // Readiness cancels the pending timeout, so OnBindTimeout does not fire after a
                // successful connect.
                stopTimer();
                if (mCallback != null && mVpnService != null) {
                    onServiceConnectedCB(mVpnService);
                }
            }
        }
    };

    /**
     * The no-argument Handler binds to the constructing thread's Looper, so the manager must be
     * created on a looper thread such as the main thread. Timeout and shutdown callbacks run
     * there.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (TIMEOUT_MSG == msg.what) {
                Log.e("AnyConnect", "timeout waiting for service to bind");
                // Timeout is possible due missed ServiceReadyCB. Timer is
                // cancelled only if IVpnService connection fails or
                // ServiceReadyCB is called
                ServiceConnectionManager.this.onBindTimeoutCB();
            }
        }
    };

    // Tracks the binding to the VPN service. On connect the service state
    // listener is registered; the client is told of readiness via
    // ServiceReadyCB and of shutdown via ServiceShutdownCB.
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        // Sets mVpnService
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // This locks the ServiceConnection object, not the manager.
            synchronized (this) {
                mVpnService = IVpnService.Stub.asInterface(service);

                try {
                    // Readiness is not reported here. The client is told only when ServiceReadyCB
                    // arrives, so the bind timer keeps running until then.
                    if (!mVpnService.RegisterServiceStateListener(mServiceStateListener)) {
                        // unusual condition. the service removed itself as
                        // it was binding to us. no notifications can be sent
                        // to the service.
                        Log.e("AnyConnect",
                        "failed to register the service state listener, "
                        + "vpn service is probably shutting down");
                    }
                } catch (RemoteException e) {
                    Log.e("AnyConnect", "Unexpected RemoteException in "
                    + "registering RegisterServiceShutdownListener", e);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            synchronized (ServiceConnectionManager.this) {
                // this is only received if the service's process crashes.  if
                // the service stops itself we are unbound by the framework so
                // our end never receives this callback.
                mVpnService = null;
                if (mCallback != null) {
                    onServiceDisconnectedCB();
                    if (mIsVisible) {
                        showConnectingMessageCB();
                    }
                }
                // After a crash there is nothing to wait for, so any pending timeout is dropped.
                stopTimer();
                return;
            }
        }
    };

    /*
     * Unregisters the state listener, notifies the callback, unbinds from the
     * service and clears the activated state.
     */
    private synchronized void deactivate(boolean serviceShutdown, String msg) {
        // The listener is unregistered before the client is told, and the client is told before
        // the unbind. The client therefore still sees a usable service in OnServiceWillDisconnect.
        if (mVpnService != null) {
            try {
                mVpnService.UnregisterServiceStateListener(mServiceStateListener);
            } catch (RemoteException e) {
                Log.e("AnyConnect", "Unexpected RemoteException in "
                +"unregistering RegisterServiceShutdownListener", e);
            }
            onServiceWillDisconnectCB(mVpnService, serviceShutdown, msg);
        }
        if (mIsActivated) {
            mContext.unbindService(mServiceConnection);
        }
        // State is cleared even when no service was bound, so a later Activate starts a fresh
        // timer.
        mVpnService = null;
        stopTimer();
        mIsActivated = false;
    }

    public synchronized void Shutdown(String msg) {
        if (mVpnService == null) {
            Log.w("AnyConnect", "Shutdown: no VPNService");
            return;
        }

        try {
            mVpnService.ShutdownService(msg);
        } catch (RemoteException e) {
            Log.e("AnyConnect", "Shutdown: got exception during ShutdownService:", e);
        }
    }

    private void startTimer() {
        stopTimer();
        // Any earlier timeout is removed first, so at most one TIMEOUT_MSG is pending and the 20 s
        // period restarts.
        mHandler.sendEmptyMessageDelayed(TIMEOUT_MSG, BIND_TIMEOUT_MILLISECONDS);
    }

    private void stopTimer() {
        mHandler.removeMessages(TIMEOUT_MSG);
    }

    /**
     * Bind to VPN service and wait for connection. Try connecting for up to 20
     * seconds.
     */
    public synchronized boolean Activate() {
        return Activate(false);
    }

    /**
     * Returns false when there is no callback, the service intent cannot be resolved, or
     * bindService fails. In each of these cases no timer is started.
     */
    public synchronized boolean Activate(boolean disableNotifications) {
        if (mCallback == null) {
            Log.e("AnyConnect", "unexpected NULL ServiceConnectionCB");
            return false;
        }

        // The intent is resolved to an explicit component, because bindService with an implicit
        // service intent is rejected on newer Android versions.
        Intent intent = new Intent(IVpnService.class.getName());
        ResolveInfo resolveInfo = mContext.getPackageManager().
                                  resolveService(intent, 0);
        if (resolveInfo == null) {
            Log.e("AnyConnect", "Failed to resolve VpnService intent");
            return false;
        }

        ComponentName vpnComponent = new ComponentName(
            resolveInfo.serviceInfo.packageName,
            resolveInfo.serviceInfo.name
            );

        intent.setComponent(vpnComponent);

        // The extra is only added when true, so its absence means notifications stay enabled.
        if (disableNotifications) {
            intent.putExtra("com.cisco.anyconnect.vpn.android.VPN_SERVICE_KEY_DISABLE_NOTIFICATIONS", disableNotifications);
        }

        // On succes this will result in a asynchronous call to
        // the onServiceConnected() method
        if (!mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE)) {
            Log.e("AnyConnect", "bindService failed");
            return false;
        }

        // bindService is still called on a repeat Activate, but the running timer is left alone
        // rather than restarted.
        if (mIsActivated) {
            // We are already activated and waiting for timers
            Log.i("AnyConnect", "Already activated");
            return true;
        }
        // This will result in a time out being called within BIND_TIMEOUT_MILLISECONDS
        startTimer();
        mIsActivated = true;
        return true;
    }

    public synchronized void Deactivate() {
        deactivate(false, "");
        return;
    }

    /**
     * Called when the activity bound to the VPN Service service becomes visible
     * or is made invisible.
     * @param isVisible
     */
    public synchronized void OnVisibilityChange(boolean isVisible) {
        this.mIsVisible = isVisible;

        // If the timer hasn't been activated, we are deactivated, so don't
        // do any timeout processing
        if (!mIsActivated) {
            return;
        }

        // Becoming visible while still unbound restarts the full 20 s timeout. Becoming hidden
        // cancels it, so no timeout dialog appears while the caller is not shown.
        if (isVisible) {
            // If the service isn't ready, then send the activity a connecting
            // message
            if (mVpnService == null) {
                if (!mSuppressConnectMsg) {
                    this.showConnectingMessageCB();
                }
                startTimer();
            }
        } else {
            stopTimer();
        }
    }

    public synchronized IVpnService GetService() {
        return mVpnService;
    }

    public synchronized boolean IsVisible() {
        return mIsVisible;
    }

    /**
     * Each client callback is wrapped so an exception thrown by client code is logged and never
     * escapes into a binder or handler thread.
     */
    private void showConnectingMessageCB() {
        try {
            mCallback.ShowConnectingMessage();
        } catch (Exception e) {
            Log.e("AnyConnect", "Exception in ShowConnectingMessage", e);
        }
    }

    private void onServiceDisconnectedCB() {
        try {
            mCallback.OnServiceDisconnected();
        } catch (Exception e) {
            Log.e("AnyConnect", "Exception in OnServiceDisconnected", e);
        }
    }

    private void onServiceWillDisconnectCB(IVpnService vpnService, boolean immediate,
                                           String msg) {
        try {
            mCallback.OnServiceWillDisconnect(mVpnService, immediate, msg);
        } catch (Exception e) {
            Log.e("AnyConnect", "Exception in OnServiceWillDisconnect", e);
        }
    }

    private void onServiceConnectedCB(final IVpnService vpnService) {
        try {
            mCallback.OnServiceConnected(vpnService);
        } catch (Exception e) {
            Log.e("AnyConnect", "Exception in OnServiceConnected", e);
        }
    }

    private void onBindTimeoutCB() {
        try {
            mCallback.OnBindTimeout();
        } catch (Exception e) {
            Log.e("AnyConnect", "Exception in OnBindTimeout", e);
        }
    }
}
