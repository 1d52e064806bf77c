/*
 * Chooses between the two certificates held by ClientCert, the AG certificate and the app
 * certificate, for TLS client authentication. The choice depends on whether the requested host
 * matches an entry in the AG FQDN list from MDXProvider. getAlias, getKey, getCert and getAliases
 * each run the same steps: isAGURL, then isCertificatePresent, which may fetch a missing
 * certificate, then a fresh read of the chosen certificate from ClientCert. The AG list is cached
 * in a static field and loaded again while it is null or empty. getKeyManager wraps the app's key
 * managers in CtxX509KeyManager, which calls these lookups during the handshake.
 */
package com.pelvaro.MAM.Android.AuthSSO.csreq;

import android.content.Context;
import android.text.TextUtils;

import com.pelvaro.MAM.Android.AuthSSO.pkop.ClientCert;
import com.pelvaro.MAM.Android.AuthSSO.pkop.MDXCertificate;
import com.pelvaro.MAM.Android.AuthSSO.pkop.MDXProvider;
import com.pelvaro.MAM.Android.AuthSSO.pkop.MITMLogger;

import java.security.Key;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;

import javax.net.ssl.KeyManager;
import javax.net.ssl.X509KeyManager;

/**
 * This class is responsible for selecting client certificate to be sent for a given server. AG
 * servers get the AG certificate, all others get the app certificate.
 *
 */
public class ClientCertKeyManager
{
    private static final String TAG = "MDX-MITM-ClientCert";

    /**
     * AG host list shared by all callers; isAGURL loads it again whenever it is null or empty, so
     * an empty list from MDXProvider is requested again on every call.
     */
    private static ArrayList<String> sAGList = null;
    private static MITMLogger logger = MITMLogger.getLogger();

    /**
     * Wraps the app's key managers in a CtxX509KeyManager, which can
     * return the client certificate held by MDX.
     *
     * @param context
     *            Application context.
     * @param keyManagers
     *            application key managers.
     * @return KeyManager[] to be used for client cert selection.
     */
    public static KeyManager[] getKeyManager( Context context, KeyManager[] keyManagers )
    {
        // The array type is X509KeyManager[] but it is returned as KeyManager[]; it holds one
        // wrapper that asks the given managers first and the core certificates second.
        KeyManager[] mgrs = new X509KeyManager[] {
                new CtxX509KeyManager( keyManagers, context )
        };
        return mgrs;
    }

    /**
     * Return the alias of the certificate to present to the given server.
     *
     * @param context
     * @param url
     */
    static String getAlias( Context context, String url ) throws Exception
    {
        boolean isAgUrl = isAGURL( url, context );
        // A false result means neither the cached read nor the fetch produced a certificate, and
        // the method returns null.
        if ( isCertificatePresent( context, isAgUrl ) )
        {
            ClientCert cliCert = ClientCert.getInstance( context );
            MDXCertificate clientCert;
            // The certificate is read from ClientCert again rather than taken from
            // isCertificatePresent, so the null check below is still needed.
            if ( isAgUrl )
            {
                clientCert = cliCert.getAGCertificate();
            }
            else
            {
                clientCert = cliCert.getAppCertificate();
            }
            if ( null != clientCert )
            {
                return clientCert.getAlias();
            }
        }
        return null;
    }

    /**
     * Checks whether the AG or app certificate exists, fetching it if needed
     *
     * @param context
     * @param isAGCert
     * @return true if the certificate is present, false otherwise
     */
    public static synchronized boolean isCertificatePresent( Context context, boolean isAGCert )
    {
        // Starts true and is cleared only when both the cached read and the fetch give null.
        boolean bCertPresent = true;
        logger.d( TAG, ( ( isAGCert ) ? "AG " : "App " ) + "Cert. " );
        MDXCertificate certificate;
        if ( isAGCert )
            certificate = ClientCert.getInstance( context ).getAGCertificate();
        else
            certificate = ClientCert.getInstance( context ).getAppCertificate();

        if ( certificate == null )
        {
            if ( isAGCert )
                certificate = ClientCert.getInstance( context ).fetchAGCert( false );
            else
                certificate = ClientCert.getInstance( context ).fetchAppCert( false );

            // Only reached when nothing was cached, so the fetch result alone decides the outcome.
            if ( certificate == null )
            {
                logger.d( TAG, "Fetching client cert failed" );
                bCertPresent = false;
            }
        }
        if ( certificate != null )
        {
            logger.d( TAG, "Cert present " + certificate.dumpCertInfo() );
        }
        return bCertPresent;
    }

