/*
 * Starts and stops the platform VPN service for a profile, holding the calling thread until the
 * service reports an outcome. startVPNService first checks gateway authentication and VPN
 * capability. It then either asks the user for VPN consent through VpnService.prepare and launches
 * the service on the UI thread, or, after enableRestart, relaunches it from a dedicated looper
 * thread. A shared lock and a callback-received flag tie the caller's wait to the callbacks and
 * the launcher, and each of these sets the flag and wakes waiters. stopVPNService asks a connected
 * service to stop and waits for its process to end.
 */
package com.pelvaro.work.MAM;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.VpnService;
import android.os.Looper;
import android.os.MessageQueue;

import com.pelvaro.mdx.agent.interfaces.IMDXVPN;
import com.pelvaro.mdx.agent.vpn.VpnServiceCallbacks;
import com.pelvaro.mdx.agent.vpn.VpnServiceMessenger;
import com.pelvaro.mdx.agent.vpn.VpnServiceUtil;
import com.pelvaro.vpn.config.IVPNConfiguration;
import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.IUIActivityThreadRunnable;
import com.pelvaro.work.authmanager.accessgateway.authentication.AgUtility;
import com.pelvaro.work.certificatehandling.keymanager.KeyManagerData;
import com.pelvaro.work.customviews.CustomDialog;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.utilities.AGAuthenticationInfo;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.gui.AlertHandler;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.ProfileData;
import com.tellelin.R;
import com.tellelin.monitor.Monitor;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class VPNServiceClient {

	private static final Logger m_logger = Logger.getLogger(VPNServiceClient.class);
	/**
	 * Monitor for m_bVPNCallbackReceived: handleVPNPrepareSuccess waits on it, and every outcome
	 * callback or a failed launch notifies it.
	 */
	private Object m_synLock = new Object();
	/**
	 * Reset at the start of each prepareVPNService call and set only when the consent activity
	 * returns RESULT_OK.
	 */
	private boolean m_bVPNServicePrepareSuccess = false;
	/**
	 * Exit condition of the wait loop in handleVPNPrepareSuccess; written under m_synLock by
	 * callbacks on other threads.
	 */
	private volatile boolean m_bVPNCallbackReceived = false;
	/**
	 * Set by enableRestart and cleared by the looper thread after a successful relaunch; it makes
	 * startVPNService skip the consent step.
	 */
	private volatile boolean mVpnServiceRestartNeeded = false;
	/**
	 * Claimed with compareAndSet before a relaunch thread starts and released by that thread after
	 * its launch attempt, so only one relaunch is in flight.
	 */
	private final AtomicBoolean mVpnRestartLaunching = new AtomicBoolean(false);
	
	/**
	 * The launch path posts work to the UI thread and then waits for it, so a call made on the UI
	 * thread would never see that work run.
	 */
	public void startVPNService(DSClientExecutionContext dsCtx, ProfileData data, ArrayList<String> vpnAllowedAppList)
			throws DeliveryServicesException {

		if (VpnServiceMessenger.instance().isConnected()) {
			return;
		}

		boolean bStart = true;

		if (data.m_agInfo == null) {
			m_logger.e("Failed to start VPN when AGInfo is null");
			return;
		}

		AGAuthenticationInfo authInfo = data.m_agInfo.getAGAuthInfo();
		// Missing auth info or an unauthenticated session leaves bStart false.
		if (authInfo != null && authInfo.isAuthenticated()) {
			// Check if the client is vpn capable
			boolean vpnCapable = AgUtility.vpnCapable();
			IVPNConfiguration vpnConfiguration = AgUtility.getVpnConfig(dsCtx.getApplicationContext());
			// VPN capable but without a configuration: an OK dialog is shown on the UI thread
			// instead of starting. Confirming it clears the capability flag on the auth info, and
			// both OK and cancel report completion through tc.
			if (vpnCapable && vpnConfiguration == null) {
				dsCtx.getUICallback().runOnUiThread(new IUIActivityThreadRunnable() {

					public void run(final IUIActivityCallback cb, final IUIActivityThreadRunnable.IUIActivityThreadRunnableCallback tc) {
						AlertHandler.showDialogWithOkButton(cb.getVisibleActivity(), 0,
								R.string.strInvalidVPNConfigError, new CustomDialog.CustomDialogListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										tc.notifyBackgroundThreadOnCompletion();
										authInfo.setVpnCapable(false);
									}

									@Override
									public void onDialogCanceled() {
										tc.notifyBackgroundThreadOnCompletion();
									}
								});
					}
				});
				
				bStart = false;
			} else if (!vpnCapable) {
				bStart = false;
			}
		} else {
			bStart = false;
		}

		if (bStart) {
			// After enableRestart, the consent prompt is skipped and the relaunch path is used.
			if(mVpnServiceRestartNeeded){
				handleVPNPrepareSuccessOnRestartn(dsCtx, data, vpnAllowedAppList);
			}
			else {				
				prepareVPNService(dsCtx, data, vpnAllowedAppList);
				// When consent was already granted, prepareVPNService has launched the service
				// itself and leaves the flag false, so control then reaches
				// handleVPNPrepareFailure.
				if ((true == m_bVPNServicePrepareSuccess) && (data.m_agInfo != null)
						&& (true == data.m_agInfo.isAuthenticated()) && (true == data.m_agInfo.isVPNCapable())) {
					handleVPNPrepareSuccess(dsCtx, data, vpnAllowedAppList);
				} else {
					handleVPNPrepareFailure();
				}
			}
		} else {
			m_logger.w("Cannot start VPN service!");
		}
	}

	/**
	 * VpnService.prepare returns an intent only while user consent is still needed. A null visible
	 * activity leaves the flag false and does nothing else.
	 */
	private void prepareVPNService(DSClientExecutionContext dsCtx, ProfileData data, ArrayList<String> vpnAllowedAppList) {
		m_bVPNServicePrepareSuccess = false;
		IUIActivityCallback cb = dsCtx.getUICallback();
		Activity activity = cb.getVisibleActivity();

		if (activity != null) {
			Intent prepare_intent = VpnService.prepare(activity);
			m_logger.d("prepare for VpnService return null intent? =  " + ((prepare_intent == null) ? "yes" : "no"));
			if (prepare_intent != null) {
				try {
					// Waits for the consent activity to finish; an exception is only printed and
					// leaves the flag false.
					int result = cb.startActivityAndWaitForResult(prepare_intent);
					if (result == Activity.RESULT_OK) {
						m_bVPNServicePrepareSuccess = true;
					}
				} catch (DeliveryServicesException e) {
					e.printStackTrace();
				}
			} else {
				handleVPNPrepareSuccess(dsCtx, data, vpnAllowedAppList);
			}
		}
	}

	/**
	 * Registers fresh callbacks, launches the service on the UI thread, waits until a callback or
	 * a launch failure sets the flag, then unregisters them.
	 */
	private void handleVPNPrepareSuccess(DSClientExecutionContext dsCtx, final ProfileData profileData,
			final ArrayList<String> vpnAllowedAppList) {
		Activity activity = dsCtx.getUICallback().getVisibleActivity();
		if (activity != null) {
			final VpnServiceCallbacks callbacks = getVPNCallBack();
			// Cleared before registering so an outcome from an earlier launch cannot end this
			// wait.
			m_bVPNCallbackReceived = false;
			VpnServiceMessenger.instance().registerCallback(callbacks);

			Runnable launcher = new Runnable() {
				public void run() {
					m_logger.d("going to run launcher for vpn service");
					IMDXVPN.KeyManagerData kmdata = MDXVPNHelper.getKeyManagerDataHelper(activity, profileData.getProfileRowId());
					if (!VpnServiceUtil
							.launchVpnService(activity, profileData.getProfileRowId(), vpnAllowedAppList, callbacks, kmdata)) {
						m_logger.d("VPN start failed.");
						// A failed launch produces no callback, so the launcher releases the
						// waiting thread itself.
						synchronized (m_synLock) {
							m_bVPNCallbackReceived = true;
							m_synLock.notifyAll();
						}
					}
				}
			};

			activity.runOnUiThread(launcher);

			synchronized (m_synLock) {
				try {
					// The loop covers spurious wakeups; an interrupt ends the wait early and falls
					// through to removeCallback.
					while (!m_bVPNCallbackReceived) {
						m_synLock.wait();
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			VpnServiceMessenger.instance().removeCallback(callbacks);
		}

	}

	/**
	 * Returns without launching when there is no app context or another relaunch still holds
	 * mVpnRestartLaunching.
	 */
	private void handleVPNPrepareSuccessOnRestartn(DSClientExecutionContext dsCtx, final ProfileData profileData, final ArrayList<String> vpnAllowedAppList)
	{
		Context context = Monitor.getAppContext();
		KeyManagerData kmgrPin = profileData.getKeyManagerData(dsCtx);
		if(context != null && mVpnRestartLaunching.compareAndSet(false, true)) {
			 final VpnServiceCallbacks callbacks = getVPNCallBack();
	         VpnServiceMessenger.instance().registerCallback(callbacks);
			 new LooperThread(context, profileData, vpnAllowedAppList, kmgrPin).start();
			 VpnServiceMessenger.instance().removeCallback(callbacks);
		}
	}
	

	/**
	 * Every callback except onVPNRestartDemanded sets the flag and notifies, so success,
	 * disconnect, error, invalid cookie or timeout all end the wait.
	 */
	private VpnServiceCallbacks getVPNCallBack() {
		final VpnServiceCallbacks callbacks = new VpnServiceCallbacks() {

			@Override
			public void OnVPNError(int error, int currentState) {
				m_logger.e("OnVPNError - Error");
				synchronized (m_synLock) {
					m_bVPNCallbackReceived = true;
					m_synLock.notifyAll();
				}
			}

			@Override
			public void OnVPNDisconnected(int error) {
				m_logger.d("OnVPNDisconnected - Success");
				synchronized (m_synLock) {
					m_bVPNCallbackReceived = true;
					m_synLock.notifyAll();
				}
			}

			@Override
			public void OnVPNEstablished(int error) {
				m_logger.d("OnVPNEstablished - Success");
				synchronized (m_synLock) {
					m_bVPNCallbackReceived = true;
					m_synLock.notifyAll();
				}
			}

			@Override
			public void onVPNRestartDemanded(int error) {

			}

			@Override
			public void onVPNInvalidCookie(int error) {
				m_logger.d("onVPNInvalidCookie - Error");
				synchronized (m_synLock) {
					m_bVPNCallbackReceived = true;
					m_synLock.notifyAll();
				}
			}

			@Override
			public void onVPNSessionTimeout(int error) {
				m_logger.d("onVPNSessionTimeout - Error");
				synchronized (m_synLock) {
					m_bVPNCallbackReceived = true;
					m_synLock.notifyAll();
				}
			}
		};
		return callbacks;
	}

	private void handleVPNPrepareFailure() {

	}

	/**
	 * The stop wait runs while holding m_synLock, so a callback arriving on another thread during
	 * it blocks until waitForVpnToStop returns.
	 */
	public void stopVPNService(DSClientExecutionContext dsCtx, ProfileData data) {
		m_logger.d("coming to stop vpnservice ");
		VpnServiceCallbacks callbacks = getVPNCallBack();
		VpnServiceMessenger.instance().registerCallback(callbacks);
		if (VpnServiceMessenger.instance().isConnected()) {
			if(VpnServiceMessenger.instance().stopVPNService()) {
				synchronized (m_synLock) {
					// wait for the VPN process to stop
					VpnServiceUtil.waitForVpnToStop(dsCtx.getApplicationContext());				
					m_logger.d("VPN process has died exiting from wait");
				}
			}
		}
		VpnServiceMessenger.instance().removeCallback(callbacks);
	}
	
	/**
	 * Only the next startVPNService call changes, taking the relaunch path.
	 */
	public void enableRestart() {
		mVpnServiceRestartNeeded = true;
	}
	
	/**
	 * Runs the relaunch on its own thread with a Looper; the constructor copies the allowed-app
	 * list, so later changes to the caller's list do not reach it.
	 */
	class LooperThread extends Thread {
		ProfileData prof;
		KeyManagerData keyMgrD;
		ArrayList<String> allowedApps;
		Context ctx;
	
		LooperThread(Context context, ProfileData profileData, ArrayList<String> vpnAllowedAppList, KeyManagerData kmgrPin)
		{
			ctx = context;
			prof = profileData;
			keyMgrD = kmgrPin;
			allowedApps = new ArrayList<String>();
			for(String app: vpnAllowedAppList) {
				allowedApps.add(app);
			}
		}
		  public void run() {
			  IMDXVPN.KeyManagerData kmdata = MDXVPNHelper.getKeyManagerDataHelper(ctx, prof.getProfileRowId());
			  // Looper.prepare must come before myQueue and loop on this thread.
			  Looper.prepare();
			  MessageQueue q = Looper.myQueue();
			  // Returning false removes the idle handler after its first run; it only logs.
			  q.addIdleHandler(new MessageQueue.IdleHandler() {
				@Override
				public boolean queueIdle() {
					m_logger.d("exiting from Looper");
					return false;
				}
			  });
			  // No callbacks are passed, so the result is known only through the return value.
			  if(!VpnServiceUtil.launchVpnService(ctx, prof.getProfileRowId(), allowedApps, null, kmdata)) {
	  				m_logger.e("Unable to launch VPN Service from SecureHub");
	  		  }
			  else {
					mVpnServiceRestartNeeded = false;
			  }
			  // Released after either outcome so that a later restart can claim it.
			  mVpnRestartLaunching.set(false);
			 
			  Looper.loop();
		  }
	 }

}
