/*
 * Sits between the native VPN API and bound clients. Binder requests for connect, disconnect,
 * settings, certificates, profiles and localization arrive through a public IVpnService stub and a
 * privileged IPrivateVpnService stub. The native IVpnApiCB callbacks are fanned out to
 * RemoteCallbackLists of listeners, to sticky broadcasts and to the active prompt handler. Startup
 * runs a dependency check and, when needed, a native component install and a localization import;
 * it then calls attach(), after which ServiceReadyCB goes to state listeners. To switch
 * connections, the service records a pending connection name, disconnects, and connects again from
 * StateCB once DISCONNECTED arrives. Binder entry points and native callbacks generally lock the
 * service instance, and callbacks from other threads are posted to mHandler so they run under that
 * same lock.
 */
package com.cisco.anyconnect.vpn.android.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Message;
import android.os.Parcelable;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.cisco.android.nchs.io.FileUtils;
import com.cisco.android.nchs.permissions.Prerequisites.Incompatibility;
import com.cisco.anyconnect.vpn.android.localization.UITranslator;
import com.cisco.anyconnect.vpn.android.process.ACAndroidEnv;
import com.cisco.anyconnect.vpn.android.service.DependencyManager.DependencyResult;
import com.cisco.anyconnect.vpn.android.service.DependencyManager.IDependencyManagerCB;
import com.cisco.anyconnect.vpn.android.service.VpnConnection.FipsMode;
import com.cisco.anyconnect.vpn.android.service.helpers.IInstallNativeComponentsCB;
import com.cisco.anyconnect.vpn.android.service.helpers.NativeComponentInstaller;
import com.cisco.anyconnect.vpn.android.service.helpers.NativeComponentInstaller.ReturnCode;
import com.cisco.anyconnect.vpn.android.ui.Globals;
import com.cisco.anyconnect.vpn.android.ui.helpers.ConstrainedLinkedList;
import com.cisco.anyconnect.vpn.android.ui.helpers.GlobalAppHelpers;
import com.cisco.anyconnect.vpn.android.ui.helpers.NetworkChangeReceiver;
import com.cisco.anyconnect.vpn.android.util.AppLog;
import com.cisco.anyconnect.vpn.android.util.AppLog.Severity;
import com.cisco.anyconnect.vpn.android.util.SystemPropertyUtil;
import com.cisco.anyconnect.vpn.jni.ACLogEntry;
import com.cisco.anyconnect.vpn.jni.CertAuthMode;
import com.cisco.anyconnect.vpn.jni.ConnectPromptInfo;
import com.cisco.anyconnect.vpn.jni.ConnectPromptInfo.ConnectPromptType;
import com.cisco.anyconnect.vpn.jni.HostEntry;
import com.cisco.anyconnect.vpn.jni.IACImporter;
import com.cisco.anyconnect.vpn.jni.IACLogger;
import com.cisco.anyconnect.vpn.jni.IVpnApiCB;
import com.cisco.anyconnect.vpn.jni.JniHashMap;
import com.cisco.anyconnect.vpn.jni.ManagedCertInfo;
import com.cisco.anyconnect.vpn.jni.MessageType;
import com.cisco.anyconnect.vpn.jni.OperatingMode;
import com.cisco.anyconnect.vpn.jni.PromptEntry;
import com.cisco.anyconnect.vpn.jni.PromptEntry.PromptType;
import com.cisco.anyconnect.vpn.jni.RouteInfo;
import com.cisco.anyconnect.vpn.jni.VPNState;
import com.cisco.anyconnect.vpn.jni.VPNStats;
import com.cisco.anyconnect.vpn.jni.WMHint;
import com.cisco.anyconnect.vpn.jni.WMHintReason;
import com.tellelin.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * This class effectively represents a "server" that sits between the AnyConnect native
 * library and some client facing API.
 *
 * This class implements callbacks that are exposed by the VPN api.  These callbacks are routed to the
 * client facing API implemented by this class.
 */
