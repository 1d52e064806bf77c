/*
 * Background thread whose run passes its profile id and a delivery-services execution context,
 * built on the monitor's application context, to
 * EncryptionKeyManager.fetchEncryptionSecretsForAllInstalledApps.
 */
package com.pelvaro.work.MAM.encryption;

import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.log.Logger;
import com.tellelin.monitor.Monitor;

class EncryptionKeyfetchThread extends Thread
{
    private static final Logger m_logger = Logger.getLogger( EncryptionKeyfetchThread.class );
    AndroidDatabaseHelper dbHelper;
    int m_profileId;
    private DSClientExecutionContext m_dsExecutionContext;
   

    public EncryptionKeyfetchThread(int profileId)
    {
        // Built in the constructor on the creating thread and used later by run on the new thread.
        m_dsExecutionContext  = new DSClientExecutionContext(null, Monitor.getAppContext());
        m_profileId = profileId;
        dbHelper = AndroidDatabaseHelper.getHelper(Monitor.getAppContext());
    }

    public void run()
    {
        EncryptionKeyManager.fetchEncryptionSecretsForAllInstalledApps(m_dsExecutionContext, m_profileId);
    }
}
