/*
 * Copies a ProtocolInfo into a Parcel and back: four strings for state, protocol, cipher and
 * compression, plus an active flag. readFromParcel mirrors writeToParcel field for field, so a
 * field added to one must be added to the other at the same position.
 */
package com.cisco.anyconnect.vpn.android.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.cisco.anyconnect.vpn.jni.ProtocolInfo;

public class ProtocolInfoParcel extends ProtocolInfo implements Parcelable
{
    public static final Parcelable.Creator<ProtocolInfoParcel> CREATOR =
        new Parcelable.Creator<ProtocolInfoParcel>() {

            public ProtocolInfoParcel createFromParcel(Parcel in) {
                return new ProtocolInfoParcel(in);
            }

            public ProtocolInfoParcel[] newArray(int size) {
                return new ProtocolInfoParcel[size];
            }
        };

    private ProtocolInfoParcel(Parcel in)
    {
        readFromParcel(in);
    }

    private void readFromParcel(Parcel in)
    {
        this.state = in.readString();
        this.protocol = in.readString();
        this.cipher = in.readString();
        this.compression = in.readString();
        // The flag travels as an int: true is written as 1 and reads back true, and false is
        // written as 0 and reads back false.
        this.isActive = in.readInt()==1;
    }

    public ProtocolInfoParcel(ProtocolInfo pinfo)
    {
        if (pinfo != null) {
            this.state = pinfo.state;
            this.protocol = pinfo.protocol;
            this.cipher = pinfo.cipher;
            this.compression = pinfo.compression;
            this.isActive = pinfo.isActive;
        }
    }

    public int describeContents()
    {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(this.state);
        out.writeString(this.protocol);
        out.writeString(this.cipher);
        out.writeString(this.compression);
        out.writeInt(this.isActive?1:0);
    }
}
