/*
 * Stand-in for a type of the outside VPN app's network component host service (NCHS), written from its
 * callers in com.cisco.anyconnect.
 */
package com.cisco.android.nchs.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/** A server's certificate chain as DER bytes, leaf first. */
public class CertificateChain implements Parcelable {
    private final List<byte[]> mDerEncodedCerts = new ArrayList<byte[]>();

    public CertificateChain() {
    }

    public List<byte[]> getDerEncodedCerts() {
        return mDerEncodedCerts;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(mDerEncodedCerts.size());
        for (byte[] der : mDerEncodedCerts) {
            out.writeByteArray(der);
        }
    }

    public static final Parcelable.Creator<CertificateChain> CREATOR = new Parcelable.Creator<CertificateChain>() {
        @Override
        public CertificateChain createFromParcel(Parcel in) {
            CertificateChain chain = new CertificateChain();
            for (int n = in.readInt(); n > 0; n--) {
                chain.mDerEncodedCerts.add(in.createByteArray());
            }
            return chain;
        }

        @Override
        public CertificateChain[] newArray(int size) {
            return new CertificateChain[size];
        }
    };
}
