/*
 * Keeps the device's link to the management server alive: an Android service whose one background
 * thread connects, listens and pings through an SHTP session. onStartCommand reads the intent
 * extras "up", "down", "forAuth", "wakeup" and "notifyAdmin", checks admin and enrollment state,
 * then builds the server definition and connection parameters. On the first call it starts
 * communicationThread; on later calls it wakes it. Each pass of that thread reloads configuration
 * when configChanged is set, connects when some condition asks for it, and registers the server
 * channel and tunnel sockets with one Selector. It then waits for the getWaitTimeout interval and
 * either pings or disconnects through handleTimeout, or hands ready keys to processSelectionKey.
 * Most state is held in static fields that other classes set and the thread reads on its next
 * pass.
 */
package com.tellelin.communication;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.StrictMode;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelvaro.work.EMM.EMMProviderFactory;
import com.pelvaro.work.EMM.EMMUtil;
import com.pelvaro.work.activities.ConnectionState;
import com.pelvaro.work.authmanager.AuthResultMessage;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.common.TellelinHelper;
import com.pelvaro.work.common.androidkeystore.crypto.Utils;
import com.pelvaro.work.job.DeviceCertRenewJob;
import com.pelvaro.work.job.WakeupJob;
import com.pelvaro.work.job.actions.DeviceChecksTriggers;
import com.pelvaro.work.location.geofence.GeofenceServiceManager;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.ProfileHelper;
import com.pelvaro.work.security.GenericSecretVault;
import com.pelvaro.work.security.SecretVaultUtil;
import com.pelvaro.work.securityutils.SecurityUtil;
import com.melveren.npcommon.DynamicDataHandler;
import com.melveren.npcommon.Packet;
import com.melveren.npcommon.ServicesEnumeration;
import com.melveren.npcommon.services.PingServiceHandler;
import com.melveren.npcommon.services.ServiceDataHandler;
import com.melveren.npcommon.util.User;
import com.tellelin.Util;
import com.tellelin.autodiscovery.DiscoveryManager;
import com.tellelin.certificate.Cert;
import com.tellelin.configuration.AdminUtil;
import com.tellelin.configuration.Alarm;
import com.tellelin.configuration.MDMUtils;
import com.tellelin.configuration.ReadConfig;
import com.tellelin.configuration.Schedule;
import com.tellelin.configuration.TouchDownActivate;
import com.tellelin.configuration.receivers.PasswordReceiver;
import com.tellelin.eas.ButtonAppStoreState;
import com.tellelin.eas.ProviderImageApp;
import com.tellelin.enroll.EnrollUtil;
import com.tellelin.gui.NPNotification;
import com.tellelin.manager.ManagerFile;
import com.tellelin.monitor.AppMonitorService;
import com.tellelin.monitor.Monitor;
import com.tellelin.samsungmdm.AttestationCheck;
import com.tellelin.samsungmdm.Check;
import com.tellelin.tunnel.TunnelDefinition;
import com.tellelin.tunnel.TunnelInstance;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * getInstance returns null until onStartCommand has run, and again after onDestroy, the admin gate
 * or stopSHTPAndKernelService clears m_instance, so callers must check for null.
 */
public class KernelService extends Service {

	private static final Logger logger = Logger.getLogger("KernelService");

	/**
	 * Kept between starts. getServletDef rebuilds it from shared preferences on the first call or
	 * on an external request; otherwise updateServletDef refreshes the same object in place.
	 */
	private ServletDef mDefaultServer;
	private ConnectionParameters mConnectionParameters;
	/**
	 * Created by communicationThread at the top of run, so it stays null until that thread starts;
	 * wakeUp and wakeupForPostPacket check for null before using it.
	 */
	public static SHTP shtp;
	/** The user the agent connects as; emptied on unenroll. */
	public static String userService;

	// Timeout for ping reply in seconds
	private static final long PING_TIMEOUT = 10;

	/**
	 * Set by connectToServer when a connect made during a forAuth start succeeds; together with
	 * forAuth it makes the thread stop the whole service at the end of that pass.
	 */
	private static boolean authDone = false;
	/**
	 * Written by onStartCommand under the KernelService.class lock and read then cleared by the
	 * thread at the start of each pass, so one "up" request forces at most one disconnect and
	 * reconnect.
	 */
	private static boolean externalConnectionRequest = false;
	private static boolean shutDownRequest = false;
	/**
	 * Recomputed on every pass as the number of tunnels in state 2, and reset to 0 whenever tunnel
	 * sockets are closed after a failure; a non-zero value keeps the connection up.
	 */
	private static int activeTunnels = 0;
	public static long nextRequestedConnectionTime;
	public static Long timeLastXmlTd;

	private boolean forAuth;

	/**
	 * Opened once on the thread's first pass and reused. useSelector is true only when this pass
	 * registered at least one channel; otherwise the thread sleeps instead of selecting.
	 */
	private Selector selector = null;
	private boolean useSelector = false;
	private Packet paService = null;
	/**
	 * Cleared on the first onStartCommand that gets past the checks, so initialize runs once;
	 * every later start only wakes the thread when an external connection was asked for.
	 */
	private boolean firstCall = true;

	/**
	 * The server channel for the current pass; reset to null at each pass and filled from
	 * connectToServer or from shtp.getChannel.
	 */
	private SelectableChannel sChannelServeur = null;

	public static final int EMDM_SECURITY_POLICY = 5;
	public static final int EMDM_DEVICE_REGISTRATION_LIMIT = 6;
	public static final int SUCCESS = 200;
	public static final String PREFS_PARAMS = "FileConfig";
	public static final String PREFS_CONN = "FileConn";
	public static final String HAVE_SAVED_PWD = "remember";
	public static final String KEY_CEM_AUTH_UNIQUE_ID = "cemAuthToken";

	public static final String INTENT_CERT = "com.tellelin.intent.CERT_INTENT";
	public static final String INTENT_ASK_UNIQUE_KEY = "com.tellelin.intent.PASSWORD_INTENT";

	public static boolean dialogueDisplay = false;
	public static boolean messageXmlAdvenced = false;
	public static boolean appStoreLuncher = false;
	public static String titreDocument = "";
	protected static final String TAG = null;
	/**
	 * Only its last element is read, by timerXmlTouchDown, which empties the pool once the
	 * configure step times out.
	 */
	public static ArrayList<Integer> messagePool = new ArrayList<Integer>();

	public static boolean responseAppInstall = false;
	public static boolean responseCertifInstall = false;
	/**
	 * While true, shouldKeepConnected keeps the link up and isSafeToReconnect reports that a
	 * reconnect is not safe.
	 */
	public static AtomicBoolean certRenewing = new AtomicBoolean(false);
	private static ServicesEnumeration serviceRecu = null;
	
	/**
	 * True only while the thread is sleeping or blocked in select, so wakeupForPostPacket wakes it
	 * only when it is actually waiting.
	 */
	private final AtomicBoolean inLockState = new AtomicBoolean(false);
	private final Object lock = new Object();

	
	private static Context context = null;
	protected static boolean written = false;
	public static boolean alwaysOn = true;
	/**
	 * Loaded from configuration on each reload; when it is 0, always-on is off and no schedule
	 * exists, the thread replaces it with the 6 hour default (1 hour in direct boot).
	 */
	public static long connectEvery = 0; // 0 = disabled
	public static long pingDelay = 120; // Ping every 2 minute
	
