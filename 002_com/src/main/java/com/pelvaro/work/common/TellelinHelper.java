/*
 * Static helpers for the MDM client, covering server discovery, enrollment and wipe status
 * reports, client certificates, shortcuts, the kernel service and stored settings. The two
 * discovery methods call DiscoveryManager, then write a fixed set of trust and error flags for one
 * of three outcomes: success, network failure or discovery failure. Later code reads the outcome
 * from those stored flags as well as from the return value. Status reports go through setStatus,
 * which posts over HTTP with the device's client certificate; setWipeStatus adds a bounded retry
 * and setDeviceStatusOnServer moves it onto a background thread. Policy refreshes funnel into
 * refreshMDMPolicies, and shared state lives in static fields and in the "FileConn" preference
 * file that getServerInfo reads and loadZDMSettings writes.
 */
package com.pelvaro.work.common;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.pelvaro.sdk.ssl.CitrixSSLException;
import com.pelvaro.work.ServerType;
import com.pelvaro.work.activities.ConnectionState;
import com.pelvaro.work.authmanager.MDMEnrollActivity;
import com.pelvaro.work.common.androidkeystore.crypto.Utils;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.Dao.Application;
import com.pelvaro.work.database.Dao.Site;
import com.pelvaro.work.database.helpers.ApplicationHelper;
import com.pelvaro.work.database.helpers.SiteHelper;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.deliveryservices.utilities.HttpRequestParameters;
import com.pelvaro.work.enrollment.AzureEnrollment;
import com.pelvaro.work.job.KernelServiceHelper;
import com.pelvaro.work.location.geofence.policy.GeofencePolicyManager;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.networkservices.mdm.MDMNetworkServiceClient;
import com.pelvaro.work.profile.ProfileData;
import com.pelvaro.work.profile.ProfileHelper;
import com.pelvaro.work.profile.ProfileManager;
import com.pelvaro.work.security.GenericSecretVault;
import com.pelvaro.work.securityutils.SecurityUtil;
import com.pelvaro.work.shareddevice.SharedDevice;
import com.melveren.npcommon.Packet;
import com.melveren.npcommon.services.SimpleRequestCommand;
import com.melveren.npcommon.services.SimpleRequestServiceHandler;
import com.tellelin.android.util.SharedPreferencesUtils;
import com.tellelin.autodiscovery.DiscoveryException;
import com.tellelin.autodiscovery.DiscoveryManager;
import com.tellelin.autodiscovery.NetworkDiscoveryException;
import com.tellelin.autodiscovery.ServerInfo;
import com.tellelin.certificate.Cert;
import com.tellelin.communication.KernelService;
import com.tellelin.communication.Pwd;
import com.tellelin.communication.ServletDef;
import com.tellelin.configuration.AdminUtil;
import com.tellelin.configuration.MDMUtils;
import com.tellelin.configuration.Shortcut;
import com.tellelin.enroll.EnrollUtil;
import com.tellelin.google.fcm.FCMHelper;
import com.tellelin.gui.MDMSharedPrefUtils;
import com.tellelin.monitor.Monitor;
import com.tellelin.samsungmdm.be.BulkEnrollmentUtils;
import com.tellelin.service.ADSRefreshWakefulService;
import com.tellelin.xml.ParsingXML;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.X509KeyManager;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

public class TellelinHelper
{
	/**
	 * Status strings for enrollment progress, server push scope and wipe progress; they are plain
	 * values with no behaviour attached here.
	 */
	public static   final String KEY_ENROLLMENT_STATUS_MDM_COMPLETE  = "MDM_ENROLL_DONE";
	public static   final String KEY_ENROLLMENT_STATUS_MAM_COMPLETE  = "MAM_ENROLL_DONE";
	public static   final String KEY_ENROLLMENT_STATUS_FULL_COMPLETE = "FULL_ENROLL_DONE";
	public static   final String KEY_SERVER_PUSH_APPS				 = "PUSH_APPS";
	public static   final String KEY_SERVER_PUSH_POLICIES			 = "PUSH_POLICIES";
	public static   final String KEY_SERVER_PUSH_ALL				 = "PUSH_ALL";
	public static   final String KEY_SERVER_PUSH_NONE				 = "NONE";
	/**
	 * KEY_PARTIAL_WIPE below holds the same string, as KEY_FULL_WIPE does for
	 * KEY_SERVER_FULL_WIPE, so either name in a pair yields the same value.
	 */
	public static final String KEY_SERVER_PARTIAL_WIPE = "PARTIAL_WIPE_STARTED" ;
	public static   final String KEY_SERVER_FULL_WIPE 				 = "FULL_WIPE_STARTED";
	public static   final String KEY_FULL_WIPE = "FULL_WIPE_STARTED";
	public static   final String KEY_PARTIAL_WIPE = "PARTIAL_WIPE_STARTED";

	/**
	 * One logger shared by every static method here; startKernelService creates its own logger
	 * with the same tag.
	 */
	private static final Logger m_logger = com.pelvaro.work.log.Logger.getLogger(TellelinHelper.class.getSimpleName());
	
	 /**
     * block calling thread until previous Activity operation  done
     *
     */
    public static BlockingQueue<Boolean> activityPendingQueue;
    /**
     * Set by repopulateShortcut to the app label with carriage returns, line feeds and spaces
     * removed; null until the first call.
     */
    public static String shortcutForApp = null;

    static{
        // Capacity one, seeded with a single token, so the first getSharedActivityLock call takes
        // it without waiting and later callers wait for returnSharedActivityLock.
        activityPendingQueue =  new ArrayBlockingQueue<>(1);
        activityPendingQueue.add(true);
    }

