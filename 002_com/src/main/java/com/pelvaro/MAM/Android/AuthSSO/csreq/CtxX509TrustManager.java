package com.pelvaro.MAM.Android.AuthSSO.csreq;

import com.pelvaro.mdx.plugins.Logging;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * This class implements trust manager. The trust manager consists of list of trust managers (java
 * default, user accepted, application) and checks whether the server chain fits into any of them.
 * If all of them reject it, the server is not trusted.
 *
 */
public class CtxX509TrustManager implements X509TrustManager
{
    private static final String TAG = "MDX-TrustManager";

    /**
     * Platform trust managers built from the system default trust store; they are always tried
     * first.
     */
    TrustManager mTrustmanagers[];

    private TrustManager[] mUserAcceptedCerts;

    private TrustManager[] mAppTrustManager;

    /**
     * Trust manger constructor.
     *
     * @param userAcceptedCerts
     *            user accepted certificate.
     * @param tms
     *            application trust managers.
     */

    public CtxX509TrustManager( TrustManager[] userAcceptedCerts, final TrustManager[] tms ) throws NoSuchAlgorithmException,
            KeyStoreException
    {
        // The default algorithm follows the platform, so the types of managers returned are not
        // fixed here.
        final TrustManagerFactory tmf = TrustManagerFactory.getInstance( TrustManagerFactory.getDefaultAlgorithm() );

        // Using null here initialises the TMF with the default trust store.
        tmf.init( ( KeyStore )null );

        // Get hold of the default trust manager
        mTrustmanagers = tmf.getTrustManagers();
        mUserAcceptedCerts = userAcceptedCerts;
        mAppTrustManager = tms;
    }

    @Override
    public void checkClientTrusted( X509Certificate[] chain, String authType )
            throws CertificateException
    {
        Logging.getPlugin().Debug10( TAG, "CtxX509TrustManager checkClientTrusted" );
    }

    @Override
    public void checkServerTrusted( X509Certificate[] certChain, String authType )
            throws CertificateException
    {
        // 1st check with the default truststore.
        boolean bRet = false;
        // Each group is tried in order: platform, then user accepted, then application. The first
        // manager that accepts the chain ends the search.
        for ( final TrustManager trustManager : mTrustmanagers )
        {
            try
            {
                ( ( X509TrustManager )trustManager ).checkServerTrusted( certChain, authType );
                bRet = true;
                break;
            }
            catch( Exception ex )
            {
                // Any failure moves on to the next manager, including a ClassCastException from a
                // non-X509 manager.
                continue;
            }
        }

        // If the cert is not trusted by default truststore try with
        // user trusted key store.
        if ( false == bRet )
        {
            // check with user approved certs.
            if ( mUserAcceptedCerts != null )
            {
                for ( final TrustManager trustManager : mUserAcceptedCerts )
                {
                    try
                    {
                        ( ( X509TrustManager )trustManager ).checkServerTrusted( certChain, authType );
                        bRet = true;
                        break;
                    }
                    catch( Exception ex )
                    {
                        continue;
                    }
                }
            }
            if ( false == bRet )
            {
                // check with the application trust managers
                if ( mAppTrustManager != null )
                {

                    for ( final TrustManager trustManager : mAppTrustManager )
                    {
                        try
                        {
                            ( ( X509TrustManager )trustManager ).checkServerTrusted( certChain, authType );
                            bRet = true;
                            break;
                        }
                        catch( Exception ex )
                        {
                            continue;
                        }
                    }
                }
            }
        }
        if ( bRet == false )
        {
            // Thrown without a message; the individual rejections above are discarded.
            throw new CertificateException();
        }

    }

    @Override
    public X509Certificate[] getAcceptedIssuers()
    {
        return null;
    }

}
