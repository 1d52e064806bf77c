package com.pelvaro.work.deliveryservices.clientcert;

import android.os.Bundle;
import android.text.TextUtils;

import com.pelvaro.work.common.ClientCertificate;

import java.util.ArrayList;

/**
 * Contains the result of fetching a Client Certificate.
 */
public class ClientCertResult
{
    public byte[] mCertBlob;
    public ArrayList<String> mAlias;
    public String mCertificateID;
    public String mCertType;
    public char[] mPassword;
    public String mLabel;

    /**
     * Instantiates a new ClientCertResult object to encapsulate the given certificate.
     * 
     * @param clientCertificate Client certificate holding alias, contents, ID and password.
     */
    public ClientCertResult(final ClientCertificate clientCertificate)
    {
        mAlias = new ArrayList<String>();
        mAlias.add(clientCertificate.getAlias());
        mCertBlob = clientCertificate.getCertBlob();
        mCertificateID = clientCertificate.getCertificateId();
        mCertType = "Blob";
        mPassword = clientCertificate.getPassword();
    }

    /** Instantiates a new, blank ClientCertResult object. */
    public ClientCertResult()
    {
        mAlias = new ArrayList<String>();
    }

    /**
     * Creates and returns a {@link Bundle} containing the information in this ClientCertResult object.
     * 
     * @return The created {@link Bundle}.
     */
    public Bundle createCertBundle()
    {
        Bundle ret = null;
        // Returns null unless the blob, a non-empty type and the password are all set. An object
        // from the blank constructor never meets this until those fields are filled.
        if (mCertBlob != null && !TextUtils.isEmpty(mCertType) && mPassword != null) {
            ret = new Bundle();
            ret.putByteArray("CertBlob", mCertBlob);
            ret.putStringArrayList("CertAlias", mAlias);
            ret.putString("CertID", mCertificateID);
            // CertType is always written as "Blob", whatever mCertType holds.
            ret.putString("CertType", "Blob");
            ret.putCharArray("CertPassword", mPassword);

            // The password, alias and ID are stored again under lower-case-first keys, so either
            // key spelling finds them. mLabel is never included in the bundle.
            ret.putCharArray("certPassword", mPassword);
            ret.putStringArrayList("certAlias", mAlias);
            ret.putString("certID", mCertificateID);
        }
        return ret;
    }
}
