/*
 * Supplies the services an authentication manager asks for: lazily built secure storage,
 * per-gateway server certificate validators, store configurations, client-certificate key
 * managers, HTTP clients, resources and extra request headers. The least obvious path is
 * certificate-only gateway logon. getKeyManager starts a worker thread running
 * doOfflineAuthForCertOnlySetup, which opens an offline-only sign-in screen carrying a Messenger,
 * then blocks on offlineAuthLockObject. It wakes when the handler's finished or exit message, or
 * releaseLocks, clears m_offlineAuthRequired; a cancelled sign-in becomes a
 * CancelledByUserException. Key managers come either from a single static instance when settings
 * force one kind, or from a per-store cache that refetchCertificate and clearCachedKeyManagers
 * empty.
 */
package com.pelvaro.work.authcontroller;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.provider.Settings;

import com.pelvaro.auth.AMClientDependencies;
import com.pelvaro.auth.AuthRequirementsFulfiller;
import com.pelvaro.auth.AuthRequirementsFulfillerParams;
import com.pelvaro.auth.AuthSettings;
import com.pelvaro.auth.GatewayInfo;
import com.pelvaro.auth.KeyManagerRequestParams;
import com.pelvaro.auth.ResourceProvider;
import com.pelvaro.auth.SecureStorage;
import com.pelvaro.auth.ServerCertValidator;
import com.pelvaro.auth.StoreConfiguration;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.exceptions.CancelledByUserException;
import com.pelvaro.auth.exceptions.SystemException;
import com.pelvaro.work.EMM.EMMUtil;
import com.pelvaro.work.activities.SignInActivity;
import com.pelvaro.work.activities.params.SignInActivityParams;
import com.pelvaro.work.certificatehandling.keymanager.X509KeyChainKeyManager;
import com.pelvaro.work.certificatehandling.keymanager.X509MDMKeyManager;
import com.pelvaro.work.common.AGUserCertificateClient;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.helpers.SiteHelper;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.http.HttpFactory;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.SiteManager;
import com.pelvaro.work.util.httputilities.UserAgentHelper;
import com.pelvaro.work.xmhl.XmhlApi;
import com.tellelin.R;
import com.tellelin.Util;
import com.tellelin.gui.NPNotification;
import com.tellelin.monitor.Monitor;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.net.ssl.KeyManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;

/**
 * This class implements the delegates that are used to drive the AuthManager API. Delegates are used
 * to get various information and the implementations relevant to UI, support etc that will enable
 * the actual implementations for those areas.
 */
public class AuthControllerImpl implements AMClientDependencies {
  private static final Logger logger = Logger.getLogger("AuthControllerImpl");
  /**
   * Created on first use by getSecureStorage and then reused for the life of this object.
   */
  private SecureStorage m_secureStorage;
  /**
   * Keyed by gateway URL string; the concurrent map lets set, remove and get run from different
   * threads without extra locking.
   */
  private ConcurrentMap<String, ServerCertValidator> m_serverCertValidators = new ConcurrentHashMap<String, ServerCertValidator>();
  /**
   * Per-store cache of MDM key managers; the map is not thread-safe, so every access synchronizes
   * on the map itself.
   */
  private final HashMap<String, X509MDMKeyManager> m_MDMKeyManagers = new HashMap<String, X509MDMKeyManager>();
  /**
   * True while a caller of getKeyManager must wait for offline sign-in; the wait loop, the sign-in
   * handler and releaseLocks read and write it under offlineAuthLockObject.
   */
  private boolean m_offlineAuthRequired = false;
  /**
   * Set when the offline sign-in ends by exit or by releaseLocks, so getKeyManager throws a
   * user-cancelled error instead of returning a key manager.
   */
  private boolean m_offlineAuthCancelled = false;
  private final Object offlineAuthLockObject = new Object();
  private Context m_context;
  private AuthManResources m_AuthManResources;

  /**
   * Sorted by header name; guarded by this object's monitor through the synchronized setters and
   * getter.
   */
  private final Map<String, String> m_extraAuthRequestHeaders =
          new TreeMap<String, String>();

  private String deviceId = null;

  private static final Object s_lock = new Object();
  /**
   * Static, so one instance is shared by every AuthControllerImpl in the process and is created at
   * most once, under s_lock.
   */
  private static KeyManager s_keyManager = null;

  /**
   * A later call for the same URL replaces the earlier validator.
   */
  public void setServerCertValidator(String gatewayUrl, ServerCertValidator serverCertValidator) {
    m_serverCertValidators.put(gatewayUrl, serverCertValidator);
  }

  public void removeServerCertValidator(String gatewayUrl) {
    m_serverCertValidators.remove(gatewayUrl);
  }

  public AuthControllerImpl(Context context) {
    m_context = context;
    m_AuthManResources = new AuthManResources(context.getResources());
  }