	public static boolean putFileUnderway = false; // true until put file is posted to server
	public static boolean configChanged = true; // true if the configuration file has changed
	protected static boolean configFileRead = false; // true if the configuration file has been
														// read
	public static ConnectionState connectionState = ConnectionState.STATE_DISCONNECTED;
	

	/**
	 * Replaced by the list built in TunnelDefinition on each configuration reload. Tunnel state 2
	 * is registered for reads, state 0 for accepts, and states 1 and 2 are closed and removed
	 * after a failed pass.
	 */
	public static ArrayList<TunnelInstance> tunnelList = new ArrayList<TunnelInstance>();
	public static int hashListVpn[] = new int[100];
	public static int cptXmlAndActionTDStillCurrent = 0;
	public static boolean touchdownWipedone = false;
	public static ArrayList<ButtonAppStoreState> appButtonPendingInstall = new ArrayList<ButtonAppStoreState>();
	public static ArrayList<ProviderImageApp> providerImageApps = new ArrayList<ProviderImageApp>();
	public static Map<String,Thread> listPocessusPendingInstall = new HashMap<String, Thread>();

	private static boolean scheduledSelectiveWipe = false;
	private static boolean scheduledSelectiveWipeNoResponse = false;
	
	/**
	 * Set true while connectToServer runs and while a received packet is processed, and false just
	 * before each wait. wakeUp interrupts a sleeping thread only when this is false.
	 */
	private static boolean isConnectionBusy = false;

    protected Monitor mMonitor = null;
    
    /**
     * Set from outside through setShouldReconnectOnceIsSafe; the thread turns it into a forced
     * reconnect once isSafeToReconnect allows it, and getWaitTimeout shortens the wait to 1 second
     * meanwhile.
     */
    private static volatile boolean shouldReconnectOnceIsSafe = false;

	private static volatile boolean reconnectingDueToAppInstall = false;

    public static EnrollUtil.TermsAndConditionsDetails termsAndConditionsDetails = null;
    /**
     * Capacity 1, like the queue below, so an offer made while a value is still waiting is dropped
     * by ArrayBlockingQueue.offer instead of blocking.
     */
    public static BlockingQueue<Boolean> enrollPendingQueue = new ArrayBlockingQueue<>(1);

    /**
     * connectToServer offers failure results here; with one slot, a second failure is discarded
     * until a reader takes the first.
     */
    public static BlockingQueue<AuthResultMessage> enrollPendingQueueWithStatus = new ArrayBlockingQueue<AuthResultMessage>(1);

    public static AtomicInteger passActivity = new AtomicInteger(0);

	/**
	 * Once set, it stays set until setForceRenewCert(false) is called; getForceRenewCert can also
	 * set it from the stored key size.
	 */
	private static boolean forceRenewCert = false;
	public static void setForceRenewCert(boolean forceRenewCert) {
		KernelService.forceRenewCert = forceRenewCert;
	}
	public static boolean isForceRenewCertFlagged() {
		return forceRenewCert;
	}

	/**
	 * Returns false whenever no certificate is installed, even if the flag is set. Otherwise it
	 * returns the flag, or checks the enrollment key size, which is computed and cached the first
	 * time. For example, a cached size of 1024 sets the flag and returns true, while 2048 returns
	 * false.
	 */
	public static boolean getForceRenewCert() {
		if(!Cert.haveCerts(Monitor.getAppContext())) {
			return false;
		}

		if(forceRenewCert) {
			return true;
		}

		int keySize = WorkUtils.getEnrollmentCertKeysize(Monitor.getAppContext());
		// -99 means the key size has not been stored yet
		if(keySize == -99){
			keySize = Cert.getKeySizeForEnrollmentCert(Monitor.getAppContext(), false);
			WorkUtils.setEnrollmentCertKeysize(Monitor.getAppContext(),keySize);
		}
		logger.i("current keysize is " + keySize);
		if(keySize < 2048) {
			forceRenewCert = true;
			return true;
		}
		return false;
	}

	/**
	 * Both StrictMode policies are set to LAX, so no StrictMode checks or penalties apply to this
	 * process's threads or VM afterwards.
	 */
	@Override
	public void onCreate() {
		context = getApplicationContext();
		StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
		StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
	}
	
	public static Intent getIntent() {
		return new Intent();
	}

	private static KernelService m_instance;

	// Singleton method
	public static KernelService getInstance() {
		return m_instance;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// We do not support binds...
		return null;
	}

	/**
	 * Depends on Monitor's restart flag. With "true" it sends a broadcast whose action string is
	 * "Intent.ACTION_MONITOR_STOP"; with any other value it calls super.onDestroy; when the flag
	 * is null neither path runs.
	 */
	@Override
	public void onDestroy(){
		m_instance = null;
		if(Monitor.getHandle().getDorestart() != null) {
			if (Monitor.getHandle().getDorestart().equals("true")) {
				try {
					logger.d("Creating intent to restart the service");
					Intent i = new Intent("Intent.ACTION_MONITOR_STOP");
					getBaseContext().sendBroadcast(i);
				} catch (java.lang.SecurityException e) {
					e.printStackTrace();
				}
			} else {
				super.onDestroy();                    //otherwise do default behaviour of onDestroy
				logger.d("Kernel Service Stopping");
			}
		}
	}


	public static int getServerShtpProtocolVersion() {
		return WorkUtils.getServerShtpProtocolVersion(Monitor.getAppContext());
	}

