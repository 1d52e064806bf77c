/*
 * Lets a Preference tree be sent through a Parcel. Each node writes its id's enum ordinal, then
 * its prompt entry wrapped as a PromptEntryParcel, then a child count and an array of
 * PreferenceParcel children. Each child writes itself the same way, so a whole tree is written
 * depth first. The private constructor reads the fields back in that same order.
 */
package com.cisco.anyconnect.vpn.android.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.cisco.anyconnect.vpn.jni.Preference;

public class PreferenceParcel extends Preference implements Parcelable
{
    public static final Parcelable.Creator<PreferenceParcel> CREATOR =
        new Parcelable.Creator<PreferenceParcel>() {

            public PreferenceParcel createFromParcel(Parcel in) {
                return new PreferenceParcel(in);
            }

            public PreferenceParcel[] newArray(int size) {
                return new PreferenceParcel[size];
            }
        };

    private PreferenceParcel(Parcel in)
    {
        readFromParcel(in);
    }

    private void readFromParcel(Parcel in)
    {
        // Maps the ordinal back through values(): an ordinal of 2 becomes values()[2]. Both
        // processes must therefore declare the enum constants in the same order.
        this.id = Preference.PreferenceId.values()[in.readInt()];
        this.promptEntry = (PromptEntryParcel) in.readParcelable(PromptEntryParcel.class.getClassLoader());
        int len = in.readInt();
        this.children = new Preference[len];
        Object[] array = in.readArray(PreferenceParcel.class.getClassLoader());
        for (int i=0; i < len; i++) {
            this.children[i] = (PreferenceParcel)array[i];
        }
    }

    public PreferenceParcel(Preference pref)
    {
        if (pref != null) {
            this.id = pref.id;
            this.promptEntry = pref.promptEntry;
            this.children = pref.children;
        }
    }

    public int describeContents()
    {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags)
    {
        out.writeInt(this.id.ordinal());
        // The flag marks the written object as a return value.
        out.writeParcelable(new PromptEntryParcel(this.promptEntry),
                            Parcelable.PARCELABLE_WRITE_RETURN_VALUE);

        if (this.children != null) {
            int len = this.children.length;
            out.writeInt(len);
            PreferenceParcel[] epArray = new PreferenceParcel[len];
            for (int i=0; i < len; i++) {
                // Wrapping each child makes the array write call each child's writeToParcel, which
                // in turn writes that child's own children.
                epArray[i] = new PreferenceParcel(this.children[i]);
            }
            out.writeArray(epArray);
        }
        else {
            // Null children are written as a zero count, so the reader rebuilds them as an empty
            // array, not as null.
            out.writeInt(0);
            out.writeArray(new PreferenceParcel[0]);
        }
    }
}
