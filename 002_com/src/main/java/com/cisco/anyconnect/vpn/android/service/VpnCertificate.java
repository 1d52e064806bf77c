package com.cisco.anyconnect.vpn.android.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.cisco.anyconnect.common.X509NameParser;
import com.cisco.anyconnect.vpn.android.util.AppLog;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * A client certificate that the native client offers (ClientCertificateCB), given as its DER bytes. A
 * connection names the certificate to authenticate with by its hash (hex SHA-1 of the DER bytes).
 */
public class VpnCertificate implements Parcelable
{
    private static final String ENTITY_NAME = "VpnCertificate";

    private final byte[] mDer;
    private X509Certificate mCert;

    public VpnCertificate(byte[] der)
    {
        mDer = der;
        try
        {
            mCert = (X509Certificate) CertificateFactory.getInstance("X509")
                    .generateCertificate(new ByteArrayInputStream(der));
        }
        catch (Exception e)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "certificate does not parse: " + e);
            mCert = null;
        }
    }

    public byte[] GetDer()
    {
        return mDer;
    }

    /**
     * SHA-1 of the DER bytes, the form a connection keeps (VpnConnection.SetCertHash).
     */
    public byte[] GetHash()
    {
        try
        {
            return MessageDigest.getInstance("SHA1").digest(mDer);
        }
        catch (Exception e)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "no SHA-1: " + e);
            return null;
        }
    }

    /**
     * The subject's common name (or the short name X509NameParser gives), null when the bytes don't
     * parse.
     */
    public String getCommonName()
    {
        return mCert == null ? null : new X509NameParser(mCert.getSubjectDN()).getShortName();
    }

    /**
     * True while today lies in the certificate's validity period.
     */
    public boolean isValid()
    {
        if (mCert == null)
        {
            return false;
        }
        try
        {
            mCert.checkValidity(new Date());
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeByteArray(mDer);
    }

    public static final Parcelable.Creator<VpnCertificate> CREATOR = new Parcelable.Creator<VpnCertificate>()
    {
        @Override
        public VpnCertificate createFromParcel(Parcel in)
        {
            return new VpnCertificate(in.createByteArray());
        }

        @Override
        public VpnCertificate[] newArray(int size)
        {
            return new VpnCertificate[size];
        }
    };
}