  /*
   * The following methods implement the AuthDelegates of the AuthMan interface.
   */

  @Override
  public synchronized SecureStorage getSecureStorage() throws SystemException {
    logger.d("getSecureStorage called");
    // The method is synchronized, so concurrent first calls still build only one
    // SecureStorageImpl; with no context it returns null and a later call tries again.
    if (m_secureStorage != null) {
      return m_secureStorage;
    }

    if (m_context != null) {
      logger.d("getSecureStorage is creating a new SecureStorage object");
      m_secureStorage = new SecureStorageImpl(m_context);
    } else {
      logger.d("getSecureStorage is going to return null because the context is not set");
    }
    return m_secureStorage;
  }

  @Override
  public AuthRequirementsFulfiller getAuthRequirementsFulfiller(AuthRequirementsFulfillerParams params) throws SystemException {
    return new UiAuthRequirementsFulfiller(params);
  }

  @Override
  public StoreConfiguration getStore(String storeId) throws SystemException {
    logger.d("AuthController getStore storeId: " + storeId);
    // A configured site wins; otherwise only the FTU store id maps to the built-in ftu store, and
    // any other id gives null.
    StoreConfiguration configuredStore = SiteManager.getSite(storeId);
    if (configuredStore != null) {
      logger.d("Secure Hub sending store: " + configuredStore.getPreferredGateway() + ":" + configuredStore.getRouteOption());
      return configuredStore;
    }
    logger.d("Returning ftu store for storeid " + storeId);
    return storeId.equals(AuthManagerSingleton.FTU_STORE_ID) ? AuthManagerSingleton.ftu_store : null;
  }

  public synchronized String getDeviceId() {
    return deviceId;
  }

  @Override
  public ServerCertValidator getServerCertValidator(String gatewayUrl) throws SystemException {
    return m_serverCertValidators.get(gatewayUrl);
  }

  @Override
  public KeyManager getKeyManager(final KeyManagerRequestParams requestParams) throws SystemException, CancelledByUserException {
    String storeId = requestParams.getStoreId();
    URL gatewayUrl = requestParams.getUrl();
    final boolean isAuthenticatingGateway= requestParams.isAuthenticatingGateway();
    KeyManager keyManager = null;
    // module reset so intializing to false.
    m_offlineAuthCancelled = false;

    // For an authenticating gateway the caller may be held here until offline sign-in ends; for
    // any other gateway the flag is just cleared.
    if (isAuthenticatingGateway) {
      logger.i("KeyManager requested for cert only gateway logon.");
      // Set before the worker thread starts, so the wait loop below cannot see a stale false and
      // skip waiting.
      m_offlineAuthRequired = true;
      // If first-time use is not complete, no sign-in is launched and the flow goes straight to
      // key manager selection.
      if (WorkUtils.isFtuComplete(Monitor.getAppContext())) {
        Thread offline_auth_thread = new Thread() {
          @Override
          public void run() {
            logger.i("Running doofflineAuthForCert thread");
            doOfflineAuthForCertOnlySetup((AuthContextParams) (requestParams.getCallerContext() == null ? null : requestParams.getCallerContext()));
          }
        };
        offline_auth_thread.start();
        // The flag is rechecked under the lock after every wake-up, so a spurious wake-up only
        // waits again; an interrupt gives up and returns a null key manager.
        while (true) {
          synchronized  (offlineAuthLockObject) {
            if (m_offlineAuthRequired) {
              try {
                offlineAuthLockObject.wait();
                logger.d("Offline Auth successful for CertOnly Auth. Continue.");
              } catch (InterruptedException e) {
                logger.e("Exception while waiting for offlineAuth. Exception Message: " + e.getMessage());
                return null;
              }
            } else {
              break;
            }
          }

        }
      }
    } else {
      m_offlineAuthRequired = false;
    }

    if (m_offlineAuthCancelled) {
      logger.d("Offline Auth was cancelled , returning null keymanager.");
      throw AuthManException.cancelledByUser("User pressed back key");
    }
    logger.d("Offline Auth returning keymanager.");

    // When settings force the KeyChain or MDM key manager, the store and gateway checks below are
    // skipped and the shared static instance is returned.
    if (AuthSettings.alwaysUseKeyChainKeyManager()) {
      synchronized (s_lock) {
        if (s_keyManager == null) {
          s_keyManager = new X509KeyChainKeyManager(m_context);
        }
        return s_keyManager;
      }
    } else if (AuthSettings.alwaysUseMdmKeyManager()) {
      synchronized (s_lock) {
        if (s_keyManager == null) {
          s_keyManager = new X509MDMKeyManager(m_context);
        }
        return s_keyManager;
      }
    }

    logger.d("getKeyManager called");

    // The per-store key manager is returned only with a gateway URL, a context and client
    // certificates enabled; otherwise the result is null.
    if (gatewayUrl != null && m_context != null && WorkUtils.isAGClientCertEnabled(m_context)) {
      logger.d6("Client cert is enabled");
      keyManager = getKeyManagerForStore(storeId);
    } else {
      logger.d6("getKeyManager is going to return null because the prerequisites were not met");
    }

    return keyManager;

  }

