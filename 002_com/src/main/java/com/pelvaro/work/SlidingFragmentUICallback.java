/*
 * Activity that lets background threads drive UI work through IUIActivityCallback. A thread can
 * start an activity and block for its result code, launch one without waiting, or run a callback
 * on the UI thread and block until it reports completion. The blocking calls wait on m_synLock,
 * which onActivityResult, the completion callback and onDestroy notify. m_isSafeToReturnActivity
 * is set in onCreate and onResume and cleared in onDestroy; once it is clear, getVisibleActivity
 * returns null and new or waiting calls fail with StatusErrorSilentAuthFailed.
 */
package com.pelvaro.work;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.pelvaro.work.activities.ActivitiesManager;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;

public class SlidingFragmentUICallback extends AppCompatActivity implements IUIActivityCallback
{
    /**
     * onActivityResult captures only results carrying this code and hands any other code to the
     * superclass.
     */
    private static final int m_requestCode = 1010;
    
    /**
     * This is never reset. A wait woken by onDestroy throws instead of returning a code.
     */
    private int m_resultCode = -1;

    /**
     * Guarded by m_synLock and cleared before each launch, so a result left over from an earlier
     * call does not end the next wait.
     */
    private boolean m_hasResult = false;
    
    private Object m_synLock = new Object();

    boolean m_isSafeToReturnActivity = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setSafeToReturnActivity(true);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        setSafeToReturnActivity(true);        
        ActivitiesManager.getInstance().registerContext(this);
    }

    @Override
    protected void onDestroy()
    {
        // Cleared before super.onDestroy, so blocked threads are woken and see a null visible
        // activity.
        setSafeToReturnActivity(false);

        super.onDestroy();
    }

    private void setSafeToReturnActivity(boolean isSafe)
    {
        // Written under this object's monitor, the same one getVisibleActivity holds when it reads
        // the flag; m_synLock is locked afterwards, not nested inside.
        synchronized (this)
        {
            this.m_isSafeToReturnActivity = isSafe;
        }
        if (!isSafe)
        {
            // Wake up any background thread waiting on this activity
            synchronized (m_synLock)
            {
                m_synLock.notifyAll();
            }
        }
    }

    @Override
    synchronized public Activity getVisibleActivity()
    {
        return m_isSafeToReturnActivity ? this : null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (m_requestCode != requestCode)
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
        else
        {
            synchronized (m_synLock)
            {
                m_resultCode = resultCode;
                m_hasResult = true;
                m_synLock.notifyAll();
            }
        }
    }

    /**
     * Must be called off the UI thread: the result arrives through onActivityResult on the UI
     * thread, and a wait there would block that delivery.
     */
    @Override
    public int startActivityAndWaitForResult(final Intent intent) throws DeliveryServicesException
    {
        if (!m_isSafeToReturnActivity)
            throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorSilentAuthFailed);

        synchronized (m_synLock)
        {
            m_hasResult = false;
        }
        // Goes to Activity.runOnUiThread with a plain Runnable, not to this class's
        // IUIActivityThreadRunnable overload.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                startActivityForResult(intent, m_requestCode);
            }});
        synchronized (m_synLock)
        {
            // Wait until the result code is set. This is set by the UI thread.
            try
            {
                while (!m_hasResult)
                {
                    // This thread holds m_synLock from this check until wait releases it, so a
                    // notifyAll from onDestroy cannot fall between the two and be missed.
                    if (getVisibleActivity() == null)
                        throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorSilentAuthFailed);
                    m_synLock.wait();
                }
            }
            catch (InterruptedException e)
            {
                // An interrupt is reported as a user cancel, not as a result.
                Thread.currentThread().interrupt();
                throw new DeliveryServicesException(AsyncTaskStatus.StatusUserCancelled);
            }
            return m_resultCode;
        }
    }

    @Override
    public void launchActivity(final Intent intent) throws DeliveryServicesException
    {
        if (!m_isSafeToReturnActivity)
            throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorSilentAuthFailed);

        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                startActivity(intent);
            }});
    }

    @Override
    public void runOnUiThread(final IUIActivityThreadRunnable runnable) throws DeliveryServicesException
    {
        Activity activity = getVisibleActivity();
        if (activity == null || activity.isFinishing())
        {
            throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorSilentAuthFailed);
        }
        // 0 while pending, 1 once the runnable reports completion, -1 if it was skipped; it is an
        // array so the inner classes can write to it.
        final int[] outcome = {0};
        // When called from another thread, the post happens while this thread holds m_synLock, and
        // every UI-thread path needs that lock to set the outcome, so no notify can come before
        // the wait below.
        synchronized (m_synLock)
        {
            // Run on the UI thread only if the activity associated is not being destroyed.
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Checked again on the UI thread, because the activity may have been destroyed
                    // after the post.
                    Activity activity = getVisibleActivity();
                    if (activity != null && !activity.isFinishing())
                    {
                        // Completion is signalled only when the runnable calls
                        // notifyBackgroundThreadOnCompletion, which may happen after run returns;
                        // until then the background thread keeps waiting.
                        runnable.run(SlidingFragmentUICallback.this, new IUIActivityThreadRunnable.IUIActivityThreadRunnableCallback()
                        {
                            @Override
                            public void notifyBackgroundThreadOnCompletion()
                            {
                                synchronized (m_synLock)
                                {
                                    outcome[0] = 1;
                                    m_synLock.notifyAll();
                                }
                            }
                        });
                    }
                    else
                    {
                        // Notify anyway so the background thread wakes. The check after the
                        // wait then reports the failure.
                        synchronized (m_synLock)
                        {
                            outcome[0] = -1;
                            m_synLock.notifyAll();
                        }
                        return;
                    }
                }
            });

            // Blocks until notification from the UI thread.
            try
            {
                // Ends when the outcome is set or onDestroy has cleared the visible activity;
                // other notifyAll calls on the shared lock just repeat the test.
                while (outcome[0] == 0 && getVisibleActivity() != null)
                {
                    m_synLock.wait();
                }
                // Null here means onDestroy woke the thread; -1 means the runnable was skipped.
                Activity activityInLoop = getVisibleActivity();
                if (activityInLoop == null || outcome[0] != 1)
                {
                    throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorSilentAuthFailed);
                }
            }
            catch (InterruptedException interruptedException)
            {
                throw new DeliveryServicesException(AsyncTaskStatus.StatusUserCancelled);
            }
        }
    }
}
