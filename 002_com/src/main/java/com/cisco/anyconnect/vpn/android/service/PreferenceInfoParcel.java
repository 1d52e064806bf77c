/*
 * Lets a PreferenceInfo, made of a heading and an array of preferences, be sent through an Android
 * Parcel. writeToParcel writes the heading, then a count, then an array in which each preference
 * is wrapped as a PreferenceParcel. The private constructor reads these back in the same order, so
 * both sides must keep that order.
 */
package com.cisco.anyconnect.vpn.android.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.cisco.anyconnect.vpn.jni.Preference;
import com.cisco.anyconnect.vpn.jni.PreferenceInfo;

public class PreferenceInfoParcel extends PreferenceInfo implements Parcelable
{
    public static final Parcelable.Creator<PreferenceInfoParcel> CREATOR =
        new Parcelable.Creator<PreferenceInfoParcel>() {

            public PreferenceInfoParcel createFromParcel(Parcel in) {
                return new PreferenceInfoParcel(in);
            }

            public PreferenceInfoParcel[] newArray(int size) {
                return new PreferenceInfoParcel[size];
            }
        };

    private PreferenceInfoParcel(Parcel in)
    {
        readFromParcel(in);
    }

    private void readFromParcel(Parcel in)
    {
        this.heading = in.readString();
        int len = in.readInt();
        this.prefs = new Preference[len];
        // The PreferenceParcel class loader lets each element be rebuilt through
        // PreferenceParcel.CREATOR.
        Object[] array = in.readArray(PreferenceParcel.class.getClassLoader());
        // Copies len elements. writeToParcel always writes a count equal to the array it writes,
        // so a written null prefs comes back as an empty array.
        for (int i=0; i < len; i++) {
            this.prefs[i] = (Preference)array[i];
        }
    }

    public PreferenceInfoParcel(PreferenceInfo pinfo)
    {
        // A null pinfo leaves heading and prefs as they were, and writeToParcel then writes the
        // null-prefs form. The array reference is shared, not copied.
        if (pinfo != null) {
            this.heading = pinfo.heading;
            this.prefs = pinfo.prefs;
        }
    }

    public int describeContents()
    {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(this.heading);

        int len = 0;

        // When prefs is null, a count of 0 is written followed by an empty array.
        if (this.prefs != null) {
            len = this.prefs.length;
            out.writeInt(len);
            PreferenceParcel[] ppArray = new PreferenceParcel[len];
            for (int i=0; i < len; i++) {
                ppArray[i] = new PreferenceParcel(this.prefs[i]);
            }
            out.writeArray(ppArray);
        }
        else {
            out.writeInt(len);
            out.writeArray(new PreferenceParcel[0]);
        }
    }
}
