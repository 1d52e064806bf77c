/*
 * Supplies TLS client credentials from the Android KeyChain, on top of the per-alias storage of
 * X509CtxKeyManager. chooseClientAlias prompts the user through KeyChainCertificateSelector and
 * keeps the chosen alias. getCertificateChain and getPrivateKey then load the chain and key for an
 * alias from KeyChain when nothing is cached and store them through the base class, so later calls
 * reuse them. Server-side methods throw, and getKeyManagerData packages the current alias, key and
 * chain so they can be passed on through an Intent.
 */
package com.pelvaro.work.certificatehandling.keymanager;

import android.content.Context;
import android.content.Intent;
import android.security.KeyChain;
import android.security.KeyChainException;
import android.text.TextUtils;

import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;

import java.net.InetAddress;
import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * KeyManager backed by the Android KeyChain; the user is prompted to choose the client certificate.
 */
public class X509KeyChainKeyManager extends X509CtxKeyManager
{
    /**
     * Each manager gets its own selector, and a duplicate builds a new one through this
     * initializer instead of sharing it.
     */
    protected KeyChainCertificateSelector m_userCertificateSelector = new KeyChainCertificateSelector();

    public X509KeyChainKeyManager(Context context)
    {
        super(context);
    }

    @Override
    public X509CtxKeyManager duplicate(Context context)
    {
        X509KeyChainKeyManager wrapper = new X509KeyChainKeyManager(context);
        copyTo(wrapper);

        return wrapper;
    }

    @Override
    public String chooseClientAlias(final String[] keyTypes, final Principal[] issuers, final Socket socket)
    {
        // Double-checked locking. The unsynchronized test skips the lock once an alias is stored,
        // and the re-check inside the lock stops a thread that waited on the lock from prompting
        // the user a second time.
        if (TextUtils.isEmpty(getSelectedAlias()))
        {
            synchronized (X509KeyChainKeyManager.this)
            {
                if (!TextUtils.isEmpty(getSelectedAlias()))
                {
                    return getSelectedAlias();
                }
                // The socket may be null; host and port then stay unknown for the prompt.
                String host = null;
                // Host and port are only set together, so -1 goes with a null host when the socket
                // or its address is absent.
                int port = -1;
                try
                {
                    if (socket != null)
                    {
                        InetAddress address = socket.getInetAddress();
                        if (address != null)
                        {
                            // getHostName may perform a reverse lookup if the socket was opened by
                            // address.
                            host = address.getHostName();
                            port = socket.getPort();
                        }
                    }
                    String selectedAlias = m_userCertificateSelector.promptForUserCertificateSelection(keyTypes,
                                                                                                       issuers,
                                                                                                       host,
                                                                                                       port);
                    // A null result from a cancelled prompt is stored as well, and since it counts
                    // as empty, the next call prompts again.
                    setSelectedAlias(selectedAlias);
                }
                catch(DeliveryServicesException e)
                {
                    // A failed prompt is only printed, and the method then returns whatever alias
                    // is stored, possibly null.
                    e.printStackTrace();
                }
            }
        }

        return getSelectedAlias();
    }

    /**
     * Only the client role is supported, so asking for a server alias fails with an exception.
     */
    @Override
    public String chooseServerAlias(String s, Principal[] principals, Socket socket)
    {
        throw new UnsupportedOperationException("chooseServerAlias not implemented");
    }

    @Override
    public X509Certificate[] getCertificateChain(String certificateAlias)
    {
        X509Certificate[] certChain = getCertChainForAlias(certificateAlias);
        try
        {
            // KeyChain is consulted only when nothing is cached for this alias, and a null or
            // empty alias skips it. The KeyChain call blocks, so it must not run on the main
            // thread.
            if (certChain == null && !TextUtils.isEmpty(certificateAlias))
            {
                certChain = KeyChain.getCertificateChain(m_context, certificateAlias);
                // Stores the fetched chain under its alias so later handshakes skip KeyChain.
                setCertChain(certificateAlias, certChain);
            }
        }
        catch (KeyChainException e)
        {
            e.printStackTrace();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
            // Catching InterruptedException clears the thread's interrupt flag, so it is set again
            // for callers further up. certChain was never assigned, so null is returned.
            Thread.currentThread().interrupt();
        }
        return certChain;
    }

    @Override
    public String[] getClientAliases(String s, Principal[] principals)
    {
        String[] clientAliases = null;
        // Reports only the alias already chosen by chooseClientAlias, and returns null rather than
        // an empty array when none is chosen.
        if (!TextUtils.isEmpty(getSelectedAlias()))
        {
            clientAliases = new String[]{getSelectedAlias()};
        }

        return clientAliases;
    }

    @Override
    public String[] getServerAliases(String s, Principal[] principals)
    {
        throw new UnsupportedOperationException("getServerAliases not implemented");
    }

    @Override
    public PrivateKey getPrivateKey(String certificateAlias)
    {
        PrivateKey privateKey = getPrivateKeyForAlias(certificateAlias);
        try
        {
            // Same cache-then-KeyChain lookup as getCertificateChain, here for the private key.
            if (privateKey == null && !TextUtils.isEmpty(certificateAlias))
            {
                privateKey = KeyChain.getPrivateKey(m_context, certificateAlias);
                setPrivateKey(certificateAlias, privateKey);
            }
        }
        catch (KeyChainException e)
        {
            e.printStackTrace();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
            // Restores the interrupt flag, and null is returned because privateKey was never
            // assigned.
            Thread.currentThread().interrupt();
        }
        return privateKey;
    }

    @Override
    public void refetchCertificate()
    {
        clear();
    }

    @Override
    public KeyManagerData getKeyManagerData()
    {
        // Reads only cached values. If getPrivateKey or getCertificateChain has not yet run for
        // this alias, the key or chain passed on may be null.
        String certAlias = getSelectedAlias();
        return new X509KeyChainKeyManagerData(certAlias,
                                              getPrivateKeyForAlias(certAlias),
                                              getCertChainForAlias(certAlias));
    }

    /**
     * Inner, non-static class, so each instance holds a reference to its enclosing manager.
     */
    public class X509KeyChainKeyManagerData extends KeyManagerData
    {
        public X509KeyChainKeyManagerData(String certAlias,
                                          PrivateKey privateKey,
                                          X509Certificate[] certChain)
        {
            super(certAlias, privateKey, certChain);
        }

        public void addIntentParams(Context context, Intent intent) throws DeliveryServicesException
        {
            // Only the type marker and the alias are written, and the private key and chain held
            // by this object are not put into the Intent.
            intent.putExtra(CERT_TYPE, CERT_TYPE_KEY_CHAIN);
            intent.putExtra(CERT_ALIAS, getCertAlias());
        }
    }
}
