package com.cisco.anyconnect.vpn.android.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.cisco.anyconnect.vpn.jni.VPNState;

/**
 * The VPN state and the text that describes it, as the service tells its info listeners and puts in
 * its state broadcast. The state crosses binders as its name.
 */
public class StateInfo implements Parcelable
{
    private final VPNState mState;
    private final String mStateString;

    public StateInfo(VPNState state, String stateString)
    {
        mState = state;
        mStateString = stateString;
    }

    public VPNState getState()
    {
        return mState;
    }

    public String getStateString()
    {
        return mStateString;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(mState == null ? null : mState.name());
        out.writeString(mStateString);
    }

    public static final Parcelable.Creator<StateInfo> CREATOR = new Parcelable.Creator<StateInfo>()
    {
        @Override
        public StateInfo createFromParcel(Parcel in)
        {
            String state = in.readString();
            return new StateInfo(state == null ? null : VPNState.valueOf(state), in.readString());
        }

        @Override
        public StateInfo[] newArray(int size)
        {
            return new StateInfo[size];
        }
    };
}
