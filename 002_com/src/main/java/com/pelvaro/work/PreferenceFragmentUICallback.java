/*
 * The same blocking bridge between background threads and activities, built on a
 * PreferenceFragmentCompat so a preference screen can host it. startActivityAndWaitForResult also
 * records in m_resultReceived whether onActivityResult delivered a result, so it waits in a loop
 * and returns only a real result code. Lifecycle gating through m_isSafeToReturnActivity and
 * getVisibleActivity, notification through m_synLock, and the runOnUiThread completion protocol
 * work as in the plain fragment, failing with DeliveryServicesException and an AsyncTaskStatus.
 */
package com.pelvaro.work;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import com.pelvaro.work.activities.ActivitiesManager;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;

public class PreferenceFragmentUICallback extends PreferenceFragmentCompat implements IUIActivityCallback
{
    /**
     * Results with any other request code go to the superclass in onActivityResult.
     */
    private static final int m_requestCode = 1007;
    private int m_resultCode;
    /**
     * Set by onActivityResult and cleared before each request; it tells a real result apart from a
     * wake-up by onDestroyView or a spurious one.
     */
    private boolean m_resultReceived;
    /**
     * Monitor shared by blocked background threads and the UI thread, separate from the fragment's
     * own monitor that guards the flag below.
     */
    private Object m_synLock;

    boolean m_isSafeToReturnActivity = false;

    public PreferenceFragmentUICallback()
    {
        // 0xFFFFFFFF is -1 as an int. Only a code stored by onActivityResult is returned, never
        // this one.
        m_resultCode = 0xFFFFFFFF;
        m_synLock = new Object();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }
    
	/**
	 * Left empty, so no preference hierarchy is set up here.
	 */
	@Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) 
	{	
	}


    @Override
    public void onResume()
    {
        super.onResume();
        // Makes the fragment usable again after a resume, then registers it with
        // ActivitiesManager.
        setSafeToReturnActivity(true);
        ActivitiesManager.getInstance().registerContext(this);
    }

    /**
     * Only a change to false notifies waiters; every waiting loop re-checks getVisibleActivity and
     * leaves once it is null.
     */
    private void setSafeToReturnActivity(boolean isSafeToReturnActivity)
    {
        synchronized (this)
        {
            m_isSafeToReturnActivity = isSafeToReturnActivity;
        }
        // Wake up any thread still waiting on this fragment once it is no longer usable
        if (false == isSafeToReturnActivity)
        {
            synchronized (m_synLock)
            {
                m_synLock.notifyAll();
            }
        }
    }
    
    public synchronized Activity getVisibleActivity()
    {
        // Null before onActivityCreated and after onDestroyView, even if getActivity would still
        // return the host.
        return m_isSafeToReturnActivity ? getActivity() : null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if (m_requestCode != requestCode)
        {
            super.onActivityResult(requestCode, resultCode, intent);
        }
        else
        {
            synchronized (m_synLock)
            {
                m_resultCode = resultCode;
                // Set together with the code under the same lock, so the waiter reads both or
                // neither.
                m_resultReceived = true;
                m_synLock.notifyAll();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        setSafeToReturnActivity(true);
    }

    @Override
    public void onDestroyView()
    {
        // Clearing the flag first wakes blocked threads before the view is torn down.
        setSafeToReturnActivity(false);
        super.onDestroyView();
    }

    @Override
    public int startActivityAndWaitForResult(final Intent intent)
            throws DeliveryServicesException
    {
        if (!m_isSafeToReturnActivity)
        {
            // silent auth failed
            throw new DeliveryServicesException(
                    AsyncTaskStatus.StatusErrorSilentAuthFailed);
        }

        synchronized (m_synLock)
        {
            // Cleared before posting so a result from an earlier request is not taken for this
            // one.
            m_resultReceived = false;
        }

        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Posted to the UI thread because the calling thread blocks below.
                startActivityForResult(intent, m_requestCode);
            }
        });

        // Blocks until onActivityResult delivers the result or the view is destroyed
        synchronized (m_synLock)
        {
            try
            {
                // A result that arrives before this thread takes the lock is still seen through
                // the flag, so that wake-up is not lost.
                while (!m_resultReceived && null != getVisibleActivity())
                {
                    m_synLock.wait();
                }
            } catch (InterruptedException e)
            {
                // Restores the interrupt status before reporting StatusUserCancelled.
                Thread.currentThread().interrupt();
                throw new DeliveryServicesException(
                        AsyncTaskStatus.StatusUserCancelled);
            }
            // The flag, not the activity, decides the outcome, so a result delivered just before
            // destruction is still returned.
            if (!m_resultReceived)
            {
                throw new DeliveryServicesException(
                        AsyncTaskStatus.StatusErrorSilentAuthFailed);
            }
            // Example: an activity that finishes without setting a result yields
            // Activity.RESULT_CANCELED, which is 0 here.
            return m_resultCode;
        }
    }

    @Override
    public void launchActivity(final Intent intent)
            throws DeliveryServicesException
    {
        if (!m_isSafeToReturnActivity)
        {
            // silent auth failed
            throw new DeliveryServicesException(
                    AsyncTaskStatus.StatusErrorSilentAuthFailed);
        }
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // No result is awaited for this launch.
                startActivity(intent);
            }
        });
    }

    @Override
    public void runOnUiThread(final IUIActivityThreadRunnable runnable)
            throws DeliveryServicesException
    {
        Activity activity = getVisibleActivity();
        if (activity == null || activity.isFinishing())
        {
            throw new DeliveryServicesException(
                    AsyncTaskStatus.StatusErrorSilentAuthFailed);
        }

        // Holds 0 while pending, 1 after completion is reported, -1 when the UI thread skipped the
        // work; an array so inner classes can write it.
        final int[] outcome = {0};
        // Holding the lock while posting means the UI thread's notifyAll waits until this thread
        // has released the lock inside wait.
        synchronized (m_synLock)
        {
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Checked again on the UI thread because the view may have been destroyed
                    // after the post.
                    Activity activity = getVisibleActivity();
                    if (activity == null || activity.isFinishing())
                    {
                        synchronized (m_synLock)
                        {
                            outcome[0] = -1;
                            m_synLock.notifyAll();
                        }
                    }
                    else
                    {
                        runnable.run(PreferenceFragmentUICallback.this, new IUIActivityThreadRunnable.IUIActivityThreadRunnableCallback()
                        {
                            @Override
                            public void  notifyBackgroundThreadOnCompletion()
                            {
                                synchronized (m_synLock)
                                {
                                    outcome[0] = 1;
                                    m_synLock.notifyAll();
                                }
                            }
                        });
                    }
                }
            });

            try
            {
                // Loops through spurious wake-ups until the work ends or onDestroyView clears the
                // flag.
                while (outcome[0] == 0 && null != getVisibleActivity())
                {
                    m_synLock.wait();
                }
                // A null activity means the wake-up came from onDestroyView, not from the work
                // finishing; -1 means the work was skipped.
                if (null == getVisibleActivity() || outcome[0] != 1)
                {
                    throw new DeliveryServicesException(
                            AsyncTaskStatus.StatusErrorSilentAuthFailed);
                }
            }
            catch (InterruptedException e)
            {
                // An interrupt while waiting is reported as StatusUserCancelled.
                throw new DeliveryServicesException(
                        AsyncTaskStatus.StatusUserCancelled);
            }
        }
    }
}