	/**
	 * The order of steps matters: foreground start, then the admin gate, then the shutdown
	 * request, then initKernelService, then the enrollment marking and the enrollment gate, and
	 * only after these the wakeup shortcut and the thread start. Every path returns
	 * START_NOT_STICKY.
	 */
	@Override
	public int onStartCommand(Intent inIntent, int flags, int startId) {
		logger.d("onstartcommand called");

		// Makes Java networking prefer IPv4 addresses when a host name resolves to both IPv4 and
		// IPv6.
		System.setProperty("java.net.preferIPv6Addresses", "false");
		m_instance = this;

		NPNotification.start(this);
		// startForeground is skipped only when NPNotification.disableNotification is set; in this
		// file the thread sets that flag true only below Oreo, when the configuration asks for a
		// tray icon.
		if (!NPNotification.disableNotification) {
			logger.i("Starting foreground service");
			startForeground(NPNotification.ID, NPNotification.getNotification(this));
		}

		context = getApplicationContext();

		logger.d("onStartCommand of kernelservice called");
		logger.d("Kernel Service startup has been called...."+WorkUtils.getServerMode(this));
		ServletDef sd = null;

		// A null intent, as when the system restarts the service, is treated as an intent with no
		// extras, so every flag reads false.
		Intent i = (inIntent != null) ? inIntent : new Intent();

		synchronized (KernelService.class) {
			externalConnectionRequest = i.getBooleanExtra("up", false);
		}
		shutDownRequest = i.getBooleanExtra("down", false);

		forAuth = i.getBooleanExtra("forAuth", false);
		boolean wakeup = i.getBooleanExtra("wakeup", false);
		boolean notifyAdmin = i.getBooleanExtra("notifyAdmin", false);
		
		// Without device admin and without the work-profile enrollment that EMMUtil checks, the
		// service marks the device as not MDM-enrolled and stops. Auth and notifyAdmin starts are
		// exempt from this check.
		if(!forAuth && !notifyAdmin && !AdminUtil.isAdminActive(this, logger) && !EMMUtil.isAFWEnrolled(this)) {
			logger.w("Secure hub is not admins yet. Not starting Kernel Service.");
			WorkUtils.setMDMEnrolled(this, false);
			stopSelf();
			m_instance = null;
			return START_NOT_STICKY;
		}
		
		if(notifyAdmin) {
			logger.d("notifying admin, set external connection to true");
			synchronized (KernelService.class) {
				externalConnectionRequest = true;
			}
		}
		
		// Clearing bAuthFailed matters: the thread may be waiting on itself after a failed login,
		// and the notify further down lets it retry with the new credentials.
		if (forAuth) {
			bAuthFailed = false;
			authDone = false;

		}

		if (shutDownRequest) {
			shutDownRequest = false;

			// Disables the restart flags, so the thread's next disconnected pass sees restart
			// disabled and ends its loop.
			stopSHTPAndKernelService();

			return START_NOT_STICKY;
		}

		// Sets the Monitor restart flag and the kernel restart setting to true; the thread returns
		// once the latter is false.
		initKernelService();

		// A device with a stored configuration that is not in "MAM" server mode is marked enrolled
		// here, and its root state, device id and terms acceptance are recorded at the same time.
		if (!WorkUtils.isMDMEnrolled(this) && ReadConfig.haveConfig(this)
				&& !"MAM".equals(WorkUtils.getServerMode(this))) {
			WorkUtils.setMDMEnrolled(this, true);
			WorkUtils.setRooted(this, Util.isRooted(this));
			WorkUtils.setDeviceId(this, Util.getUniqueId(this));
			EnrollUtil.setTANDCAcceptanceStatus(true,KernelService.this);
		}

		if(!proceedWithKernelService()){
			return START_NOT_STICKY;
		}

		if(!WorkUtils.isDirectBoot(context)) {
			SecretVaultUtil.checkAndPerformSecretVaultUpgrade(context);
		}

		// Returns before the server definition and connection parameters are refreshed, so a
		// wakeup start only nudges the running thread.
		if (wakeup) {
			logger.i("Waking up on request");
			wakeUp();
			return START_NOT_STICKY;
		}

		// On the first call, or when an external request arrives, both objects are rebuilt from
		// stored settings and the intent; otherwise the existing ones are updated in place.
		sd = getServletDef(context, externalConnectionRequest, firstCall);
		mDefaultServer = sd;
		
		mConnectionParameters = getConnectionParameters(context, i, externalConnectionRequest, firstCall,
				sd.useSSL);

		if (firstCall) {
			logger.d("kernel service first call...");
			firstCall = false;
			initialize();
		} else if (externalConnectionRequest) {
			wakeUp();
		}

		// The thread blocks with this.wait() on its own Thread object, so notifying
		// communicationThread here releases that wait.
		if (forAuth) {
			if (communicationThread != null) {
				synchronized (communicationThread) {
					communicationThread.notify();
				}
			}
		}

		// Renewal is scheduled only after first-time setup and outside direct boot, with the job
		// given the value 360L.
		if (!WorkUtils.isDirectBoot(this) && WorkUtils.isFtuComplete(this) && getForceRenewCert()) {
			logger.i("need to renew cert, schedule a DeviceCertRenewJob");
			DeviceCertRenewJob.scheduleJob(360L);
		}
		
		return START_NOT_STICKY;
	}

	

	public ServletDef getServletDef(Context context, boolean externalConnectionRequest, boolean firstCall) {
		if (mDefaultServer == null || firstCall || externalConnectionRequest) {
			return ServletDef.fromSharedPrefence(context);
		} else {
			return updateServletDef(context, mDefaultServer);
		}
	}

	/**
	 * Mutates and returns the object passed in, so mDefaultServer is changed in place. The path
	 * comes from rootPathSepator.
	 */
	public ServletDef updateServletDef(Context context, ServletDef sd) {
		sd.useSSL = WorkUtils.getUseSSL(context);
		sd.useProxy = WorkUtils.getUseProxy(context);
		sd.instance = WorkUtils.getInstance(context);
		sd.path = rootPathSepator(sd.instance);
		return sd;
	}

	// gets the connection parameters either from the shared preference or from launcher
	public ConnectionParameters getConnectionParameters(Context context, Intent i,
                                                        boolean externalConnectionRequest, boolean firstCall, boolean useSSL) {
		if (mConnectionParameters == null || firstCall || externalConnectionRequest) {
			return getNewConnectionParameters(context, i, externalConnectionRequest, useSSL);
		} else {
			return updateConnectionParameters(context, mConnectionParameters, i, useSSL);
		}
	}

	/**
	 * Precedence for the password: a saved password wins when the "remember" flag is set,
	 * otherwise the "pass" extra is used, but only for an external request. If neither applies, it
	 * stays as the new object left it.
	 */
	public ConnectionParameters getNewConnectionParameters(Context context, Intent i,
			boolean externalConnectionRequest, boolean useSSL) {
		ConnectionParameters cp = new ConnectionParameters();

		SharedPreferences prefs = null;
		
		// In direct boot, credential-protected preferences are not readable, so the
		// device-protected store is used instead.
		if (!WorkUtils.isDirectBoot(context))
			prefs = this.getSharedPreferences(PREFS_CONN, Context.MODE_PRIVATE);
		else
			prefs = Utils.getDirectbootSharedPref();
		if (prefs.getBoolean(HAVE_SAVED_PWD, false)) {
			String storedPwd = Pwd.get(context, prefs);
			if (storedPwd != null) {
				cp.password = storedPwd;
			}
		} else if (externalConnectionRequest) {
			cp.password = i.getStringExtra("pass");
		}

		cp.oAuthToken= i.getStringExtra("oAuthToken");
		logger.d("KernelServer : OAuth : "+((cp.oAuthToken ==  null) ? " not present " : " present"));
		cp.isAthena= i.getBooleanExtra("isAthena", false);
		cp.user = User.normalize(WorkUtils.getUserName(context));

		cp = updateConnectionParameters(context, cp, i, useSSL);

		return cp;
	}

	/**
	 * Builds the device ids from the unique id and IMEI. For example, id "abc" and IMEI "123" give
	 * deviceId "s:abc|i:123" and certDeviceId "abc:123"; without an IMEI they are "s:abc" and
	 * "abc". pin, token and cemAuthToken are overwritten from the intent on every call, so they
	 * become null when the extras are absent. strongId is touched only with SSL.
	 */
	private ConnectionParameters updateConnectionParameters(Context context, ConnectionParameters cp,
                                                            Intent i, boolean useSSL) {
		String id = Util.getUniqueId(context);
		if (id == null) {
			id = "test" + Util.getUniqueSdkId(context);
		}

		String imsi = Util.getIMEI(context);
		if (imsi != null) {
			cp.deviceId = "s:" + id + "|i:" + imsi;
			cp.certDeviceId = id + ":" + imsi;

		} else {
			cp.deviceId = "s:" + id;
			cp.certDeviceId = id;
		}

		cp.pin = i.getStringExtra("pin");
		cp.token = i.getStringExtra("token");
		cp.cemAuthToken = i.getStringExtra("cemAuthToken");
		if (useSSL) {
			cp.strongId = i.getStringExtra("strongId");
		}
		return cp;
	}

	/**
	 * From Oreo on, the service must be started in the foreground, which is why onStartCommand
	 * calls startForeground early.
	 */
	public static void enqueueWork(Context context, Intent i) {
		logger.i("Starting task for: " + i.getStringExtra("tag"));
		if(Util.ATLEAST_OREO) {
			logger.i("Starting kernel service in foreground");
			context.startForegroundService(i);
		} else {
			logger.i("Starting kernel service");
			context.startService(i);
		}
	}

