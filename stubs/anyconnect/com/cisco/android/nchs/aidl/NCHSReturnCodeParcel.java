/*
 * Stand-in for a type of the outside VPN app's network component host service (NCHS), written from its
 * callers in com.cisco.anyconnect.
 */
package com.cisco.android.nchs.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/** An NCHSReturnCode across the binder (as its name). */
public class NCHSReturnCodeParcel implements Parcelable {
    private final NCHSReturnCode mCode;

    public NCHSReturnCodeParcel(NCHSReturnCode code) {
        mCode = code;
    }

    public NCHSReturnCode getCode() {
        return mCode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mCode.name());
    }

    public static final Parcelable.Creator<NCHSReturnCodeParcel> CREATOR = new Parcelable.Creator<NCHSReturnCodeParcel>() {
        @Override
        public NCHSReturnCodeParcel createFromParcel(Parcel in) {
            return new NCHSReturnCodeParcel(NCHSReturnCode.valueOf(in.readString()));
        }

        @Override
        public NCHSReturnCodeParcel[] newArray(int size) {
            return new NCHSReturnCodeParcel[size];
        }
    };
}
