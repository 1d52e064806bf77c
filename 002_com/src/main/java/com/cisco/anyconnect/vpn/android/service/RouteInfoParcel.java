/*
 * Carries a RouteInfo, a network and subnet string pair, across a Parcel. Writing and reading use
 * the same two-string order, with network first.
 */
package com.cisco.anyconnect.vpn.android.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.cisco.anyconnect.vpn.jni.RouteInfo;

public class RouteInfoParcel extends RouteInfo implements Parcelable
{
    public static final Parcelable.Creator<RouteInfoParcel> CREATOR =
        new Parcelable.Creator<RouteInfoParcel>() {

            public RouteInfoParcel createFromParcel(Parcel in) {
                return new RouteInfoParcel(in);
            }

            public RouteInfoParcel[] newArray(int size) {
                return new RouteInfoParcel[size];
            }
        };

    private RouteInfoParcel(Parcel in)
    {
        readFromParcel(in);
    }

    private void readFromParcel(Parcel in)
    {
        this.network = in.readString();
        this.subnet = in.readString();
    }

    public RouteInfoParcel(RouteInfo rinfo)
    {
        // With a null source no field is copied, so the fields keep whatever values the RouteInfo
        // constructor gives them.
        if (rinfo != null) {
            this.network = rinfo.network;
            this.subnet = rinfo.subnet;
        }
    }

    /**
     * Returning 0 tells the Parcel framework that this object holds no file descriptors or other
     * special content.
     */
    public int describeContents()
    {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(this.network);
        out.writeString(this.subnet);
    }
}