	/**
	 * Synchronizing on the thread object guards the isAlive check and start against concurrent
	 * callers. Geofencing starts only outside direct boot and when it is enabled.
	 */
	private void initialize() {
		synchronized (communicationThread) {
			if (!communicationThread.isAlive()) {
				communicationThread.start();
			}
		}
		if(!WorkUtils.isDirectBoot(this) && GeofenceServiceManager.isGeofenceEnabled(this)){
			logger.d("starting geofence service manager");
			GeofenceServiceManager.start(context);
		}
	}

	/**
	 * Records the current time in seconds as the last external event, then wakes the thread. A
	 * registered selector is woken. A plain sleep is interrupted only when no connection work is
	 * in progress, otherwise the call does nothing and the thread sees the change on its next
	 * pass.
	 */
	public void wakeUp() {

        if(shtp != null){
            shtp.lastExternalEvent = System.nanoTime() / 1000000000;  //Update last external event
            logger.i("Setting up last external event to current time: " + shtp.lastExternalEvent);
        }else{
            logger.w("SHTP is null");
        }

		if (useSelector) {
			logger.d("Waking up selector");
			selector.wakeup();
		}
		else if (communicationThread != null && !isConnectionBusy) {
			logger.i("Connection is not busy. Interrupting the communication thread");
			communicationThread.interrupt();
		} else {
			logger.d("Connection is busy. Doing nothing");
		}
	}

