package com.cisco.anyconnect.vpn.android.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What the service is doing about the connection besides the VPN state itself: nothing, starting up,
 * connecting or disconnecting. It crosses binders (and the connect-in-progress broadcast) as its
 * name.
 */
public enum ConnectProgressState implements Parcelable
{
    NoAction,
    Initializing,
    Connecting,
    Disconnecting;

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(name());
    }

    public static final Parcelable.Creator<ConnectProgressState> CREATOR = new Parcelable.Creator<ConnectProgressState>()
    {
        @Override
        public ConnectProgressState createFromParcel(Parcel in)
        {
            return ConnectProgressState.valueOf(in.readString());
        }

        @Override
        public ConnectProgressState[] newArray(int size)
        {
            return new ConnectProgressState[size];
        }
    };
}
