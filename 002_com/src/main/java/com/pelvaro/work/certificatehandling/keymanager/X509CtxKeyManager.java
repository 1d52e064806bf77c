package com.pelvaro.work.certificatehandling.keymanager;

import android.content.Context;
import android.text.TextUtils;

import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;

/**
 * Base X509KeyManager that holds on to the selected alias together with its cached private key and certificate
 * chain, and can be duplicated to perform SSL operations with the same selection.
 */
public abstract class X509CtxKeyManager implements X509KeyManager
{
    /**
     * Intent extra key and its two values, telling the receiver whether the certificate lives in
     * the KeyChain or in a file.
     */
    public static final String CERT_TYPE                  = "CERT_TYPE";
    public static final String CERT_TYPE_KEY_CHAIN        = "CERT_TYPE_KEY_CHAIN";
    public static final String CERT_TYPE_ON_FILE_SYSTEM   = "CERT_TYPE_ON_FILE_SYSTEM";

    /**
     * These strings are the actual extra keys, so changing one changes what receivers must read;
     * CERT_UNIQUE_KEY is stored under "CERTPASSWORD".
     */
    public static final String CERT_FILE_LOCATION         = "CERTFILELOCATION";
    public static final String CERT_ALIAS                 = "CERTALIAS";
    public static final String CERT_UNIQUE_KEY            = "CERTPASSWORD";

    protected Context   m_context;

    private String      m_selectedAlias;
    private PrivateKey  m_privateKey;
    private X509Certificate[]  m_certChain;

    public X509CtxKeyManager(Context context)
    {
        m_context = context;
    }

    /**
     * The alias must be copied first: setSelectedAlias drops key and chain, and both setters
     * ignore values unless the alias is the selected one. With a null or empty alias, key and
     * chain are not copied.
     */
    protected void copyTo(X509CtxKeyManager km)
    {
        km.setSelectedAlias(m_selectedAlias);
        km.setPrivateKey(m_selectedAlias, m_privateKey);
        km.setCertChain(m_selectedAlias, m_certChain);
    }
    /**
     * Returns a copy of this KeyManager.
     *
     * @param context required Context.
     * @return a copy of this KeyManager.
     */
    public abstract X509CtxKeyManager duplicate(Context context);

    public abstract KeyManagerData getKeyManagerData();

    public abstract void refetchCertificate()
            throws DeliveryServicesException;

    /**
     * Drops selection and cache, so the next chooseClientAlias selects again.
     */
    public void clear()
    {
        m_selectedAlias = null;
        m_privateKey = null;
        m_certChain = null;
    }

    protected String getSelectedAlias()
    {
        return m_selectedAlias;
    }

    /**
     * Set selected alias and drop the cached private key and cert chain.
     *
     * @param alias the selected alias
     */
    public void setSelectedAlias(String alias)
    {
        this.m_selectedAlias = alias;
        this.m_privateKey = null;
        this.m_certChain = null;
    }

    /**
     * The cached key is returned only for the non-empty selected alias; any other alias, null
     * included, gets null so callers load it themselves.
     */
    protected PrivateKey getPrivateKeyForAlias(String alias)
    {
        PrivateKey privateKey = null;
        if (!TextUtils.isEmpty(alias) && alias.equals(m_selectedAlias))
        {
            privateKey = m_privateKey;
        }

        return privateKey;
    }

    /**
     * Set the private key for alias. Ignored unless alias is the selected alias.
     *
     * @param alias the alias the key belongs to
     * @param privateKey the private key
     */
    protected void setPrivateKey(String alias, PrivateKey privateKey)
    {
        if (!TextUtils.isEmpty(m_selectedAlias) && m_selectedAlias.equals(alias))
        {
            m_privateKey = privateKey;
        }
    }

    /**
     * Same rule as getPrivateKeyForAlias, for the cached chain.
     */
    protected X509Certificate[] getCertChainForAlias(String alias)
    {
        X509Certificate[] certChain = null;
        if (!TextUtils.isEmpty(alias) && alias.equals(m_selectedAlias))
        {
            certChain = m_certChain;
        }

        return certChain;
    }

    /**
     * Set the cert chain for alias. Ignored unless alias is the selected alias.
     *
     * @param alias the alias the chain belongs to
     * @param certChain the certificate chain
     */
    protected void setCertChain(String alias, X509Certificate[] certChain)
    {
        if (!TextUtils.isEmpty(m_selectedAlias) && m_selectedAlias.equals(alias))
        {
            m_certChain = certChain;
        }
    }
}