	/**
	 * Set when a connect fails on credentials or the device limit, and cleared on success or by a
	 * forAuth start. While set, the thread waits instead of retrying.
	 */
	private boolean bAuthFailed = false;
	private int otpRetryCnt = 0;
	private static final int OTP_MAX_RETRIES = 3;
	/**
	 * The single worker that owns the selector, tunnels and SHTP session. Other threads talk to it
	 * only through the static flags, wakeUp and notify.
	 */
	final Thread communicationThread = new Thread() {

		@Override
		public void run() {
			try {
				// In direct boot the crypto providers are set up against device-protected storage,
				// since credential-protected storage is not yet available.
				SecurityUtil.initCryptoProviders(WorkUtils.isDirectBoot(context)?
						context.createDeviceProtectedStorageContext():context);
			} catch (Exception e) {
				logger.e("Exception occured initializing crypto library", e);
			}

			// The user name comes from the secret vault in normal mode and from the direct-boot
			// preferences otherwise; either way it is also published in userService.
			if(!WorkUtils.isDirectBoot(context)){
				// make sure secret vault is upgraded
				SecretVaultUtil.checkAndPerformSecretVaultUpgrade(context);

				if (mConnectionParameters != null) {
					mConnectionParameters.user = GenericSecretVault.getStringValue(context, "username");
					userService = mConnectionParameters.user;
					logger.d("userService" + mConnectionParameters.user);
				}
			}

			if(WorkUtils.isDirectBoot(context))
			{
				SharedPreferences prefs = Utils.getDirectbootSharedPref();
				if(mConnectionParameters != null){
					mConnectionParameters.user = Utils.getString(prefs, "username", null, true);
					userService = mConnectionParameters.user;
					logger.d("userService" + mConnectionParameters.user);
				}
			}
			ServiceDataHandler.isClient = true;
			// A fresh session object is created every time the thread starts, replacing any
			// earlier static shtp.
			shtp = new SHTP(context);
			Alarm.init(context);
			try {
				if (Check.isKnoxAPIOnDevice(context) && (!AttestationCheck.canDo(context))) {
					AttestationCheck.startAttestation(context, "1234567890123456789012345678901234567890123456789012345678901234", false);
					SHTP.Sleep(3000);
				}
			} catch (Exception e) {
				logger.d("Attestation check failed", e);
			}

			while (true) {
				try {
					logger.d6("externalConnectionRequest " + externalConnectionRequest);
					// The flag is copied and cleared in one locked step, so a request that arrives
					// later is kept for the next pass rather than lost.
					boolean externalConnectionRequestCopy;
					synchronized (KernelService.class) {
						externalConnectionRequestCopy = externalConnectionRequest;
						externalConnectionRequest = false;
					}

					// A pending safe reconnect is treated as an external request, and
					// reconnectingDueToAppInstall marks why the link is being restarted.
					if (shouldReconnectOnceIsSafe && isSafeToReconnect()) {
						logger.d6("Initiating a pending safe reconnect");
						shouldReconnectOnceIsSafe = false;
						reconnectingDueToAppInstall = true;
						externalConnectionRequestCopy = true;
					}

					// Reading configuration
					if (configChanged) {
						// The new tunnel definitions are compared with the current list before
						// replacing it, so existing tunnels can be matched against the new
						// configuration.
						TunnelDefinition tunnel = new TunnelDefinition(context);
						tunnel.comparaisonTunnelList(tunnelList);
						tunnelList = tunnel.tunnelList;

						configChanged = false;

						ReadConfig conf = new ReadConfig(context);

						boolean oldAlwaysOn = alwaysOn;
						// When roaming and the configuration forbids always-on while roaming,
						// always-on is forced off; otherwise the configured value is used.
						if (ReadConfig.getRoaming(context)==true && ReadConfig.getNoRoamingAlwaysOn()==true){
							alwaysOn = false;
						} else {
							alwaysOn = conf.getAlwaysOn(context);
						}

						if (alwaysOn != oldAlwaysOn) {
							logger.i("AlwaysOn is now " + alwaysOn);
						}

						NPNotification.disableNotification = !Util.ATLEAST_OREO && conf.getTrayIcon();
						nextRequestedConnectionTime = conf.getRequestedConnectionTime(context);
						connectEvery = conf.getConnectEvery();
						pingDelay = conf.getPingDelay();
						shtp.connectTimeout = conf.getConnectTimeout();
						shtp.alternateServers = conf.getServers();
						Schedule.load(context);

						// Example: always-on off, connectEvery 0 and no schedule gives a 21600
						// second interval (6 hours), or 3600 seconds in direct boot, so the device
						// still checks in.
						if (!alwaysOn && connectEvery == 0 && !Schedule.hasSchedule()) {
							logger.d("There is no connection schedule. Defaulting to 6hrs");
							if(WorkUtils.isDirectBoot(context)) {
                                connectEvery = DEFAULT_CONNECT_TIME_DIRECTBOOT_MODE_1HR;
                            } else {
								connectEvery = DEFAULT_CONNECT_TIME_6HRS;
							}
						}

						Alarm.set(pingDelay);

						// While connected the last connection time is recorded as now; while
						// disconnected the stored value is read back instead.
						if (connectionState != ConnectionState.STATE_DISCONNECTED) {
							Schedule.setLastConnectionTime(context);
						} else {
							Schedule.getLastConnectionTime(context);
						}

                        mMonitor = Monitor.getHandle();

                        // Runs only when the Monitor finds and deletes its configuration file.
                        // Monitor's restart flag then decides whether AppMonitorService runs, and
                        // that also requires a valid app monitor policy.
                        if(mMonitor != null && !WorkUtils.isDirectBoot(context) && mMonitor.readIfConfigFileExistsandDel(context)) {
                            KernelService.configFileRead = true;
                            try {
                                if (mMonitor.getDorestart().equals("true")) {
                                    logger.d("Starting App Mon Service");
                                    if (mMonitor.isAppMonPolicyValidToRun()) {
                                        Intent appmonitorservice = new Intent(KernelService.this, AppMonitorService.class);
                                        startService(appmonitorservice);
                                    } else
                                        stopService(new Intent(KernelService.this, AppMonitorService.class));
                                } else if (mMonitor.getDorestart().equals("false")) {
                                    logger.d("!!!!!!!!!!!!Stopping Monitor Service!!!!!!!!");
                                    stopService(new Intent(KernelService.this, AppMonitorService.class));
                                }
                            } catch (Exception e) {
                                logger.e("", e);
                            }
                        }
					} else {
						// On passes without a configuration change a wakeup job is scheduled,
						// passing true.
						WakeupJob.scheduleJob(true);
					}

					if (selector == null)
						selector = Selector.open();

					useSelector = false;
					sChannelServeur = null;

					// An external request drops the current session so the connect below starts a
					// new one, unless a connect is already in progress.
					if (connectionState != ConnectionState.STATE_CONNECTING && externalConnectionRequestCopy) {
						shtp.disconnect();
					}

					if (connectionState == ConnectionState.STATE_DISCONNECTED) {
                        //check booleans to see if it is time to quit kernel service
						if (!MDMUtils.isKernelServiceRestartEnabled(context)) {
							logger.d("Received an external stop request. Stopping KernelService.");
							closeSelector();
							return;
						}
						else if(mDefaultServer != null && mDefaultServer.port != 0 && mConnectionParameters != null
								&& !TextUtils.isEmpty(mConnectionParameters.user) ) {
							// Any single reason is enough: an external request, always-on, a
							// reconnect requested by the session, a scheduled wipe, a due schedule
							// (next time <= 0) or packets waiting to be sent.
							boolean shouldConnect = externalConnectionRequestCopy
									|| alwaysOn
                                    || shtp.bReconnectNow
									|| scheduledSelectiveWipe
									|| scheduledSelectiveWipeNoResponse
									|| Schedule.getNextConnectionTime(context) <= 0
									|| shtp.havePendingPackets();

							if(shouldConnect) {
								// The connect is allowed when the roaming restriction is off, when
								// stateconnect returns 2, or when the device is not roaming.
								if((!ReadConfig.getNoRoamingConnection() )||(ReadConfig.stateconnect(context) == 2)||((ReadConfig.getNoRoamingConnection()==true)&&(ReadConfig.getRoaming(context)==false))){
									if (bAuthFailed) {
										logger.i("Authentication had failed, waiting for user to resume....");
										synchronized (this) {
											// Thread will go into sleep state and
											// will be made active again on
											// re-authentication.
											// Putting the thread in sleep state
											// is done to prevent
											// regular re-tries
											// while authentication failure.
											if (bAuthFailed) {
												this.wait();
											}
											// After being notified, the pass starts over so flags
											// and configuration are read again before connecting.
											continue;
										}
									}
									logger.i("connecting to server");
									sChannelServeur = connectToServer(mDefaultServer, mConnectionParameters);
								}else{
									logger.d6("Roaming : connection restricted");
								}
							}
						}
					} else {
						sChannelServeur = shtp.getChannel();
					}

					try {
						// A scheduled wipe runs once and then ends the thread after closing the
						// selector; the geofence wipe passes false and the no-response wipe passes
						// true to selectiveWipe.
						if(scheduledSelectiveWipe) {
							scheduledSelectiveWipe = false;
							EMMProviderFactory.getEMMType(KernelService.this).selectiveWipe(shtp, KernelService.this, false);
							logger.i("Performed Selective Wipe : Scheduled geofence selective wipe ");
							closeSelector();
							return;
						}
						else if(scheduledSelectiveWipeNoResponse) {
							EMMProviderFactory.getEMMType(KernelService.this).selectiveWipe(shtp, KernelService.this, true);
							scheduledSelectiveWipeNoResponse = false;
							logger.i("Performed Selective Wipe : Scheduled wipe");
							closeSelector();
							return;
						}
					} catch(Exception e) {
						logger.w("Selective wipe", e);
					}

					CommunicationTunnel.purgeOldRequests(tunnelList);

					// Non-blocking mode is required before a channel can be registered with a
					// Selector.
					if (sChannelServeur != null) {
						sChannelServeur.configureBlocking(false);
						sChannelServeur.register(selector, SelectionKey.OP_READ);
						useSelector = true;
					}

					activeTunnels = 0;
					// Tunnels in state 2 are registered for reads and those in state 0 for new
					// connections. A listener that fails to register is closed and recreated once,
					// and registered again only if that succeeds.
					for (int i = 0; i < tunnelList.size(); i++) {
						if (tunnelList.get(i).getTunnelState() == 2) {
							tunnelList.get(i).getSocketTunnelCom().register(selector, SelectionKey.OP_READ);
							activeTunnels++;
							useSelector = true;
						} else if (tunnelList.get(i).getTunnelState() == 0) {
							// tunnel in listen
							ServerSocketChannel ssocket = tunnelList.get(i).getSocketTunnelListen();
							try {
								ssocket.register(selector, SelectionKey.OP_ACCEPT);
								useSelector = true;
							} catch (Exception ex) {
								logger.w("", ex);
								logger.w("refreshing tunnel listener on " + tunnelList.get(i).getNameTunnel());
								tunnelList.get(i).closeListenSocketChannel();
								if (tunnelList.get(i).createListenSocketChannel()) {
									tunnelList.get(i).getSocketTunnelListen().register(selector, SelectionKey.OP_ACCEPT);
									useSelector = true;
								}
							}
						}
						logger.d6("Tunnel " + tunnelList.get(i).getNameTunnel() + " state "
								+ tunnelList.get(i).getTunnelState() + " nb " + tunnelList.get(i).getIdTunnel()
								+ " port " + tunnelList.get(i).getPort());
					}

					// Queued packets are flushed before waiting, so replies built while busy leave
					// on this pass.
					if (connectionState != ConnectionState.STATE_DISCONNECTED) {
						// send pending packets if any
						ByteBuffer buffer;
						while ((buffer = shtp.getPendingPacket()) != null) {
							logger.d6("send message response");
							shtp.send(buffer, true);
						}
					}

					isConnectionBusy = false;

					// In seconds. When nothing was registered the thread sleeps, and an interrupt
					// from wakeUp restarts the pass without handleTimeout. With a timeout of 0,
					// Thread.sleep returns at once, while select(0) blocks until a channel is
					// ready or wakeup is called.
					long timeout = getWaitTimeout();
					if(useSelector == false) {
						if(timeout > 0 && Logger.isDebugEnabled()){
							logger.d6("sleep " + timeout);
						}
						try {
							inLockState.set(true);
							Thread.sleep(timeout * 1000);
							inLockState.set(false);
						} catch (InterruptedException e) {
							inLockState.set(false);
							continue;
						}
						handleTimeout();
						continue;
					} else {
						inLockState.set(true);
						// A zero result means the timeout ran out or wakeup was called, and both
						// are handled as a timeout.
						if (selector.select(timeout * 1000) == 0) {
							inLockState.set(false);
							logger.d6("timeout or external wakeup");
							handleTimeout();
							continue;
						} else {
							inLockState.set(false);
						}
					}
					timerXmlTouchDown();
					SelectionKey key;
					// Each key is removed from the selected set before it is processed; otherwise
					// the Selector would report it again on the next select.
					Iterator it = selector.selectedKeys().iterator();
					while (it.hasNext()) {
						key = (SelectionKey) it.next();
						it.remove();
						if (processSelectionKey(key) == false) {
							// After a failed key, every connected or connecting tunnel (states 2
							// and 1) is closed. The i-- keeps the index on the element that moved
							// into the removed slot.
							for (int i = 0; i < tunnelList.size(); i++) {
								if (tunnelList.get(i).getTunnelState() == 2 || tunnelList.get(i).getTunnelState() == 1) {
									tunnelList.get(i).closeCommSocketChannel();
									tunnelList.remove(i--);
								}
							}
							activeTunnels = 0;
						}
					}

					// A start that was only for enrollment ends after the first successful connect
					// has been serviced.
					if (forAuth && authDone) {
						forAuth = false;
						logger.d("Stopping KernelService as installing enrollment cert is completed.");
						stopSHTPAndKernelService();
						closeSelector();
						return;
					}

				} catch (Exception e) {
					// Any failure drops the session and connected tunnels and resets the XML
					// counter. The loop then continues, so the next pass reconnects if some
					// condition asks for it.
					inLockState.set(false);
					logger.w("Exception occurred in CommThread:", e);
					shtp.disconnect();
					for (int i = 0; i < tunnelList.size(); i++) {
						if (tunnelList.get(i).getTunnelState() == 2 || tunnelList.get(i).getTunnelState() == 1) {
							tunnelList.get(i).closeCommSocketChannel();
							tunnelList.remove(i--);
						}
						activeTunnels = 0;
					}
					cptXmlAndActionTDStillCurrent = 0;
				} finally{
					inLockState.compareAndSet(true, false);
				}
			}
		}
	};

