/*
 * Stand-in for a type of the outside VPN app's network component host service (NCHS), written from its
 * callers in com.cisco.anyconnect.
 */
package com.cisco.android.nchs.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/** A byte-array out-parameter: the service sets the payload. */
public class ByteArrayParcel implements Parcelable {
    private byte[] mPayload;

    public ByteArrayParcel() {
    }

    public byte[] getPayload() {
        return mPayload;
    }

    public void setPayload(byte[] payload) {
        mPayload = payload;
    }

    public void readFromParcel(Parcel in) {
        mPayload = in.createByteArray();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeByteArray(mPayload);
    }

    public static final Parcelable.Creator<ByteArrayParcel> CREATOR = new Parcelable.Creator<ByteArrayParcel>() {
        @Override
        public ByteArrayParcel createFromParcel(Parcel in) {
            ByteArrayParcel p = new ByteArrayParcel();
            p.readFromParcel(in);
            return p;
        }

        @Override
        public ByteArrayParcel[] newArray(int size) {
            return new ByteArrayParcel[size];
        }
    };
}
