/*
 * Stand-in for a type of the outside VPN app's network component host service (NCHS), written from its
 * callers in com.cisco.anyconnect.
 */
package com.cisco.android.nchs.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/** One installed network component: the package that installed it and its state. */
public class NativeComponentInfo implements Parcelable {
    private final String mPackageName;
    private final NCHSState mState;

    public NativeComponentInfo(String packageName, NCHSState state) {
        mPackageName = packageName;
        mState = state;
    }

    public String getPackageName() {
        return mPackageName;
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
        out.writeString(mPackageName);
        out.writeString(mState.name());
    }

    public static final Parcelable.Creator<NativeComponentInfo> CREATOR = new Parcelable.Creator<NativeComponentInfo>() {
        @Override
        public NativeComponentInfo createFromParcel(Parcel in) {
            return new NativeComponentInfo(in.readString(), NCHSState.valueOf(in.readString()));
        }

        @Override
        public NativeComponentInfo[] newArray(int size) {
            return new NativeComponentInfo[size];
        }
    };
}