public class VpnService extends Service implements
        IVpnApiCB,
        PromptHandlerManager.IPromptHandlerManagerCB,
        IInstallNativeComponentsCB,
        IACImporter.IACImporterCB,
        VpnConnectionListImpl.IVpnConnectionListCB,
        VpnSettingManager.IVpnSettingManagerCB
{
    /**
     * Capacity of mRecentNotices. The ConstrainedLinkedList keeps at most this many NoticeInfo
     * entries for GetAppMessages and NoticeCB.
     */
    public static final int NOTICE_CACHE_SIZE = 50;

    /**
     * Client types passed to connect() and disconnect(). Only CLIENT_TYPE_EXTERNAL is refused when
     * the requested or active connection is MDM-controlled. CLIENT_TYPE_INTERNAL is what the
     * service's own no-type overloads use.
     */
    public static final int CLIENT_TYPE_MDM = 1;
    public static final int CLIENT_TYPE_INTERNAL = 2;
    public static final int CLIENT_TYPE_EXTERNAL = 3;

    /**
     * Start action that onStartCommand routes to handleResumePrompt instead of handleStartCommand.
     * It reopens the prompt UI for a prompt that is still stored.
     */
    private static final String ACTION_RESUME_PROMPT = "com.cisco.anyconnect.vpn.android.service.ACTION_RESUME_PROMPT";
    /**
     * Message codes handled by mHandler. MSG_DEFERRED_CONNECT retries connectToActive.
     * MESSAGE_TERMINATE fires after a terminating shutdown takes too long.
     */
    private static final int MSG_DEFERRED_CONNECT = 215;
    private static final int MESSAGE_TERMINATE = 216;
    /**
     * Delay before MESSAGE_TERMINATE is delivered. onDestroy removes the message, so it only runs
     * if the service is still alive 5000 ms after initiateShutdown scheduled it.
     */
    private static final long TERMINATE_EXPIRATION_MS = 5000;
    /**
     * How long a deferred MMS-up event stays valid. An event recorded at t=10000 is still handled
     * by an attach() at t=12500 (2500 <= 3000), but one at t=14000 drops it.
     */
    private static final int MMS_LIFETIME_MS = 3000;
    /**
     * Interface version reported to clients by GetVpnServiceVersion.
     */
    private final static int VPN_SERVICE_AIDL_VERSION = 3;
    private static final String ENTITY_NAME = "VpnService";
    /**
     * Asset name of the bundled localization archive; restoreDefaultL10n copies it into the files
     * directory under the same name.
     */
    private static final String L10N_FILE_NAME = "l10n.zip";
    /**
     * Profile name passed to the native API by DeleteCurrentProfile and GetCurrentProfileContents.
     */
    private static final String PROFILE_FILE_NAME = "profile.xml";
    /**
     * Suffix appended to a setting key to store whether users may change that setting. For
     * example, key "Fips" is stored as "FipsPREFERENCE_ENABLED_KEY", and an absent value reads as
     * "true".
     */
    private static final String PREFERENCE_ENABLED_KEY = "PREFERENCE_ENABLED_KEY";
    /**
     * Maps service results to string resources for getErrorString. A result that is not in the map
     * gives null rather than a message.
     */
    private final Map<VpnServiceResult, Integer> ERROR_STRING_MAP = new HashMap<VpnServiceResult, Integer>()
    {{
            put(VpnServiceResult.CONNECT_FAILED, R.string.connect_failed);
            put(VpnServiceResult.MDM_CONTROLLED_CONNECTION, R.string.mdm_connection_op_failed);
        }};

    /**
     * Retry policy used by connectToActive while the system property reports another VPN still
     * connected. The counter passes the <= 2 check at 0, 1 and 2. That gives three retries 500 ms
     * apart, and the fourth check fails the connect.
     */
    private static final int CONNECTED_STATUS_INTERVAL_MILLIS = 500;
    private static final int MAX_CONNECTED_STATUS_RETRIES = 2;

    /**
     * Toast throttling: the same text is not shown again within 3000 ms, and timestamps are kept
     * for the 10 most recently shown texts.
     */
    private static final long BLOCK_DISPLAY_SAME_TOAST_MILLISECONDS = 3000L;
    private static final int TOAST_CACHE_SIZE = 10;
    /**
     * Static LinkedHashMap in insertion order. removeEldestEntry drops the oldest key once the
     * size exceeds TOAST_CACHE_SIZE, so an eleventh distinct message evicts the first. Because the
     * map is static, the throttle outlives a single service instance within the process.
     */
    @SuppressWarnings("serial")
    private static final HashMap<CharSequence, Long> mLastToastTimes = new LinkedHashMap<CharSequence, Long>()
    {
        protected boolean removeEldestEntry(Map.Entry<CharSequence, Long> eldest)
        {
            return size() > TOAST_CACHE_SIZE;
        }
    };

    /**
     * Records which kind of prompt mCurrentPrompt holds, so disconnect() can send the matching
     * negative answer to the native API.
     */
    private enum VpnPromptType
    {
        Banner,
        CertBanner,
        UserPrompt
    }

    /**
     * Tells whether the success and failure URI lists currently held came from a connect or a
     * disconnect start intent. It is null when no URI-driven operation is in progress.
     */
    private enum UriType
    {
        CONNECT,
        DISCONNECT
    }

    /**
     * Set by OnActiveConnectionRemoved when the active connection is removed while the VPN is not
     * DISCONNECTED. StateCB clears the active connection on the next DISCONNECTED state and resets
     * this flag.
     */
    private boolean mClearActiveOnDisconnect = false;
    /**
     * True once attach() has completed Attach on the native API. AgentDetachedCB and a forced
     * re-creation clear it. While false, onStartCommand only toasts and remembers a connect
     * target.
     */
    private boolean mIsAttached;

    /**
     * Wraps the native API and the localization importer. It is null before the first successful
     * attach() and after destroyApiService.
     */
    private ApiService mApiService;
    /**
     * Logger fetched from the native API in attach(). VpnLoggerImpl reads it and onDestroy
     * invalidates it.
     */
    private IACLogger mACLogger;

    /**
     * Listener lists created in onCreate. Each broadcast below brackets its loop with
     * beginBroadcast/finishBroadcast and catches failures per listener, so one dead client does
     * not stop delivery to the rest.
     */
    private RemoteCallbackList<IConnectionListener> mConnectionListenerList;
    private RemoteCallbackList<IImportListener> mImportListener;
    private RemoteCallbackList<IServiceStateListener> mServiceStateListenerList;
    private RemoteCallbackList<ISettingListener> mSettingListenerList;
    private RemoteCallbackList<IStatsListener> mStatsListenerList;
    private RemoteCallbackList<IInfoListener> mInfoListenerList;
    private RemoteCallbackList<ILogUpdateListener> mLogListenerList;
    private RemoteCallbackList<ICertificateListener> mCertListenerList;

    /**
     * The single list object handed to certificate listeners. ClientCertificateCB refills it in
     * place instead of replacing it.
     */
    private VpnCertificateListImpl mCertList;
    /**
     * Starts as an empty list so the field is never null. VpnConnectionListHandler.Load replaces
     * it with the persisted list when one deserializes.
     */
    private VpnConnectionListImpl mConnections = new VpnConnectionListImpl(this);
    /**
     * Tracks VPN state, last state and connect progress, and pushes state info to
     * mInfoListenerList and widgets.
     */
    private StateManager mStateMgr;
    /**
     * Latest statistics snapshot, returned by GetLastStats and read by isSplitInclude. It is null
     * until the first StatsCB.
     */
    private VPNStatsParcel mLastStats;

    /**
     * Prefilled credentials for the next connect, written by the prefill overload of connect() and
     * taken exactly once by connectToActive. A separate lock guards it besides the service lock.
     */
    private JniHashMap mPendingCredentials;
    private Object mPendingCredentialsLock = new Object();
    /**
     * Name of a connection to start once the current one is down. connect(),
     * switchActiveConnection and an unattached ACTION_CONNECT set it, StateCB consumes it, and
     * resetVpnState clears it.
     */
    private String mPendingConnectName;
    /**
     * Profile connection that StateCB makes active at the next DISCONNECTED state. It comes from
     * updateHostsFromProfile.
     */
    private VpnConnection mPendingSetActiveOnDisconnect;
    private VpnSettingManager mSettingMgr;

    /**
     * False until the first StateCB after creation or agent detach. Until then connect() does not
     * trust a DISCONNECTED state, so it only records a pending name.
     */
    private boolean mFirstStateCBReceived;

    /**
     * Tracks a single PKCS12 import at a time. While one runs, connect() and further import
     * requests are refused.
     */
    private final CertImporter mCertImporter = new CertImporter();
    private final PromptHandlerManager mPromptHandlerMgr = new PromptHandlerManager(this);
    /**
     * Binder view of mConnections handed to clients and used internally for lookups. Its methods
     * take the service lock themselves.
     */
    private final VpnConnectionListHandler mConnList = new VpnConnectionListHandler();
    private final VpnLoggerImpl mVpnLogger = new VpnLoggerImpl();

    private NativeComponentInstaller mNativeInstaller;
    /**
     * A non-null value means the service is shutting down. Registrations are then refused and
     * start commands are ignored. Only the MESSAGE_TERMINATE handler sets it back to null.
     */
    private String mShutDownMsg;
    private DependencyManager mDependencyMgr;
    /**
     * Number of deferred connect attempts made while the system VPN property reads "ok". It resets
     * on success of the check or after giving up.
     */
    private int mConnectedPropertyRetryCount = 0;
    private ConstrainedLinkedList<NoticeInfo> mRecentNotices;

    /**
     * Makes onStartCommand log only the first start action this instance receives.
     */
    private boolean mIsFirstStartCommand = true;
    /**
     * Set by the MESSAGE_TERMINATE handler. The next attach() then destroys the existing
     * ApiService and builds a new one.
     */
    private boolean mForceCreateApi = false;
    private Queue<Intent> mPendingActivityLaunches = new LinkedList<Intent>();

    /**
     * Runnable that delivers the latest native prompt to a prompt handler. It stays set until the
     * prompt is answered or cancelled, so it can be re-run when a handler appears.
     */
    private Runnable mCurrentPrompt;
    private VpnPromptType mCurrentPromptType;
    /**
     * When true, prompts also launch the GUI, and error notices open the main activity instead of
     * going to info listeners.
     */
    private boolean mIsWidgetInitiatedConnect;
    /**
     * Set when connectToActive defers a connect for the EULA. The EULA broadcast reads it to
     * decide whether to connect.
     */
    private boolean mConnectOnEulaAccept;
    /**
     * Disconnect requested by intent while the state was CONNECTING. StateCB performs it once
     * CONNECTED arrives.
     */
    private boolean mPendingDisconnect = false;
    private UriType mCurrentlyProcessingUri = null;
    /**
     * URI lists from the current connect or disconnect intent. processUriParams launches one list
     * and then nulls both.
     */
    private List<String> mOnSuccessUriList;
    private List<String> mOnFailureUriList;
    /**
     * Time of an MMS-up event that arrived before the API existed, or -1 for none. attach()
     * consumes it.
     */
    private long mLastUnservicedMMS = -1;

    /**
     * Per-app tunnel and block lists from the PER_APP_APPS_ACTION broadcast. They are null before
     * the first one and are cleared by StateCB when disconnected.
     */
    private List<String> mTunneledApps;
    private List<String> mBlockedApps;

    /**
     * Receives the three actions registered in onCreate: per-app package lists, the EULA result,
     * and configuration changes.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.cisco.anyconnect.vpn.android.PER_APP_APPS_ACTION")) {
                mTunneledApps = intent.getStringArrayListExtra("com.cisco.anyconnect.vpn.android.PER_APP_APPS_ALLOWED_KEY");
                mBlockedApps = intent.getStringArrayListExtra("com.cisco.anyconnect.vpn.android.PER_APP_APPS_BLOCKED_KEY");
            } else if (intent.getAction().equals("com.cisco.anyconnect.vpn.android.EULA_ACTION")) {
                // EULA results are ignored unless a connect is waiting for them. The flag is
                // cleared whether or not the EULA was accepted, so a decline drops the deferred
                // connect.
                if (!mConnectOnEulaAccept) {
                    return;
                }

                if (intent.getBooleanExtra("eula_accept", false)) {
                    // The deferred connect is treated as widget-initiated, so any prompt it
                    // produces also launches the GUI.
                    connectToActive(true);
                }
                
                mConnectOnEulaAccept = false;
            } else {
                // The only remaining registered action is ACTION_CONFIGURATION_CHANGED. The widget
                // notification is posted 1500 ms later on mHandler and sent under the service
                // lock.
                Runnable r = new Runnable()
                {
                    public void run()
                    {
                        synchronized (VpnService.this)
                        {
                            Intent i = new Intent("com.cisco.anyconnect.vpn.android.UPDATE_WIDGET_CONFIG_CHANGED");
                            sendBroadcast(i);
                        }
                    }
                };

                mHandler.postDelayed(r, 1500);
            }
        }
    };

    /**
     * Receives a dependency result that CheckDependencies reported as deferred. It is re-posted to
     * mHandler so it is handled under the service lock, like the synchronous results in onCreate
     * and AgentDetachedCB.
     */
    private IDependencyManagerCB mDependencyMgrCB = new IDependencyManagerCB()
    {
        @Override
        public void deferredResultCB(final DependencyResult result)
        {
            // Handle the deferred result on the handler's thread.
            mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    synchronized (VpnService.this)
                    {
                        handleDependencyCheckResult(result);
                    }
                }
            });
        }
    };

    /**
     * Created with the no-argument Handler constructor, so it runs on the looper of the thread
     * that constructed the service. Every message is handled while holding the service lock.
     */
    private final Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            synchronized (VpnService.this)
            {
            switch (msg.what)
            {
                case MSG_DEFERRED_CONNECT:
                    // Retries a connect that was postponed because the system VPN was still
                    // connected, using the widget flag saved before posting.
                    connectToActive(mIsWidgetInitiatedConnect);
                    break;

                case MESSAGE_TERMINATE:
                    //
                    // This will terminate "protect" the system if the AnyConnect process gets
                    // stuck
                    //
                    AppLog.logDebugMessage(Severity.DBG_WARN, ENTITY_NAME, "AnyConnect failed to exit.");
                    // Reaching this point means stopSelf did not lead to onDestroy within
                    // TERMINATE_EXPIRATION_MS. The user is pointed to the app settings to stop the
                    // app.
                    showExitFromSettingsMsg();

                    // Force the api to be re-created.
                    mForceCreateApi = true;

                    // Re-run the dependency check before re-creating mSettingMgr.
                    handleDependencyCheckResult(mDependencyMgr.CheckDependencies(false));

                    // The old settings manager is destroyed before a replacement is built, after
                    // the dependency check has run again.
                    mSettingMgr.Destroy();
                    mSettingMgr = new VpnSettingManager(VpnService.this, VpnService.this);

                    // Clearing the message ends the shutting-down state, so registrations and
                    // start commands are accepted again.
                    mShutDownMsg = null;;
                    break;

                default:
                    AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Unexpected message type received in VpnServer handler!");
                    break;

            }
            }
        }
    };

    /**
     * Privileged binder, handed out only through GetPrivateApi. Its setting methods still check
     * the calling uid on every call.
     */
    private final IPrivateVpnService.Stub mPrivateVpnServiceImpl = new IPrivateVpnService.Stub()
    {
        @Override
        public VpnServiceResult Connect(VpnConnection conn, int type) throws RemoteException
        {
            // Unlike the public Connect, this returns the full VpnServiceResult and lets the
            // caller pick the client type, so an MDM client can pass CLIENT_TYPE_MDM and is not
            // refused.
            synchronized (VpnService.this)
            {
                return connect(conn, false, type);
            }
        }

        @Override
        public VpnServiceResult Disconnect(int type) throws RemoteException
        {
            synchronized (VpnService.this)
            {
                return disconnect(type);
            }
        }

        @Override
        public String GetSetting(String key, String defaultValue)
        {
            // The privilege check runs before taking the service lock. An unprivileged caller just
            // gets defaultValue back.
            if (!isCallerPriviledged(getCallingUid()))
            {
                AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "GetSetting failed: caller is not privileged.");
                return defaultValue;
            }

            synchronized (VpnService.this)
            {
                return mSettingMgr.getSetting(key, defaultValue);
            }
        }

        @Override
        public boolean IsSettingUserControllable(String key)
        {
            if (!isCallerPriviledged(getCallingUid()))
            {
                AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "IsSettingEnabled failed: caller is not privileged.");
                return false;
            }

            synchronized (VpnService.this)
            {
                // Controllability is stored as a string under the suffixed key, with a default of
                // "true". Boolean.valueOf gives true only for "true", ignoring case, so any other
                // stored text reads as not controllable.
                return Boolean.valueOf(mSettingMgr.getSetting(key + PREFERENCE_ENABLED_KEY, "true"));
            }
        }

        @Override
        public boolean SetSetting(String key, String value)
        {
            if (!isCallerPriviledged(getCallingUid()))
            {
                AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "SetSetting failed: caller is not privileged.");
                return false;
            }

            synchronized (VpnService.this)
            {
                return mSettingMgr.setSetting(key, value);
            }
        }

        @Override
        public boolean SetSettingUserControllable(String key, boolean isControllable)
        {
            if (!isCallerPriviledged(getCallingUid()))
            {
                AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "SetSettingUserControllable failed: caller is not privileged.");
                return false;
            }

            synchronized (VpnService.this)
            {
                // Setting listeners hear about the change before it is written, and they hear
                // about it even if setSetting then returns false.
                broadcastSettingUserControllableChange(key, isControllable);
                return mSettingMgr.setSetting(key + PREFERENCE_ENABLED_KEY, Boolean.valueOf(isControllable).toString());
            }
        }

        @Override
        public boolean SetDefaultSetting(String key)
        {
            if (!isCallerPriviledged(getCallingUid()))
            {
                AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "SetSetting failed: caller is not privileged.");
                return false;
            }

            synchronized (VpnService.this)
            {
                return mSettingMgr.setDefaultSetting(key);
            }
        }

        @Override
        public List<String> getTunneledApps()
        {
            // Returns the list last received from the per-app broadcast, or null before any
            // broadcast and after a disconnect.
            return mTunneledApps;
        }

        @Override
        public List<String> getBlockedApps()
        {
            return mBlockedApps;
        }

        @Override
        public boolean RegisterSettingListener(ISettingListener listener)
        {
            if (!isCallerPriviledged(getCallingUid()))
            {
                AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "RegisterSettingListener failed: caller is not privileged.");
                return false;
            }

            synchronized (VpnService.this)
            {
                // Unregistering needs no privilege check, so any holder of a listener reference
                // can remove it.
                return registerListener(mSettingListenerList, listener, "setting", false);
            }
        }

        @Override
        public boolean UnregisterSettingListener(ISettingListener listener)
        {
            synchronized (VpnService.this)
            {
                return registerListener(mSettingListenerList, listener, "setting", true);
            }
        }

        @Override
        public boolean isDisconnected()
        {
            synchronized (VpnService.this)
            {
                // Both conditions must hold: the VPN state is DISCONNECTED and the state manager
                // reports no connect or disconnect progress.
                return VPNState.DISCONNECTED == mStateMgr.GetState()
                        && ConnectProgressState.NoAction == mStateMgr.GetConnectProgressState();
            }
        }
    };

    /**
     * Public binder returned from onBind to every client. Each method locks the service before
     * touching shared state.
     */
    private final IVpnService.Stub mVpnServiceImpl = new IVpnService.Stub()
    {
        @Override
        public boolean RegisterServiceStateListener(IServiceStateListener listener)
        {
            synchronized (VpnService.this)
            {
                // registerListener refuses registration during shutdown. A late listener therefore
                // gets ServiceShutdownCB directly with the stored message, and the user still
                // learns why the service is unavailable.
                boolean registered = registerListener(mServiceStateListenerList, listener, "shutdown", false);

                // let a late listener know that we're shutting down
                if (!registered && isShuttingDown())
                {
                    try
                    {
                        listener.ServiceShutdownCB(mShutDownMsg);
                    }
                    catch (RemoteException e)
                    {
                        AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "ServiceShutdownCB failed.", e);
                    }
                }

                // If attach already finished, the ready broadcast may have happened before this
                // listener existed, so it is told directly.
                if (registered && mIsAttached)
                {
                    try
                    {
                        listener.ServiceReadyCB();
                    }
                    catch (RemoteException e)
                    {
                        AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "RemoteException when trying to call ServiceReadyCB", e);
                    }
                }

                return registered;
            }
        }

        @Override
        public boolean UnregisterServiceStateListener(IServiceStateListener listener)
        {
            synchronized (VpnService.this)
            {
                return registerListener(mServiceStateListenerList, listener, "shutdown", true);
            }
        }

        @Override
        public boolean RegisterStatsListener(IStatsListener listener)
        {
            synchronized (VpnService.this)
            {
                return registerListener(mStatsListenerList, listener, "statistics", false);
            }
        }

        @Override
        public boolean UnregisterStatsListener(IStatsListener listener)
        {
            synchronized (VpnService.this)
            {
                return registerListener(mStatsListenerList, listener, "statistics", true);
            }
        }

        @Override
        public boolean RegisterLogListener(ILogUpdateListener listener)
        {
            synchronized (VpnService.this)
            {
                return registerListener(mLogListenerList, listener, "logging", false);
            }
        }

        @Override
        public boolean UnregisterLogListener(ILogUpdateListener listener)
        {
            synchronized (VpnService.this)
            {
                return registerListener(mLogListenerList, listener, "logging", true);
            }
        }

        @Override
        public boolean RegisterConnectionListener(IConnectionListener listener)
        {
            synchronized (VpnService.this)
            {
                return registerListener(mConnectionListenerList, listener, "connection", false);
            }
        }

        @Override
        public boolean UnregisterConnectionListener(IConnectionListener listener)
        {
            synchronized (VpnService.this)
            {
                return registerListener(mConnectionListenerList, listener, "connection", true);
            }
        }

        @Override
        public boolean RegisterCertificateListener(ICertificateListener listener) throws RemoteException
        {
            synchronized (VpnService.this)
            {
                return registerListener(mCertListenerList, listener, "certificates", false);
            }
        }

        @Override
        public boolean UnregisterCertificateListener(ICertificateListener listener) throws RemoteException
        {
            synchronized (VpnService.this)
            {
                return registerListener(mCertListenerList, listener, "certificates", true);
            }
        }

        @Override
        public boolean RegisterImportListener(IImportListener listener) throws RemoteException
        {
            synchronized (VpnService.this)
            {
                return registerListener(mImportListener, listener, "import", false);
            }
        }

        @Override
        public boolean UnregisterImportListener(IImportListener listener) throws RemoteException
        {
            synchronized (VpnService.this)
            {
                return registerListener(mImportListener, listener, "import", true);
            }
        }

        @Override
        public boolean RegisterInfoListener(IInfoListener listener)
        {
            synchronized (VpnService.this)
            {
                boolean registered = registerListener(mInfoListenerList, listener, "info", false);
                // UnicastClient sends the current state to the new listener right away, and does
                // so even when registration failed.
                mStateMgr.UnicastClient(listener);
                return registered;
            }
        }

        @Override
        public boolean UnregisterInfoListener(IInfoListener listener)
        {
            synchronized (VpnService.this)
            {
                return registerListener(mInfoListenerList, listener, "info", true);
            }
        }

        @Override
        public boolean RegisterPromptHandler(IPromptHandler handler)
        {
            synchronized (VpnService.this)
            {
                if (handler == null)
                {
                    AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "unexpected NULL IPromptHandler");
                    return false;
                }

                // PromptHandlerManager calls back into onActivePromptHandlerChange, which
                // dispatches any prompt held while no handler was registered.
                boolean success = mPromptHandlerMgr.registerPromptHandler(handler);
                if (!success)
                {
                    AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "prompt handler registration failed");
                }
                return success;
            }
        }

        @Override
        public boolean UnregisterPromptHandler(IPromptHandler handler)
        {
            synchronized (VpnService.this)
            {
                if (handler == null)
                {
                    AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "unexpected NULL IPromptHandler");
                    return false;
                }

                boolean success = mPromptHandlerMgr.unregisterPromptHandler(handler);
                if (!success)
                {
                    AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "prompt handler unregistration failed");
                }
                return success;
            }
        }

        @Override
        public boolean Connect(VpnConnection conn) throws RemoteException
        {
            synchronized (VpnService.this)
            {
                // The public Connect always uses CLIENT_TYPE_EXTERNAL, so MDM-controlled
                // connections are refused. Any non-SUCCESS result, including deferred success
                // paths reported as SUCCESS, collapses to a boolean.
                return connect(conn, false, CLIENT_TYPE_EXTERNAL) == VpnServiceResult.SUCCESS;
            }
        }

        @Override
        public boolean ConnectWithPrefill(VpnConnection conn, JniHashMapParcel prefill)
        {
            synchronized (VpnService.this)
            {
                // Prefilled credentials are stored first and consumed by the connectToActive call
                // that eventually runs.
                return connect(conn, false, prefill, CLIENT_TYPE_EXTERNAL) == VpnServiceResult.SUCCESS;
            }
        }

        @Override
        public void Disconnect() throws RemoteException
        {
            synchronized (VpnService.this)
            {
                // The result is discarded, so an external caller is not told when an
                // MDM-controlled connection refuses the disconnect.
                disconnect(CLIENT_TYPE_EXTERNAL);
            }
        }

        @Override
        public String GetErrorString(VpnServiceResult result) throws RemoteException
        {
            return getErrorString(result);
        }

        public String GetDefaultHostname() throws RemoteException
        {
            synchronized (VpnService.this)
            {
                return mApiService.getApi().GetDefaultHostname();
            }
        }

        public List<String> GetHostnames() throws RemoteException
        {
            synchronized (VpnService.this)
            {
                return mApiService.getApi().GetHostnames();
            }
        }

        @Override
        public PreferenceInfoParcel GetPreferences() throws RemoteException
        {
            synchronized (VpnService.this)
            {
                return new PreferenceInfoParcel(mApiService.getApi().GetPreferences());
            }
        }

        @Override
        public boolean IsConnected() throws RemoteException
        {
            synchronized (VpnService.this)
            {
                return mApiService.getApi().IsConnected();
            }
        }

        public boolean IsVpnServiceAvailable() throws RemoteException
        {
            synchronized (VpnService.this)
            {
                return mApiService.getApi().IsVpnServiceAvailable();
            }
        }

        @Override
        public boolean SavePreferences(PreferenceInfoParcel prefs) throws RemoteException
        {
            synchronized (VpnService.this)
            {
                return mApiService.getApi().SavePreferences(prefs);
            }
        }

        @Override
        public void SetBannerResponse(boolean accepted) throws RemoteException
        {
            synchronized (VpnService.this)
            {
                // Clearing the prompt first stops a later disconnect() from sending a second
                // negative answer. On rejection the failure URIs run; processUriParams tolerates a
                // null list.
                clearCurrentPrompt();
                SetKnoxReconnectNotification(accepted);
                mStateMgr.ClearConnectingPrompt(accepted);
                mApiService.getApi().SetBannerResponse(accepted);

                if (!accepted)
                {
                    processUriParams(mOnFailureUriList);
                }
            }
        }

        @Override
        public void SetCertBannerResponse(boolean accepted, boolean importCert) throws RemoteException
        {
            synchronized (VpnService.this)
            {
                // For an unprivileged caller the certificate import request is downgraded to
                // false, but the accept or reject answer still goes through.
                if (importCert && !isCallerPriviledged(getCallingUid()))
                {
                    AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "Not importing server certificate because client is not priviledged.");
                    importCert = false;
                }

                clearCurrentPrompt();
                SetKnoxReconnectNotification(accepted);
                mStateMgr.ClearConnectingPrompt(accepted);
                mApiService.getApi().SetCertBannerResponse(accepted, importCert);

                // Unlike the plain banner, failure URIs run here only when a connect intent's URIs
                // are being processed.
                if (!accepted && UriType.CONNECT == mCurrentlyProcessingUri)
                {
                    processUriParams(mOnFailureUriList);
                }
            }
        }

        @Override
        public void UserSubmit(ConnectPromptInfoParcel prompt) throws RemoteException
        {
            synchronized (VpnService.this)
            {
                userSubmit(prompt);
            }
        }

        @Override
        public void SetNewTunnelGroup(String group) throws RemoteException
        {
            AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "Set new tunnel group: " + group);

            synchronized (VpnService.this)
            {
                // A null group is logged and ignored. The log line above it, outside the lock,
                // prints "null" in that case.
                if (group == null)
                {
                    AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Unexpected null group name");
                    return;
                }

                mApiService.getApi().SetNewTunnelGroup(group);
            }
        }

        @Override
        public List<NoticeInfo> GetAppMessages() throws RemoteException
        {
            synchronized (VpnService.this)
            {
                // Returns the live bounded notice list, so a caller sees up to NOTICE_CACHE_SIZE
                // notices, oldest evicted first.
                if (mRecentNotices != null)
                {
                    return mRecentNotices;
                }
                return new LinkedList<NoticeInfo>();
            }
        }

        @Override
        public void ClearAppMessages() throws RemoteException
        {
            synchronized (VpnService.this)
            {
                if (mRecentNotices != null)
                {
                    mRecentNotices.clear();
                }
            }
        }

        @Override
        public IVpnConnectionList GetConnectionList() throws RemoteException
        {
            synchronized (VpnService.this)
            {
                return mConnList;
            }
        }

        @Override
        public IVpnLogger GetVpnLogger() throws RemoteException
        {
            synchronized (VpnService.this)
            {
                return mVpnLogger;
            }
        }

        @Override
        public boolean GetClientCertificates()
        {
            synchronized (VpnService.this)
            {
                return mApiService.getApi().GetClientCertificates();
            }
        }

        @Override
        public void EnableStateNotifications(boolean isEnabled)
        {
            synchronized (VpnService.this)
            {
                enableStateNotifications(isEnabled);
            }
        }

        @Override
        public VPNStatsParcel GetLastStats()
        {
            synchronized (VpnService.this)
            {
                return mLastStats;
            }
        }

        @Override
        public VpnServiceResult RequestImportPKCS12(byte[] data)
        {
            synchronized (VpnService.this)
            {
                return requestImportPKCS12(data, false, null);
            }
        }

        @Override
        public VpnServiceResult ImportPKCS12WithPassword(byte[] data, String password)
        {
            synchronized (VpnService.this)
            {
                // Only the password variant rejects null or empty data up front.
                // RequestImportPKCS12 passes its data straight to the importer.
                if (data == null || data.length == 0)
                {
                    AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Unexpected null or empty data");
                    return VpnServiceResult.OPERATION_FAILED;
                }

                return requestImportPKCS12(data, true, password);
            }
        }

        @Override
        public void ShutdownService(String msg)
        {
            synchronized (VpnService.this)
            {
                // An explicit shutdown also schedules MESSAGE_TERMINATE, so the exit-from-settings
                // popup appears if the service is not destroyed within 5000 ms.
                initiateShutdown(msg, true);
            }
        }

        @Override
        public boolean DeleteCurrentProfile()
        {
            synchronized (VpnService.this)
            {
                // Null or empty contents means no profile is present, and that counts as a
                // successful delete. After a real delete the connection list is resynced with
                // whatever hosts remain.
                String contents = mApiService.getApi().GetProfileContents(PROFILE_FILE_NAME);
                if (contents == null || contents.length() == 0)
                {
                    // nothing to delete
                    return true;
                }

                boolean success = mApiService.getApi().DeleteProfileByName(PROFILE_FILE_NAME);
                if (success)
                {
                    updateHostsFromProfile();
                }
                return success;
            }
        }

        @Override
        public String GetCurrentProfileContents()
        {
            synchronized (VpnService.this)
            {
                return mApiService.getApi().GetProfileContents(PROFILE_FILE_NAME);
            }
        }

        @Override
        public boolean ImportProfile(String name, String contents) throws RemoteException
        {
            synchronized (VpnService.this)
            {
                if (name == null || contents == null)
                {
                    AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "unexpected null inputs");
                    return false;
                }

                // A successful import resyncs the connection list. An entry flagged
                // activateOnImport becomes the pending active connection for the next DISCONNECTED
                // state.
                boolean success = mApiService.getApi().ImportProfile(name, contents);
                if (success)
                {
                    updateHostsFromProfile();
                }
                return success;
            }
        }

        @Override
        public List<ManagedCertificate> EnumerateCertificates(int type) throws RemoteException
        {
            synchronized (VpnService.this)
            {
                // Each native ManagedCertInfo is wrapped in a ManagedCertificate for transport
                // over binder. Order follows the native list.
                List<ManagedCertInfo> certInfos = mApiService.getApi().EnumerateCertificates(type);
                List<ManagedCertificate> certs = new LinkedList<ManagedCertificate>();
                for (ManagedCertInfo info : certInfos)
                {
                    certs.add(new ManagedCertificate(info));
                }
                return certs;
            }
        }

        @Override
        public boolean DeleteCertificates(int type, List<String> certs) throws RemoteException
        {
            synchronized (VpnService.this)
            {
                if (certs == null)
                {
                    AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Unexpected null certificate list");
                    return false;
                }

                return mApiService.getApi().DeleteCertificates(type, certs);
            }
        }

        @Override
        public int GetVpnServiceVersion()
        {
            synchronized (VpnService.this)
            {
                return VPN_SERVICE_AIDL_VERSION;
            }
        }

        @Override
        public String GetAnyConnectVersion()
        {
            synchronized (VpnService.this)
            {
                return getString(R.integer.mtrl_btn_anim_delay_ms);
            }
        }

        @Override
        public VpnServiceResult RestoreDefaultL10nData() throws RemoteException
        {
            synchronized (VpnService.this)
            {
                // A client-requested restore differs from the first-time install only in its log
                // line. Completion arrives through ImportL10nArchiveCB.
                return restoreDefaultL10n(false);
            }
        }

        @Override
        public VpnServiceResult ImportServerL10nData(String fileName, String serverAddress)
        {
            synchronized (VpnService.this)
            {
                if (fileName == null || serverAddress == null)
                {
                    AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Unexpected null input.");
                    return VpnServiceResult.OPERATION_FAILED;
                }

                return importServerL10nData(fileName, serverAddress);
            }
        }

        @Override
        public boolean IsOperatingMode(OperatingModeParcel mode)
        {
            synchronized (VpnService.this)
            {
                // The parcel is unwrapped to the native OperatingMode before the query.
                return mApiService.getApi().IsOperatingMode(mode.getOperatingMode());
            }
        }

        @Override
        public List<String> GetAvailableLocales()
        {
            synchronized (VpnService.this)
            {
                return mApiService.getApi().GetAvailableLocales();
            }
        }

        @Override
        public String GetActiveLocale()
        {
            synchronized (VpnService.this)
            {
                return mApiService.getApi().GetActiveLocale();
            }
        }

        @Override
        public boolean SetFipsMode(boolean enable)
        {
            synchronized (VpnService.this)
            {
                // Changing FIPS mode needs a privileged caller. Otherwise false is returned and
                // the mode stays unchanged.
                if (!isCallerPriviledged(getCallingUid()))
                {
                    AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "Not setting FIPS mode because caller is not priviledged.");
                    return false;
                }

                return mApiService.getApi().SetFipsMode(enable);
            }
        }

        @Override
        public IPrivateVpnService GetPrivateApi()
        {
            // Unprivileged callers get null instead of the private binder.
            if (!isCallerPriviledged(getCallingUid()))
            {
                return null;
            }

            return mPrivateVpnServiceImpl;
        }
    };

    private void toastShutdownMsg()
    {
        // Shows the stored shutdown reason if there is one. Otherwise nothing is displayed.
        if (mShutDownMsg != null)
        {
            doToast(mShutDownMsg);
        }
    }
    
    private void doToast(CharSequence msg)
    {
        // Example: text shown at t=0 is suppressed at t=2000 because 2000 is not greater than
        // 3000. It is shown again at t=3001, and only then is its timestamp refreshed. Suppressed
        // attempts do not extend the block.
        Long lastShown = mLastToastTimes.get(msg);
        if (lastShown == null || (System.currentTimeMillis() - lastShown) > BLOCK_DISPLAY_SAME_TOAST_MILLISECONDS)
        {
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
            mLastToastTimes.put(msg, System.currentTimeMillis());
        }
    }
    
    private boolean isShuttingDown()
    {
        return mShutDownMsg != null;
    }

    /**
     * Shortcut that always stops the service as well.
     */
    private void initiateShutdown(String msg, boolean terminate)
    {
        initiateShutdown(msg, terminate, true);
    }

    /**
     * Schedules the terminate timer, then stores the message and stops the service, then tells
     * state listeners. With stopService false, listeners are notified, but the service keeps
     * running and stays out of the shutting-down state.
     */
    private void initiateShutdown(String msg, boolean terminate, boolean stopService)
    {
        AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "Initiating Shutdown");

        // mShutDownMsg is checked here before it is assigned below, so only the first terminating
        // request schedules the timer and repeats do not push it back. A null msg stops the
        // service without entering the shutting-down state.
        if (terminate && ! mHandler.hasMessages(MESSAGE_TERMINATE) && mShutDownMsg == null)
        {
            mHandler.sendEmptyMessageDelayed(MESSAGE_TERMINATE, TERMINATE_EXPIRATION_MS);
        }

        if (stopService)
        {
            mShutDownMsg = msg;
            stopSelf(); // we'll be re-started when a client binds
        }

        // Guard mServiceStateListenerList against removal when the process is being shutdown.
        int i = 0;
        // i lives outside the loop, so afterwards it holds how many listeners were attempted. It
        // stays 0 when there were none or when beginBroadcast threw.
        try
        {
            final int n = mServiceStateListenerList.beginBroadcast();
            for (i=0; i<n; i++)
            {
                try
                {
                    mServiceStateListenerList.getBroadcastItem(i).ServiceShutdownCB(msg);
                }
                catch (RemoteException e)
                {
                    AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "RemoteException occurred when attempting to deliver ServiceShutdownCB");
                }
                catch(Exception e)
                {
                    AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Exception occurred when attempting to deliver ServiceShutdownCB");
                }
            }
            mServiceStateListenerList.finishBroadcast();
        }
        catch(Exception e)
        {
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "unexpected exception thrown why trying to Broadcast ServiceShutdownCB", e);
        }
        
        // no listeners were told, so tell the user directly
        if(i == 0){
            // toastShutdownMsg uses the stored mShutDownMsg, not msg. When stopService is false,
            // the toast shows a previously stored message, or nothing.
            toastShutdownMsg();
        }
    }

    /**
     * Sync our service's connection list with the current contents of the profile
     * which is maintained by the AnyConnect native code.
     * @return boolean - true if the list was modified
     */
    private boolean updateHostsFromProfile()
    {
        // Each native host entry becomes a VpnConnection. The merge result decides whether the
        // caller adjusts the boot-launch preference.
        HostEntry[] entries = mApiService.getApi().GetHosts();
        boolean hasUpdatePendingConnection = false;
        List<VpnConnection> profileConnections = new ArrayList<VpnConnection>();
        for (HostEntry h : entries)
        {
            // Prevent a case where the active connection's Cert auth mode becomes
            // Manual without any auth certs being set.
            if (h.certHash.equals("") && (CertAuthMode.Manual == h.certificateAuthMode))
            {
                AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "invalid configuration: cert auth mode set to manual without a cert selected. reverting to automatic");
                h.certificateAuthMode = CertAuthMode.Automatic;
            }

            // The entry is wrapped after any cert auth mode repair, so the stored connection never
            // has Manual mode with an empty hash.
            VpnConnection vknConn = new VpnConnection(h);
            if (h.activateOnImport)
            {
                // Each flagged entry overwrites the pending field, so when several entries carry
                // activateOnImport the last one wins.
                mPendingSetActiveOnDisconnect = vknConn;
                hasUpdatePendingConnection = true;
            }
            profileConnections.add(vknConn);
        }

        // Handle out unlikely scenario where the current active connection is of type profile
        // but the profile in AnyConnect was changed to not explicitly include this connection.
        if (!hasUpdatePendingConnection)
        {
            // Fallback: with no flagged entry and an active connection of type Profile_Imported,
            // the first profile entry becomes the pending active connection. An empty profile is
            // only logged.
            if(mConnections.getActiveConnection()!=null && ConnectionType.Profile_Imported == mConnections.getActiveConnection().GetType()) {
                if (entries.length > 0) {
                    mPendingSetActiveOnDisconnect = new VpnConnection(entries[0]);
                } else {
                    AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "profile is empty");
                }
            }
        }

        boolean needsSync = mConnections.ImportProfileConnections(profileConnections, this);
        return needsSync;
    }

    private void broadcastActiveConnection()
    {
        Intent i = new Intent("com.cisco.anyconnect.vpn.android.UPDATE_ACTIVE_CONNECTION");
        try
        {
            // Gathers the active connection, if it resolves, and the full name list. A
            // RemoteException still sends the intent, just without these extras.
            String activeConnectionName = mConnList.GetActive();
            List<String> names = mConnList.GetAllNames();

            if (activeConnectionName != null)
            {
                VpnConnection activeConn = mConnList.GetConnection(activeConnectionName);
                if (activeConn != null) {
                    // The cast picks putExtra's Parcelable overload for the connection.
                    i.putExtra("ActiveConnection", (Parcelable) activeConn);
                }
            }

            String[] nameList = new String[names.size()];
            names.toArray(nameList);
            i.putExtra("ConnList", nameList);
        }
        catch (RemoteException e)
        {
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "unexpected RemoteException in getting active connection");
        }

        // Sticky, so a receiver that registers later still gets the latest active connection and
        // name list.
        sendStickyBroadcast(i);
    }

    private void broadcastSettingChange(String key, String value)
    {
        // Guard mSettingListenerList against removal when the process is being shutdown.
        try
        {
            // Per-listener failures are logged and skipped. The outer catch keeps a torn-down list
            // from breaking the setting change.
            final int n = mSettingListenerList.beginBroadcast();
            for (int i=0; i<n; i++)
            {
                try
                {
                    mSettingListenerList.getBroadcastItem(i).SettingChangedCB(key, value);
                }
                catch (Exception e)
                {
                    AppLog.logDebugMessage(
                            Severity.DBG_ERROR, ENTITY_NAME, "Exception on SettingChangedCB");
                }
            }
            mSettingListenerList.finishBroadcast();
        }
        catch(Exception e)
        {
            AppLog.logDebugMessage(
                    Severity.DBG_ERROR, ENTITY_NAME,
                    "unexpected exception thrown why trying to Broadcast ServiceReadyCB", e);
        }
    }

    private void broadcastSettingUserControllableChange(String key, boolean value)
    {
        // Guard mSettingListenerList against removal when the process is being shutdown.
        try
        {
            // Same delivery pattern as broadcastSettingChange, but it carries the
            // user-controllable flag.
            final int n = mSettingListenerList.beginBroadcast();
            for (int i=0; i<n; i++)
            {
                try
                {
                    mSettingListenerList.getBroadcastItem(i).SettingUserControllableChangedCB(
                            key, value);
                }
                catch (Exception e)
                {
                    AppLog.logDebugMessage(
                            Severity.DBG_ERROR, ENTITY_NAME, "Exception on SettingChangedCB");
                }
            }
            mSettingListenerList.finishBroadcast();
        }
        catch(Exception e)
        {
            AppLog.logDebugMessage(
                    Severity.DBG_ERROR, ENTITY_NAME,
                    "unexpected exception thrown why trying to Broadcast ServiceReadyCB", e);
        }
    }


    /**
     *  Connect with prefilled credentials
     *
     * @param conn
     * @param isWidgetOp
     * @return
     */
    private VpnServiceResult connect(VpnConnection conn, final boolean isWidgetOp, JniHashMap prefill, int type)
    {
        AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "connect() with prefill");

        // The prefill stays stored until some connectToActive takes it. If this connect is refused
        // early, for example for an MDM-controlled connection, or is deferred for the EULA, the
        // credentials wait for the next connect that reaches that point.
        synchronized(mPendingCredentialsLock) {
            mPendingCredentials = prefill;
        }

        return connect(conn, isWidgetOp, type);
    }

    private VpnServiceResult connect(VpnConnection conn, final boolean isWidgetOp)
    {
        // Internal callers such as StateCB and switch handling use CLIENT_TYPE_INTERNAL, which is
        // never refused for MDM-controlled connections.
        return connect(conn, isWidgetOp, CLIENT_TYPE_INTERNAL);
    }

    private VpnServiceResult connect(VpnConnection conn, final boolean isWidgetOp, int type)
    {
        // isMdmControlled checks both the requested and the active connection and accepts null.
        // That is why this check can safely run before the null check below.
        if (isMdmControlled(conn) && type == CLIENT_TYPE_EXTERNAL)
        {
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
                    "Connect failed: no permission to control MDM connection");
            return VpnServiceResult.MDM_CONTROLLED_CONNECTION;
        }

        //
        // Sanity checks
        //
        if (conn == null)
        {
            // this is ugly, but it should "never happen"
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Unexpected NULL conn in Connect()");
            return VpnServiceResult.CONNECT_FAILED;
        }

        // A connect during a PKCS12 import is refused outright rather than queued.
        if (mCertImporter.IsImportInProgress())
        {
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Cannot initiate connection because certificate import is in progress");
            return VpnServiceResult.CERT_IMPORT_IN_PROGRESS;
        }

        //
        // If the intended connection is not yet the active connection make it active
        //
        VpnConnection activeConn = getActiveConnection();

        // already disconnected: make the connection active and connect
        if (VPNState.DISCONNECTED == mStateMgr.GetState() && mFirstStateCBReceived)
        {
            // Connections are matched by name. SetActive goes through mConnList, which refuses the
            // switch when the current active connection is MDM-controlled, and that refusal ends
            // as CONNECT_FAILED.
            if (activeConn == null || !activeConn.GetName().equals(conn.GetName()))
            {
                AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "Making requested connection active");
                boolean success = false;
                try
                {
                    success = mConnList.SetActive(conn.GetName());
                }
                catch (RemoteException e)
                {
                    AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Unexpected RemoteException on SetActive");
                }

                if (!success)
                {
                    AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Failed to set active connection");
                    return VpnServiceResult.CONNECT_FAILED;
                }
            }

            // Only this branch connects immediately, because the state is known to be DISCONNECTED
            // and a state callback has confirmed it.
            return connectToActive(isWidgetOp);
        }

        // special case for connecting with the same already-connected connection
        if (mApiService.getApi().IsConnected() && UriType.CONNECT == mCurrentlyProcessingUri &&
                mConnections.getActiveConnection().equalsIgnoreIDInequality(conn))
        {
            // The connection is already up, so the success URIs are launched immediately.
            // processUriParams also notifies state listeners with an empty shutdown message and
            // clears the URI state.
            AppLog.dt("processing uri params: action=" + mOnSuccessUriList);
            processUriParams(mOnSuccessUriList);
            return VpnServiceResult.SUCCESS;
        }

        // general case-- assume we're already connected or we need to disconnect to
        // proceed with the connection
        // NOTE: vpn disconnected handler takes care of connecting to the active connection

        // set the pending connection
        AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "Caching pending active connection: " + conn.GetName());
        // Recorded even when the VPN is CONNECTING or no state callback has arrived yet. StateCB
        // picks it up at the next DISCONNECTED state or at the first callback.
        mPendingConnectName = conn.GetName();
        mIsWidgetInitiatedConnect = isWidgetOp;

        // if we're connected, trigger a disconnect so the connection manager works its magic
        if (VPNState.CONNECTED == mStateMgr.GetState() ||
                VPNState.RECONNECTING == mStateMgr.GetState() ||
                VPNState.OPENPAUSED == mStateMgr.GetState() ||
                VPNState.PAUSING == mStateMgr.GetState())
        {
            AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "Disconnecting current connection");
            // Only connected-like states are torn down here. In other states the pending name just
            // waits for the state machine to reach DISCONNECTED.
            VpnServiceResult result = disconnect();
            if (VpnServiceResult.SUCCESS != result)
            {
                return result;
            }
        }

        return VpnServiceResult.SUCCESS;
    }

    private VpnConnection getActiveConnection()
    {
        // Returns null when no connection is active or the active name no longer resolves to a
        // connection.
        VpnConnection activeConn = null;
        try
        {
            String activeName = mConnList.GetActive();
            if (activeName == null)
            {
                return null;
            }

            activeConn = mConnList.GetConnection(activeName);
        }
        catch (RemoteException e)
        {
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Unexpected RemoteException in GetActive");
        }

        return activeConn;
    }

    private VpnServiceResult connectToActive(boolean isWidgetOp)
    {
        //
        // Commit the changes
        //
        try
        {
            //
            // Sanity checks
            //
            String connName = mConnList.GetActive();
            // A null active name reaches GetConnection, which logs and returns null, and that ends
            // as CONNECT_FAILED.
            VpnConnection activeConnection = mConnList.GetConnection(connName);
            if (activeConnection == null)
            {
                AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Unexpected null active connection");
                return VpnServiceResult.CONNECT_FAILED;
            }

            // fips mode mismatch
            if (! checkFipsMode(activeConnection))
            {
                AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "FIPS mode mismatch");
                return VpnServiceResult.CONNECT_FIPS_MISMATCH;
            }

            // eula not accepted
            if (! Globals.isEulaAccepted(this))
            {
                AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "EULA Not yet accepted. Deferring connection");
                // The connect is deferred, not failed. The EULA broadcast re-enters
                // connectToActive, and any prefill stays stored because it is taken only further
                // down.
                mConnectOnEulaAccept = true;
                startActivity(getDefaultPromptHandlerIntent());
                return VpnServiceResult.SUCCESS;
            }

            JniHashMap prefillParcel = null;
            // The prefill is swapped out under its lock, so it is delivered to at most one connect
            // request.
            synchronized (mPendingCredentialsLock) {
                prefillParcel = mPendingCredentials;
                mPendingCredentials = null;
            }

            //
            // Begin actual connect operation
            //
            if (checkSystemVpnConnected())
            {
                // Example: while the property reads "ok", counts 0, 1 and 2 each schedule a retry
                // 500 ms later. At count 3 the counter resets, the user is told, and the connect
                // fails with a disconnect.
                if (mConnectedPropertyRetryCount <= MAX_CONNECTED_STATUS_RETRIES)
                {
                    mConnectedPropertyRetryCount++;
                    mIsWidgetInitiatedConnect = isWidgetOp;
                    mHandler.sendMessageDelayed(Message.obtain(mHandler, MSG_DEFERRED_CONNECT),
                                                CONNECTED_STATUS_INTERVAL_MILLIS);
                    return VpnServiceResult.SUCCESS;
                } else {
                    mConnectedPropertyRetryCount = 0;
                    doToast(UITranslator.getString(R.string.system_vpn_still_connected));
                    disconnect();
                    return VpnServiceResult.CONNECT_FAILED;
                }
            }
            else
            {
                // The system VPN is gone, so any queued retry is dropped and the counter starts
                // fresh for the next attempt.
                mHandler.removeMessages(MSG_DEFERRED_CONNECT);
                mConnectedPropertyRetryCount = 0;
            }
            
            boolean result = mApiService.getApi().Connect(activeConnection.GetHostEntry(),
                                                          prefillParcel);

            if (result)
            {
                mIsWidgetInitiatedConnect = isWidgetOp;
                // The state manager enters its connect-request state only when the native API
                // accepted the request.
                mStateMgr.OnConnectRequest();
            }

            return (result ? VpnServiceResult.SUCCESS : VpnServiceResult.CONNECT_FAILED);
        }
        catch (RemoteException e)
        {
            // this is *really* ugly, should never really happen,
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "failed to get active connection", e);
            return VpnServiceResult.CONNECT_FAILED;
        }
    }

    /**
     * Check to make sure FIPS modes match between UI and connection, or connection uses Default
     * @param activeConnection
     * @return
     */
    private boolean checkFipsMode(VpnConnection activeConnection)
    {
        // Example: a connection with FipsMode.Enable while the "Fips" setting is "false" fails the
        // check. FipsMode.Default or a Knox connection always passes.
        boolean result = true;
        boolean isKnox = activeConnection.IsKnox();

        // Knox connections and connections using the Default FIPS mode skip the check
        if (! isKnox && FipsMode.Default != activeConnection.GetFipsMode())
        {
            boolean desiredFipsState = (FipsMode.Enable == activeConnection.GetFipsMode());
            if (isFipsEnabled() != desiredFipsState)
            {
                result = false;
            }
        }

        return result;
    }

    private boolean isFipsEnabled()
    {
        // Only the exact string "true" counts as enabled, and a missing setting defaults to
        // "false".
        final String enabled = "true";
        return (mSettingMgr.getSetting("Fips", "false").equals(enabled));
    }

    private boolean checkSystemVpnConnected()
    {
        // Treats the "vpn.status" system property equal to "ok" as another system VPN still
        // holding the connection.
        final String CONNECTED_PROPERTY_NAME = "vpn.status";
        final String CONNECTED = "ok";

        String connectedStatus = SystemPropertyUtil.get(CONNECTED_PROPERTY_NAME);
        return connectedStatus.equals(CONNECTED);
    }

    private void handleVpnPrompt(Runnable task, VpnPromptType promptType, String promptTypeName, String flipSubLabel) {

        // Prompt and type are stored before the state manager shows the prompt label. The boolean
        // passed is false while a certificate import is in progress.
        setCurrentPrompt(task);

        mCurrentPromptType = promptType;

        mStateMgr.SetVpnPrompt(flipSubLabel, !mCertImporter.IsImportInProgress());

        // For widget-initiated connects the GUI is opened so the user can see the prompt, whether
        // or not a handler is registered.
        if (mIsWidgetInitiatedConnect) {
            AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME,
                                   "Launching GUI to handle prompt" + promptTypeName
                                           + " for widget-initiated connection");

            startActivity(getPromptHandlerIntent());
        }

        // With a handler present the prompt is delivered now and stays stored until answered.
        // Without one it waits for dispatchPendingPrompt, triggered by
        // onActivePromptHandlerChange.
        if (mPromptHandlerMgr.getActivePromptHandler() != null) {
            task.run();
        } else {
            AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "Holding on to prompt "
                    + promptTypeName + " since no prompt handlers are available");
        }
    }

    /**
     * Shared by every register and unregister method. It returns false for a null listener, for
     * registration during shutdown, or when the RemoteCallbackList refuses the change.
     */
    private <T extends IInterface> boolean registerListener(RemoteCallbackList<T> list, T t, String name, boolean unregister)
    {
        if (t == null)
        {
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Unexpected null IInterface");
            return false;
        }

        // Unregistering stays allowed during shutdown, so clients can still detach cleanly.
        if (!unregister && isShuttingDown())
        {
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "cannot register because VpnService is shutting down");
            return false;
        }

        boolean success = (unregister ? list.unregister(t) : list.register(t));
        if (!success)
        {
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "callback for " + name + " could not be " + (unregister ? "unregistered" : "registered"));
            return false;
        }

        return true;
    }

    private void enableStateNotifications(boolean isEnabled)
    {
        mStateMgr.EnableStateNotifications(isEnabled);
    }

    private boolean attach()
    {
        // Set by the MESSAGE_TERMINATE handler. The stale ApiService is destroyed and the attached
        // flag cleared, so the steps below rebuild everything.
        if (mForceCreateApi)
        {
            AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "Forcing API to be re-created.");
            destroyApiService();
            mIsAttached = false;
            mForceCreateApi = false;
        }

        if (mApiService==null)
        {
            try
            {
                // The ApiService is built once and kept across detach and re-attach. An
                // initialization failure stops the service without the terminate timer.
                mApiService = new ApiService(mHandler, this, this);
            }
            catch(ApiService.InitializationException e)
            {
                AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "ApiService Initialization failed.", e);
                initiateShutdown(UITranslator.getString(R.string.dependency_check_failed), false);
                return false;
            }
        }

        // A second attach() while attached does nothing further, so callers can invoke it freely.
        if (mIsAttached)
        {
            // already attached - early out
            return true;
        }

        try
        {
            // The native environment must point at the installed component directory before
            // Attach. A failure here returns false and leaves the shutdown to the caller.
            ACAndroidEnv.SetVpnApiEnv(mDependencyMgr.GetNativeComponentDataDir());
        }
        catch (Exception e)
        {
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Failed to initialize environment.", e);
            return false;
        }

        if (!mApiService.getApi().Attach())
        {
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "attach failed");
            return false;
        }

        // The logger is fetched only after a successful Attach, so isLoggerAvailable stays false
        // until then.
        mACLogger = mApiService.getApi().GetACLogger();

        // set our attached state
        mIsAttached = true;

        // handle MMS case
        if (-1 != mLastUnservicedMMS)
        {
            // The deferred MMS event is replayed only if it is recent enough, now that the API can
            // report connection state.
            long now = System.currentTimeMillis();
            if (now - mLastUnservicedMMS <= MMS_LIFETIME_MS)
            {
                AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "Handling unserviced MMS event..");
                MMSInterfaceUp();
            }
        }
        // Cleared whether the event was replayed or had expired, so it is handled at most once.
        mLastUnservicedMMS = -1;

        return true;
    }

    private boolean isLoggerAvailable()
    {
        // The logger exists only after an attach has succeeded.
        return (mACLogger != null);
    }

    private void broadcastServiceReady()
    {
        // Guard mServiceStateListenerList against removal when the process is being shutdown.
        try
        {
            // Tells every state listener that the service is attached and usable.
            final int n = mServiceStateListenerList.beginBroadcast();
            for (int i=0; i<n; i++)
            {
                try
                {
                    mServiceStateListenerList.getBroadcastItem(i).ServiceReadyCB();
                }
                catch(RemoteException e)
                {
                    AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "RemoteException on ServiceReadyCB");
                }
                catch(Exception e)
                {
                    AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Exception on ServiceReadyCB");
                }
            }
            mServiceStateListenerList.finishBroadcast();
        }
        catch(Exception e)
        {
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "unexpected exception thrown why trying to Broadcast ServiceReadyCB", e);
        }
    }

    private VpnServiceResult disconnect()
    {
        // Internal disconnects are never refused for MDM-controlled connections.
        return disconnect(CLIENT_TYPE_INTERNAL);
    }

    private VpnServiceResult disconnect (int type)
    {
        // With null, only the active connection is checked, so external clients cannot disconnect
        // an MDM-controlled active connection.
        if (isMdmControlled(null) && type == CLIENT_TYPE_EXTERNAL)
        {
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
                    "Disconnect failed: no permission to control MDM connection");
            return VpnServiceResult.MDM_CONTROLLED_CONNECTION;
        }

        // cancel the Knox reconnect notification
        NotificationManager notificationMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Removes the notification posted under the same id by SetKnoxReconnectNotification.
        notificationMgr.cancel(3336);

        AppLog.dt("disconnecting");

        // A prompt still waiting for an answer is answered negatively first, so the native API is
        // not left blocked on it during the disconnect.
        if (mCurrentPrompt != null)
        {
            switch (mCurrentPromptType)
            {
                case Banner:
                    mApiService.getApi().SetBannerResponse(false);
                    break;

                case CertBanner:
                    mApiService.getApi().SetCertBannerResponse(false, false);
                    break;

                case UserPrompt:
                {
                    // An empty ConnectPromptInfo marked cancelled stands for a cancelled
                    // credential prompt.
                    ConnectPromptInfo pi = new ConnectPromptInfo();
                    pi.isCancelled = true;
                    mApiService.getApi().UserSubmit(pi);
                    break;
                }

                default:
                {
                    AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "invalid vpn prompt type=" + mCurrentPromptType);
                    break;
                }
            }
        }

        // The state manager records the request before the native disconnect is issued.
        mStateMgr.OnDisconnectRequest();
        mApiService.getApi().Disconnect();

        if (UriType.DISCONNECT == mCurrentlyProcessingUri)
        {
            // For a disconnect intent, the success URIs run as soon as the disconnect is
            // requested, not when DISCONNECTED arrives.
            processUriParams(mOnSuccessUriList);
        }

        // When the state is already DISCONNECTED, the pending names are cleared here.
        if (VPNState.DISCONNECTED == mStateMgr.GetState())
        {
            resetVpnState();
        }

        clearCurrentPrompt();

        return VpnServiceResult.SUCCESS;
    }

    private void userSubmit(ConnectPromptInfo pi)
    {
        // Cancelling a credential prompt during a connect intent runs the failure URIs before the
        // cancel is forwarded.
        if (pi.isCancelled && UriType.CONNECT == mCurrentlyProcessingUri)
        {
            processUriParams(mOnFailureUriList);
        }

        logUserSubmit(pi);
        clearCurrentPrompt();
        SetKnoxReconnectNotification(!pi.isCancelled);
        // The connecting prompt is cleared as accepted when the user submitted. A cancelled
        // MANUAL_IMPORT_PKCS12 prompt is also cleared that way.
        mStateMgr.ClearConnectingPrompt(!pi.isCancelled ||
                                        pi.type == ConnectPromptType.MANUAL_IMPORT_PKCS12);
        mApiService.getApi().UserSubmit(pi);
    }

    /*
     * Show or cancel Knox reconnect notification
     */
    public void SetKnoxReconnectNotification(boolean cancel)
    {
        if (!isMdmControlled(null))
        {
            return;
        }

        NotificationManager notificationMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        final Intent launchIntent = new Intent("com.cisco.anyconnect.vpn.android.ACTION_CONNECT");

        if (!cancel)
        {
            launchIntent.setClass(this, VpnService.class);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls and
            // updates it in place.
            PendingIntent pendIntent = PendingIntent.getService(this, 0, launchIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            Notification note = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.stat_ac_notify)
                    .setContentTitle(UITranslator.getString(R.string.knox_vpn_request_secure_connection))
                    .setContentText(UITranslator.getString(R.string.knox_vpn_request_secure_connection_info))
                    .setContentIntent(pendIntent)
                    .setOngoing(true)
                    .build();

            // setOngoing keeps the notification from being swiped away. It goes away through
            // cancel with the same id, here or in disconnect().
            notificationMgr.notify(3336, note);

            AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "Knox reconnect.");
        }
        else
        {
            notificationMgr.cancel(3336);
        }
    }

    private void logUserSubmit(ConnectPromptInfo pi)
    {
        // Only the values of group entries are appended to the log line; other entry values are
        // left out.
        StringBuilder sb = new StringBuilder("Submitting prompts: type=" + pi.type);
        for (PromptEntry e : pi.entries)
        {
            if (e.isEntryGroup)
            {
                sb.append(" group='");
                sb.append(e.value);
                sb.append("'");
            }
        }

        AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, sb.toString());
    }

    private void resetVpnState()
    {
        // Drops the stored prompt and both pending connection names, so no reconnect or activation
        // happens at the next state change.
        clearCurrentPrompt();
        mPendingConnectName = null;
        mPendingSetActiveOnDisconnect = null;
    }

    private void handleResumePrompt() {
        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "handleResumePrompt");

        // There is nothing to resume, so the connection attempt is ended with a disconnect.
        if (mCurrentPrompt == null) {
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
                    "handleResumePrompt without any prompts to resume!");
            disconnect();
            return;
        }

        // Opens whichever activity getPromptHandlerIntent selects, so the stored prompt can be
        // answered there.
        startActivity(getPromptHandlerIntent());
    }

    private void broadcastImportPkcs12Result(byte[] result, String certName)
    {
        // Guard mCertListenerList against removal when the process is being shutdown.
        try
        {
            // Sends the PKCS12 import outcome and certificate name to every certificate listener.
            final int n = mCertListenerList.beginBroadcast();
            for (int i=0; i<n; i++)
            {
                try
                {
                    mCertListenerList.getBroadcastItem(i).ImportPKCS12CompleteCB(result, certName);
                }
                catch (RemoteException e)
                {
                    AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "RemoteException on ImportPKCS12CompleteCB");
                }
                catch (Exception e)
                {
                    AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Exception on ImportPKCS12CompleteCB", e);
                }
            }
            mCertListenerList.finishBroadcast();
        }
        catch(Exception e)
        {
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "unexpected exception thrown why trying to Broadcast ImportPKCS12CompleteCB", e);
        }
    }

    @Override
    public synchronized void  onCreate() {
        super.onCreate();

        AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "VpnService is being created.");

        GlobalAppHelpers globalAppHelpers = (GlobalAppHelpers) (Object) getApplication();
        // The application is cast to GlobalAppHelpers to take shared resources. onDestroy releases
        // them.
        globalAppHelpers.acquireResources(this);

        // Loading runs before anything reads mConnections, replacing the empty default list with
        // the persisted one.
        mConnList.Load();

        //
        // Construct remote callback lists
        //
        mCertList = new VpnCertificateListImpl();
        mConnectionListenerList = new RemoteCallbackList<>();
        mStatsListenerList = new RemoteCallbackList<>();
        mInfoListenerList = new RemoteCallbackList<>();
        mLogListenerList = new RemoteCallbackList<>();
        mCertListenerList = new RemoteCallbackList<>();
        mServiceStateListenerList = new RemoteCallbackList<>();
        mSettingListenerList = new RemoteCallbackList<>();
        mImportListener = new RemoteCallbackList<>();

        mRecentNotices = new ConstrainedLinkedList<>(NOTICE_CACHE_SIZE);

        // vpn service starts
        mNativeInstaller = new NativeComponentInstaller(this, this);
        // The state manager gets the info listener list so it can push state to those clients
        // directly.
        mStateMgr = new StateManager(this, mInfoListenerList);
        mDependencyMgr = new DependencyManager(this, mDependencyMgrCB);

        mSettingMgr = new VpnSettingManager(this, this);
        mFirstStateCBReceived = false;

        IntentFilter filter = new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED);
        filter.addAction("com.cisco.anyconnect.vpn.android.PER_APP_APPS_ACTION");
        filter.addAction("com.cisco.anyconnect.vpn.android.EULA_ACTION");
        // The receiver is registered for the service's lifetime and unregistered in onDestroy.
        this.registerReceiver(mReceiver, filter);

        // send an intent to indicate vpn service has started
        Intent i = new Intent("com.cisco.anyconnect.vpn.android.VPN_SERVICE_START_INTENT");
        sendBroadcast(i);

        // Runs last because it may attach immediately, which needs every list and manager above. A
        // deferred result arrives later through mDependencyMgrCB.
        handleDependencyCheckResult(mDependencyMgr.CheckDependencies(false));
    }

    @Override
    public synchronized void ImportL10nArchiveCB(boolean result)
    {
        // The first-time install path ends here. After InstallEndCB asked for the default
        // localization, this clears the initializing state and announces readiness.
        if (ConnectProgressState.Initializing
            == mStateMgr.GetConnectProgressState())
        {
            mStateMgr.setInitializing(false);
            broadcastServiceReady();
        }

        if (!result)
        {
            // A failed import deletes the copied archive, so the next restore starts from a fresh
            // copy.
            File f = new File(getFilesDir(), L10N_FILE_NAME);
            f.delete();
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Import L10n Archive Failed.");
        }
        else
        {
            AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "Successfully imported localization data.");
        }

        // Broadcast the restore default l10n result. (This function is
        // used for both ImportL10nArchive and RestoreDefaultL10NData but must be named
        // after a single operation for clarity.
        // Guard mImportListener against removal when the process is being shutdown.
        try
        {
            final int n = mImportListener.beginBroadcast();
            for (int i=0; i<n; i++)
            {
                try
                {
                    // The same listener callback reports both first-time imports and
                    // client-requested restores.
                    mImportListener.getBroadcastItem(i).RestoreDefaultL10nDataCB(result);
                }
                catch (Exception e)
                {
                    AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Exception on RestoreDefaultL10nDataCB");
                }
            }
            mImportListener.finishBroadcast();
        }
        catch(Exception e)
        {
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "unexpected exception thrown when broadcasting ImportL10nArchiveCB", e);
        }
    }

    @Override
    public synchronized void ImportSGL10nDataCB(boolean result)
    {
        if (!result)
        {
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Import server l10n data failed.");
        }

        try
        {
            // Guard mImportListener against removal when the process is being shutdown.
            final int n = mImportListener.beginBroadcast();
            // Reports the server localization import result to every import listener. A failure is
            // logged above but still delivered.
            for (int i=0; i<n; i++)
            {
                try
                {
                    mImportListener.getBroadcastItem(i).ImportServerL10nDataCB(result);
                }
                catch (Exception e)
                {
                    AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Exception on ImportServerL10nDataCB");
                }
            }
            mImportListener.finishBroadcast();
        }
        catch(Exception e)
        {
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "unexpected exception thrown while broadcasting ImportSGL10nDataCB", e);
        }
    }


    private VpnServiceResult restoreDefaultL10n(boolean firstTimeInstall)
    {
        try
        {
            if (firstTimeInstall)
            {
                AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME,
                        "Installing default L10n package");
            }
            else
            {
                AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME,
                        "Restoring default L10n package");
            }

            // One import at a time. A busy importer yields OPERATION_IN_PROGRESS without copying
            // anything.
            if (!mApiService.getACImporter().CanImport())
            {
                return VpnServiceResult.OPERATION_IN_PROGRESS;
            }

            // copy the bundled archive out of the assets and import it
            File f = new File(getFilesDir(), L10N_FILE_NAME);
            // The bundled asset is copied over any existing file before each import.
            FileUtils.CopyFileFromAssets(this, L10N_FILE_NAME, f.toString());
            // Only the request is made here. The outcome arrives through ImportL10nArchiveCB, and
            // a rejected request removes the copy at once.
            boolean result = mApiService.getACImporter().RequestImportL10nArchive(f.getAbsolutePath());
            if (!result)
            {
                f.delete();
            }

            return (result ? VpnServiceResult.SUCCESS : VpnServiceResult.OPERATION_FAILED);
        }
        catch (IOException e)
        {
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Unexpected IOException", e);
            return VpnServiceResult.OPERATION_FAILED;
        }
    }

    private VpnServiceResult importServerL10nData(String fileName, String serverAddress)
    {
        // Same single-import rule as restoreDefaultL10n. The outcome arrives through
        // ImportSGL10nDataCB.
        if (!mApiService.getACImporter().CanImport())
        {
            return VpnServiceResult.OPERATION_IN_PROGRESS;
        }

        boolean result = mApiService.getACImporter().RequestImportSGL10nData(fileName, serverAddress);

        return  (result ? VpnServiceResult.SUCCESS : VpnServiceResult.OPERATION_FAILED);
    }

    private void destroyApiService()
    {
        if (mApiService!=null)
        {
            // The native API is destroyed before the importer is invalidated and the wrapper shut
            // down. Nulling the field lets attach() build a fresh one.
            mApiService.getApi().Destroy();

            if (mApiService.getACImporter() != null)
            {
                mApiService.getACImporter().Invalidate();
            }
            mApiService.shutdown();
            mApiService = null;
        }
    }

    @Override
    public synchronized void onDestroy()
    {
        AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "VpnService is shutting down.");

        // Pending messages are removed first, so neither the terminate handler nor a deferred
        // connect runs against torn-down managers.
        mHandler.removeMessages(MESSAGE_TERMINATE);
        mHandler.removeMessages(MSG_DEFERRED_CONNECT);

        if (mNativeInstaller != null)
        {
            mNativeInstaller.cancelInstall();
        }

        destroyApiService();
        mStateMgr.shutdown();
        mDependencyMgr.Destroy();
        mSettingMgr.Destroy();

        if (mACLogger != null)
        {
            mACLogger.Invalidate();
        }

        // send an intent to indicate vpn service has shutdown
        Intent stopIntent = new Intent("com.cisco.anyconnect.vpn.android.VPN_SERVICE_SHUTDOWN_INTENT");
        // The shutdown broadcast is sent before the receiver is unregistered and shared resources
        // are released.
        sendBroadcast(stopIntent);
        this.unregisterReceiver(mReceiver);

        GlobalAppHelpers globalAppHelpers = (GlobalAppHelpers) (Object) getApplication();
        globalAppHelpers.releaseResources(this);
        super.onDestroy();
    }

    @Override
    public synchronized int onStartCommand(Intent startIntent, int flags, int startId)
    {
        // validate intent
        if (startIntent==null || startIntent.getAction()==null)
        {
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "invalid params to onStartCommand");
            return START_NOT_STICKY;
        }

        if (mIsFirstStartCommand)
        {
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
                    "VpnService has been started: action=" +  startIntent.getAction());
            mIsFirstStartCommand = false;
        }

        // The notification opt-out is honoured before the shutdown and attach checks, so it
        // applies even when the intent is otherwise ignored.
        if (startIntent.getBooleanExtra("com.cisco.anyconnect.vpn.android.VPN_SERVICE_KEY_DISABLE_NOTIFICATIONS", false))
        {
            mStateMgr.EnableStateNotifications(false);
        }

        if (isShuttingDown())
        {
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "not handling start command because VpnService is shutting down");
            // tell the user that they need to have to re-start
            toastShutdownMsg();
            // During shutdown every start command is dropped, and the user sees the stored reason
            // instead.
            return Service.START_NOT_STICKY;
        }

        // handle MMS interface up, which can occur before dependencies are checked and VPN service is initialized
        if (startIntent.getAction().equals("com.cisco.anyconnect.vpn.android.service.MMS_INTERFACE_UP") || startIntent.getAction().equals("com.cisco.anyconnect.vpn.android.service.HIPRI_INTERFACE_UP"))
        {
            // MMS and HIPRI interface events are handled before the attach check. MMSInterfaceUp
            // defers them itself when no API exists yet.
            MMSInterfaceUp();
            return Service.START_NOT_STICKY;
        }

        // handle case where this method is called prior to attaching; warn the user
        // rather than giving them a false indication they'll get connected quickly
        if (!mIsAttached)
        {
            // Before attach, the user is told the VPN is not ready. A connect intent leaves its
            // target in mPendingConnectName, and the first StateCB after attach connects to it.
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "not yet attached");
            doToast(UITranslator.getString(R.string.vpn_not_initialized));

            // in the case of pending ACTION_CONNECTs, note that we got an onStartCommand so when we do in fact get attached we can do the right thing
            if (startIntent.getAction().equals("com.cisco.anyconnect.vpn.android.ACTION_CONNECT"))
            {
                VpnConnection newConn = getConnectionFromIntent(startIntent);
                mPendingConnectName = newConn == null ? null : newConn.GetName();
                // Here a missing widget extra means false. handleStartCommand defaults the same
                // extra to true.
                mIsWidgetInitiatedConnect = startIntent.getBooleanExtra("com.cisco.anyconnect.vpn.android.EXTRA_IS_WIDGET", false);
            }

            // bail
            return Service.START_NOT_STICKY;
        }

        if (startIntent.getAction().equals(ACTION_RESUME_PROMPT))
        {
            // Resume intents need a stored prompt. Any other action goes through the general
            // dispatcher.
            handleResumePrompt();
        }
        else
        {
            handleStartCommand(startIntent);
        }

        return Service.START_NOT_STICKY;
    }

    private VpnConnection getConnectionFromIntent(Intent startIntent)
    {
        // Uses the "connection_name" extra when present, otherwise the active connection. An
        // unknown or missing name yields null.
        VpnConnection ret = null;
        try
        {
            String activeConnectionName = null;
            if (startIntent.hasExtra("connection_name")) {
                activeConnectionName = startIntent.getStringExtra("connection_name");
            } else {
                activeConnectionName = mConnList.GetActive();
            }
            ret = mConnList.GetConnection(activeConnectionName);
            if (ret == null)
            {
                AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "No connection with name: " + activeConnectionName);
            }
        }
        catch (RemoteException e)
        {
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "getConnectionFromIntent failed.", e);
        }
        return ret;
    }

    private void handleStartCommand(Intent startIntent)
    {
        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "handleStartCommand");

        // Widget requests to show connections open the prompt-handling activity.
        if (startIntent.getAction().equals("com.cisco.anyconnect.vpn.android.service.ACTION_WIDGET_SHOW_CONNECTIONS"))
        {
            // trigger activity that hosts prompt handling
            startActivity(getPromptHandlerIntent());
        }
        else if (startIntent.getAction().equals("com.cisco.anyconnect.vpn.android.ACTION_CONNECT"))
        {
            AppLog.dt("handling connect intent");

            VpnConnection conn = getConnectionFromIntent(startIntent);
            if (conn == null)
            {
                AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "no active conn selected");
                doToast(UITranslator.getString(R.string.vpn_err_cant_connect_no_active_host));
                // Without a resolvable connection the user is told and the GUI is opened to pick
                // one.
                startActivity(getPromptHandlerIntent());
                return;
            }

            // store the state of the system before initiating a connect operation
            mCurrentlyProcessingUri = UriType.CONNECT;
            mOnSuccessUriList = startIntent.getStringArrayListExtra("connection_success_uri");
            mOnFailureUriList = startIntent.getStringArrayListExtra("connection_failure_uri");
            JniHashMapParcel prefillParcel = startIntent.getParcelableExtra("connection_prefill");

            AppLog.dt("connecting: mOnSuccessUri=" + mOnSuccessUriList +
                    " mOnFailureUri=" + mOnFailureUriList +
                    " prefillParcel=" + prefillParcel);
            VpnServiceResult result = connect(conn,
                    startIntent.getBooleanExtra("com.cisco.anyconnect.vpn.android.EXTRA_IS_WIDGET", true),
                    prefillParcel,
                    CLIENT_TYPE_INTERNAL);
            // A refused connect runs the failure URIs immediately, since no state change will
            // follow.
            if (VpnServiceResult.SUCCESS != result)
            {
                doToast(getErrorString(result));
                processUriParams(mOnFailureUriList);
            }
        }
        else if (startIntent.getAction().equals("com.cisco.anyconnect.vpn.android.ACTION_DISCONNECT"))
        {
            mCurrentlyProcessingUri = UriType.DISCONNECT;
            mOnSuccessUriList = startIntent.getStringArrayListExtra("connection_success_uri");
            mOnFailureUriList = startIntent.getStringArrayListExtra("connection_failure_uri");

            // while a connection attempt is in progress, defer the disconnect until
            // the connected state arrives
            if (VPNState.CONNECTING == mStateMgr.GetState())
            {
                // A disconnect during CONNECTING is postponed. StateCB runs it once CONNECTED
                // arrives, using the URI lists stored above.
                mPendingDisconnect = true;
                return;
            }

            // The intent counts as an external client, so an MDM-controlled active connection
            // refuses it, and the failure URIs then run.
            VpnServiceResult result = disconnect(CLIENT_TYPE_EXTERNAL);
            if (VpnServiceResult.SUCCESS != result)
            {
                doToast(getErrorString(result));
                processUriParams(mOnFailureUriList);
            }
        }
        else if (startIntent.getAction().equals("com.cisco.anyconnect.vpn.android.service.ACTION_WIDGET_NEW_INSTANCE"))
        {
            // re-send the active connection info
            broadcastActiveConnection();
            // fan out to any registered widgets
            mStateMgr.UnicastWidgets();
        }
    }

    private void processUriParams(List<String> uriList)
    {
        AppLog.dt("processUriParams");

        // A null list launches nothing but still finishes the URI cycle below.
        if (uriList != null)
        {
            Iterator<String> iter = uriList.iterator();

            while (iter.hasNext())
            {
                String uri = iter.next();
                // The "close" URIs, compared ignoring case, are not launched. They only take part
                // through the shutdown notification below.
                if (!uri.equalsIgnoreCase("anyconnect://close") &&
                        !uri.equalsIgnoreCase("anyconnect:close"))
                {
                    AppLog.dt("launching intent: action=" + uri);

                    try
                    {
                        // Each launch is guarded separately, so one unresolvable URI does not stop
                        // the rest.
                        startActivity(getLaunchUriIntent(uri));
                    }
                    catch (Exception e)
                    {
                        // catch any potential exception relating to launching the ACTION URI parameter
                        AppLog.logDebugMessage(
                                Severity.DBG_ERROR, ENTITY_NAME,
                                "Unexpected exception when trying to launch URI " + uri, e);
                    }
                }
            }
        }

        // close the AnyConnect application if processing an on success or on failure
        if (mCurrentlyProcessingUri != null)
        {
            // State listeners get an empty shutdown message while the service keeps running. With
            // stopService false nothing is stored, and the shutting-down state is not entered.
            initiateShutdown("", false, false);
        }

        mOnSuccessUriList = null;
        mOnFailureUriList = null;
        mCurrentlyProcessingUri = null;
    }

    private Intent getLaunchUriIntent(String uri)
    {
        // A browsable VIEW intent with component and selector cleared, so the URI resolves like a
        // link. FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service context.
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.addCategory(Intent.CATEGORY_BROWSABLE);
        i.setComponent(null);
        i.setSelector(null);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        i.setData(Uri.parse(uri));
        return i;
    }
    /**
     * The MMS internet interface has come up; notify the user about the possible
     * impact on their VPN connection.
     *
     * Note: we may be notified that the MMS interface is up before our ApiService
     * is available.  If this is the case we'll mark the time we were last notified
     * and only deliver the actual notification once we're attached again
     * (see mLastUnservicedMMS).
     */
    private void MMSInterfaceUp()
    {
        // Without an API the event is only timestamped, and attach() replays it within
        // MMS_LIFETIME_MS.
        if (mApiService == null)
        {
            AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "Deferring MMS event handling because API is not available.");
            mLastUnservicedMMS = System.currentTimeMillis();
            return;
        }

        if (! mApiService.getApi().IsConnected())
        {
            AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "not connected- MMS notification not sent.");
            return;
        }

        // Warns only for a full tunnel: a connected session whose routes are split-include skips
        // the notification.
        if (isSplitInclude())
        {
            AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "split-tunnel - MMS notification not sent.");
            return;
        }

        AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "MMS interface came up");

        if (!Globals.HasUserOptedOutOfServiceImpactWarning(this))
        {
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            Intent intent = new Intent("com.cisco.anyconnect.vpn.android.PRIMARY_ACTIVITY_SHOW_MMS_IMPACT_WARNING");
            // The notification opens the main activity's MMS impact warning screen.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);

            Notification note = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.stat_warning)
                    .setContentTitle(UITranslator.getString(R.string.mobile_connectivity_impact_warning))
                    .setContentText(UITranslator.getString(R.string.mobile_connectivity_impact_warning_details))
                    .setContentIntent(contentIntent)
                    .build();

            mNotificationManager.notify(3332, note);
            AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "MMS notification sent.");
        }
    }

    /**
     * Return true if the connection is being initiated/controlled by MDM
     */
    private boolean isMdmControlled(VpnConnection conn)
    {
        // A null or non-MDM connection falls through to the active connection, so either one being
        // MDM-controlled counts.
        if (conn != null && conn.IsMDMControlled())
        {
            return true;
        }

        VpnConnection activeConn = getActiveConnection();
        return activeConn != null && activeConn.IsMDMControlled();
    }

    /**
     * Notify us of new clients that are sending us messages via AIDL.
     */
    @Override
    public synchronized IBinder onBind(Intent intent)
    {
        // Every bind returns the same public binder. The privileged one is reachable only through
        // GetPrivateApi.
        if (intent.getBooleanExtra("com.cisco.anyconnect.vpn.android.VPN_SERVICE_KEY_DISABLE_NOTIFICATIONS", false))
        {
            mStateMgr.EnableStateNotifications(false);
        }

        return mVpnServiceImpl;
    }

    @Override
    public synchronized boolean onUnbind(Intent intent)
    {
        // Returning false means onRebind is not used. During shutdown, losing a client repeats
        // stopSelf.
        if (isShuttingDown())
        {
            stopSelf();
        }
        return false;
    }

    @Override
    public synchronized void BannerCB(final String txt)
    {
        // When run, the prompt goes to the current handler. With no handler, or when the call
        // fails, the banner is declined, so the native side gets an answer either way.
        Runnable prompt = new Runnable()
        {
            public void run()
            {
                IPromptHandler promptHandler = mPromptHandlerMgr.getActivePromptHandler();
                if (promptHandler == null)
                {
                    AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "No PromptHandler to handle CertBannerCB");
                    mApiService.getApi().SetBannerResponse(false);
                    return;
                }

                try
                {
                    promptHandler.BannerCB(txt);
                }
                catch (RemoteException e)
                {
                    AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "RemoteException on BannerCB");
                    mApiService.getApi().SetBannerResponse(false);
                }
            }
        };

        final String flipSubLabel = UITranslator.getString(R.string.view_banner_title);
        handleVpnPrompt(prompt, VpnPromptType.Banner, "BannerCB", flipSubLabel);
    }

    @Override
    public synchronized void CertBannerCB(final String certBanner, final byte[] cert,
                                          final String[] reasons, final boolean canImport)
    {
        // Same delivery rule as BannerCB, with the certificate data, and on failure the
        // certificate is rejected without import.
        Runnable prompt = new Runnable()
        {
            public void run()
            {
                IPromptHandler promptHandler = mPromptHandlerMgr.getActivePromptHandler();
                if (promptHandler == null)
                {
                    AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "No PromptHandler to handle CertBannerCB");
                    mApiService.getApi().SetCertBannerResponse(false, false);
                    return;
                }

                try
                {
                    promptHandler.CertBannerCB(certBanner, cert, reasons, canImport);
                }
                catch (RemoteException e)
                {
                    AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "RemoteException on CertBannerCB");
                    mApiService.getApi().SetCertBannerResponse(false, false);
                }
            }
        };

        final String flipSubLabel = UITranslator.getString(R.string.view_cert_title);
        handleVpnPrompt(prompt, VpnPromptType.CertBanner, "CertBannerCB", flipSubLabel);
    }

    private boolean isCallerPriviledged(int uid)
    {
        // Check if the client process came from this process (internal gui).
        if (android.os.Process.myUid() == uid)
        {
            return true;
        }

        // Check if the client process came from the system process.
        if (android.os.Process.SYSTEM_UID == uid)
        {
            return true;
        }

        // Additionally, treat any process signed with same key as this one as privileged.
        return getPackageManager().checkSignatures(android.os.Process.myUid(), uid)
                == PackageManager.SIGNATURE_MATCH;
    }

    private void logPrompt(ConnectPromptInfo prompt)
    {
        String s = "Received prompt type: " + prompt.type;
        // Adds the value of the first combo entry of a credentials prompt to the log line.
        if (ConnectPromptType.CREDENTIALS == prompt.type && prompt.entries != null)
        {
            for (PromptEntry p : prompt.entries)
            {
                if (PromptType.Prompt_Combo == p.type)
                {
                    s += " group: " + p.value;
                    break;
                }
            }
        }

        AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, s);
    }

    @Override
    public synchronized void UserPromptCB(ConnectPromptInfo prompt)
    {
        logPrompt(prompt);
        // An empty prompt that carries an authentication error is cancelled automatically, and its
        // message is recorded as an error notice instead of asking the user.
        if (prompt.isEmpty && prompt.hasAuthenticationError)
        {
            prompt.isCancelled = true;
            userSubmit(prompt);
            NoticeCB(prompt.message, MessageType.MsgType_Error);
        }
        else
        {
            handleCredentialprompt(prompt);
        }
    }

    @Override
    public synchronized void DeliverWebLaunchHostCB(String hostAddr)
    {
        // a connection was started without a request from us; treat it as a connect request
        if (VPNState.DISCONNECTED == mStateMgr.GetState() && ConnectProgressState.NoAction == mStateMgr.GetConnectProgressState())
        {
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Automatic connect detected, transitioning state...");
            mStateMgr.OnConnectRequest();
        }
    }

    @Override
    public synchronized void WMHintCB(WMHint hint, WMHintReason reason)
    {
        // Only the QUIT hint is handled; it shuts the service down.
        if (hint == WMHint.QUIT) {
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "VpnService is shutting down due to unexpected WMHintCB: " + hint + " reason:"  + reason);
            initiateShutdown(UITranslator.getString(R.string.vpn_irrecoverable_error), false);
        }
        else {
            // no GUI
            AppLog.logDebugMessage(Severity.DBG_WARN, ENTITY_NAME, "WMHintCB " + hint.name() + " received but not handled");
        }
    }

    @Override
    public synchronized void ExitNoticeCB(String msg, int code) {
        AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "exitNoticeCB " + msg + " ret code: " + code);

        // The native exit message becomes the shutdown reason shown to listeners or toasted.
        initiateShutdown(msg, false);
    }

    @Override
    public synchronized void NoticeCB(String msg, MessageType type) {
        NoticeInfo notice = new NoticeInfo(msg, type);
        // add to log message list
        mRecentNotices.add(notice);

        // special-case the *failure* notices received during a widget initiated connect op
        if (mIsWidgetInitiatedConnect && (MessageType.MsgType_Error == type))
        {
            Intent intent = getDefaultPromptHandlerIntent();
            intent.putExtra("NoticeInfo", (Parcelable) new NoticeInfo(msg, type));
            startActivity(intent);
            return;
        }
        else
        {
            // Guard mInfoListenerList against removal when the process is being shutdown.
            try
            {
                final int n = mInfoListenerList.beginBroadcast();
                for (int i=0; i<n; i++)
                {
                    try
                    {
                        // Each listener gets its own NoticeInfo instance.
                        mInfoListenerList.getBroadcastItem(i).NoticeCB(new NoticeInfo(msg, type));
                    }
                    catch(RemoteException e)
                    {
                        AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "RemoteException occurred when attempting to deliver NoticeCB");
                    }
                    catch(Exception e)
                    {
                        AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Exception occurred when attempting to deliver NoticeCB");
                    }
                }
                mInfoListenerList.finishBroadcast();
            }
            catch(Exception e)
            {
                AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "unexpected exception thrown why trying to Broadcast NoticeCB", e);
            }
        }

        // Guard mLogListenerList against removal when the process is being shutdown.
        try
        {
            final int n = mLogListenerList.beginBroadcast();
            for (int i=0; i<n; i++)
            {
                try
                {
                    mLogListenerList.getBroadcastItem(i).AppMessageCB(notice);
                }
                catch(RemoteException e)
                {
                    AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "RemoteException occurred when attempting to deliver LogUpdateCB");
                }
                catch(Exception e)
                {
                    AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Exception occurred when attempting to deliver LogUpdateCB");
                }
            }
            mLogListenerList.finishBroadcast();

        }
        catch(Exception e)
        {
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "unexpected exception thrown why trying to Broadcast AppMessageCB", e);
        }

        // Sticky broadcast under the action "NoticeInfo", so a receiver that registers later sees
        // the latest notice.
        Intent broadcastIntent = new Intent("NoticeInfo");
        broadcastIntent.putExtra("NoticeInfo", (Parcelable) new NoticeInfo(msg, type));
        sendStickyBroadcast(broadcastIntent);
    }

    @Override
    public synchronized void ServiceReadyCB() {
        //NO-OP
    }

    @Override
    public synchronized void StateCB(VPNState state, String msg)
    {
        AppLog.dt("state=" + state);

        // True only on the first callback since creation or agent detach. It lets connect() trust
        // DISCONNECTED afterwards.
        boolean receivedFirstStateCB = !mFirstStateCBReceived;
        mFirstStateCBReceived = true;

        // handle odd case where we get a bogus disconnecting state when we're already disconnected
        if (VPNState.DISCONNECTED == mStateMgr.GetState() &&
                VPNState.DISCONNECTING == state)
        {
            // A DISCONNECTING report while already DISCONNECTED is dropped before the state
            // manager sees it.
            AppLog.logDebugMessage(Severity.DBG_WARN, ENTITY_NAME, "Ignoring rogue DISCONNECTING state when we're already DISCONNECTED");
            return;
        }

        // The state manager is updated first, so every GetState below already reflects this
        // callback.
        mStateMgr.UpdateState(state, msg);

        if (VPNState.DISCONNECTED == state && mClearActiveOnDisconnect)
        {
            // Finishes an active-connection removal that OnActiveConnectionRemoved postponed until
            // the tunnel was down.
            actuallyClearActiveConnection();
        }

        if (VPNState.DISCONNECTED == state &&
                mPendingSetActiveOnDisconnect != null)
        {
            // Applies the profile-driven activation recorded by updateHostsFromProfile. The field
            // is cleared even when SetActive fails.
            if (!mConnections.SetActive(mPendingSetActiveOnDisconnect.GetName(), state, true))
            {
                AppLog.logDebugBuildDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "SetActive failed:" + mPendingSetActiveOnDisconnect.GetName());
            }
            mPendingSetActiveOnDisconnect = null;
        }

        // setup for pending connection attempt
        if (VPNState.DISCONNECTED != state && !receivedFirstStateCB)
        {
            // This branch covers non-DISCONNECTED states after the first callback. Only CONNECTED
            // needs work here.
            if (VPNState.CONNECTED == state)
            {
                // if we just completed a successful connection, the connection is no longer pending
                if (VPNState.CONNECTED != mStateMgr.GetLastState())
                {
                    // Cleared only when the state manager's last state was not already CONNECTED,
                    // so repeated CONNECTED reports leave a newer pending target alone.
                    mPendingConnectName = null;
                    mIsWidgetInitiatedConnect = false;
                }

                // if we've received the disconnect prior to getting the connected state, disconnect
                if (mPendingDisconnect)
                {
                    // Carries out a disconnect intent that arrived during CONNECTING.
                    mPendingDisconnect = false;
                    disconnect();
                }
            }
        }
        // complete a pending connection
        else if (mPendingConnectName != null)
        {
            // take ownership of the pending name and clear out the member variable
            String connName = mPendingConnectName;
            // The name is taken before connecting, so a nested state change cannot use it twice.
            // This branch runs on DISCONNECTED or on the first callback of any state.
            mPendingConnectName = null;

            AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "has Connection pending to be active");

            try
            {
                VpnConnection pending = mConnList.GetConnection(connName);
                if (pending == null)
                {
                    AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Unexpected null pending connection");
                    resetVpnState();
                    return;
                }

                // After the first callback the DISCONNECTED state is trusted, so connect() makes
                // the pending connection active and calls connectToActive.
                VpnServiceResult result = connect(pending, mIsWidgetInitiatedConnect);
                if (VpnServiceResult.SUCCESS != result)
                {
                    AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Could not connect: " + result);
                    doToast(UITranslator.getString(R.string.connect_failed) + pending.GetName());
                    resetVpnState();
                    return;
                }
            }
            catch (RemoteException e)
            {
                AppLog.logDebugMessage(
                        Severity.DBG_ERROR, ENTITY_NAME, "Unexpected remoteException when getting connection: " + connName);
                resetVpnState();
            }
        }
        // reset certain vpn state for a disconnect that was not handled above
        else if (VPNState.DISCONNECTED == state)
        {
            // A plain disconnect with nothing pending clears the prompt and pending names.
            resetVpnState();
        }

        //
        // always check to see if we're done with an attempted connection
        //
        if ( (VPNState.CONNECTING == mStateMgr.GetLastState()) &&
     ( (VPNState.CONNECTED == state) || (VPNState.DISCONNECTED == state)))
        {
            // When a connect attempt ends either way, the connection list is resynced with the
            // profile, which the connection may have updated.
            boolean connectionChanged = updateHostsFromProfile();
            AppLog.dt("hasExistingConnectionsChanged=" + connectionChanged);

            if (connectionChanged)
            {
                modifyStartupPreferenceIfNeeded();
            }
        }

        // A URI-driven connect is finished when a connect reaches CONNECTED or a disconnect
        // reaches DISCONNECTED. The success list runs on CONNECTED and the failure list on
        // DISCONNECTED.
        if ((( (VPNState.CONNECTED == mStateMgr.GetState()) &&
               (ConnectProgressState.Connecting == mStateMgr.GetLastConnectProgressState())
             )
             ||
             ( (VPNState.DISCONNECTED == mStateMgr.GetState()) &&
               (ConnectProgressState.Disconnecting == mStateMgr.GetLastConnectProgressState())
             ))
            &&
            (UriType.CONNECT == mCurrentlyProcessingUri))
        {
            // While another connection is pending, the URIs wait for that connection's outcome.
            if (mPendingConnectName == null)
            {
                List<String> uri = (VPNState.CONNECTED == mStateMgr.GetState() ?
                                    mOnSuccessUriList : mOnFailureUriList);
                AppLog.dt("processing uri params: state=" + state + " action=" + uri);
                processUriParams(uri);
            }
            else
            {
                AppLog.dt("deferring process URI parameters for connection change");
            }
        }

        // The NetworkChangeReceiver component is enabled only while the VPN is not disconnecting
        // or disconnected. DONT_KILL_APP keeps the process alive across the switch.
        if (VPNState.DISCONNECTING != mStateMgr.GetState() && VPNState.DISCONNECTED != mStateMgr.GetState()) {
            getPackageManager().
            setComponentEnabledSetting(new ComponentName(this, NetworkChangeReceiver.class),
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);
        } else {
            getPackageManager().
            setComponentEnabledSetting(new ComponentName(this, NetworkChangeReceiver.class),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
        }

        if (VPNState.DISCONNECTED == mStateMgr.GetState())
        {
            // Per-app lists are dropped once disconnected. The next per-app broadcast supplies
            // fresh ones.
            mTunneledApps = null;
            mBlockedApps = null;
        }
    }

    private void modifyStartupPreferenceIfNeeded()
    {
        // Acts only during a URI-driven operation that carries success URIs.
        if (mOnSuccessUriList != null)
        {
            // Outside of TND there is nothing to do if BootLaunch is already enabled
            if ( ! mApiService.getApi().IsOperatingMode(OperatingMode.TrustedNetworkDetection) )
            {
                // Outside TrustedNetworkDetection mode, nothing changes if BootLaunch is already
                // "true". In that mode it is set again and the popup is shown.
                if ( Boolean.valueOf(mSettingMgr.getSetting(VpnSetting.BootLaunch.getKey(), "false")) )
                {
                    return;
                }
            }

            if (!mSettingMgr.setSetting(VpnSetting.BootLaunch.getKey(), "true"))
            {
                AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Failed to set BootLaunch setting");
            }
            else
            {
                // The popup's OK button leads to the settings screen, so the user can review the
                // changed BootLaunch preference.
                Intent i = new Intent("com.cisco.anyconnect.vpn.android.ACTION_SHOW_POPUP");
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra("com.cisco.anyconnect.vpn.android.POPUP_TEXT_KEY", UITranslator.getString(R.string.start_before_login_data_collector));
                i.putExtra("com.cisco.anyconnect.vpn.android.POPUP_TEXT_IS_ERROR_KEY", false);
                i.putExtra("com.cisco.anyconnect.vpn.android.POPUP_NEUTRAL_BUTTON_LABEL_KEY", UITranslator.getString(R.string.ok));
                i.putExtra("com.cisco.anyconnect.vpn.android.POPUP_NEUTRAL_BUTTON_INTENT_KEY", new Intent("com.cisco.anyconnect.vpn.android.SETTINGS_SHOW_INTENT"));

                startActivity(i);

                AppLog.dt("started popup to warn preferences modified");
            }
        }
    }

    @Override
    public void StatsCB(VPNStats stats)
    {
        synchronized(this)
        {
            // The stored snapshot keeps the previous protocol info when the new stats have none.
            // Listeners and the broadcast get fresh copies built from the raw stats without that
            // carry-over.
            VPNStatsParcel lastStats = mLastStats;
            mLastStats = new VPNStatsParcel(stats);

            // keep the previous protocol info if the new stats don't carry any
            if (lastStats != null && ! mLastStats.hasProtocolInfo())
            {
                mLastStats.protocolInfo = lastStats.protocolInfo;
            }

            // Guard mStatsListenerList against removal when the process is being shutdown.
            try
            {
                final int n = mStatsListenerList.beginBroadcast();
                for (int i=0; i<n; i++)
                {
                    try
                    {
                        mStatsListenerList.getBroadcastItem(i).StatsCB(new VPNStatsParcel(stats));
                    }
                    catch(RemoteException e)
                    {
                        AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "RemoteException occurred when attempting to deliver StatsCB");
                    }
                    catch(Exception e)
                    {
                        AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Exception occurred when attempting to deliver StatsCB");
                    }
                }
                mStatsListenerList.finishBroadcast();

            }
            catch(Exception e)
            {
                AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "unexpected exception thrown why trying to Broadcast StatsCB", e);
            }

            // Sticky broadcast of the latest stats for receivers outside the binder interface.
            Intent i = new Intent("com.cisco.anyconnect.vpn.android.UPDATE_STATS");
            i.putExtra("VpnStats", new VPNStatsParcel(stats));
            sendStickyBroadcast(i);
        }
    }

    @Override
    public synchronized void EventAvailable()
    {
        // NO-OP
    }

    @Override
    public synchronized void ClientCertificateCB(byte[][] certs)
    {
        //
        // Construct our client cert list
        //
        mCertList.ClearCerts();
        if (certs != null)
        {
            for (int i = 0; i < certs.length; i++)
            {
                mCertList.AddCertificate(certs[i]);
            }
        }

        // Guard mCertListenerList against removal when the process is being shutdown.
        try
        {
            final int n = mCertListenerList.beginBroadcast();
            for (int i=0; i<n; i++)
            {
                try
                {
                    // Listeners receive the shared binder list object, not a copy.
                    mCertListenerList.getBroadcastItem(i).ClientCertificateCB(mCertList);
                }
                catch(RemoteException e)
                {
                    AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "RemoteException on ClientCertificateCB");
                }
                catch(Exception e)
                {
                    AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Exception on ClientCertificateCB");
                }
            }
            mCertListenerList.finishBroadcast();
        }
        catch(Exception e)
        {
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "unexpected exception thrown why trying to Broadcast ClientCertificateCB", e);
        }
    }

    @Override
    public synchronized void AgentDetachedCB()
    {
        // indicate we're no longer attached
        mIsAttached = false;
        // Reset for subsequent connection.
        mFirstStateCBReceived = false;

        mApiService.getApi().Detach();

        // send an intent to indicate vpn agent has detached
        Intent stopIntent = new Intent("com.cisco.anyconnect.vpn.android.VPN_AGENT_DETACHED_INTENT");
        sendBroadcast(stopIntent);

        // Re-running the dependency check with true can attach again right away or shut the
        // service down.
        handleDependencyCheckResult(mDependencyMgr.CheckDependencies(true));
    }

    @Override
    public synchronized void ImportPKCS12ResultCB(byte[] result, String certName)
    {
        AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "ImportPKCS12ResultCB "  + result + " " + certName);

        // Results that arrive while no import is recorded are ignored, so only a requested import
        // is broadcast.
        if (! mCertImporter.IsImportInProgress())
        {
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "ignoring ImportPKCS12 result because no import was requested");
            return;
        }

        mCertImporter.OnImportCompleted();
        broadcastImportPkcs12Result(result, certName);
    }

    private void actuallyClearActiveConnection() {
        // Clears the active connection and the postponement flag together.
        mConnections.ClearActiveConnection();
        mClearActiveOnDisconnect = false;
    }

    private void switchActiveConnection(String connName)
    {
        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "opSwitchActive");
        // The name is always recorded. A disconnect is issued only from connected-like states, and
        // StateCB connects at the next DISCONNECTED or first callback.
        mPendingConnectName = connName;

        if (VPNState.CONNECTED == mStateMgr.GetState() ||
                VPNState.RECONNECTING == mStateMgr.GetState() ||
                VPNState.OPENPAUSED == mStateMgr.GetState() ||
                VPNState.PAUSING == mStateMgr.GetState())
        {
            disconnect();
        }
    }

    private Intent getDefaultPromptHandlerIntent()
    {
        Intent intent = new Intent("com.cisco.anyconnect.vpn.android.PRIMARY_ACTIVITY_SHOW_INTENT");
        // NEW_TASK lets a service start the activity, and CLEAR_TOP reuses an existing instance of
        // it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }



    private String getErrorString(VpnServiceResult result)
    {
        synchronized (this)
        {
            // Results missing from ERROR_STRING_MAP give null. The string is translated through
            // UITranslator.
            Integer stringId = ERROR_STRING_MAP.get(result);
            if (stringId == null)
            {
                return null;
            }
            return UITranslator.getString(stringId.intValue());
        }
    }

    private Intent getPromptHandlerIntent()
    {
        try
        {
            // Widget-initiated connects always use the default activity, even when another prompt
            // handler is registered.
            if (mIsWidgetInitiatedConnect)
            {
                return getDefaultPromptHandlerIntent();
            }

            IPromptHandler promptHandler = mPromptHandlerMgr.getActivePromptHandler();
            if (promptHandler == null)
            {
                return getDefaultPromptHandlerIntent();
            }

            // A handler may supply its own start intent. A null intent or a failing call falls
            // back to the default.
            Intent intent = promptHandler.GetStartIntent();
            if (intent == null)
            {
                intent = getDefaultPromptHandlerIntent();
            }
            return intent;
        }
        catch (RemoteException e)
        {
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Unexpected RemoteException in getPromptHandlerIntent. Reverting to default prompt handler", e);
        }
        return getDefaultPromptHandlerIntent();
    }


    private VpnServiceResult requestImportPKCS12(byte[] data, boolean isPkcs12WithPassword, String password) {
        VpnServiceResult result = VpnServiceResult.SUCCESS;
        // Only one import at a time, and only in a state that CertImporter.CanImport accepts.
        if (mCertImporter.IsImportInProgress())
        {
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "requestImportPKCS12 failed: import already in progress");
            return VpnServiceResult.CERT_IMPORT_IN_PROGRESS;
        }
        else if (!mCertImporter.CanImport(mStateMgr.GetState(), mStateMgr.GetConnectProgressState()))
        {
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "requestImportPKCS12 failed: not in disconnected state");
            return VpnServiceResult.CERT_IMPORT_INVALID_STATE;
        }

        if(!isPkcs12WithPassword) {
            // The import without a password is asynchronous. Its outcome arrives through
            // ImportPKCS12ResultCB and is then broadcast.
            if (!mCertImporter.StartImportPKCS12(mApiService.getApi(), data))
            {
                AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "requestImportPKCS12 failed: operation failed");
                return VpnServiceResult.OPERATION_FAILED;
            }
        } else {

            // The password import completes synchronously. An empty hash means failure, and
            // otherwise the hash is attached to the returned result's extras under "certHash".
            byte[] hash = mCertImporter.ImportPKCS12WithPassword(mApiService.getApi(), data, password);
            if (hash.length == 0) {
                AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "requestImportPKCS12 failed: operation failed");
                return VpnServiceResult.OPERATION_FAILED;
            }
            result.getExtras().putByteArray("certHash", hash);
        }

        return result;
    }

    private void handleCredentialprompt(final ConnectPromptInfo pi) {
        Runnable r = new Runnable()
        {
            public void run()
            {
                try
                {
                    // With no handler, or when delivery fails, the connection attempt is ended
                    // with a disconnect, because credentials cannot be collected.
                    IPromptHandler promptHandler = mPromptHandlerMgr.getActivePromptHandler();
                    if (promptHandler == null)
                    {
                        AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "No active prompt handler to handle UserPromptCB");
                        disconnect();
                        return;
                    }

                    promptHandler.UserPromptCB(new ConnectPromptInfoParcel(pi));
                }
                catch (RemoteException e)
                {
                    AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "RemoteException on UserPromptCB");
                    disconnect();
                }
            }
        };

        // The prompt's own message becomes the prompt label, falling back to the generic
        // enter-credentials text.
        final String flipSubLabel = pi.message == null ? UITranslator.getString(R.string.flip_to_enter_credentials) : pi.message;
        handleVpnPrompt(r, VpnPromptType.UserPrompt, "UserPromptCB", flipSubLabel);
    }

    @Override
    public synchronized void SCEPEnrollStartCB() {
        final String ScepStartString = UITranslator.getString(R.string.scep_enroll_cert_start);
        // This toast bypasses doToast, so it is not throttled.
        Toast.makeText(this, ScepStartString, Toast.LENGTH_SHORT).show();
        // The state manager is told enrollment began before certificate listeners are notified.
        mStateMgr.OnScepStart();

        final int n = mCertListenerList.beginBroadcast();
        for (int i=0; i<n; i++)
        {
            try
            {
                mCertListenerList.getBroadcastItem(i).SCEPEnrollStartCB();
            }
            catch(RemoteException e)
            {
                AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "RemoteException on SCEPEnrollStartCB");
            }
            catch(Exception e)
            {
                AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Exception on SCEPEnrollStartCB");
            }
        }
        mCertListenerList.finishBroadcast();
    }

    @Override
    public synchronized void SCEPEnrollExitCB()
    {
        // The state manager records that enrollment ended, then certificate listeners are told.
        mStateMgr.OnScepFinish();
        final int n = mCertListenerList.beginBroadcast();
        for (int i=0; i<n; i++)
        {
            try
            {
                mCertListenerList.getBroadcastItem(i).SCEPEnrollExitCB();
            }
            catch(RemoteException e)
            {
                AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "RemoteException on SCEPEnrollExitCB");
            }
            catch(Exception e)
            {
                AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Exception on SCEPEnrollExitCB");
            }
        }
        mCertListenerList.finishBroadcast();
    }

    private void handleDependencyCheckResult(DependencyResult result) {
        switch (result)
        {
            case SATISFACTORY:
                // Only SATISFACTORY attaches now. The initializing state is cleared whether or not
                // attach succeeds.
                boolean attached = attach();
                mStateMgr.setInitializing(false);

                if (!attached)
                {
                    AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "Shutting down because attach failed.");

                    initiateShutdown(UITranslator.getString(R.string.dependency_check_failed), false);
                }
                else
                {
                    // Before readiness is announced, the user may get a warning for a non-fatal
                    // incompatibility.
                    handleNonfatalIncompatibility();
                    broadcastServiceReady();
                }
                break;

            case DEFERRED:
                // DEFERRED keeps the service initializing until mDependencyMgrCB delivers the
                // final result.
                mStateMgr.setInitializing(true);
                break;

            case DEVICE_NOT_SUPPORTED:
                mStateMgr.setInitializing(false);

                // The not-rooted message is used when this package has the rooted package name.
                // Any other package gets the generic unsupported-device message.
                if ("com.cisco.anyconnect.vpn.android.rooted".equals(getPackageName())) {
                    AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "Shutting down because dependency check detected un-rooted device with rooted package");

                    initiateShutdown(UITranslator.getString(R.string.dependency_check_not_rooted), false);
                } else {
                    AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "Shutting down because dependency check detected unsupported device");

                    initiateShutdown(UITranslator.getString(R.string.dependency_check_device_not_supported), false);
                }
                break;

            case FATAL_INCOMPATIBILITY:
                mStateMgr.setInitializing(false);
                Incompatibility inc = mDependencyMgr.getIncompatibility();
                // Without a specific incompatibility, the UNKNOWN message is used.
                int stringId = (inc != null ? inc.getMessage() : Incompatibility.UNKNOWN.getMessage());

                AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME,"Shutting down due to fatal incompatibility: " + getString(stringId));
                initiateShutdown(UITranslator.getString(stringId), false);
                break;

            case NATIVE_INSTALL_NEEDED:
                AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "installing native components");
                // The install runs separately. InstallEndCB continues with attach and the
                // localization import, and the service stays initializing until then.
                handleNonfatalIncompatibility();
                mStateMgr.setInitializing(true);
                mNativeInstaller.InstallNativeComponents();
                break;

            case TIMED_OUT:
                AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "Shutting down because dependency check timed out.");
                mStateMgr.setInitializing(false);
                initiateShutdown(UITranslator.getString(R.string.no_dependencies_response), false);
                break;

            // the following cases mean we can't/won't even attempt to install the components
            default:
                AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "Shutting down because dependency check failed.");
                mStateMgr.setInitializing(false);
                initiateShutdown(UITranslator.getString(R.string.dependency_check_failed), false);
                break;
        }
    }

    /**
     * Trigger warning user about non-fatal issues with their environment that may cause the
     * agent to fail later if not addressed.
     */
    private void handleNonfatalIncompatibility()
    {
        // The non-fatal check covers only the incompatibility reported by the dependency manager.
        // None reported means no warning.
        Incompatibility nonFatal = mDependencyMgr.getIncompatibility();
        if (nonFatal == null)
        {
            return;
        }

        AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "detected incompatibility: " + getString(nonFatal.getMessage()));

        // A fatal incompatibility here is only logged, never shown.
        if (nonFatal.isFatal()) {
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Unexpected fatal incompatibility found");
            return;
        }

        // The user can silence each warning through the preference stored under that
        // incompatibility's key.
        if (Globals.GetUserPreference(this, nonFatal.getPrefKey()))
        {
            // warning disabled user preference
            return;
        }

        AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "warning user of non-fatal incompatibility");

        // Warn user about non-fatal issues
        Intent intent = new Intent("com.cisco.anyconnect.vpn.android.POPUP_WITH_HIDE_ACTIVITY_SHOW_INTENT");
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("title", getString(R.string.warning));
        intent.putExtra("message", UITranslator.getString(nonFatal.getMessage()));
        // The preference key travels with the popup, so its hide option can set it.
        intent.putExtra("preference_key", nonFatal.getPrefKey());
        startActivity(intent);
    }

    public void onActivePromptHandlerChange()
    {
        // Runs on mHandler because the prompt handler manager may call from a binder thread.
        Runnable r = new Runnable() {
            @Override
            public void run()
            {
                AppLog.dt("active prompt handler changed");

                mStateMgr.OnPromptHandlerChange();

                if (mPromptHandlerMgr.getActivePromptHandler() != null) {
                    // A prompt that arrived with no handler registered is delivered to the new
                    // one.
                    dispatchPendingPrompt();
                }
            }
        };

        // force the added/removed handling onto the main thread
        mHandler.post(r);
    }

    private void setCurrentPrompt(Runnable r) {
        mCurrentPrompt = r;
    }

    private void clearCurrentPrompt() {
        mCurrentPromptType = null;
        mCurrentPrompt = null;
    }

    private void dispatchPendingPrompt() {
        // The stored prompt runs once and is then cleared. A prompt that is still unanswered is no
        // longer kept for later resends.
        if (mCurrentPrompt != null) {
            AppLog.dt("dispatching pending prompt");
            mCurrentPrompt.run();
            clearCurrentPrompt();
        }
    }

    private boolean isSplitInclude()
    {
        // Without stats, or without secure routes, the tunnel is treated as full, so the MMS
        // warning is not suppressed.
        if (null == mLastStats)
        {
            return false;
        }
        // note that assumption here is that a null route is full tunnel,
        // so it's quiet (because we don't have stats yet)
        else if (null == mLastStats.secureRoutes)
        {
            return false;
        }
        else
        {
            for (RouteInfo ri : mLastStats.secureRoutes)
            {
                if (ri.network.equals("0.0.0.0") &&
                    ri.subnet.equals("0.0.0.0"))
                {
                    return false;
                }
            }

            return true;
        }
    }

    @Override
    public synchronized void InstallStartCB(String progressMsg)
    {
        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "InstallStartCB: " + progressMsg);
    }

    @Override
    public synchronized void InstallEndCB(ReturnCode result)
    {
        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "InstallEndCB: " + result.name());
        String userMsg;

        switch (result)
        {
            case DEVICE_NOT_SUPPORTED:
                userMsg = UITranslator.getString(R.string.dependency_check_device_not_supported);
                break;

            case SUCCESS:
                // tell the dependency manager where to get the components
                mDependencyMgr.setNativeComponentDataDir();

                // Attach to VpnApi to configure L10n
                if (!attach())
                {
                    mStateMgr.setInitializing(false);
                    AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "Shutting down because attach failed.");
                    initiateShutdown(UITranslator.getString(R.string.dependency_check_failed), false);
                    return;
                }

                // request to import L10n
                VpnServiceResult requestStatus = restoreDefaultL10n(true);
                if (VpnServiceResult.SUCCESS != requestStatus)
                {
                    mStateMgr.setInitializing(false);
                    AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Failed to request default localization install: " + requestStatus);
                    // A null message stops the service without entering the shutting-down state,
                    // and no toast is shown.
                    initiateShutdown(null, false);
                    return;
                }
                return;

            case ERROR_TIMED_OUT:
                userMsg = UITranslator.getString(R.string.no_dependencies_response);
                break;

            case DEVICE_INFO_NOT_AVAILABLE:
                userMsg = UITranslator.getString(R.string.device_info_not_available);
                break;

            case ERROR_ACCESS_DATA:
                // This case shows no toast message; the user gets a popup advising them to clear
                // app data instead.
                userMsg  = "";
                showClearAppDataMsg();
                break;

            // assume fatal for all other error conditions in non-supported configurations
            default:
                userMsg  = UITranslator.getString(R.string.dependency_check_failed);
                break;
        }

        // Every case that reaches here ends the initializing state and stops the service with the
        // chosen message.
        AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "shutting down due to install error code: " + result.name());
        mStateMgr.setInitializing(false);
        initiateShutdown(userMsg, false);
    }

    private void showClearAppDataMsg()
    {
        //Popup with message to clear app data and attempt reinstall
        Intent intent = new Intent("com.cisco.anyconnect.vpn.android.ACTION_SHOW_POPUP");
        // The popup's OK button opens this app's details in system settings.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("com.cisco.anyconnect.vpn.android.POPUP_TEXT_KEY", UITranslator.getString(R.string.error_access_dependencies_data));
        intent.putExtra("com.cisco.anyconnect.vpn.android.POPUP_TEXT_IS_ERROR_KEY", false);
        intent.putExtra("com.cisco.anyconnect.vpn.android.POPUP_NEUTRAL_BUTTON_LABEL_KEY", UITranslator.getString(R.string.ok));
        intent.putExtra("com.cisco.anyconnect.vpn.android.POPUP_NEUTRAL_BUTTON_INTENT_KEY", getSettingsIntent(false));
        startActivity(intent);
    }

    private void showExitFromSettingsMsg() {
        // If the user already acknowledged this warning, the app settings page opens directly
        // instead of the popup.
        if (Globals.GetUserPreference(this, "force_stop_settings_ack"))
        {
            // Display settings activity. (Prefs have been reset.)
            startActivity(getSettingsIntent(true));
            return;
        }

        // Display popup.
        Intent intent = new Intent("com.cisco.anyconnect.vpn.android.POPUP_WITH_HIDE_ACTIVITY_SHOW_INTENT");
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("title", getString(R.string.warning));
        intent.putExtra("message",
                UITranslator.getString(R.string.force_exit_from_settings_information));
        intent.putExtra("preference_key", "force_stop_settings_ack");
        // After acknowledgement the popup opens the app details page, where the app can be
        // force-stopped.
        intent.putExtra("on_ack", getSettingsIntent(false));
        startActivity(intent);
    }

    private Intent getSettingsIntent(boolean addFlag)
    {
        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
        // Targets this package's details page through the standard settings action.
        intent.setData(Uri.fromParts("package", getPackageName(), null));

        if (addFlag) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        // Fall back to the settings app's InstalledAppDetails activity if the
        // standard action can't be resolved.
        PackageManager packageManager = getPackageManager();
        // If nothing resolves the standard action, the settings app's InstalledAppDetails activity
        // is used with a "pkg" extra, and NEW_TASK is set regardless of addFlag.
        if (packageManager.resolveActivity(intent, 0) == null)
        {
            Intent btapp = new Intent();
            btapp.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            btapp.setAction("android.intent.action.VIEW");
            btapp.putExtra("pkg", getPackageName());
            btapp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent = btapp;
        }

        return intent;
    }

    @Override
    public synchronized void OnActiveConnectionRemoved()
    {
        // If the connection is currently disconnected, remove it immediately. Otherwise,
        // remove it when the disconnect message is received.
        if (VPNState.DISCONNECTED != mStateMgr.GetState())
        {
            mClearActiveOnDisconnect = true;
        }
        else
        {
            actuallyClearActiveConnection();
        }
    }

    @Override
    public synchronized void OnConnectionsChanged()
    {
        // Guard mConnectionListenerList against removal when the process is being shutdown.
        try
        {
            final int n = mConnectionListenerList.beginBroadcast();
            for (int i = 0; i < n; i++)
            {
                try
                {
                    // Connection listeners get the binder list, not a snapshot.
                    mConnectionListenerList.getBroadcastItem(i).ConnectionUpdateCB(mConnList);
                }
                catch (RemoteException e)
                {
                    AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
                            "RemoteException occurred when attempting to deliver ConnectionUpdateCB");
                }
                catch (Exception e)
                {
                    AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
                            "Exception occurred when attempting to deliver ConnectionUpdateCB");
                }
            }
            mConnectionListenerList.finishBroadcast();
        }
        catch (Exception e)
        {
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
                    "unexpected exception thrown why trying to Broadcast ConnectionUpdateCB", e);
        }

        // need to send active connection data again
        broadcastActiveConnection();
        // Every connection change is written to private storage right after listeners and the
        // sticky broadcast are updated.
        mConnList.Persist();
    }

    @Override
    public synchronized void SwitchActiveConnection(String connectionName)
    {
        // A null name is ignored. Otherwise the switch follows the pending-name flow in
        // switchActiveConnection.
        if (connectionName == null)
        {
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Unexpected null connection name");
            return;
        }
        switchActiveConnection(connectionName);
    }

    @Override
    public void onSettingChanged(final String key, final String value)
    {
        // Setting changes may arrive from another thread, so delivery is posted to mHandler and
        // done under the service lock.
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (VpnService.this)
                {
                    broadcastSettingChange(key, value);
                }
            }
        });
    }

    private String getLastErrorString() {
        // Error string is not yet implemented so return null.
        return null;
    }

    /**
     * Binder list of client certificates. Only ClientCertificateCB changes it, under the service
     * lock, and GetClientCerts returns the live list.
     */
    private class VpnCertificateListImpl extends IVpnCertificateList.Stub
    {
        private ArrayList<VpnCertificate> mCertList = new ArrayList<VpnCertificate>();

        public VpnCertificateListImpl()
        {
            // NO-OP
        }

        @Override
        public List<VpnCertificate> GetClientCerts() throws RemoteException
        {
            synchronized (VpnService.this)
            {
                return mCertList;
            }
        }

        void AddCertificate(byte[] cert)
        {
            VpnCertificate vpnCert = new VpnCertificate(cert);
            mCertList.add(vpnCert);
        }

        void ClearCerts()
        {
            mCertList.clear();
        }
    }

    /**
     * Binder wrapper around mConnections. It also persists the list to and loads it from
     * app-private storage with Java serialization.
     */
    private class VpnConnectionListHandler extends IVpnConnectionList.Stub
    {
        private static final String CONNECTION_LIST_FILE_OBJ = "connection_list.dat";

        void Persist()
        {
            AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "Persisting VPN connections");

            FileOutputStream fos = null;
            ObjectOutputStream oos = null;
            try
            {
                // MODE_PRIVATE replaces any previous file, so it always holds the whole current
                // list.
                fos = openFileOutput(CONNECTION_LIST_FILE_OBJ, Context.MODE_PRIVATE);
                oos = new ObjectOutputStream(fos);
                oos.writeObject(mConnections);
                AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "Successfully persisted VPN connections");
            }
            catch (FileNotFoundException e)
            {
                AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, CONNECTION_LIST_FILE_OBJ + " does not exist");
            }
            catch (IOException e)
            {
                AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Unexpected IO excepction on saving connection list", e);
            }
            finally
            {
                try
                {
                    // The object stream is closed before the file stream it wraps, and close
                    // failures are swallowed.
                    if (oos!=null)
                    {
                        oos.close();
                    }

                    if (fos!=null)
                    {
                        fos.close();
                    }
                }
                catch (IOException exc)
                {
                    // nothing more can be done here
                }
            }
        }

        void Load()
        {
            AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "Loading VPN connections");
            FileInputStream fis = null;
            ObjectInputStream ois = null;
            try
            {
                fis = openFileInput(CONNECTION_LIST_FILE_OBJ);
                ois = new ObjectInputStream(fis);
                // The stored list replaces the default only when deserialization succeeds.
                // OnDeserialize reconnects the loaded list to this service.
                mConnections = (VpnConnectionListImpl) ois.readObject();
                mConnections.OnDeserialize(VpnService.this);
                AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "Successfully loaded VPN connections");
            }
            catch (FileNotFoundException e)
            {
                AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, CONNECTION_LIST_FILE_OBJ + " does not exist");
            }
            catch (ClassNotFoundException e)
            {
                // error deserializing the connections list
                AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Failed to deserialize "+ CONNECTION_LIST_FILE_OBJ + ". Existing connections will be overwritten", e);
            }
            catch (IOException e)
            {
                AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Unexpected IO excepction on loading connection list", e);
            }
            finally
            {
                try
                {
                    if (ois!=null)
                    {
                        ois.close();
                    }

                    if (fis!=null)
                    {
                        fis.close();
                    }
                }
                catch (IOException exc)
                {
                    // nothing more can be done here
                }

                // If readObject produced null, an empty list is created. On any exception the
                // existing default list stays in place.
                if (mConnections == null)
                {
                    mConnections = new VpnConnectionListImpl(VpnService.this);
                }
            }
        }

        @Override
        public VpnConnection CreateNew() throws RemoteException
        {
            synchronized (VpnService.this)
            {
                return new VpnConnection();
            }
        }

        @Override
        public boolean Delete(VpnConnection conn) throws RemoteException
        {
            // Knox connections need a privileged caller. This check runs before the lock, and a
            // null connection passes it only to be rejected inside.
            if (conn != null && conn.IsKnox() && ! isCallerPriviledged(Binder.getCallingUid()))
            {
                AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "Client does not have privileges to delete Knox profile");
                return false;
            }

            synchronized (VpnService.this)
            {
                if (conn == null)
                {
                    AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "cannot delete null connection");
                    return false;
                }

                return mConnections.Delete(conn);
            }
        }

        @Override
        public List<String> GetAllNames() throws RemoteException
        {
            synchronized (VpnService.this)
            {
                return mConnections.GetAllConnectionNames();
            }
        }

        @Override
        public int Save(VpnConnection conn) throws RemoteException
        {
            // Save returns a validation bitmask, not a boolean. An unprivileged edit of a Knox
            // connection returns the NoPermissions bit.
            if (conn.IsKnox() && ! isCallerPriviledged(Binder.getCallingUid()))
            {
                AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "Client does not have privileges to modify Knox profile");
                return (VpnConnectionValidationError.NoPermissions.GetBitmask());
            }

            synchronized (VpnService.this)
            {
                return mConnections.Save(conn);
            }
        }

        @Override
        public boolean SetActive(String connName) throws RemoteException
        {
            synchronized (VpnService.this)
            {
                if (connName == null)
                {
                    AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, getString(R.string.set_active_client_error));
                    return false;
                }

                // While the current active connection is MDM-controlled, no client can switch to
                // another.
                if (getActiveConnection() != null
                        && getActiveConnection().IsMDMControlled())
                {
                    AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
                            getString(R.string.mdm_connection_op_failed));
                    return false;
                }

                return mConnections.SetActive(connName, mStateMgr.GetState(), false);
            }
        }

        /**
         * Return the name of the current active connection, or null
         * if a connection has not been initialized
         */
        @Override
        public String GetActive() throws RemoteException
        {
            synchronized (VpnService.this)
            {
                // Null until some connection has been made active.
                return mConnections.GetActiveConnectionName();
            }
        }

        /**
         * Return the connection reference represented by connName, or
         * null if we have no connection by that name
         */
        @Override
        public VpnConnection GetConnection(String connName) throws RemoteException
        {
            synchronized (VpnService.this)
            {
                if (connName == null)
                {
                    AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Unexpected null connection name.");
                    return null;
                }

                // Unknown names give null, which callers such as connectToActive turn into a
                // failure.
                return mConnections.GetConnection(connName);
            }
        }
    }

    private class VpnLoggerImpl extends IVpnLogger.Stub
    {
        @Override
        public List<ACLogEntryParcel> GetAllMessages() throws RemoteException
        {
            synchronized (VpnService.this)
            {
                // Returns an empty list when the logger is unavailable or reading it throws, so
                // callers never receive null.
                List<ACLogEntryParcel> retval = new ArrayList<ACLogEntryParcel>();

                try
                {
                    if (! isLoggerAvailable())
                    {
                        AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Logger is not available.");
                    }
                    else
                    {
                        for (ACLogEntry e : mACLogger.GetAllMessages())
                        {
                            retval.add(new ACLogEntryParcel(e));
                        }
                    }
                }
                catch(Exception e)
                {
                    AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Unexpected exception: ", e);
                }
                return retval;
            }
        }
    }
}
