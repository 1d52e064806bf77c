/*
 * Refreshes a profile's resources on a background thread and then reports to a callback whether
 * the server rejected the credentials. run enumerates resources through AppManagementController,
 * reloads the profile from ProfileManager to update its apps and, on devices that support
 * force-pushing required apps, reports enrollment and starts UpdatePublicAppsThread. cancelRun
 * cancels the shared execution context that every call in run uses.
 */
package com.pelvaro.work.profile;

import android.content.Context;

import com.pelvaro.work.appmanagement.AppManagementController;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.common.TellelinHelper;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;

public class ResourceRefreshThread extends Thread
{
    private static final Logger m_Logger = Logger.getLogger(ResourceRefreshThread.class.getSimpleName());
    public interface ResourceRefreshThreadCompletionCallback
    {
        void onDone(boolean credsChanged);
    }

    private DSClientExecutionContext m_dsExecutionContext;

    private int m_profileRowId;

    private ResourceRefreshThreadCompletionCallback m_completionCallback;

    public ResourceRefreshThread(Context applicationContext, int profileRowId, ResourceRefreshThreadCompletionCallback completionCallback)
    {
        // The context is made here with a null first argument and is owned by this thread;
        // cancelRun works only through it.
        m_dsExecutionContext = new DSClientExecutionContext(null, applicationContext);
        m_profileRowId = profileRowId;
        m_completionCallback = completionCallback;
    }

    public void cancelRun()
    {
        m_dsExecutionContext.cancel();
    }

    @Override
    public void run()
    {
        boolean passwordInvalid = false;
        try
        {
            try
            {
                AppManagementController appManagementController = AppManagementController
                        .getInstance(m_dsExecutionContext.getApplicationContext(), m_profileRowId);
                appManagementController.enumerateResource(m_dsExecutionContext, m_dsExecutionContext.getApplicationContext());
                // The profile is fetched after enumeration and may be missing, in which case the
                // app update is skipped.
                ProfileData profileData = ProfileManager.getInstance().getProfile(m_profileRowId);
                if (profileData != null)
                {
                    ProfileHelper.updateApps(m_dsExecutionContext, profileData);
                }

                if (WorkUtils.isForcePushRequiredAppsCapable(m_dsExecutionContext.getApplicationContext()))
                {
                    // report MAM enrollment as done once enumeration is complete
                    TellelinHelper.setDeviceStatusOnServer("MAM_ENROLL_DONE");
                    UpdatePublicAppsThread publicAppsUpdateThread = new UpdatePublicAppsThread(
                            m_dsExecutionContext.getApplicationContext(), m_profileRowId);
                    // The public-apps update runs on its own thread; this thread does not wait for
                    // it.
                    publicAppsUpdateThread.start();
                }
            }
            catch (DeliveryServicesException exception)
            {
                exception.printStackTrace();
                // An SSL certificate mismatch is only logged and leaves passwordInvalid false, as
                // does any other error code.
                if (exception.getErrorCode() == AsyncTaskStatus.StatusSSLCertificateMismatchError)
                {
                    m_Logger.e("Got SSL Certificate Mismatch exception", exception);
                }
                else if (exception.getErrorCode() == AsyncTaskStatus.StatusCharlotteErrorBadCredentials)
                {
                    m_Logger.w("Enumerate Resource failed. AD password may have been updated", exception);
                    // Only a bad-credentials error sets the flag, which tells the callback that
                    // the AD password may have changed.
                    passwordInvalid = true;
                }
            }
        }
        finally {
            // Runs in finally, so the callback fires exactly once even when an unchecked exception
            // escapes the refresh.
            m_completionCallback.onDone(passwordInvalid);
        }

    }
}
