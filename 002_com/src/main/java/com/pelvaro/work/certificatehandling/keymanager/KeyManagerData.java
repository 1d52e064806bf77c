/*
 * Snapshot of a selected client certificate: its alias, private key and certificate chain. The
 * setters store the given key and array by reference, without copying. Subclasses decide how the
 * certificate is described to another component by writing extras into an Intent in
 * addIntentParams, which can fail with DeliveryServicesException.
 */
package com.pelvaro.work.certificatehandling.keymanager;

import android.content.Context;
import android.content.Intent;

import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public abstract class KeyManagerData
{
    private String m_certAlias;
    private PrivateKey m_privateKey;
    private X509Certificate[] m_certChain;

    /**
     * Lets subclasses start empty and fill the fields through the setters.
     */
    protected KeyManagerData()
    {

    }

    public KeyManagerData(String certAlias, PrivateKey privateKey, X509Certificate[] certChain)
    {
        setCertAlias(certAlias);
        setPrivateKey(privateKey);
        setCertChain(certChain);
    }

    public String getCertAlias()
    {
        return m_certAlias;
    }

    public void setCertAlias(String certAlias)
    {
        this.m_certAlias = certAlias;
    }

    public PrivateKey getPrivateKey()
    {
        return m_privateKey;
    }

    public void setPrivateKey(PrivateKey privateKey)
    {
        this.m_privateKey = privateKey;
    }

    public X509Certificate[] getCertChain()
    {
        return m_certChain;
    }

    public void setCertChain(X509Certificate[] certChain)
    {
        this.m_certChain = certChain;
    }

    abstract public void addIntentParams(Context context, Intent intent)
            throws DeliveryServicesException;

}
