/*
 * Runs the required-app update for one profile on a background thread and lets only one such
 * update run at a time across all instances.
 */
package com.pelvaro.work.profile;

import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;

public class RequiredAppsInstallThread extends Thread
{
    private DSClientExecutionContext m_threadExecutionContext;
    private ProfileData m_profileData;
    /**
     * Static, so the lock is shared by every instance rather than one per thread object.
     */
    private static Object m_ResourceEnumerationLock = new Object();

    public RequiredAppsInstallThread(DSClientExecutionContext threadExecutionContext, ProfileData profileData)
    {
        m_threadExecutionContext = threadExecutionContext;
        m_profileData = profileData;
    }

    @Override
    public void run()
    {
        try
        {
            // serialize the required app updates across threads
            synchronized (m_ResourceEnumerationLock)
            {
                // Exceptions other than DeliveryServicesException are not caught and end this
                // thread.
                ProfileHelper.updateRequiredApps(m_threadExecutionContext, m_profileData);
            }
        }
        catch (DeliveryServicesException exception)
        {
            // only print the error so that the current execution context is left unaffected
            exception.printStackTrace();
        }
    }
}