	/**
	 * The time in seconds when the last ping was sent, or 0 when none is outstanding; any data
	 * received resets it.
	 */
	private long lastSentPingTime = 0;
	/**
	 * Failed connects in a row; getWaitTimeout uses it for the backoff and it resets on success or
	 * when the retry window ends.
	 */
	private int cnxRetryNb = 0;
	private long retryTimeLimit = 0;

	private static final int DEFAULT_CONNECT_TIME_QA_15MIN = 900;	
	public static final int DEFAULT_CONNECT_TIME_6HRS = 21600;
	public static final int DEFAULT_CONNECT_TIME_DIRECTBOOT_MODE_1HR = 3600;

	/**
	 * Clears the put-file flag and the ping timer, copies the one-shot SAML id, marks the link
	 * busy and connects. It then updates the retry and auth-failure state and returns the session
	 * channel, which may be null after a failure.
	 */
	public SelectableChannel connectToServer(ServletDef sd, ConnectionParameters cp) throws IOException {
		putFileUnderway = false;
		lastSentPingTime = 0;

		shtp.bForceCertServerCheck = DiscoveryManager.getCheckServerCert(context);

        // The SAML session id is copied under EnrollUtil's lock and cleared after the attempt unless
        // a newer one was stored meanwhile, so each id is used for one connect only.
        String usedSessionId;
        synchronized (EnrollUtil.lock) {
            usedSessionId = EnrollUtil.lastSessionId;
            if (EnrollUtil.lastSessionId != null) {
                shtp.samlSessionId = new String(EnrollUtil.lastSessionId);
            } else {
                shtp.samlSessionId = null;
            }
        }

		long res = 0;
		isConnectionBusy = true;

		// fail any pending put file
		ManagerFile.TransferInfo currentPFInfo = ManagerFile.getCurrentPutFileInfo();
		if (currentPFInfo != null && !currentPFInfo.finished) {
			currentPFInfo.error = true;
			ManagerFile.notifyFileTransferInfoChanged();
		}

		res = shtp.connect(sd, cp);

		if (SHTP.NP_SUCCEEDED(res)) {
			// On success, a forAuth start is marked complete, the failure and retry counters are
			// cleared, and the extra post-connect steps run only outside direct boot.
			if (forAuth) {
				authDone = true;
			}

			bAuthFailed = false;
			cnxRetryNb = 0;
			WorkUtils.setMDMConnectionOK(context, true);
			if(!WorkUtils.isDirectBoot(context)) {
                updateDeviceCheckSoftwareHash(context);

				checkForPasswordResetToken();
			}
		} else {
			// Each failure raises the backoff step. Only the first two codes set bAuthFailed,
			// which makes the thread wait for new credentials; every failure also sends a local
			// broadcast with the code.
			cnxRetryNb++;
			// These result codes map onto the AuthResultMessage codes EMDM_SECURITY_POLICY and
			// EMDM_DEVICE_REGISTRATION_LIMIT.
			if (res == 2751463428L) {
				bAuthFailed = true;
				otpRetryCnt++;
				logger.e("SHTP failed, retry count = " + otpRetryCnt);

				KernelService.enrollPendingQueueWithStatus.offer(new AuthResultMessage(false,EMDM_SECURITY_POLICY));
			} else if (res == 2717908994L) {
				bAuthFailed = true;
				logger.e("Too many devices for this user");
				KernelService.enrollPendingQueueWithStatus.offer(new AuthResultMessage(false,EMDM_DEVICE_REGISTRATION_LIMIT));
			} else if (res == 2684354572L) {
				logger.e("Connection error. Probably need to authorize the device");
                KernelService.enrollPendingQueueWithStatus.offer(new AuthResultMessage(false,EMDM_SECURITY_POLICY));
			}

			Intent intentRes = new Intent(INTENT_CERT);
			intentRes.putExtra("Success", false);
			intentRes.putExtra("ErrorCode", res);
			LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intentRes);
		}

        // The reference comparison clears the id only if it is still the same string that was
        // used, so an id stored during the connect is kept for the next attempt.
        synchronized (EnrollUtil.lock) {
            if (EnrollUtil.lastSessionId == usedSessionId) {
                EnrollUtil.lastSessionId = null;
            }
        }

