/*
 * Chooses client certificates for TLS handshakes by combining the key managers passed in by the
 * app with a per-server certificate kept by ClientCertKeyManager. Each X509KeyManager method first
 * asks the wrapped managers in array order and keeps the first usable result, and the client-side
 * methods then let ClientCertKeyManager replace that result. chooseClientAlias works out the
 * server name and stores it in a thread-local, so that getCertificateChain and getPrivateKey,
 * which the handshake calls later on the same thread with only an alias, look up the same server.
 * The server name comes from setServer or from the socket, read by reflection from platform
 * OpenSSL socket classes, with the socket's InetAddress host name as fallback. The server-side
 * methods only delegate.
 */
package com.pelvaro.MAM.Android.AuthSSO.csreq;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.pelvaro.MAM.Android.AuthSSO.pkop.MITMLogger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;
import java.security.KeyStoreException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509KeyManager;

/**
 * This class is responsible for selecting and returning client certificate maintained in MDX core to
 * its clients.
 *
 */
public class CtxX509KeyManager implements X509KeyManager
{
    private static final String TAG = "MDX-MITM-X509KeyMgr";

    /**
     * Stays null when the constructor gets a null array, and every method then skips delegation
     * and relies on ClientCertKeyManager alone.
     */
    private X509KeyManager[] mAppKeyManager;

    private Context mAppContext;

    /**
     * Set by setServer. When null, the server is resolved from each socket in chooseClientAlias and
     * kept per thread for getCertificateChain and getPrivateKey, which get no socket. A null value
     * selects the app certificate.
     */
    private String mServer;

    /**
     * Only chooseClientAlias sets this, so each thread keeps the server of its last client alias
     * choice until the next one.
     */
    private final ThreadLocal<String> mHandshakeServer = new ThreadLocal<String>();
    /**
     * Compared with the socket's runtime class name in getServer; the first pair belongs to the
     * older harmony provider, the second pair to conscrypt.
     */
    private final static String socketClassString = "org.apache.harmony.xnet.provider.jsse.OpenSSLSocketImplWrapper";
    private final static String socketSuperClassString = "org.apache.harmony.xnet.provider.jsse.OpenSSLSocketImpl";
    private final static String socketClassKitkat = "com.android.org.conscrypt.OpenSSLSocketImplWrapper";
    private final static String socketSuperClassKitkat = "com.android.org.conscrypt.OpenSSLSocketImpl";

    private static MITMLogger logger = MITMLogger.getLogger();

    /**
     * @param keyManagers
     *            Application Key managers. The first key manager with available certificate wins.
     * @param context
     *            Application context.
     */
    public CtxX509KeyManager( KeyManager[] keyManagers, Context context )
    {
        if ( null != keyManagers )
        {
            // The typed copy throws ArrayStoreException if any element is not an X509KeyManager,
            // so the array passed in must hold only X509 key managers.
            mAppKeyManager = Arrays.copyOf( keyManagers, keyManagers.length, X509KeyManager[].class );
        }
        mAppContext = context;
    }

    /**
     * A non-null value is used for all threads and sockets instead of resolving the server from
     * each socket; null restores per-socket resolution.
     */
    public void setServer( String server )
    {
        mServer = server;
    }

    /**
     * Chooses the Alias
     */
    @Override
    public String chooseClientAlias( String[] keyType, Principal[] issuers, Socket socket )
    {
        String sAlias = null;
        if ( null != mAppKeyManager )
        {
            for ( X509KeyManager mgr : mAppKeyManager )
            {
                // Each result overwrites sAlias, so if no manager returns a non-empty alias, the
                // last manager's null or empty answer is what falls through.
                sAlias = mgr.chooseClientAlias( keyType, issuers, socket );
                if ( !TextUtils.isEmpty( sAlias ) )
                {
                    break;
                }
            }
        }
        try
        {
            // Resolved for each socket unless a server was set explicitly.
            String server = ( null != mServer ) ? mServer : getServer( socket );
            // Stored before the certificate lookup, and even when null, so later chain and key
            // calls on this thread use the same server even if the lookup below throws.
            mHandshakeServer.set( server );
            // A certificate held in core takes precedence over the app's choice.
            if ( matchIssuer( ClientCertKeyManager.getCert( mAppContext, server ), issuers ) )
            {
                // For example, if the app managers chose "appAlias" but ClientCertKeyManager holds
                // a chain for this server, the returned alias becomes ClientCertKeyManager's alias
                // for that server.
                sAlias = ClientCertKeyManager.getAlias( mAppContext, server );
            }
        }
        catch( Exception ex )
        {
            // On failure the alias chosen by the app managers is returned unchanged.
            logger.e( TAG, "Exception caught!", ex );
        }
        logger.d( TAG, "Alias : " + sAlias + mServer );
        return sAlias;
    }

