/*
 * Stand-in for a type of the outside VPN app's network component host service (NCHS), written from its
 * callers in com.cisco.anyconnect.
 */
package com.cisco.android.nchs.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/** A text out-parameter: the service fills the StringBuilder. */
public class StringBuilderParcel implements Parcelable {
    private final StringBuilder mBuilder = new StringBuilder();

    public StringBuilderParcel() {
    }

    public StringBuilder getStringBuilder() {
        return mBuilder;
    }

    public void readFromParcel(Parcel in) {
        mBuilder.setLength(0);
        mBuilder.append(in.readString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mBuilder.toString());
    }

    public static final Parcelable.Creator<StringBuilderParcel> CREATOR = new Parcelable.Creator<StringBuilderParcel>() {
        @Override
        public StringBuilderParcel createFromParcel(Parcel in) {
            StringBuilderParcel p = new StringBuilderParcel();
            p.readFromParcel(in);
            return p;
        }

        @Override
        public StringBuilderParcel[] newArray(int size) {
            return new StringBuilderParcel[size];
        }
    };
}
