package com.pelvaro.work;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;

import androidx.appcompat.app.AppCompatActivity;

import com.pelvaro.work.activities.ActivitiesManager;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;
import com.tellelin.R;

/**
 * An Activity class which derives from AppCompatActivity and implements IUIActivityCallback interface.
 * All Activities which need to do UI Interactions during silent authentication should extend this class.
 */
public class AppcompatActionBarActivityUICallback extends AppCompatActivity implements IUIActivityCallback {

	/**
	 * Identifies the result that startActivityAndWaitForResult waits for; all other request codes
	 * go to the superclass.
	 */
	private static final int m_requestCode = 1009;
	private int m_resultCode = Activity.RESULT_OK;
	private boolean m_hasResult = false;
	private Object m_synLock = new Object();
	boolean m_isSafeToReturnActivity = false;
	Logger logger = Logger.getLogger(AppcompatActionBarActivityUICallback.class);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    if(getResources().getBoolean(R.bool.portrait_only)) {
	    	// The portrait lock is applied on every API level except 26.
	    	if(Build.VERSION.SDK_INT != Build.VERSION_CODES.O)
	    		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    }
		setSafeToReturnActivity(true);
	}

	public void onResume() {
		super.onResume();
		setSafeToReturnActivity(true);
		ActivitiesManager.getInstance().registerContext(this);
		WorkUtils.setScreenCaptureState(getWindow(), this);
	}

	@Override
	protected void onDestroy() {
		setSafeToReturnActivity(false);
		super.onDestroy();
	}

	/**
	 * Clearing the flag wakes every thread waiting on m_synLock, so background callers stop
	 * waiting once the activity is destroyed.
	 */
	private void setSafeToReturnActivity(boolean state) {
		synchronized(this) {
			this.m_isSafeToReturnActivity = state;
		}
		
		if(state == false) {
			synchronized(m_synLock) {
				m_synLock.notifyAll();
			}
		}
	}

	@Override
	public synchronized Activity getVisibleActivity() {
		return m_isSafeToReturnActivity? this: null;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (m_requestCode != requestCode) {
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			synchronized(m_synLock) {
				m_resultCode = resultCode;
				m_hasResult = true;
				m_synLock.notifyAll();
			}
		}
	}

	/**
	 * Blocks the calling thread until onActivityResult, which arrives on the UI thread, so this
	 * must not be called from the UI thread.
	 */
	@Override
	public int startActivityAndWaitForResult(final Intent intent)
			throws DeliveryServicesException {
		if (!m_isSafeToReturnActivity) {
			throw new DeliveryServicesException(
					AsyncTaskStatus.StatusErrorSilentAuthFailed);
		}

		synchronized(m_synLock) {
			m_hasResult = false;
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				startActivityForResult(intent, m_requestCode);
			}
		});
		
		synchronized(m_synLock) {
			try {
				while (!m_hasResult) {
					// Woken by onDestroy: no result will come.
					if (getVisibleActivity() == null) {
						throw new DeliveryServicesException(
								AsyncTaskStatus.StatusErrorSilentAuthFailed);
					}
					m_synLock.wait();
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new DeliveryServicesException(
						AsyncTaskStatus.StatusUserCancelled);
			}
			
			return m_resultCode;
		}
	}
	
	@Override
	public void launchActivity(final Intent intent) throws DeliveryServicesException {
		if (!m_isSafeToReturnActivity) {
			throw new DeliveryServicesException(
					AsyncTaskStatus.StatusErrorSilentAuthFailed);
		}

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				startActivity(intent);
			}
		});
	}

	@Override
	public void runOnUiThread(final IUIActivityThreadRunnable runnable)
			throws DeliveryServicesException {
		
		Activity activity = getVisibleActivity();
		if(activity == null || activity.isFinishing()) {
			throw new DeliveryServicesException(
					AsyncTaskStatus.StatusErrorSilentAuthFailed);
		}

		// The lock is held while posting, so the UI runnable cannot notify until this thread has
		// released the lock inside wait.
		final int[] outcome = {0};
		synchronized(m_synLock) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					final Activity visibleActivity = getVisibleActivity();
					if(visibleActivity == null || visibleActivity.isFinishing()) {
						synchronized(m_synLock) {
							// Wakes the waiter even though nothing ran; it then throws because the
							// runnable was skipped.
							outcome[0] = -1;
							m_synLock.notifyAll();
						}
					} else {
						runnable.run(
								AppcompatActionBarActivityUICallback.this,
								new IUIActivityThreadRunnable.IUIActivityThreadRunnableCallback() {
									
									@Override
									public void notifyBackgroundThreadOnCompletion() {
										synchronized(m_synLock) {
											outcome[0] = 1;
											m_synLock.notifyAll();
										}
									}
								});
					}
				}
			});

			try {
				while (outcome[0] == 0 && getVisibleActivity() != null) {
					m_synLock.wait();
				}
				
				if (getVisibleActivity() == null || outcome[0] != 1) {
					throw new DeliveryServicesException(
							AsyncTaskStatus.StatusErrorSilentAuthFailed);
				}
			} catch (InterruptedException e) {
				// Interruption of the waiting thread is reported as a user cancellation.
				throw new DeliveryServicesException(
						AsyncTaskStatus.StatusUserCancelled);
			}
		}
	}
	
	@Override
	public boolean onCreatePanelMenu(int featureId, Menu menu) {
		return true;
	}
}
