package com.cisco.anyconnect.vpn.android.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.cisco.android.nchs.NetworkComponentHostService;
import com.cisco.android.nchs.aidl.INetworkComponentHostService;
import com.cisco.android.nchs.permissions.Prerequisites;
import com.cisco.android.nchs.permissions.Prerequisites.Incompatibility;
import com.cisco.anyconnect.vpn.android.ui.Globals;
import com.cisco.anyconnect.vpn.android.util.AppLog;
import com.cisco.anyconnect.vpn.android.util.NchsUtils;

/**
 * Checks what the VPN service needs before it can attach to the native VPN API: a device whose
 * prerequisites hold, no fatal incompatibility, and this app's native component installed through the
 * network component host service (NCHS). The NCHS part is asked over a bind, so its answer comes
 * later, through IDependencyManagerCB; a bind that doesn't connect in time ends in TIMED_OUT.
 */
public class DependencyManager
{
    private static final String ENTITY_NAME = "DependencyManager";
    static final long NCHS_TIMEOUT_MS = 20 * 1000;

    public enum DependencyResult
    {
        SATISFACTORY,
        DEFERRED,
        DEVICE_NOT_SUPPORTED,
        FATAL_INCOMPATIBILITY,
        NATIVE_INSTALL_NEEDED,
        TIMED_OUT,
        FAILED
    }

    public interface IDependencyManagerCB
    {
        void deferredResultCB(DependencyResult result);
    }

    private final Context mContext;
    private final IDependencyManagerCB mCallback;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Incompatibility mIncompatibility;
    private String mNativeComponentDataDir;
    private boolean mBound;

    private final Runnable mTimeout = new Runnable()
    {
        @Override
        public void run()
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "NCHS did not answer in time");
            finishDeferred(DependencyResult.TIMED_OUT);
        }
    };

    private final ServiceConnection mNchsConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            mHandler.removeCallbacks(mTimeout);
            INetworkComponentHostService nchs = INetworkComponentHostService.Stub.asInterface(service);
            DependencyResult result;
            if (!NchsUtils.isDeviceSupported(nchs))
            {
                result = DependencyResult.DEVICE_NOT_SUPPORTED;
            }
            else if (NchsUtils.isNativeComponentInstalled(nchs, mContext.getPackageName()))
            {
                setNativeComponentDataDir();
                result = DependencyResult.SATISFACTORY;
            }
            else
            {
                result = DependencyResult.NATIVE_INSTALL_NEEDED;
            }
            finishDeferred(result);
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME, "lost NCHS service");
        }
    };

    public DependencyManager(Context context, IDependencyManagerCB callback)
    {
        mContext = context;
        mCallback = callback;
    }

    /**
     * @param installDone true right after the native components were installed: the install is then
     *                    taken as done and NCHS is not asked again.
     */
    public synchronized DependencyResult CheckDependencies(boolean installDone)
    {
        if (Prerequisites.CheckPrerequisites(mContext) == Prerequisites.Permissions.NONE)
        {
            return DependencyResult.DEVICE_NOT_SUPPORTED;
        }

        mIncompatibility = Prerequisites.GetIncompatibility(mContext);
        if (mIncompatibility != null && mIncompatibility.isFatal())
        {
            return DependencyResult.FATAL_INCOMPATIBILITY;
        }

        if (installDone)
        {
            setNativeComponentDataDir();
        }
        if (mNativeComponentDataDir != null)
        {
            return DependencyResult.SATISFACTORY;
        }

        if (mBound)
        {
            return DependencyResult.DEFERRED;
        }
        Intent intent = new Intent(INetworkComponentHostService.class.getName());
        intent.setClassName(mContext, NetworkComponentHostService.class.getName());
        if (!mContext.bindService(intent, mNchsConnection, Context.BIND_AUTO_CREATE))
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "failed to bind to NCHS service");
            return DependencyResult.FAILED;
        }
        mBound = true;
        mHandler.postDelayed(mTimeout, NCHS_TIMEOUT_MS);
        return DependencyResult.DEFERRED;
    }

    private synchronized void finishDeferred(DependencyResult result)
    {
        unbind();
        mCallback.deferredResultCB(result);
    }

    private void unbind()
    {
        if (mBound)
        {
            mBound = false;
            mHandler.removeCallbacks(mTimeout);
            mContext.unbindService(mNchsConnection);
        }
    }

    /** The last incompatibility found (fatal or not), null when none. */
    public synchronized Incompatibility getIncompatibility()
    {
        return mIncompatibility;
    }

    /** Takes the installed native components' folder as the one the native API works in. */
    public synchronized void setNativeComponentDataDir()
    {
        mNativeComponentDataDir = Globals.GetBinDir(mContext).getAbsolutePath();
    }

    public synchronized String GetNativeComponentDataDir()
    {
        return mNativeComponentDataDir;
    }

    public synchronized void Destroy()
    {
        unbind();
    }
}