  private void doOfflineAuthForCertOnlySetup(AuthContextParams contextParams) {
    // The worker thread needs its own Looper before a Handler can be bound to it; Looper.loop at
    // the end blocks this thread until the handler quits the looper.
    Looper.prepare();
    final Handler callbackHandler = new Handler(Looper.myLooper()) {
      @Override
      public void handleMessage(Message msg) {
        // Runs on the worker thread when the sign-in screen sends a message back; both recognised
        // ids release the waiting caller and end the loop, and any other id is ignored.
        synchronized (offlineAuthLockObject) {
          // 20010: offline sign-in completed
          if (msg.what == Constants.MESSAGE_ID_AUTH_FINISHED) {
            m_offlineAuthRequired = false;
            m_offlineAuthCancelled = false;
            offlineAuthLockObject.notifyAll();
            logger.d("Offline Auth complete notification received.");
            getLooper().quit();
          } else if (msg.what == Constants.MESSAGE_ID_AUTH_CONTROLLER_EXIT) {
            m_offlineAuthRequired = false;
            m_offlineAuthCancelled = true;
            offlineAuthLockObject.notifyAll();
            logger.d("Offline Auth exit notification received. User must have pressed back");
            getLooper().quit();
          }
        }

      }
    };

    // Uses the _id of the first profile row, or -1 when there are no profiles.
    Cursor cursor = SiteHelper.getAllProfilesWithColumns(AndroidDatabaseHelper.getHelper(m_context), new String[]{"_id", "siteType"});
    int profileId = -1;
    if (cursor.moveToFirst()) {
      int col_id = cursor.getColumnIndex("_id");
      profileId = cursor.getInt(col_id);
    }
    cursor.close();

    logger.d("Getting the offline intent with profileId = " + profileId);
    SignInActivityParams offlineSignInParams = new SignInActivityParams(profileId, false, SignInActivity.SignInMode.OFFLINE_ONLY);
    Intent offlineAuthIntent = SignInActivity.getLaunchIntent(m_context, offlineSignInParams);
    offlineAuthIntent.putExtra("X1AuthControllerHandlerObject", new Messenger(callbackHandler));
    offlineAuthIntent.putExtra("CertOnlyOffline", true);
    // Starting from a visible activity keeps the sign-in screen in that activity's task.
    if (contextParams != null && contextParams.context.getUICallback().getVisibleActivity() != null) {
      contextParams.context.getUICallback().getVisibleActivity().startActivity(offlineAuthIntent);
    } else {
      logger.d("Offline Auth for cert only set up");
      // Send notification if the app is on background on Android Q
      if (Util.ANDROID_Q && !Util.isAppOnForeground(m_context) && !EMMUtil.isDeviceOwner(m_context)
              && !Settings.canDrawOverlays(m_context)) {
        logger.d("Android Q and app is on background , showing the notification");
        logger.d("Showing notification on Android Q");
        // FLAG_UPDATE_CURRENT with request code 0 updates the extras of a matching earlier
        // PendingIntent rather than keeping the old ones.
        PendingIntent offlineEnroll = PendingIntent.getActivity(m_context, 0, offlineAuthIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NPNotification.backgroundActivitystartNotification(offlineEnroll, 58,
                m_context.getString(R.string.offlineauthforcertonlysetup));
      } else {
        logger.d("Starting activity");
        // NEW_TASK is needed because the intent is started from a plain Context rather than an
        // Activity.
        offlineAuthIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        m_context.startActivity(offlineAuthIntent);
      }
    }
    Looper.loop();

  }

  /**
   * Returns the cached key manager for the store, creating and caching one on first request; a
   * null storeId is a valid key of its own.
   */
  private X509MDMKeyManager getKeyManagerForStore(String storeId) {
    synchronized(m_MDMKeyManagers) {
      X509MDMKeyManager keyManager = m_MDMKeyManagers.get(storeId);
      if (keyManager == null) {
        keyManager = new X509MDMKeyManager(m_context);
        Logger.w("getCreateKeyManagerForStore has created an X509MDMKeyManager for store %s", storeId);
        m_MDMKeyManagers.put(storeId, keyManager);
      }

      return keyManager;
    }
  }

  /**
   * Clears the cache of X509MDMKeyManagers. m_MDMKeyManagers is used as the lock object for this.
   */
  public void clearCachedKeyManagers() {
    synchronized(m_MDMKeyManagers) {
      logger.w("clearCachedKeyManagers called");
      m_MDMKeyManagers.clear();
    }
  }

  @Override
  public boolean refetchCertificate(String storeId) throws SystemException {
    logger.d("refetchCertificate called");
    try {
      // Returns false when there is no context, client certificates are disabled, or the fetch
      // throws DeliveryServicesException.
      if (m_context != null && WorkUtils.isAGClientCertEnabled(m_context)) {
        String certificateId = AGUserCertificateClient.getCertificateId(m_context);
        if (certificateId != null && certificateId.length() > 0) {
          AGUserCertificateClient.fetchAndStoreCertificate(m_context, certificateId, true);
          synchronized(m_MDMKeyManagers) {
            m_MDMKeyManagers.clear();
          }
          logger.d("revokeAndGetKeyManager revoked the old cert and fetched a new cert. Returning true.");
          return true;
        } else {
          logger.d("Certificate ID is null. Calling fetchAndStoreCertificate() to fetch Certificate");
          AGUserCertificateClient.fetchAndStoreCertificate(m_context, null, true);
          synchronized(m_MDMKeyManagers) {
            m_MDMKeyManagers.clear();
          }
          return true;
        }
      } else {
        logger.d("revokeAndGetKeyManager is going to return false because the prerequisites were not met");
        return false;
      }
    } catch (DeliveryServicesException e) {
      logger.d("revokeAndGetKeyManager caught exception: " + e.toString());
    }
    return false;
  }

  @Override
  public HttpClient createHttpClient(
          X509TrustManager trustManager,
          KeyManager keyManager,
          int connectTimeout,
          int readTimeout,
          boolean disableCircularRedirects,
          boolean disableCaching,
          boolean disableHostnameVerification,
          String userAgent,
          CookieStore cookieStore) throws SystemException {
    try {
      // The client-certificate flag is read from settings on each call, and any exception from the
      // factory is rethrown as a system error.
      return HttpFactory.createHttpClient(
              trustManager,
              keyManager,
              connectTimeout,
              readTimeout,
              disableCircularRedirects,
              disableCaching,
              disableHostnameVerification,
              WorkUtils.isAGClientCertEnabled(m_context),
              userAgent,
              cookieStore);
    } catch (Exception ex) {
      throw AuthManException.systemError(ex, "createHttpClient failed");
    }
  }

  @Override
  public ResourceProvider getResourceProvider() throws SystemException {
    return m_AuthManResources;
  }

  @Override
  public String getUserAgentHeaderValue() {
    return UserAgentHelper.getUserAgentString();
  }

  /** Releases any thread waiting for offline auth, marking the offline auth as cancelled. */
  public void releaseLocks() {
    // Also wakes a caller blocked in getKeyManager when no sign-in message will arrive; that
    // caller then throws a user-cancelled error.
    logger.d("releaseLocks called");
    synchronized (offlineAuthLockObject) {
      m_offlineAuthRequired = false;
      m_offlineAuthCancelled = true;
      logger.d("releaseLocks notifying the blocked object");
      offlineAuthLockObject.notifyAll();
    }
  }

  /**
   * Replaces the whole header map, including any device-ID header added earlier, so setDeviceId
   * has to be called after this for the header to be present.
   */
  public synchronized void setExtraAuthRequestHeaders(Map<String, String> headerMap) {
    m_extraAuthRequestHeaders.clear();
    m_extraAuthRequestHeaders.putAll(headerMap);
  }

  public synchronized void setDeviceId(String deviceId) {

    // An empty or null id removes the device-ID header and leaves the stored deviceId as it was; a
    // non-empty id sets both the header and the field.
    if (deviceId == null || deviceId.length() == 0) {
      m_extraAuthRequestHeaders.remove("X-Citrix-Device-ID");
    } else {
      m_extraAuthRequestHeaders.put("X-Citrix-Device-ID", deviceId);
      this.deviceId = deviceId;
    }
  }

  @Override
  public synchronized Map<String, String> getExtraHeadersForAuthRequests(String gatewayUrl) {
    // Returns a fresh copy, so the caller cannot change the stored headers; the same headers are
    // returned for every gateway URL.
    return new TreeMap<String, String>(m_extraAuthRequestHeaders);
  }

  @Override
  public long getPrimaryTokenLifespan(String siteId) {
    // The same lifespan, in seconds, is returned for every site id.
    return XmhlApi.getAthenaTokenDurationInSeconds(m_context);
  }

  @Override
  public GatewayInfo[] getVPNConnectedGateways() throws SystemException {
    // Always an empty array, never null.
    return new GatewayInfo[] {};
  }

  @Override
  public boolean isGatewayNFactorSupportEnabled() {
    // Always false.
    return false;
  }

  @Override
  public void deleteWebViewSessionCookies() {

  }
}