    private String currentServer()
    {
        // Falls back to mServer when chooseClientAlias has not yet run on this thread.
        String server = mHandshakeServer.get();
        return ( null != server ) ? server : mServer;
    }

    private boolean matchIssuer( X509Certificate[] mdxCertChain, Principal[] principals )
    {
        boolean bRet = false;
        // The issuers are not compared; any available certificate chain counts as a match.
        if ( mdxCertChain != null )
            bRet = true;

        logger.d( TAG, "Issuer : " + bRet + " " + mServer );
        return bRet;
    }

    @Override
    public String chooseServerAlias( String keyType, Principal[] issuers, Socket socket )
    {
        logger.d( TAG, "Entering chooseServerAlias" );
        String sAlias = null;
        if ( null != mAppKeyManager )
        {
            for ( X509KeyManager mgr : mAppKeyManager )
            {
                // Server aliases come only from the app managers; ClientCertKeyManager takes no
                // part here.
                sAlias = mgr.chooseServerAlias( keyType, issuers, socket );
                if ( !TextUtils.isEmpty( sAlias ) )
                {
                    logger.d( TAG, "chooseServerAlias: found a server alias" );
                    break;
                }
            }
        }
        return sAlias;
    }

    /**
     * Returns the client certificate
     */
    @Override
    public X509Certificate[] getCertificateChain( String alias )
    {
        logger.d( TAG, "Entering getCertificateChain" );
        X509Certificate[] certList = null;
        if ( null != mAppKeyManager )
        {
            for ( X509KeyManager mgr : mAppKeyManager )
            {
                certList = mgr.getCertificateChain( alias );
                if ( null != certList )
                {
                    // A null or empty chain does not stop the loop, so the next manager is asked;
                    // if all fail, the last manager's value remains.
                    if ( certList.length > 0 )
                    {
                        logger.d( TAG, "Found a certificate chain" );
                        break;
                    }
                }
            }
        }
        try
        {
            String server = currentServer();
            String mdxAlias = ClientCertKeyManager.getAlias( mAppContext, server );
            // Only an exact alias match swaps in the stored chain, e.g. alias "x" with stored
            // alias "x" returns the stored chain, while "y" keeps the app managers' chain.
            if ( !TextUtils.isEmpty( mdxAlias ) && mdxAlias.equals( alias ) )
            {
                certList = ClientCertKeyManager.getCert( mAppContext, server );
            }
            else
            {
                logger.d( TAG, "Alias mismatch:" + mdxAlias + "and" + alias );
            }
        }
        catch( Exception ex )
        {
            logger.e( TAG, "Exception caught!", ex );
        }
        return certList;
    }

    @Override
    public String[] getClientAliases( String keyType, Principal[] issuers )
    {
        String[] sAlias = null;
        if ( null != mAppKeyManager )
        {
            for ( X509KeyManager mgr : mAppKeyManager )
            {
                // As in getCertificateChain, a null or empty array moves on to the next manager.
                sAlias = mgr.getClientAliases( keyType, issuers );
                if ( null != sAlias )
                {
                    if ( sAlias.length > 0 )
                    {
                        logger.d( TAG, "getClientAliases: non-empty alias" );
                        break;
                    }
                }
            }
        }
        else
        {
            logger.d( TAG, "mAppKeyManager is null" );
        }

        try
        {
            // A certificate held in core replaces the aliases found by the app's key managers.
            String server = currentServer();
            if ( matchIssuer( ClientCertKeyManager.getCert( mAppContext, server ), issuers ) )
            {
                // The whole alias list from the app managers is discarded in favour of
                // ClientCertKeyManager's list for this server.
                sAlias = ClientCertKeyManager.getAliases( mAppContext, server );
            }
        }
        catch( KeyStoreException e )
        {
            // Both catch blocks only log, leaving the aliases from the app managers as the result.
            logger.e( TAG, "Keystore exception", e );
        }
        catch( Exception ex )
        {
            logger.e( TAG, "Exception caught!", ex );
        }

        // A null result is logged as an empty list, though null itself is returned.
        logger.d( TAG,
                "Client aliases : " + TextUtils.join( ", ", ( sAlias != null ? sAlias : new String[ 0 ] ) ) + mServer );
        return sAlias;
    }