    /**
     * Synchronized, so only one thread at a time waits on the queue. If no token arrives within
     * 180 seconds, poll returns null and the caller carries on. An interrupt only prints the stack
     * trace, and the method returns as if the lock were taken.
     */
    public static synchronized void getSharedActivityLock(){
        try {
            activityPendingQueue.poll(180, TimeUnit.SECONDS);
            activityPendingQueue.clear();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * offer on a full queue returns false without blocking, so returning twice still leaves a
     * single token.
     */
    public static void returnSharedActivityLock() {
    	activityPendingQueue.offer(true);
    }
	 

	/**
	 * Reports the flag that scheduleSelectiveWipeNoResponse sets on KernelService.
	 */
	public static boolean isMDMUnEnrolling()  {
        return KernelService.getScheduledSelectiveWipeNoResponse();
    }
    
    /**
     * Builds a default client with the arguments true and 7 * 1000 (7000) and delegates; the
     * outcome rules are described on the three-argument overload.
     */
    public static ServerInfo getZDMServerAddressFromTellelinDatabase(Context context, String url)throws NetworkDiscoveryException {
		return getZDMServerAddressFromTellelinDatabase(context, url, new MDMNetworkServiceClient(true, 7 * 1000));
	}

    /**
     * Returns a ServerInfo only when discovery succeeds and null when a DiscoveryException is
     * handled; on a network failure it either rethrows or switches to the provided CA list and
     * returns null. Each outcome writes its own combination of check-cert, pinning, re-enroll,
     * custom-CA and error flags, so callers must read those flags after the call.
     */
    public static ServerInfo getZDMServerAddressFromTellelinDatabase(Context context, String url, MDMNetworkServiceClient mdmNetServiceClient)throws NetworkDiscoveryException {
		ServerInfo serverInfo = null;

		// Read before discovery so the upgrade decision in the failure path reflects the state at
		// entry.
		boolean isUpgrade = Monitor.isUpgrade(context);
		try {

			// On success every discovered setting is stored, both error flags are cleared and the
			// custom CA list is switched off.
			serverInfo = DiscoveryManager.getXMEServerInfo(context, url, mdmNetServiceClient);
			DiscoveryManager.setCheckServerCert(context, serverInfo.getCheckServerCert());
			DiscoveryManager.setAGCheckServerCert(context, serverInfo.getCheckServerCert());
			DiscoveryManager.setCertificatePinned(context, serverInfo.isCertPinningRequired());
			DiscoveryManager.setAutoDiscoveryNetworkExceptionOccurred(context, false);
			DiscoveryManager.setDiscoveryExceptionOccured(context, false);
            DiscoveryManager.setShowReEnroll(context,  serverInfo.isAllowReEnroll());
			DiscoveryManager.setServerPort(context, serverInfo.getPort());
			DiscoveryManager.setInstanceName(context, serverInfo.getTenant());
            DiscoveryManager.setUseCustomCA(context, false);
		} catch (NetworkDiscoveryException networkDiscoveryException){
			m_logger.e("auto-discovery service not available or untrusted");
			m_logger.e(networkDiscoveryException.getMessage());

            // A stored auth server URL marks the device as past first-time use; a null URL means
            // this is FTU.
            ADSRefreshWakefulService adsRefreshWakefulService = new ADSRefreshWakefulService();
            String authServiceServerURL = adsRefreshWakefulService.getServerURL(context);
            boolean isPostFTU = (authServiceServerURL != null);

            String prevAppVersionName = Monitor.getPreviousVersion(context);
            m_logger.e("auto-discovery isPostFTU ? "+isPostFTU+" , prev Version == "+prevAppVersionName);
            if(isPostFTU){
                //Discovery failed during Logon or Upgrade.
                //Postpone decision to the place where we consume this exception.
                DiscoveryManager.setCheckServerCert(context, DiscoveryManager.getCheckServerCert(context));
                // These calls write back each stored value unchanged, so a post-FTU failure keeps
                // the trust settings from the last good discovery.
                DiscoveryManager.setAGCheckServerCert(context, DiscoveryManager.getAGCheckServerCert(context));
                DiscoveryManager.setShowReEnroll(context, DiscoveryManager.getShowReEnroll(context));

                boolean isDeviceUpgrade = false;
                if (DiscoveryManager.getAutoDiscoveryNetworkExceptionOccurred(context)) {
                    if ("".equals(prevAppVersionName) ||
                            "0.0.0.0".equals(prevAppVersionName) ||
                            prevAppVersionName.startsWith("10.0.8")) {
                        isDeviceUpgrade = true;
                    }
                }

                if (isDeviceUpgrade && isUpgrade) {
                    DiscoveryManager.setCertificatePinned(context, false);
                } else {
                    DiscoveryManager.setCertificatePinned(context, DiscoveryManager.getCertificatePinned(context));
                }

                // During an upgrade the earlier network-failure flag is kept as it was; on logon
                // it is forced to true.
                if (isUpgrade) {
                    DiscoveryManager.setAutoDiscoveryNetworkExceptionOccurred(context, DiscoveryManager.getAutoDiscoveryNetworkExceptionOccurred(context));
                }else {
                    DiscoveryManager.setAutoDiscoveryNetworkExceptionOccurred(context, true);
                }

                DiscoveryManager.setDiscoveryExceptionOccured(context, false);

                m_logger.e("auto-discovery service not available during Upgrade or Logon, we can continue");
                // Rethrown so that the consumer of the exception decides whether to continue on
                // the stored settings.
                throw networkDiscoveryException;
            }

            //Fresh installation and FTU. Block on ssl certificate verification and/or trust failure.
            if(networkDiscoveryException.getCause() != null
                    && (networkDiscoveryException.getCause() instanceof IOException
                        || networkDiscoveryException.getCause() instanceof CitrixSSLException)){
                // In FTU a cause that is the SDK's SSL exception, or an IOException whose own
                // cause is a CertificateException, is rethrown to block enrollment. Any other
                // cause, or no cause at all, falls through to the custom CA path.
                Throwable wcause = networkDiscoveryException.getCause();
                if(wcause instanceof CitrixSSLException
                    || (wcause.getCause() != null && wcause.getCause() instanceof CertificateException)){
                    m_logger.e("auto-discovery service not available during FTU. We need to block.");
                    throw (networkDiscoveryException);
                }
            }

			//Discovery failed during FTU
			//Continue with the provided CA list
            m_logger.e("auto-discovery service not available during FTU.");
			// FTU fallback: check the server certificate against the provided CA list, without
			// pinning or re-enroll, and record that a network failure happened.
			DiscoveryManager.setCheckServerCert(context, true);
			DiscoveryManager.setAGCheckServerCert(context, true);
            DiscoveryManager.setShowReEnroll(context, false);
			DiscoveryManager.setCertificatePinned(context, false);
			DiscoveryManager.setAutoDiscoveryNetworkExceptionOccurred(context, true);
            DiscoveryManager.setDiscoveryExceptionOccured(context, false);
            DiscoveryManager.setUseCustomCA(context, true);

			// Loading the provided CAs is the last step; if it fails, the flags above stay written
			// and the error is wrapped as a NetworkDiscoveryException.
			try {
				m_logger.d("auto-discovery service loading custom CA list");
				SecurityUtil.initCryptoProvidersWithProvidedCA(context);
			} catch (Exception e) {
				m_logger.e("auto-discovery service was unable to load custom CA's");
				throw new NetworkDiscoveryException(e);
			}
		} catch (DiscoveryException discoveryException) {
            // A discovery-level failure turns off certificate checks, pinning and the custom CA,
            // allows re-enroll, and records only the discovery-exception flag.
            DiscoveryManager.setUseCustomCA(context, false);
			DiscoveryManager.setCheckServerCert(context, false);
			DiscoveryManager.setAGCheckServerCert(context, false);
			DiscoveryManager.setCertificatePinned(context, false);
			DiscoveryManager.setShowReEnroll(context, true);
			DiscoveryManager.setAutoDiscoveryNetworkExceptionOccurred(context, false);
			DiscoveryManager.setDiscoveryExceptionOccured(context, true);

			m_logger.w(discoveryException.getMessage());
		}
		// Null unless the discovery call in the try block returned normally.
		return serverInfo;
	}

	public static ServerInfo getServerInfoFromTellelinDatabase(Context context, String staticServerAddress)throws NetworkDiscoveryException {
		return getServerInfoFromTellelinDatabase(context, staticServerAddress, new MDMNetworkServiceClient(true, 7 * 1000));
	}

    /**
     * Same outcome rules as getZDMServerAddressFromTellelinDatabase, with two differences.
     * Discovery goes by the host and port parsed from the static address. First-time use also has
     * a retry case.
     */
    public static ServerInfo getServerInfoFromTellelinDatabase(Context context, String staticServerAddress, MDMNetworkServiceClient mdmNetServiceClient)throws NetworkDiscoveryException {
        // Flag writes for each outcome mirror getZDMServerAddressFromTellelinDatabase; only the
        // port choice and the retry branch differ.
        ServerInfo serverInfo = null;

        boolean isUpgrade = Monitor.isUpgrade(context);
        try {

            // The host, port and instance come from parsing the static address; the instance name
            // is stored before discovery, and on success the discovered tenant replaces it.
            ServletDef _servletDef = ServletDef.fromURL(staticServerAddress);
            int port = _servletDef.port;
            DiscoveryManager.setInstanceName(context, (_servletDef!= null ? _servletDef.instance : "zdm"));
            // Once an earlier discovery has stored a check-cert entry, the server port saved from
            // that discovery overrides the one in the static address.
            if(DiscoveryManager.isCheckServerCertEntryPresent(context)) {
                //use the server port stored from the discovery server
                port = DiscoveryManager.getServerPort(context);
            }

            // Discovery here is by host name and port, not by the full URL as in the other
            // overload.
            serverInfo = DiscoveryManager.getXMEServerInfo(context, _servletDef.hostname, port, mdmNetServiceClient);
            DiscoveryManager.setCheckServerCert(context, serverInfo.getCheckServerCert());
            DiscoveryManager.setAGCheckServerCert(context, serverInfo.getCheckServerCert());
            DiscoveryManager.setCertificatePinned(context, serverInfo.isCertPinningRequired());
            DiscoveryManager.setAutoDiscoveryNetworkExceptionOccurred(context, false);
            DiscoveryManager.setDiscoveryExceptionOccured(context, false);
            DiscoveryManager.setShowReEnroll(context,  serverInfo.isAllowReEnroll());
            DiscoveryManager.setServerPort(context, serverInfo.getPort());
            DiscoveryManager.setInstanceName(context, serverInfo.getTenant());
            DiscoveryManager.setUseCustomCA(context, false);
        } catch (NetworkDiscoveryException networkDiscoveryException){
            m_logger.e("auto-discovery service not available or untrusted");
            m_logger.e(networkDiscoveryException.getMessage());

            ADSRefreshWakefulService adsRefreshWakefulService = new ADSRefreshWakefulService();
            String authServiceServerURL = adsRefreshWakefulService.getServerURL(context);
            boolean isPostFTU = (authServiceServerURL != null);

            String prevAppVersionName = Monitor.getPreviousVersion(context);
            m_logger.e("auto-discovery isPostFTU ? "+isPostFTU+" , prev Version == "+prevAppVersionName);

            if(isPostFTU){
                //Discovery failed during Logon or Upgrade.
                //Postpone decision to the place where we consume this exception.
                DiscoveryManager.setCheckServerCert(context, DiscoveryManager.getCheckServerCert(context));
                DiscoveryManager.setAGCheckServerCert(context, DiscoveryManager.getAGCheckServerCert(context));
                DiscoveryManager.setShowReEnroll(context, DiscoveryManager.getShowReEnroll(context));

                boolean isDeviceUpgrade = false;
                if (DiscoveryManager.getAutoDiscoveryNetworkExceptionOccurred(context)) {
                    if ("".equals(prevAppVersionName) ||
                            "0.0.0.0".equals(prevAppVersionName) ||
                            prevAppVersionName.startsWith("10.0.8")) {
                        isDeviceUpgrade = true;
                    }
                }

                // Same rule as in the URL-based overload: pinning is dropped only when the earlier
                // network-failure flag, a listed previous version and an upgrade all hold.
                if (isDeviceUpgrade && isUpgrade) {
                    DiscoveryManager.setCertificatePinned(context, false);
                } else {
                    DiscoveryManager.setCertificatePinned(context, DiscoveryManager.getCertificatePinned(context));
                }

                if (isUpgrade) {
                    DiscoveryManager.setAutoDiscoveryNetworkExceptionOccurred(context, DiscoveryManager.getAutoDiscoveryNetworkExceptionOccurred(context));
                }else {
                    DiscoveryManager.setAutoDiscoveryNetworkExceptionOccurred(context, true);
                }

                DiscoveryManager.setDiscoveryExceptionOccured(context, false);

                m_logger.e("auto-discovery service not available during Upgrade or Logon, we can continue");
                throw networkDiscoveryException;
            }

            //Fresh installation and FTU. Block on ssl certificate verification and/or trust failure,
            //retry on host lookup failure or timeout unless custom CA is already in use.
            if(networkDiscoveryException.getCause() != null
                    && (networkDiscoveryException.getCause() instanceof IOException
                    || networkDiscoveryException.getCause() instanceof CitrixSSLException)){
                // SSL or certificate causes block exactly as in the URL-based overload.
                Throwable wcause = networkDiscoveryException.getCause();
                if(wcause instanceof CitrixSSLException
                        || (wcause.getCause() != null && wcause.getCause() instanceof CertificateException)){
                    m_logger.e("auto-discovery service not available during FTU due to SSL error. We need to block.");
                    throw (networkDiscoveryException);
                }
                // A host lookup failure or interrupted I/O (which includes socket timeouts) is
                // rethrown for a retry, but only while the custom CA list has not yet been chosen;
                // once it has, the same failure falls through to the fallback below.
                if(!DiscoveryManager.getUseCustomCA(context)
                        && (wcause instanceof UnknownHostException || wcause instanceof InterruptedIOException)) {
                    m_logger.e("auto-discovery service not available during FTU. We need to retry.");
                    throw networkDiscoveryException;
                }
            }

            //Discovery failed during FTU
            //Continue with the provided CA list
            m_logger.e("auto-discovery service not available during FTU.");
            // Same FTU fallback as the other overload, ending in the load of the provided CA list.
            DiscoveryManager.setCheckServerCert(context, true);
            DiscoveryManager.setAGCheckServerCert(context, true);
            DiscoveryManager.setShowReEnroll(context, false);
            DiscoveryManager.setCertificatePinned(context, false);
            DiscoveryManager.setAutoDiscoveryNetworkExceptionOccurred(context, true);
            DiscoveryManager.setDiscoveryExceptionOccured(context, false);
            DiscoveryManager.setUseCustomCA(context, true);

            try {
                m_logger.d("auto-discovery service loading custom CA list");
                SecurityUtil.initCryptoProvidersWithProvidedCA(context);
            } catch (Exception e) {
                m_logger.e("auto-discovery service was unable to load custom CA's");
                throw new NetworkDiscoveryException(e);
            }
        } catch (DiscoveryException discoveryException) {
            // Same discovery-failure flags as the other overload; the method then returns null.
            DiscoveryManager.setUseCustomCA(context, false);
            DiscoveryManager.setCheckServerCert(context, false);
            DiscoveryManager.setAGCheckServerCert(context, false);
            DiscoveryManager.setCertificatePinned(context, false);
            DiscoveryManager.setShowReEnroll(context, true);
            DiscoveryManager.setAutoDiscoveryNetworkExceptionOccurred(context, false);
            DiscoveryManager.setDiscoveryExceptionOccured(context, true);

            m_logger.w(discoveryException.getMessage());
        }
        return serverInfo;
    }

	/**
	 * Prefers the server the live SHTP connection is using. Without one, it builds a ServletDef
	 * from the "FileConn" preferences, defaulting to port 0, no SSL, no proxy, an empty host and
	 * the instance "zdm".
	 */
	public static ServletDef getServerInfo(Context context) {
		ServletDef servletDef = null;
		if(KernelService.shtp != null) 
			servletDef = KernelService.shtp.getCurrentServer();

		if(servletDef == null) {
			servletDef = new ServletDef();
			SharedPreferences sharedPrefs = context.getSharedPreferences("FileConn", Context.MODE_PRIVATE);
			servletDef.port    = sharedPrefs.getInt("port", 0);
			servletDef.useSSL   = sharedPrefs.getBoolean("usePortSSL", false);
			servletDef.useProxy = sharedPrefs.getBoolean("useProxy", false);
			servletDef.hostname    = sharedPrefs.getString("ip", "");
			servletDef.instance    = sharedPrefs.getString("path", "zdm"); 
		}

		return servletDef;
	}

	/**
	 * Acts only when AG client certificates are enabled and the caller's certificate id still
	 * equals the stored one. A different stored id means the certificate was already replaced, so
	 * nothing is fetched; a null previous id is also skipped.
	 */
	public static void revokeAndFetchNewAGClientCert(Context context, final String previousCertificateId) throws DeliveryServicesException {
		if(WorkUtils.isAGClientCertEnabled(context)) {
            final String oldCertificateId = AGUserCertificateClient.getCertificateId(context);

            if(previousCertificateId != null && previousCertificateId.equals(oldCertificateId)) {
                AGUserCertificateClient.fetchAndStoreCertificate(context, previousCertificateId, true);
            }else{
                m_logger.d("Not revoking valid/new certificate "+previousCertificateId);
            }
		} else {
			m_logger.d("AG user certificate generation not enabled");
		}
	}

	/**
	 * Returns null when the feature is disabled or the client has no certificate; otherwise it
	 * attaches the stored certificate id before returning.
	 */
	public static ClientCertificate getAGUserCertificate(Context context) throws DeliveryServicesException {
		m_logger.d("getAGUserCertificate() called");
		ClientCertificate certificate = null;
		if(WorkUtils.isAGClientCertEnabled(context)) {
			certificate = AGUserCertificateClient.getAGClientCertificate(context);
			if (certificate != null) {
				certificate.setCertificateId(AGUserCertificateClient.getCertificateId(context));
			}
			m_logger.d("getAGUserCertificate: Done.");
		} else {
			m_logger.d("getAGUserCertificate: AG user certificate generation not enabled");       
		}

		return certificate;
	}

	/**
	 * Runs up to three setStatus attempts on a single-thread executor, sleeping 5 seconds after
	 * each failed attempt except the last. The caller waits at most 15 seconds in total. Example:
	 * two quick failures use about 10 seconds of sleep, leaving roughly 5 seconds for the third
	 * request before the wait times out.
	 */
	public static Boolean setWipeStatus(final String deviceWipeStatus) {

		Callable<Boolean> setStatusAsync = new Callable<Boolean>() {
		    public Boolean call() throws Exception {
		    	boolean setWipeStatusResult = false;
		    	int i = 0;
				while(!setWipeStatusResult && (i < 3)) {
					m_logger.i("Calling setStatus with status: " + deviceWipeStatus + ", attempt #:" + i);
			    	setWipeStatusResult = setStatus(deviceWipeStatus);
					i++;
					
					// if failed wait for sometime and attempt again
					if(!setWipeStatusResult && (i < 3)) {
						Thread.sleep(5*1000);
					}
				}
				return setWipeStatusResult;
		    }
		};

		ExecutorService executorService = Executors.newSingleThreadExecutor();

		Future<Boolean> setWipeStatusFuture = executorService.submit(setStatusAsync);
		boolean setWipeStatusResult = false;
		//Wait up to 15 seconds for the async set status to finish
		try {
			// A timeout, interrupt or task exception is logged and reported as false.
			setWipeStatusResult = setWipeStatusFuture.get(15, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			m_logger.e("setWipeStatus: " + e.getMessage());
		} catch (ExecutionException e) {
			m_logger.e("setWipeStatus: " + e.getMessage());
		} catch (TimeoutException e) {
			m_logger.e("setWipeStatus: " + e.getMessage());
		}

		// shutdown lets a still-running attempt finish in the background; it does not cancel it.
		executorService.shutdown();

		return setWipeStatusResult;
	}

	/**
	 * Returns true only on HTTP 200. The call needs the device certificate: the certificates are
	 * loaded first when present, and the method returns false without any request if no key
	 * manager is available.
	 */
	public static Boolean setStatus(String deviceStatus) {
		boolean result = false;
		if (Cert.haveCerts(Monitor.getAppContext()))
		{
			Cert.getCertificates(Monitor.getAppContext());//load cert
		}
		KeyManager[] keyManagers = Cert.getKeyManager();
		if (keyManagers == null){
			m_logger.w("Unable to find device cert. Will not call setStatus");
			return result;
		}
		// Uses the first key manager and the first trust manager from Cert.
		X509KeyManager kMgr = (X509KeyManager) keyManagers[0];

		MDMNetworkServiceClient mdmNetServiceClient = new MDMNetworkServiceClient();
		HttpRequestParameters httpRequestParams = new HttpRequestParameters();
		httpRequestParams.setKeyManager(kMgr);
		httpRequestParams.setTrustManager(Cert.getTrustManager()[0]);
		mdmNetServiceClient.setHttpRequestParams(httpRequestParams);
		HttpResponse httpResponse = null;
		try {
			httpResponse = mdmNetServiceClient.post(getSetStatusUrl(deviceStatus));
			int responseCode = httpResponse.getStatusLine().getStatusCode();
			switch (responseCode) {
			case HttpStatus.SC_OK:
				m_logger.i("Set status successfully on server");
				result = true;
				break;
			// A 404 is treated as a server without this endpoint. The force-push flag is cleared
			// and required apps are fetched through the profile path instead, and the result stays
			// false.
			case HttpStatus.SC_NOT_FOUND:
				m_logger.e("Endpoint or server not found. Falling back to old implementation");
				WorkUtils.setForcePushRequiredApps(Monitor.getAppContext(), false);
				requestRequiredApps();
				break;
			case HttpStatus.SC_INTERNAL_SERVER_ERROR:
				m_logger.e("Internal server error");
				break;
			case HttpStatus.SC_FORBIDDEN:
				m_logger.e("Calling Set Status is not allowed");
				break;
			case HttpStatus.SC_UNAUTHORIZED:
				m_logger.e("Unauthorized exception in calling setStatus. Is device certificate valid?");
				break;
			default:
				m_logger.e("Calling setStatus threw an exception with responseCode: " + responseCode + " and error: " + httpResponse.getStatusLine().getReasonPhrase());
				break;
			}
		} catch (Exception e) {
			m_logger.d("Exception occurred while calling setStatus: ", e);
			e.printStackTrace();
		} finally {
			// The response entity is consumed so the connection can be reused; a failure here is
			// only logged.
			if (httpResponse != null) {
				try {
					httpResponse.getEntity().consumeContent();
				} catch (IOException e) {
					m_logger.e("Exception happened while consuming content: ", e);
				}
			}
		}
		return result;		
	}

	/**
	 * The status post runs on its own thread, and the policy refresh starts immediately on the
	 * calling thread without waiting for the post.
	 */
	public static void setDeviceStatusOnServer(final String deviceEnrollmentStatus) {
    	m_logger.i("Calling setStatus with status: " + deviceEnrollmentStatus);
    	new Thread(new Runnable() {
        	@Override
        	public void run() {
        		setStatus(deviceEnrollmentStatus);
        	}
        }).start();
		safeRefreshMDMPolicies( Monitor.getAppContext() );
	}

    /**
     * Uses the profile id from WorkUtils.getModifiedProfileId with -1 as the default. -1 means no
     * MAM enrollment, and a missing profile is skipped silently.
     */
    private static void requestRequiredApps(){
		m_logger.d("Falling back to old way of pushing required apps");
		DSClientExecutionContext dsCExCont = new DSClientExecutionContext(null, Monitor.getAppContext());
		try {
			int profileId = WorkUtils.getModifiedProfileId(-1);
			if (profileId != -1) {
				ProfileData profile = ProfileManager.getInstance().getProfile(profileId);
				if (profile != null) { 
					ProfileHelper.updateApps(dsCExCont, profile);
				}
			} else {
				m_logger.w("Could not find MAM enrollment to fallback. Ignoring request");
			}
		} catch (DeliveryServicesException e) {
			m_logger.e("Exception happened fetching required apps: ", e);
		}
    }

	/**
	 * SetStatusBuilder may throw IllegalStateException; inside setStatus the catch-all turns that
	 * into a false result.
	 */
	private static String getSetStatusUrl(final String deviceStatus) throws IllegalStateException {
		SetStatusBuilder status = new SetStatusBuilder(Monitor.getAppContext(), deviceStatus);
		return status.createSetStatusInfo().createUrl();
	}

	/**
	 * Returns false for a null or empty array. Each certificate is checked against the current
	 * time, and the first expired or not-yet-valid one makes the whole chain invalid.
	 */
	public static boolean isCertificateChainValid(X509Certificate[] x509Certificate) {
		boolean isValid = false;
		if (x509Certificate != null && x509Certificate.length > 0) {
			try {
				for (X509Certificate certificate : x509Certificate) {
					certificate.checkValidity();
				}
				isValid = true;
			} catch (CertificateExpiredException cEEx) {
				m_logger.d("AG user certificate is expired");
				isValid = false;
			} catch (CertificateNotYetValidException cNYVEx) {
				m_logger.d("AG user certificate is not yet valid");
				isValid = false;
			}
		}

		return isValid;
	}

	/**
	 * True only when the server reply is non-empty and contains the OK status element. An unknown
	 * host gives false, while other exceptions propagate to the caller.
	 */
	public static boolean isZDMServer(Context context, String staticUrl)throws NetworkDiscoveryException, Exception {
		boolean isZDMServer = false;
		try {
			String zdmResponse = getZDMResponse(context,staticUrl);
			if (!TextUtils.isEmpty(zdmResponse) && zdmResponse.contains("<status>OK</status>")) {
				return true;
			}
		} catch (java.net.UnknownHostException e) {
			m_logger.d(e.getMessage());
		}
		
        return isZDMServer;
	}

	/**
	 * Parses the static address into host, port, SSL flag and instance, and asks the
	 * default-enroll check for the server's reply text.
	 */
	private static String getZDMResponse(Context context, String staticAddress) throws NetworkDiscoveryException, Exception{
		ServletDef servletDef = ServletDef.fromURL(staticAddress);
		String gsInfo = EnrollUtil.checkDefautEnroll(context, servletDef.hostname, servletDef.port, servletDef.useSSL, servletDef.instance);
		return gsInfo;
	}
	
	/**
	 * On an OK reply, stores the enroll modes and shared-work properties, and stores the static
	 * address as the app URL only when workspace is enabled.
	 */
	public static boolean loadZDMAttributes(Context context, String staticAddress) throws NetworkDiscoveryException, Exception{
		String gsInfo = getZDMResponse(context, staticAddress);
		if(!TextUtils.isEmpty(gsInfo) && gsInfo.contains("<status>OK</status>")){

			EnrollUtil.parseEnrollModesAndSharedWorkProperties(context, gsInfo);
			if (WorkUtils.isWorkspaceEnabled(context)) {
				WorkUtils.setAppCURL(context, staticAddress);
			}
			
			return true;
		}
		return false;
	}

    /**
     * For MAM-type servers the request goes to the current profile's server address rather than
     * the given one, yet the given address is still the one saved as the app URL.
     */
    public static boolean loadZDMAttributesFromXMS(Context context, String staticAddress) throws Exception{
    	ServletDef servletDef;
    	if(WorkUtils.getServerType(context) != ServerType.MAM_TYPE) {
    		servletDef = ServletDef.fromURL(staticAddress);
    	} else {
    		AndroidDatabaseHelper dbHelper = AndroidDatabaseHelper.getHelper(context);
    		int profileId = WorkUtils.getModifiedProfileId(-1);
    		ProfileData profileData = ProfileManager.getProfile(dbHelper, profileId);
    		servletDef = ServletDef.fromURL(profileData.getProfileServerAddress());
    	}
        String gsInfo = EnrollUtil.fetchGetServerInfo(context, servletDef.hostname, servletDef.port, servletDef.useSSL, servletDef.instance);
        if(!TextUtils.isEmpty(gsInfo) && gsInfo.contains("<status>OK</status>")){
            EnrollUtil.parseEnrollModesAndSharedWorkProperties(context, gsInfo);
			if (WorkUtils.isWorkspaceEnabled(context)) {
				WorkUtils.setAppCURL(context, staticAddress);
			}
            return true;
        }
        return false;
    }

    

	/**
	 * The wipe flag is set before the refresh, so it stays set even when refreshMDMPolicies
	 * declines in MAM mode or when restart is disabled.
	 */
	@SuppressWarnings("unchecked")
	public static void scheduleSelectiveWipe(Context context) {
        // Store a variable here for selectively wiping
        KernelService.setScheduledSelectiveWipe(true);
		TellelinHelper.refreshMDMPolicies( context );
	}

	/**
	 * Only sets the flag; unlike scheduleSelectiveWipe it triggers no refresh.
	 */
	public static void scheduleSelectiveWipeNoResponse(Context context) {
        // Store a variable here for selectively wiping
        KernelService.setScheduledSelectiveWipeNoResponse(true);
	}

	/**
	 * Serializes a single request packet into memory with writeCounted and posts the bytes over
	 * the live SHTP connection, so KernelService.shtp must already exist.
	 */
	public static void postDeployPacket(Context context) throws IOException {

        SimpleRequestCommand simpleRequestCommand = new SimpleRequestCommand(0); 
        simpleRequestCommand.setId(0L);
        // request MDM app deployment
        simpleRequestCommand.setFunctionCode(9);
        simpleRequestCommand.setBuffer(null);

        SimpleRequestServiceHandler srs = new SimpleRequestServiceHandler(simpleRequestCommand);

        Packet  requestPacket = new Packet(srs);

        ByteArrayOutputStream output = new ByteArrayOutputStream();

        requestPacket.writeCounted(output,null);

        KernelService.shtp.postPacket(ByteBuffer.wrap(output.toByteArray()));

        m_logger.d("asked for MDM deployment");
	}

    /**
     * An anonymous session counts as connected, as does a fully authenticated one.
     */
    public static boolean isSHTPConnected() {
        return ((KernelService.connectionState == ConnectionState.STATE_CONNECTED) || (KernelService.connectionState == ConnectionState.STATE_ANONYMOUS));
    }

	/**
	 * Posts the deploy request only when SHTP is connected and app download tracking is enabled;
	 * otherwise, or when posting throws, it falls back to a safe policy refresh.
	 */
	@SuppressWarnings("unchecked")
	public static void mdmDeploy(Context context) {
        if(isSHTPConnected() && WorkUtils.isAppDownloadTrackEnabled(context)){
        	try {
				postDeployPacket(context);
			} catch (Exception e) {
				m_logger.w("MDM deploy failed, trying a safe reconnect",e);
				TellelinHelper.safeRefreshMDMPolicies(context);
			}
        } else {
        	TellelinHelper.safeRefreshMDMPolicies(context);
        }
	}

    /**
     * When a reconnect is not safe yet or no certificates are stored, the refresh is deferred by
     * asking KernelService to reconnect once it is safe.
     */
    public static void safeRefreshMDMPolicies(Context context) {
        if(KernelService.isSafeToReconnect() && Cert.haveCerts(context)) {
            TellelinHelper.refreshMDMPolicies( context );
        } else {
            m_logger.w("Schedule a safe refresh MDM policies");
            KernelService.setShouldReconnectOnceIsSafe(true);
        }
    }

	/**
	 * Returns whether the notify job was started; nothing runs when kernel service restart is
	 * disabled.
	 */
	public static boolean notifyAdminDisabled(Context context) {

		if (MDMUtils.isKernelServiceRestartEnabled(context)) {

			m_logger.i("notifying server that admin disabled");
			KernelServiceHelper.startForTask(context, "kernel_service_job_notify_admin_disabled");

			return true;
		} else {
			m_logger.w("can't start KernelService, KernelService restart is disabled.");
			return false;
		}
	}

	/**
	 * Returns true once the kernel service start has been requested, not when policies have
	 * actually arrived.
	 */
	public static boolean refreshMDMPolicies(Context context) {

		// make sure it's not in MAM/LEGACY_MAM mode
        if (("MAM".equals(WorkUtils.getServerMode(context)))
                || ("LEGACY_MAM".equals(WorkUtils.getServerMode(context)))) {
			m_logger.w("This is in MAM/LEGACY_MAM mode, can't refresh MDM policy");

			return false;
		} 
		
		if (MDMUtils.isKernelServiceRestartEnabled(context)) {
			startKernelService(context);
			return true;
		} else {
			m_logger.w("can't refresh MDM policy, KernelService restart is disabled.");
			return false;
		}
	}

	public static void repopulateShortcut(Context context, String appLabel, int appRowId, int accountRowId) {
		// strip line breaks and spaces from the app label
		shortcutForApp = appLabel.replaceAll("(\\r|\\n| )","");
	
		m_logger.d("Adding shortcut for "+shortcutForApp);

		// The app and account rows are looked up by their database row ids and must exist, since
		// their fields are read without null checks.
		AndroidDatabaseHelper helper = AndroidDatabaseHelper.getHelper(context);
		Application rowApp = ApplicationHelper.getApplication(helper, appRowId);
		Site rowSite = SiteHelper.getAccount(helper, accountRowId);

		try {
        	String shortcutUri = getShortcutUriAsString(context,rowApp,rowSite);
        	Shortcut.create(context, rowApp.m_fName,shortcutUri,
        			rowApp.m_mamPackage, rowApp.m_icon);

        } catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * An intent carrying data becomes an invitation enrollment that passes the data URI as text.
	 * With no data, enrollment is offered only if loadZDMSettings finds bulk or default settings;
	 * otherwise the method returns null.
	 */
	public static Intent getMDMInvitationOrInjectionIntent(Context context, Intent intent)
	{
		 if(intent != null && intent.getData() != null) {
			 Intent mdmInvitationIntent = new Intent(context, MDMEnrollActivity.class);
			 
			 mdmInvitationIntent.putExtra("invitation", intent.getData().toString());
			 mdmInvitationIntent.putExtra("enroll", true);
             return mdmInvitationIntent;
		 } else if(loadZDMSettings(context)) {
			Intent mdmAccountLoadServerInfoIntent = new Intent(context,MDMEnrollActivity.class);
			mdmAccountLoadServerInfoIntent.putExtra("enroll", true);
			return  mdmAccountLoadServerInfoIntent;
		}
		return null;
	}

    /**
     * Counts as a legacy upgrade only when the device is MDM-enrolled and already holds
     * certificates.
     */
    public static boolean isMDMLegacyUpgrade(Context context){
        return WorkUtils.isMDMEnrolled(context) && Cert.haveCerts(context);
    }

    public static Intent getMDMAccountLaunchIntent(Context context, Cursor accountsCursor) {
    	
    	// With no stored app URL, the server info is reloaded once from the current server so that
    	// the MAM decision below can see a URL.
    	if(TextUtils.isEmpty(WorkUtils.getAppCURL(context))){
			try {
				if(!reloadZDMServerInfo(context)){
					m_logger.w("Failed to load enrollment modes!");
				}
            } catch (Exception e) {
				m_logger.e(e.getMessage());
            }
		}

		// The MAM add-account intent is chosen only with an app URL, no existing MAM account, a
		// device that is not shared, and multi-mode either off or requiring MAM; otherwise the
		// enrollment settings screen opens.
		boolean haveMAMAccaunts = MAMHelper.isAnyMAMAccountConfigured(context);

		if (!TextUtils.isEmpty(WorkUtils.getAppCURL(context))
				&& !haveMAMAccaunts
                && SharedDevice.getStatus(context) == SharedDevice.STATUS_NOT_SHARED
                && (!WorkUtils.isMultiModeEnabled(context) || WorkUtils.isCitrixMAMRequired(context))
                ){
			String username = GenericSecretVault.getStringValue(context, "username");
			String apswd = Pwd.getPassword();
			// Only whether the password is empty is logged; the value itself never reaches the
			// log.
			if (!apswd.isEmpty()){
				m_logger.d("retrieved non empty password");
			}
			
			return MAMHelper.getMAMAccountAddIntent(context, WorkUtils.getAppCURL(context), username, apswd);
		} else {
			Intent accountSettingstIntent = new Intent(context,MDMEnrollActivity.class);
			accountSettingstIntent.putExtra("isEnrolled", true);
			// An empty cursor leaves out the row id extra, and the settings screen opens without a
			// selected account.
			if(accountsCursor.moveToFirst()){
				int  accountDBKey = accountsCursor.getInt(accountsCursor.getColumnIndex("_id"));
				accountSettingstIntent.putExtra("accountDBRowIdIntentKey", accountDBKey);
			}

			return accountSettingstIntent;
		}
	}

    public static Intent getMDMAccountLaunchIntent(Context context, Site site) {
        Intent accountSettingstIntent = new Intent(context,MDMEnrollActivity.class);
        accountSettingstIntent.putExtra("isEnrolled", true);

        // A site id of -1 is treated as no saved row, so no row id extra is added.
        if (site != null && site.m_siteId != -1) {
            accountSettingstIntent.putExtra("accountDBRowIdIntentKey", site.m_siteId);
        }

        return accountSettingstIntent;
    }

	public static boolean isZDMServerType(com.pelvaro.work.Constants.ServerType currentServerType) {
		return (currentServerType == com.pelvaro.work.Constants.ServerType.X1_XMS_SERVER);
	}
	
    /**
     * Clears enrollment, discovery, SD card, MDM, work, local, browser, admin, geofence, identity
     * provider, push and store app settings, but leaves the device id in place for a later
     * enrollment.
     */
    public static void clearZDMSettingsWithoutDeletingDeviceId(Context context) {

    	EnrollUtil.clearTANDCAcceptanceStatus(context);

		DiscoveryManager.clearAutoDiscoverySettings(context);

        // SD Card Specific Settings
        SharedPreferencesUtils.SdCard.clearSDCardSettings(context);

        //MDM AgentSharedPref
        MDMSharedPrefUtils.clearSharedPrefMDMEnroll(context);

        //Work Settings
        MDMSharedPrefUtils.clearSharedPrefWork(context);

        // Local Settings
        MDMSharedPrefUtils.clearSharedPrefLocalValue(context);

        MDMSharedPrefUtils.clearSharedPrefSPValue(context);

        // Secure Browser Policy
        MDMSharedPrefUtils.clearSharedPrefSecureBrowserPolicy(context);

        AdminUtil.clearSharedPrefs(context);

		GeofencePolicyManager.cleanupPolicy(context);

		AzureEnrollment.clearIDPConfiguration(context);

		FCMHelper.reset(context);

    	WorkUtils.clearGooglePlayAppSharedPreferences(context);

    	m_logger.d("Cleared MDM settings but did not clear the device Id");
    	
    }

	/**
	 * Adds the security preferences and the "FileConfig" file to the lighter clear above.
	 */
	public static void clearZDMSettings(Context context) {

		clearZDMSettingsWithoutDeletingDeviceId(context);

		WorkUtils.clearSecuritySharedPref(context);

        clearFileConfigSettings(context);

		m_logger.d("Cleared MDM settings");
	}

    /**
     * Clears the "FileConfig" file only, which is separate from the "FileConn" file that
     * getServerInfo reads. commit writes synchronously before returning.
     */
    public static void clearFileConfigSettings(Context context) {

        // file config
        SharedPreferences filePrefs = context.getSharedPreferences("FileConfig",Context.MODE_PRIVATE);
        SharedPreferences.Editor fEditor = filePrefs.edit();
        fEditor.clear();
        fEditor.commit() ;
    }
	
	/**
	 * Writes to both stores so getUsername can answer during direct boot as well as after unlock.
	 */
	public static void storeUsername(Context context, String tUserName) {
		//Store in a secure vault
		GenericSecretVault.setStringValue(context, "username", tUserName);

		// also store username in the direct boot shared prefs
		SharedPreferences directBootEncryptedPref = Utils.getDirectbootSharedPref();
		Utils.putString(directBootEncryptedPref, "username", tUserName, true);
	}
	
	/**
	 * Before unlock, the direct-boot copy is read with an empty-string default; afterwards the
	 * value comes from the secret vault.
	 */
	public static String getUsername(Context context) {
		if (WorkUtils.isDirectBoot(context)) {
			return Utils.getString(Utils.getDirectbootSharedPref(), "username", "", true);
		}

		return GenericSecretVault.getStringValue(context, "username");
	}

	/**
	 * Uses the same keys as the "FileConn" file, always marks SSL on, and reports true for every
	 * input.
	 */
	public static boolean setZDMsettinginDirectBoot(String tServer, int tPort, String tInstance) {

		SharedPreferences directBootEncryptedPref = Utils.getDirectbootSharedPref();

		Utils.putString(directBootEncryptedPref, "ip", tServer, true);
		Utils.putInt(directBootEncryptedPref, "port", tPort, true);
		Utils.putBoolean(directBootEncryptedPref, "usePortSSL", true, true);
		Utils.putlargeString(directBootEncryptedPref, "path", tInstance);

		return true;
	}

	//this method only works for bulk enrollment and legacy enrollment
	private static boolean loadZDMSettings(Context context)
	{
		// Tries the bulk enrollment URI first; if there is none or its lookup throws, it falls
		// back to the default settings from the XML configuration.
		SharedPreferences filePrefs = context.getSharedPreferences("FileConn",Context.MODE_PRIVATE);
		SharedPreferences.Editor fEditor = filePrefs.edit();

		try {
			URI appCURI = BulkEnrollmentUtils.getServerURI();

			if (appCURI != null) {
				m_logger.d("loadZDMSettings got " + appCURI);
				fEditor.putString("ip", appCURI.getHost());
				// URI.getPort returns -1 when the URI names no port, and that -1 is stored as
				// given.
				fEditor.putInt("port", appCURI.getPort());
				fEditor.putString("path", appCURI.getPath());
                fEditor.putBoolean("usePortSSL", true);
                // apply writes asynchronously, unlike the commit in the XML branch below.
                fEditor.apply();

				//saving for directboot.
				setZDMsettinginDirectBoot(appCURI.getHost(), appCURI.getPort(), appCURI.getPath());

                return true;
			}
		} catch (Exception e) {
			m_logger.e("loadZDMSettings", e);
		}

        ParsingXML pXML = new ParsingXML();
        pXML.read(context);
        ArrayList<String> names = new ArrayList<String>() ;
        ArrayList<String> values = new ArrayList<String>() ;
        names = pXML.getNom(); 
        values = pXML.getValeur();

		// Only the first "useDefaultSettings" entry decides the outcome: if its value parses as
		// true (any letter case), every known setting is copied; otherwise false is returned
		// without looking further.
		for(int i = 0; i < names.size(); i++)
        {
			if(names.get(i).equals("useDefaultSettings"))
			{
				if(Boolean.parseBoolean(values.get(i))) 
				{
					for(int j = 0; j < names.size(); j++)
                    {
						if(names.get(j).equals("npsName"))
                            fEditor.putString("ip", values.get(j));

						// npsPort must be a decimal integer; otherwise Integer.parseInt throws out
						// of this method, because this loop sits outside the try block.
						if(names.get(j).equals("npsPort"))
                            fEditor.putInt("port", Integer.parseInt(values.get(j)));

						if(names.get(j).equals("npsRoot"))
                            fEditor.putString("path",rootPathSeparator(values.get(j)) );

						// These flags are true when the value ends with the lowercase "true", so
						// "TRUE" gives false here even though parseBoolean above would accept it.
						if(names.get(j).equals("noStrongId"))
                            fEditor.putBoolean("noStrongId", values.get(j).endsWith("true"));

						if(names.get(j).equals("npsUseSSL"))
                            fEditor.putBoolean("usePortSSL", values.get(j).endsWith("true"));

						if(names.get(j).equals("npsUseProxy"))
                            fEditor.putBoolean("useProxy", values.get(j).endsWith("true"));
					}

					fEditor.commit();
					return true;
				}
                return false;
			}
		}	

        return false;
	}
	
	/**
	 * Finds the first and last occurrence of character code 47. With one occurrence, or none (both
	 * indexes -1), it returns the text after the first; with more, the text strictly between them.
	 * Example: occurrences at 0 and 4 give the characters at 1 to 3, a length of 4 - 0 - 1 = 3.
	 */
	private static String rootPathSeparator(String str)
	{
		int start_slash = str.indexOf(47);
		int end_slash = str.lastIndexOf(47);

		if (start_slash == end_slash)
			return str.substring(start_slash + 1);

		return new String(str.toCharArray(), start_slash + 1, end_slash - start_slash - 1);
	}

	/**
	 * Uses the address of whichever server getServerInfo picks, the live connection first and the
	 * stored preferences otherwise.
	 */
	private static boolean reloadZDMServerInfo(Context context) throws Exception{
		return TellelinHelper.loadZDMAttributes(context, getServerInfo(context).getServer());
	}

	private static String getIconName(Context context, String key) 
	{
		return  context.getSharedPreferences("shortcuts", Context.MODE_PRIVATE).getString(key,  null);
	}

	/**
	 * Builds the app-launch URI from the account's store record, the app resource id and the
	 * current username.
	 */
	private static String getShortcutUriAsString(Context context, Application application, 
			Site account) throws UnsupportedEncodingException 
	{ 
		Uri.Builder builder = new Uri.Builder();
        builder.scheme("com.pelvaro.x1")
               .authority("AppMgmt")
               .appendPath("AppLaunch");
        builder.appendQueryParameter("store",account.m_serviceRecordId);
        builder.appendQueryParameter("app",application.m_dsResourceId);
        builder.appendQueryParameter("user", getUsername(context));
        // The details URL is decoded first because appendQueryParameter encodes its value, so
        // existing escapes would otherwise be encoded a second time.
        builder.appendQueryParameter("appURL",
						URLDecoder.decode(application.m_dsResourceDetailsURL,
								"UTF-8"));
        return (builder.build()).toString();
	}

    public static void startKernelService(Context context){

        Logger.getLogger(TellelinHelper.class.getSimpleName()).d("Kernel Service startKernelService in Zenprisehelper");

		KernelServiceHelper.startForTask(context, "kernel_service_job_up");

    }

    /**
     * When connected, the stop job is always requested; when not connected, it is requested only
     * if the service shows up as running. The result is false only in the not-running case.
     */
    public static boolean stopKernelService(Context context){

        if(!(KernelService.connectionState == ConnectionState.STATE_CONNECTED)) {
            if (!isServiceRunning(context, KernelService.class)) {
                m_logger.i("KernelService is not running.");
                return false;
            }
        }

		m_logger.d("Kernel Service stopKernelService in TellelinHelper");

		KernelServiceHelper.startForTask(context, "kernel_service_job_down");

        m_logger.i("taking down the Kernel service");

        return true;
    }

    /**
     * Matches running services by fully qualified class name.
     */
    private static boolean isServiceRunning(Context context, Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
    	return false;
    }

    public static boolean isOldMAMServer(Context context, String staticAddress) {
    	return false;
    }
}
