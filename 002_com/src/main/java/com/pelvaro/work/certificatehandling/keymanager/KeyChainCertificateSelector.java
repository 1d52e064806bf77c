/*
 * Asks the user, through the Android KeyChain picker, to choose a client certificate alias for a
 * given host and port, and returns that alias to the calling thread. The picker is started from a
 * runnable posted through the activity manager's UI callback. The KeyChain callback stores the
 * alias in a shared field and then signals the background thread, and the caller returns that
 * field. The field is reset at the start of each call, so a cancelled picker or a missing activity
 * yields null.
 */
package com.pelvaro.work.certificatehandling.keymanager;

import android.app.Activity;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;

import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.IUIActivityThreadRunnable;
import com.pelvaro.work.activities.ActivitiesManager;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.log.Logger;

import java.security.Principal;

public class KeyChainCertificateSelector
{
    private static final Logger m_logger = Logger.getLogger(KeyChainCertificateSelector.class);

    // A String to which the result of the user certificate selection is saved. It is written on the UI thread and
    // read on the background thread once the UI thread has signalled completion.
    private String m_selectedAlias = null;

    /**
     *
     * Prompt user to select certificate to used for SSL initialization and return the certificate alias.
     */
    public String promptForUserCertificateSelection(final String keyTypes[], final Principal[] issuers, final
    String host, final int port)
            throws DeliveryServicesException
    {
        final Activity activity = ActivitiesManager.getInstance().getActivityIfAvailable();
        // Reset before each prompt so that a value left by an earlier call is not returned when
        // the user cancels or no activity is available.
        m_selectedAlias = null;
        if (activity != null)
        {
            // The picker has to be started on the UI thread, and each branch of the runnable calls
            // notifyBackgroundThreadOnCompletion to signal the background thread.
            ActivitiesManager.getInstance().getUiCallback().runOnUiThread(new IUIActivityThreadRunnable()
            {
                public void run(IUIActivityCallback uiActivityCallback, IUIActivityThreadRunnableCallback callback)
                {
                    // The activity is looked up again because it may have gone away between
                    // posting the runnable and running it on the UI thread.
                    Activity activity = ActivitiesManager.getInstance().getActivityIfAvailable();
                    if (activity != null)
                    {
                        // The trailing null is the preselected alias, so the picker opens with no
                        // certificate preselected.
                        KeyChain.choosePrivateKeyAlias(activity,
                                                       new KeyChainAliasCallback()
                                                       {
                                                           @Override
                                                           public void alias(String alias)
                                                           {
                                                               // A null alias means the user dismissed the picker,
                                                               // so the field keeps its reset null value.
                                                               if (alias != null)
                                                               {
                                                                   m_selectedAlias = alias;
                                                               }
                                                               // Completion is signalled on both outcomes, so the
                                                               // background thread is notified even when the user
                                                               // cancels.
                                                               callback.notifyBackgroundThreadOnCompletion();
                                                           }
                                                       }, keyTypes, issuers, host, port, null);
                    }
                    else
                    {
                        // Without an activity no picker can be shown, so completion is signalled
                        // at once and null is returned.
                        callback.notifyBackgroundThreadOnCompletion();
                    }
                }
            });
        }
        else
        {
            m_logger.e("promptForUserCertificateSelection can't work because m_handler is null.");
        }

        return m_selectedAlias;
    }

}
