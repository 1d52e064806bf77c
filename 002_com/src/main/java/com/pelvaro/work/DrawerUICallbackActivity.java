/*
 * Lets background work drive the UI through IUIActivityCallback. The activity hands itself out
 * only while m_isSafeToReturnActivity is set: onCreate and onResume set it, and onDestroy clears
 * it. Activities are launched on the UI thread while the calling thread blocks on m_synLock until
 * a result or a completion signal arrives. Clearing the flag wakes every waiter, so it throws
 * StatusErrorSilentAuthFailed instead of hanging. startActivityAndWaitForResult waits for
 * onActivityResult, which is delivered on the UI thread, so it must be called from another thread.
 */
package com.pelvaro.work;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.pelvaro.work.activities.ActivitiesManager;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;
import com.tellelin.R;

/**
 * Base activity that provides an implementation of IUIActivityCallback that is needed by
 * Delivery Services
 */

public class DrawerUICallbackActivity extends AppCompatActivity implements IUIActivityCallback {

    private final static int m_requestCode = Constants.UI_CALLBACK_ACTIVITY;

    /**
     * Logger
     */
    private static Logger logger = Logger.getLogger(DrawerUICallbackActivity.class.getSimpleName());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setImportantForAutofill exists only from API 26, so older devices skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          getWindow().getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }

        // On API 26 itself the orientation is left unforced even when portrait_only is true.
        if (getResources().getBoolean(R.bool.portrait_only) && (Build.VERSION.SDK_INT != Build.VERSION_CODES.O)) {
            // Force the screen to always be in Portrait mode
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setSafeToReturnActivity(true);

    }

    public void onResume( )
    {
        super.onResume();
        // The flag is set here as well as in onCreate, and the activity is registered with
        // ActivitiesManager on every resume.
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
     * The write is guarded by this, the same monitor as the synchronized getVisibleActivity.
     * Clearing the flag also notifies m_synLock so blocked callers re-check the flag and fail.
     */
    private void setSafeToReturnActivity( boolean safeToReturn) {
        synchronized (this) {
            m_isSafeToReturnActivity = safeToReturn;
        }
        if ( safeToReturn == false ) {
            synchronized(m_synLock) {
                m_synLock.notifyAll();
            }
        }
    }

    @Override
    public synchronized Activity getVisibleActivity() {
        if (m_isSafeToReturnActivity)
            return this;

        return null;
    }

    /**
     * Only results for m_requestCode are captured here; any other request code is passed to the
     * superclass unchanged.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (m_requestCode != requestCode) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        synchronized (m_synLock) {
            m_resultCode = resultCode;
            m_resultReceived = true;
            m_synLock.notifyAll();
        }
    }

    /**
     * Starts at -1 and is read only after m_resultReceived becomes true.
     */
    private int m_resultCode = -1;
    private boolean m_resultReceived = false;
    private Object m_synLock = new Object();

    @Override
    public int startActivityAndWaitForResult(final Intent intent) throws DeliveryServicesException
    {
        if ( m_isSafeToReturnActivity == false ) {
            throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorSilentAuthFailed);
        }

        // The flag is reset before launching, so a result left over from an earlier call is never
        // returned for this one.
        synchronized (m_synLock) {
            m_resultReceived = false;
        }

        //Any UI work has to be done on the UI thread.
        this.runOnUiThread(new Runnable() {
            public void run() {

                DrawerUICallbackActivity.this.startActivityForResult(intent, m_requestCode);
            }
        });

        synchronized (m_synLock) {

            while (!m_resultReceived) {
                // The flag is re-checked on each wake-up, so onDestroy ends the wait with
                // StatusErrorSilentAuthFailed; an interrupt becomes StatusUserCancelled.
                if (!m_isSafeToReturnActivity) {
                    throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorSilentAuthFailed);
                }
                try {
                    m_synLock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    throw new DeliveryServicesException(AsyncTaskStatus.StatusUserCancelled);
                }
            }
            return m_resultCode;

        }
    }

    /**
     * Gates every method that hands out or uses this activity.
     */
    boolean m_isSafeToReturnActivity = false;

    /**
     * Unlike startActivityAndWaitForResult, this posts the launch and returns at once without
     * waiting for a result.
     */
    @Override
    public void launchActivity(final Intent intent) throws DeliveryServicesException {

        if ( m_isSafeToReturnActivity == false ) {
            throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorSilentAuthFailed);
        }

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DrawerUICallbackActivity.this.startActivity(intent);
            }
        });
    }

    @Override
    public void runOnUiThread(final IUIActivityThreadRunnable runnable) throws DeliveryServicesException{
        Activity a = getVisibleActivity();
        if (a == null || a.isFinishing()) {
            throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorSilentAuthFailed);
        }

        // Holds 0 while pending, 1 after the runnable reports completion, and -1 when the activity
        // was gone or finishing by the time the posted code ran.
        final int[] outcome = {0};
        // The lock is held while posting, and the posted code needs that lock to signal. Its
        // notifyAll therefore cannot run before this thread is inside wait, so no signal is
        // missed.
        synchronized (m_synLock) {
            a.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Activity a = getVisibleActivity();
                    if (a != null && !a.isFinishing()) {
                        runnable.run(
                                DrawerUICallbackActivity.this,
                                new IUIActivityThreadRunnable.IUIActivityThreadRunnableCallback() {
                                    @Override
                                    public void notifyBackgroundThreadOnCompletion() {
                                        synchronized (m_synLock) {
                                            outcome[0] = 1;
                                            m_synLock.notifyAll();
                                        }
                                    }
                                });
                    } else {
                        synchronized (m_synLock) {
                            outcome[0] = -1;
                            m_synLock.notifyAll();
                        }
                    }
                }
            });

            // Now wait...
            try {
                // The loop exits on either outcome or when the activity stops being returnable,
                // since onDestroy also notifies m_synLock.
                while (outcome[0] == 0 && getVisibleActivity() != null) {
                    m_synLock.wait();
                }
            } catch (InterruptedException e) {
                throw new DeliveryServicesException(AsyncTaskStatus.StatusUserCancelled);
            }

            // Re-checked after waking, so a destroy during the wait or a skipped runnable becomes
            // StatusErrorSilentAuthFailed.
            if ((a = getVisibleActivity()) == null || outcome[0] != 1) {
                throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorSilentAuthFailed);
            }
        }
    }
}
