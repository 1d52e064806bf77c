/*
 * Client-only X509KeyManager that takes the AG user certificate from TellelinHelper instead of
 * prompting. chooseClientAlias adopts that certificate's alias and remembers its id. getPrivateKey
 * and getCertificateChain read the key and chain from the same helper and cache them through the
 * base class when the alias matches the selection. refetchCertificate clears this state and asks
 * the helper to revoke the remembered certificate and fetch a new one.
 */
package com.pelvaro.work.certificatehandling.keymanager;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.pelvaro.work.common.ClientCertificate;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.common.TellelinHelper;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * Key manager that takes the AG user certificate from TellelinHelper instead of prompting the
 * user.
 */
public class X509MDMKeyManager extends X509CtxKeyManager
{
    private static final Logger logger = Logger.getLogger(X509MDMKeyManager.class.getSimpleName());
    /**
     * Id of the certificate picked in chooseClientAlias, which refetchCertificate names for
     * revocation; it is null until a pick succeeds and again after a completed refetch.
     */
    private String certificateId = null;

    public X509MDMKeyManager(Context context)
    {
        super(context);
    }

    @Override
    public X509CtxKeyManager duplicate(Context context)
    {
        X509MDMKeyManager wrapper = new X509MDMKeyManager(context);
        copyTo(wrapper);

        return wrapper;
    }

    @Override
    public String chooseClientAlias(String[] strings, Principal[] principals, Socket socket)
    {
        // A selection is made only while none exists and AG client certificates are enabled;
        // otherwise the current alias, possibly null, is returned unchanged.
        if (TextUtils.isEmpty(getSelectedAlias()) && WorkUtils.isAGClientCertEnabled(m_context))
        {
            try
            {
                ClientCertificate agUserCertificate = TellelinHelper.getAGUserCertificate(m_context);
                if (agUserCertificate != null)
                {
                    setSelectedAlias(agUserCertificate.getAlias());
                    certificateId = agUserCertificate.getCertificateId();
                }
            }
            catch (DeliveryServicesException e)
            {
                e.printStackTrace();
            }
        }
        return getSelectedAlias();
    }

    /**
     * Not supported; this key manager only provides the AG client certificate.
     */
    @Override
    public String chooseServerAlias(String s, Principal[] principals, Socket socket)
    {
        throw new UnsupportedOperationException("chooseServerAlias not implemented");
    }

    @Override
    public X509Certificate[] getCertificateChain(String certificateAlias)
    {
        X509Certificate[] certificateChain = getCertChainForAlias(certificateAlias);
        // The helper's current certificate is used whatever alias was asked for; e.g. with
        // selected alias "a", a call for "b" returns the AG chain without caching it, since
        // setCertChain ignores other aliases.
        if (certificateChain == null)
        {
            try
            {
                ClientCertificate agUserCertificate = TellelinHelper.getAGUserCertificate(m_context);
                if (agUserCertificate != null)
                {
                    certificateChain = agUserCertificate.getCertificateChain();
                }
                else
                {
                    certificateChain = null;
                }
                // When there is no AG certificate, null is cached, which the next call treats as
                // nothing cached and so fetches again.
                setCertChain(certificateAlias, certificateChain);
            }
            catch (DeliveryServicesException e)
            {
                e.printStackTrace();
            }
        }
        return certificateChain;
    }

    @Override
    public String[] getClientAliases(String strings, Principal[] principals)
    {
        // Runs the selection first so that the list is filled even if no handshake has called
        // chooseClientAlias; this class's chooseClientAlias ignores its arguments.
        chooseClientAlias(null, null, null);
        String selectedAlias = getSelectedAlias();
        String[] clientAliases = null;
        if (!TextUtils.isEmpty(selectedAlias))
        {
            clientAliases = new String[]{selectedAlias};
        }
        return clientAliases;
    }

    /**
     * Not supported; this key manager only provides the AG client certificate.
     */
    @Override
    public String[] getServerAliases(String s, Principal[] principals)
    {
        throw new UnsupportedOperationException("getServerAliases not implemented");
    }

    @Override
    public PrivateKey getPrivateKey(String certificateAlias)
    {
        PrivateKey privateKey = getPrivateKeyForAlias(certificateAlias);
        if (privateKey == null)
        {
            try
            {
                ClientCertificate agUserCertificate = TellelinHelper.getAGUserCertificate(m_context);
                if (agUserCertificate != null)
                {
                    privateKey = agUserCertificate.getPrivateKey();
                }
                else
                {
                    privateKey = null;
                }
                // Same caching rule as for the chain: the key is kept only when certificateAlias
                // is the selected alias.
                setPrivateKey(certificateAlias, privateKey);
            }
            catch (DeliveryServicesException e)
            {
                e.printStackTrace();
            }
        }
        return privateKey;
    }

    @Override
    public void refetchCertificate() throws DeliveryServicesException
    {
        // Clearing first means that a failing revoke still leaves no cached alias, key or chain;
        // certificateId is kept because the reset below is skipped when the helper throws.
        clear();
        logger.d("Revoking and fetching new cert with cert id " + certificateId);
        TellelinHelper.revokeAndFetchNewAGClientCert(m_context, certificateId);
        certificateId = null;
    }

    @Override
    public KeyManagerData getKeyManagerData()
    {
        String certAlias = getSelectedAlias();
        return new X509MDMKeyManagerData(certAlias, getPrivateKeyForAlias(certAlias),
                                         getCertChainForAlias(certAlias));
    }

    /**
     * KeyManagerData for the AG client certificate fetched from MDM, passed on as a file with its password.
     */
    public class X509MDMKeyManagerData extends KeyManagerData
    {
        public X509MDMKeyManagerData(String certAlias, PrivateKey privateKey,
                                     X509Certificate[] certChain)
        {
            super(certAlias, privateKey, certChain);
        }

        public void addIntentParams(Context context, Intent intent) throws DeliveryServicesException
        {
            // Looks up the AG certificate again instead of using this snapshot's fields, so the
            // extras describe the helper's current certificate; when none exists, it fails as a
            // user cancellation.
            ClientCertificate agCertificate = TellelinHelper.getAGUserCertificate(m_context);
            if (agCertificate == null)
            {
                throw new DeliveryServicesException(AsyncTaskStatus.StatusUserCancelled);
            }

            // The certificate is passed as a file location with its alias and password, not as a
            // KeyChain alias.
            intent.putExtra(CERT_TYPE, CERT_TYPE_ON_FILE_SYSTEM);
            intent.putExtra(CERT_ALIAS, agCertificate.getAlias());
            intent.putExtra(CERT_FILE_LOCATION, agCertificate.getFilePath());
            intent.putExtra(CERT_UNIQUE_KEY, agCertificate.getPassword());
        }
    }
}
