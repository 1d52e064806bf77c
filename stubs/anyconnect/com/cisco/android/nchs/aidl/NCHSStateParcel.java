/*
 * Stand-in for a type of the outside VPN app's network component host service (NCHS), written from its
 * callers in com.cisco.anyconnect.
 */
package com.cisco.android.nchs.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/** An NCHSState across the binder (as its name). */
public class NCHSStateParcel implements Parcelable {
    private final NCHSState mState;

    public NCHSStateParcel(NCHSState state) {
        mState = state;
    }

    public NCHSState getState() {
        return mState;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mState.name());
    }

    public static final Parcelable.Creator<NCHSStateParcel> CREATOR = new Parcelable.Creator<NCHSStateParcel>() {
        @Override
        public NCHSStateParcel createFromParcel(Parcel in) {
            return new NCHSStateParcel(NCHSState.valueOf(in.readString()));
        }

        @Override
        public NCHSStateParcel[] newArray(int size) {
            return new NCHSStateParcel[size];
        }
    };
}