		return shtp.getChannel();
	}
	
	/**
	 * The prompt is sent only after first-time setup, without work-profile enrollment, when
	 * ProfileHelper asks for it, and on devices with the vendor API on Android 9 or later.
	 */
	private void checkForPasswordResetToken() {
		if(WorkUtils.isFtuComplete(this)
				&& !EMMUtil.isAFWEnrolled(this)
				&& ProfileHelper.shouldShowCredentialPrompt(this)
				&& Check.haveSamsungAPI(this) && Util.ATLEAST_PIE ) {
            logger.i("sending a broadcast for password reset token : ");
            Intent intent = new Intent(KernelService.this, PasswordReceiver.class);
            intent.setAction(INTENT_ASK_UNIQUE_KEY);
            KernelService.this.sendBroadcast(intent);
        }
        else
            logger.d("Cannot start the password reset activity. "+passActivity.get());
	}

	/**
	 * Promotes the pending inventory hash to the last-sent one after a successful connect. For
	 * example, new "h2" and last "h1" become last "h2" and new "". Nothing changes if either key
	 * is missing or the new hash is empty.
	 */
	private void updateDeviceCheckSoftwareHash(Context context) {
		logger.d("Job: checking for Software Inventory hash");
		SharedPreferences preferences = context.getSharedPreferences(DeviceChecksTriggers.TRIGGER_STATE_PREF, Context.MODE_PRIVATE);
		if(preferences.contains(DeviceChecksTriggers.KEY_TRIGGER_NEW_INVENTORY_HASH)
				&& preferences.contains(DeviceChecksTriggers.KEY_TRIGGER_LAST_SENT_INVENTORY_HASH)) {
			logger.d6("Job: We have the hash keys.");
			String softwareInventoryHash = preferences.getString(DeviceChecksTriggers.KEY_TRIGGER_NEW_INVENTORY_HASH, "");
			if(!"".equals(softwareInventoryHash)){
				logger.d("Job: Updating the Software Inventory hash with new hash.");
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString(DeviceChecksTriggers.KEY_TRIGGER_LAST_SENT_INVENTORY_HASH, softwareInventoryHash);
				editor.putString(DeviceChecksTriggers.KEY_TRIGGER_NEW_INVENTORY_HASH, "");
				editor.apply();
			}
		} else {
			logger.i("Job: No need to update any software hash.");
		}
	}

	/**
	 * Returns false only when a receive or a service packet fails, after disconnecting; the caller
	 * then closes the tunnels. Accepts are handled in the same call, after the read.
	 */
	private boolean processSelectionKey(SelectionKey key) throws Exception {
		if (key.isValid() && key.isReadable()) {
			// If in the tunnel

			SelectableChannel channel = key.channel();

			CommunicationTunnel commTunnel = new CommunicationTunnel(tunnelList);

			// Data on a tunnel socket is forwarded to the server by tunnelComVersServ. Anything
			// else, or a socket it doesn't handle, is read as an SHTP packet from the server.
			if (!(channel instanceof SocketChannel)
					|| !commTunnel.tunnelComVersServ(((SocketChannel) channel), shtp)) {

				// Any incoming packet counts as an answer to an outstanding ping.
				lastSentPingTime = 0;

				boolean enableResume = shouldKeepConnected();
				paService = shtp.receive(enableResume);

				if (paService == null) {
					// something has gone wrong with the receive
					if (enableResume && !shtp.incomingData) {
						// keep the connection and loop back to try again
						return true;
					} else {
						logger.d("disconnect: enableResume is " + enableResume + " shtp.incomingData is "
								+ shtp.incomingData);
						shtp.disconnect();
						return false; // Failure!
					}
				}

				isConnectionBusy = true;

				logger.d6(paService.toString());

				int idTunnel = paService.getDataHandler().getTunnelId();
				// Tunnel id -1 marks a service packet for ProcessPacketService; any other id
				// carries data that is forwarded to that tunnel's local application.
				if (idTunnel == -1) {
					boolean ret = false;

					DynamicDataHandler ddh = null;

					serviceRecu = paService.getDataHandler().getServiceId();

					ddh = (DynamicDataHandler) paService.getDataHandler();

					ret = ProcessPacketService.processService(context, shtp, serviceRecu, ddh);
					
					if (ret == false) {
						// Try to perform shtp.retry() call since this is
						// just a service call

						if (shtp.bResumeNow) {
							ret = SHTP.NP_SUCCEEDED(shtp.retry());
							shtp.bResumeNow = false;
						}
					}

					if (ret == false) {
						logger.d("ProcessPacketService.processService returned false...");
						shtp.disconnect();
						return false; // Failure!
					}
				} else {
					DynamicDataHandler donnee = ((DynamicDataHandler) paService.getDataHandler());
					commTunnel = new CommunicationTunnel(tunnelList, donnee);
					commTunnel.tunnelComVersAppli(idTunnel, shtp);
				}
			}
		}
		if (key.isValid() && key.isWritable()) {
			// writable keys are not handled
		}
		if (key.isValid() && key.isAcceptable()) {
			// an incoming connection request
			ServerSocketChannel ss = (ServerSocketChannel) key.channel();

			SocketChannel sChannelClient = ss.accept();
			// A new local tunnel client triggers a connect when the link is down, unless roaming
			// rules forbid it. If there is still no server channel, the client socket is closed.
			if (connectionState == ConnectionState.STATE_DISCONNECTED) {
				if((ReadConfig.getNoRoamingConnection())&&(ReadConfig.stateconnect(context) != 2)&&(ReadConfig.getRoaming(context)==true)){
					logger.d6("Roaming : connection restricted");
					sChannelClient.close();
				}else{
					sChannelServeur = connectToServer(mDefaultServer, mConnectionParameters);
				}
			}
			if (shtp.getChannel() == null) {
				sChannelClient.close();
			} else {
				sChannelClient.configureBlocking(false);
				CommunicationTunnel commTunnel = new CommunicationTunnel(tunnelList, ss, context);
				commTunnel.connection(shtp, sChannelClient);
			}
		}

		return true;
	}

	/**
	 * An external request always makes this false. Otherwise the link stays up for always-on,
	 * active tunnels, a put file, a pending configure step, pending packets, app or certificate
	 * install replies, or a certificate renewal.
	 */
	private boolean shouldKeepConnected() {
		boolean shouldKeepConnected = !externalConnectionRequest && (alwaysOn || activeTunnels > 0 || putFileUnderway
				|| cptXmlAndActionTDStillCurrent > 0  || shtp.havePendingPackets() || responseAppInstall
				|| responseCertifInstall || certRenewing.get());

		logger.d6("alwaysOn " + alwaysOn + " activeTunnels " + activeTunnels + " putFileUnderway "
				+ putFileUnderway + " shtp.havePendingPackets " + shtp.havePendingPackets() + " responseAppInstall "
				+ responseAppInstall + " responseCertifInstall " + responseCertifInstall);
		logger.d6("shouldKeepConnected " + shouldKeepConnected);

		return shouldKeepConnected;
	}

	/**
	 * Unlike shouldKeepConnected, this counts isConnectionBusy and ignores always-on. It is always
	 * true while disconnected or when an external request is pending.
	 */
	public static boolean isSafeToReconnect() {
		if (connectionState == ConnectionState.STATE_DISCONNECTED)
			return true;

		boolean isSafeToReconnect = !(!externalConnectionRequest && (activeTunnels > 0 || isConnectionBusy ||
				putFileUnderway || cptXmlAndActionTDStillCurrent > 0  || shtp.havePendingPackets() || responseAppInstall || responseCertifInstall ||
				certRenewing.get()));

		logger.d(" activeTunnels " + activeTunnels + " isConnectionBusy " + isConnectionBusy + " putFileUnderway "
				+ putFileUnderway + " shtp.havePendingPackets " + shtp.havePendingPackets() + " responseAppInstall "
				+ responseAppInstall + " responseCertifInstall " + responseCertifInstall);
		logger.d("isSafeToReconnect " + isSafeToReconnect);

		return isSafeToReconnect;
	}

	/**
	 * Example: once 180000 ms (3 minutes) have passed since timeLastXmlTd with a configure message
	 * last in the pool, the pool is cleared and a Response with status 2 is sent for the
	 * XML_CONFIG service.
	 */
	private void timerXmlTouchDown() {
		if (cptXmlAndActionTDStillCurrent > 0 && messagePool.size() != 0) {
			logger.d6("xml still current and message pool still current");
			if (messagePool.get(messagePool.size() - 1).intValue() == TouchDownActivate.CONFIGURE) {
				logger.d6("message pool type configue");
				Long actuel = System.currentTimeMillis();
				if (actuel >= KernelService.timeLastXmlTd + 180000) {
					logger.d6("timout xml touch down");
					messagePool.clear();
					new Response(shtp, ServicesEnumeration.XML_CONFIG, 2, TouchDownActivate.reference);
				}
			}
		}
	}

	/**
	 * Returns seconds. While connected: 10 while a ping awaits its reply, pingDelay when the link
	 * should stay up, else the schedule's next time. While disconnected and retrying, it gives the
	 * backoff delay within the resume window.
	 */
	private long getWaitTimeout() {
		logger.d6( "getWaitTimeout connectionState= " + connectionState);
        if (shouldReconnectOnceIsSafe && TellelinHelper.isSHTPConnected() && isSafeToReconnect()) {
            return 1; // Return a short interval to perform the reconnection.
        }
		if (connectionState != ConnectionState.STATE_DISCONNECTED) {
			if (lastSentPingTime != 0)
				return PING_TIMEOUT;

			if (shouldKeepConnected())
				return pingDelay;

			return Schedule.getNextConnectionTime(context);

        } else {
            if (!shouldKeepConnected()){
                return Schedule.getNextConnectionTime(context);
            }

            long now = System.nanoTime() / 1000000000;

            // compute time delay for resume
            if (cnxRetryNb <= 1) {
                retryTimeLimit = now + shtp.resumeRetryMaxDuration;
            }

            logger.d6("getWaitTimeout retryTimeLimit=" + retryTimeLimit);

            // Backoff in seconds grows by 1.3 per attempt and the cast truncates. With
            // resumeRetryInitDelay 10 the delays are 10, 13, 16, 21, 28 and so on, up to
            // resumeRetryMaxDelay, and each call advances cnxRetryNb through the post-increment.
            long delay = Math.min((long)(shtp.resumeRetryInitDelay * Math.pow(1.3, cnxRetryNb++)), shtp.resumeRetryMaxDelay);

            logger.d6("getWaitTimeout delay=" + delay);

            // Once the next delay would pass the window, the count resets and the thread waits
            // 10800 seconds (3 hours) before trying again.
            if (now + delay > retryTimeLimit) {
                // time limit exceeded - restore count and use normal config
                cnxRetryNb = 0;

                return 10800;
            }
            return delay;
        }
    }

	/**
	 * Example: "abc" becomes "/abc/nps" and "/abc" becomes "/abc/nps".
	 */
	private String rootPathSepator(String instance) {
		return instance.startsWith("/") ? instance + "/nps" : "/" + instance + "/nps";
	}

	/**
	 * Runs only while a session exists and no account deletion is under way. A ping left
	 * unanswered for PING_TIMEOUT seconds triggers a resume, and a failed resume throws so the
	 * loop drops the session. An idle link past its last external event is disconnected. Otherwise
	 * a new ping is sent, at most one per second.
	 */
	private void handleTimeout() throws IOException {
		if (connectionState == ConnectionState.STATE_DISCONNECTED) {
			// we should do nothing when shtp is disconnected.
			// otherwise shtp.lastExternalEvent is a old value
			// it may result in shtp disconnect if we continue
			logger.d("shtp is disconnected, just return");
			return;
		}if(EnrollUtil.isAccountDeletionStarted(context)){
			logger.i("account deleted started...");
			return;
		}

		long now = System.nanoTime() / 1000000000;

		if (lastSentPingTime != 0 && now >= lastSentPingTime + PING_TIMEOUT) {
			logger.d6("no reply to our previous ping => try a resume");
			lastSentPingTime = 0;
			if (SHTP.NP_FAILED(shtp.retry()))
				throw new IOException("no response");
		} else if (!shouldKeepConnected() && now >= shtp.lastExternalEvent) {
			logger.d6("disconnect");
			shtp.disconnect();
		} else if (lastSentPingTime == 0 || now > lastSentPingTime + 1) {
			PingServiceHandler pingSvc = new PingServiceHandler();
			Packet p = new Packet(pingSvc);

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			p.writeUncounted(out, null);

			shtp.send(ByteBuffer.wrap(out.toByteArray()), false);
			lastSentPingTime = System.nanoTime() / 1000000000;

			logger.d6("ping sent");
		}
	}

	public static Context getContext() {
		return context;
	}

	/**
	 * Also clears useSelector; the thread calls this on each path that returns from its loop.
	 */
	private void closeSelector() {
		useSelector = false;
		try {
			if (selector != null) {
				selector.close();
			}
		} catch (IOException e) {
			logger.w("", e);
		}
	}

    /**
     * Looks up the application user of the tunnel bound to the given local port, or returns null
     * when none matches or the lookup throws.
     */
    public static String getTunnelUser(int localPort){
        try{
            synchronized(tunnelList) {
                for (TunnelInstance tunnel : tunnelList) {
                    if (tunnel.getLocalPort() == localPort) {
                        return tunnel.getAppUserName();
                    }
                }
            }
        }catch (Exception e){logger.e("getTunnelUser",e);}
        return null;
    }

	public static void setShouldReconnectOnceIsSafe(boolean shouldReconnectOnceIsSafe) {
        KernelService.shouldReconnectOnceIsSafe = shouldReconnectOnceIsSafe;
    }

	public static void setScheduledSelectiveWipe(boolean scheduledSelectiveWipe) {
		KernelService.scheduledSelectiveWipe = scheduledSelectiveWipe;
		}

	public static void setScheduledSelectiveWipeNoResponse(boolean scheduledSelectiveWipeNoResponse) {
		KernelService.scheduledSelectiveWipeNoResponse = scheduledSelectiveWipeNoResponse;
	}

	public static boolean getScheduledSelectiveWipeNoResponse() {
		return scheduledSelectiveWipeNoResponse;
	}

	public static boolean isReconnectingDueToAppInstall() {
		return reconnectingDueToAppInstall;
	}

	public static void setReconnectingDueToAppInstall(boolean reconnectingDueToAppInstall) {
		KernelService.reconnectingDueToAppInstall = reconnectingDueToAppInstall;
	}

	/**
	 * Runs the disconnect on a new thread so the caller returns without waiting for it. It then
	 * turns off both restart flags, leaves the foreground and stops itself.
	 */
	private void stopSHTPAndKernelService() {
		logger.d("stopSHTPAndKernelService: Stopping KernelService");

		if(shtp != null) {
			// A resume that the disconnect starts on the communication thread stops retrying.
			shtp.bStopApplication = true;
			new Thread(new Runnable() {
				@Override
				public void run() {
					shtp.disconnect();
				}
			}).start();
		}
		Monitor.getHandle().setDorestart("false");
		MDMUtils.enableKernelServiceRestart(context, false);
		stopForeground(true);
		m_instance = null;
		stopSelf();
	}

	private void initKernelService() {
		logger.d("Clearing previous settings for a fresh KernelService start");
		Monitor.getHandle().setDorestart("true");
		MDMUtils.enableKernelServiceRestart(context, true);
	}

	/**
	 * The service continues only for an auth start, an MDM-enrolled device or "MAM" server mode.
	 */
	private boolean proceedWithKernelService() {
        logger.d("proceedWithAuth: "+( forAuth || WorkUtils.isMDMEnrolled(this)
				|| "MAM".equals(WorkUtils.getServerMode(this)))
				);
        return forAuth || WorkUtils.isMDMEnrolled(this)
				|| "MAM".equals(WorkUtils.getServerMode(this));
	}

	/**
	 * Wakes the thread only when it is waiting and packets are queued. The lock makes concurrent
	 * callers check and wake one at a time.
	 */
	public void wakeupForPostPacket() {
		boolean running = communicationThread.isAlive();
		if (!running) {
			logger.e("communication thread is not live!!");
		}else{
			synchronized (lock) {
				if (inLockState.get() && shtp != null && shtp.havePendingPackets()) {
					wakeUp();
					logger.d("waking up to post pending packet");
				}else{
					logger.d("Not waking up as inLockState:"+ inLockState.get() + ", shtp null?"+ (shtp==null));
				}
			}
		}
	}

}