    @Override
    public String[] getServerAliases( String keyType, Principal[] issuers )
    {
        String[] sAlias = null;
        if ( null != mAppKeyManager )
        {
            for ( X509KeyManager mgr : mAppKeyManager )
            {
                sAlias = mgr.getServerAliases( keyType, issuers );
                if ( null != sAlias )
                {
                    if ( sAlias.length > 0 )
                    {
                        logger.d( TAG, "ServerAlias found" );
                        break;
                    }
                }
            }
        }
        return sAlias;
    }

    /**
     * Returns the private key for the certificate chain.
     */
    @Override
    public PrivateKey getPrivateKey( String alias )
    {
        PrivateKey clientKey = null;
        if ( null != mAppKeyManager )
        {
            for ( X509KeyManager mgr : mAppKeyManager )
            {
                // The first non-null key wins; unlike the chain lookup there is no further check
                // on the value.
                clientKey = mgr.getPrivateKey( alias );
                if ( null != clientKey )
                {
                    logger.d( TAG, "Got private key" );
                    break;
                }
            }
        }
        try
        {
            String server = currentServer();
            String mdxAlias = ClientCertKeyManager.getAlias( mAppContext, server );
            // If the stored key is not a PrivateKey the cast throws ClassCastException, which the
            // catch below logs, keeping the app managers' key.
            if ( !TextUtils.isEmpty( mdxAlias ) && mdxAlias.equals( alias ) )
                clientKey = ( PrivateKey )ClientCertKeyManager.getKey( mAppContext, server );
        }
        catch( Exception ex )
        {
            logger.e( TAG, "Exception caught!", ex );
        }
        return clientKey;
    }

    private String getServer( Socket socket )
    {
        String server = null;

        Method method = null;
        Class cmdSuper = null;

        // A null socket gives a null server, so the certificate lookups run with a null server.
        if ( null != socket )
        {
            Class cls = socket.getClass();
            String senderClassName = cls.getName();

            // Other socket classes skip reflection and go straight to the InetAddress fallback.
            if ( socketClassString.equals( senderClassName ) || socketClassKitkat.equals( senderClassName ) )
            {
                try
                {

                    // The host name member is declared on the superclass, so the superclass is
                    // loaded from the same package as the socket's class to find it with
                    // getDeclared lookups.
                    if ( socketClassKitkat.equals( senderClassName ) )
                    {
                        cmdSuper = Class.forName( socketSuperClassKitkat );
                    }
                    else
                    {
                        cmdSuper = Class.forName( socketSuperClassString );
                    }

                    // Below KitKat the private getPeerHostName method is called; from KitKat on
                    // the peerHostname field is read, and only for SSLSocket instances.
                    if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ) // below kitkat
                    {

                        method = cmdSuper.getDeclaredMethod( "getPeerHostName" );
                        method.setAccessible( true );
                        server = ( String )method.invoke( socket );
                    }
                    else if ( socket instanceof SSLSocket )
                    {
                        Field field = cmdSuper.getDeclaredField( "peerHostname" );
                        field.setAccessible( true );
                        server = ( String )field.get( socket );
                    }
                }
                catch( Exception ex )
                {
                    logger.e( TAG, "Exception caught!", ex );
                }
            }

            // Also reached when reflection fails or yields an empty name; InetAddress.getHostName
            // may do a reverse lookup when the socket was opened by address.
            if ( TextUtils.isEmpty( server ) && socket.getInetAddress() != null )
            {
                server = socket.getInetAddress().getHostName();

                logger.d( TAG, "Falling back to getInetAddress" );
            }
        }
        else
        {
            logger.d( TAG, "Socket is null" );
        }
        logger.d( TAG, "getServer returned:" + server );

        // An empty or null name is returned as is; this branch only logs.
        if ( TextUtils.isEmpty( server ) )
            logger.d( TAG, "Could not determine server asking cert defaulting to app cert" );

        return server;
    }
}
