/*
 * Logs out of an access gateway on a background thread and clears local logout state. The
 * constructor builds the HTTP request parameters once, and run() uses them to clear the gateway
 * session. The session clear and the VPN config file delete happen only when an auth result and a
 * non-empty server address are present. The key manager's selected alias is reset in every case.
 * Exceptions are printed rather than rethrown, so the thread always reaches its completion log.
 */
package com.pelvaro.work.profile;

import android.text.TextUtils;

import com.pelvaro.work.authmanager.accessgateway.authentication.AgAuthResult;
import com.pelvaro.work.authmanager.accessgateway.authentication.AgUtility;
import com.pelvaro.work.certificatehandling.AcceptUserSelectedCertsFtuTrustManager;
import com.pelvaro.work.certificatehandling.keymanager.X509CtxKeyManager;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.utilities.HttpRequestParameters;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.util.FileUtils;
import com.tellelin.autodiscovery.DiscoveryManager;
import com.tellelin.monitor.Monitor;

import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

class ProfileLogOutThread extends Thread
{

    private static final Logger m_logger = Logger.getLogger(ProfileLogOutThread.class);

    private HttpRequestParameters mHttpRequestParameters;
    private DSClientExecutionContext m_context;
    private String m_agServerAddress;
    private AgAuthResult m_agAuthResult;
    private X509CtxKeyManager m_keyManager;

    public ProfileLogOutThread(DSClientExecutionContext context, String agServerAddress, AgAuthResult agAuthResult, X509CtxKeyManager keyManager)
    {
        m_context = context;
        m_agServerAddress = agServerAddress;
        m_agAuthResult = agAuthResult;
        m_keyManager = keyManager;
        // Built in the constructor, so this runs on the creating thread rather than in run().
        mHttpRequestParameters = getHttpRequestParameters(m_keyManager);
    }

    @Override
    public void run()
    {
        m_logger.d("run called");
        try
        {
            // A null auth result or empty address skips the gateway clear and the file delete, but
            // the alias reset below still runs.
            if (m_agAuthResult != null && !TextUtils.isEmpty(m_agServerAddress))
            {
                m_logger.d("calling AccessGatewayInformation.clearAGSessionState");

                try
                {
                    AccessGatewayInformation.clearAGSessionState(m_context, mHttpRequestParameters, m_agServerAddress, m_agAuthResult);

                    m_logger.d("calling AccessGatewayInformation.clearAGSessionState done");
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                String mVPN_ConfigFilename = AgUtility.getVPNConfigFileLocation();
                if (!TextUtils.isEmpty(mVPN_ConfigFilename))
                {
                    // Reached whether or not clearAGSessionState threw, so the file delete and the
                    // alias reset still run.
                    FileUtils.delete(mVPN_ConfigFilename);
                }
            }
            // Runs whether or not the gateway branch was taken, so the selected alias is cleared
            // on every logout.
            if (m_keyManager != null)
            {
                m_keyManager.setSelectedAlias(null);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        m_logger.d("run completed");
    }

    /**
     * If either exception is thrown, the partially configured object is still returned, holding
     * whatever was set before the failing call.
     */
    private static HttpRequestParameters getHttpRequestParameters(X509CtxKeyManager mKeyManager)
    {
        HttpRequestParameters requestParameters = new HttpRequestParameters();
        try
        {
            requestParameters.setKeyManager(mKeyManager);
            requestParameters.setTimeout(10000);
            boolean isPKIEnabled = DiscoveryManager.getUseCustomCA(Monitor.getAppContext());
            // With custom CA use off, a trust manager that accepts user-selected certificates is
            // set; with it on, null is passed.
            requestParameters.setTrustManager(!isPKIEnabled ? new AcceptUserSelectedCertsFtuTrustManager() : null);
        }
        catch (NoSuchAlgorithmException e)
        {
            m_logger.d("NoSuchAlgorithm Exception");
        }
        catch (KeyStoreException e)
        {
            m_logger.d("KeyStore Exception");
        }
        return requestParameters;
    }
}