    /**
     * Same selection as getAlias but returns the private key of the chosen certificate;
     * CtxX509KeyManager casts the result to PrivateKey.
     */
    public static Key getKey( Context context, String url ) throws Exception
    {
        boolean isAgUrl = isAGURL( url, context );
        if ( isCertificatePresent( context, isAgUrl ) )
        {
            ClientCert cliCert = ClientCert.getInstance( context );
            MDXCertificate clientCert;
            if ( isAgUrl )
            {
                clientCert = cliCert.getAGCertificate();
            }
            else
            {
                clientCert = cliCert.getAppCertificate();
            }
            if ( null != clientCert )
            {
                return clientCert.getPrivateKey();
            }
        }
        return null;
    }

    /**
     * Returns the chosen certificate's chain; CtxX509KeyManager uses a non-null result both to
     * decide that a core certificate exists and as the chain it presents.
     */
    public static X509Certificate[] getCert( Context context, String url ) throws Exception
    {
        boolean isAgUrl = isAGURL( url, context );
        if ( isCertificatePresent( context, isAgUrl ) )
        {
            ClientCert cliCert = ClientCert.getInstance( context );
            MDXCertificate clientCert;
            if ( isAgUrl )
            {
                clientCert = cliCert.getAGCertificate();
            }
            else
            {
                clientCert = cliCert.getAppCertificate();
            }
            if ( null != clientCert )
            {
                return clientCert.getCertChain();
            }
        }
        return null;
    }

    /**
     * Callers pass a value named url, but it is compared as a bare host name; a null or empty
     * value gives false without loading the AG list, so the app certificate is used.
     */
    private static boolean isAGURL( String host, Context context )
    {
        logger.d( TAG, "Url:" + host );
        boolean bIsAGUrl = false;
        if ( !TextUtils.isEmpty( host ) )
        {
            if ( ( null == sAGList ) || ( sAGList.size() == 0 ) )
            {
                sAGList = MDXProvider.getAGFQDNList( context );
            }
            if ( null != sAGList )
            {
                logger.d( TAG, "AG fqdn list:" + sAGList.toString() );
                Iterator<String> iterator = sAGList.iterator();
                while ( iterator.hasNext() )
                {
                    String agFqdn = iterator.next();
                    if ( isSameHost( agFqdn, host ) )
                    {
                        bIsAGUrl = true;
                        break;
                    }
                }
            }
            else
            {
                logger.d( TAG, "Got empty fqdn list" );
            }

        }
        return bIsAGUrl;

    }

    private static boolean isSameHost( String agFqdn, String host )
    {
        if ( null == agFqdn )
            return false;
        String agHost = agFqdn.trim();
        int schemeEnd = agHost.indexOf( "://" );
        if ( schemeEnd >= 0 )
            agHost = agHost.substring( schemeEnd + 3 );
        int end = agHost.length();
        int slash = agHost.indexOf( '/' );
        if ( slash >= 0 && slash < end )
            end = slash;
        int colon = agHost.indexOf( ':' );
        if ( !agHost.startsWith( "[" ) && colon >= 0 && colon < end )
            end = colon;
        return agHost.substring( 0, end ).equalsIgnoreCase( host.trim() );
    }

    /**
     * Wraps the chosen alias in a one-element array, or returns null when there is no certificate.
     */
    public static String[] getAliases( Context context, String url )
    {
        boolean isAgUrl = isAGURL( url, context );
        if ( isCertificatePresent( context, isAgUrl ) )
        {
            ClientCert cliCert = ClientCert.getInstance( context );
            MDXCertificate clientCert;
            if ( isAgUrl )
            {
                clientCert = cliCert.getAGCertificate();
            }
            else
            {
                clientCert = cliCert.getAppCertificate();
            }
            if ( null != clientCert )
            {
                return new String[] {
                    clientCert.getAlias()
                };
            }
        }
        return null;
    }
}
