/*
 * Moves a PromptEntry across a Parcel: one labelled input with its type, flags and optional lists
 * of choices. writeToParcel and readFromParcel use one fixed field order: three strings, the type
 * ordinal, three flags as ints, then each of the two string arrays as a length followed by its
 * items.
 */
package com.cisco.anyconnect.vpn.android.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.cisco.anyconnect.vpn.jni.PromptEntry;

public class PromptEntryParcel extends PromptEntry implements Parcelable
{

    /**
     * The creator is typed to the PromptEntry base class, but createFromParcel builds a
     * PromptEntryParcel.
     */
    public static final Parcelable.Creator<PromptEntry> CREATOR =
            new Parcelable.Creator<PromptEntry>() {

                public PromptEntryParcel createFromParcel(Parcel in) {
                    return new PromptEntryParcel(in);
                }

                public PromptEntry[] newArray(int size) {
                    return new PromptEntry[size];
                }
            };

    private PromptEntryParcel(Parcel in)
    {
        readFromParcel(in);
    }

    private void readFromParcel(Parcel in)
    {
        this.label = in.readString();
        this.name = in.readString();
        this.value = in.readString();
        // The type is read back by ordinal, so the PromptType constants must keep the same order
        // on both sides.
        this.type = PromptType.values()[in.readInt()];
        // Flags arrive as ints: exactly 1 means true, and any other value means false.
        this.isEntryGroup = in.readInt()==1;
        this.isEnabled = in.readInt()==1;
        this.isVisible = in.readInt()==1;

        int len = in.readInt();
        if (len >= 0) {
            this.comboValues = new String[len];
            for (int i=0; i < len; i++) {
                this.comboValues[i] = in.readString();
            }
        }

        len = in.readInt();
        if (len >= 0) {
            this.comboKeys = new String[len];
            for (int i=0; i < len; i++) {
                this.comboKeys[i] = in.readString();
            }
        }
    }

    public PromptEntryParcel(PromptEntry entry)
    {
        if (entry != null) {
            this.label = entry.label;
            this.name = entry.name;
            this.value = entry.value;
            this.type = entry.type;
            this.isEntryGroup = entry.isEntryGroup;
            this.isEnabled = entry.isEnabled;
            this.isVisible = entry.isVisible;

            // Both arrays are shared with the source entry rather than copied.
            this.comboValues = entry.comboValues;
            this.comboKeys = entry.comboKeys;
        }
    }

    public int describeContents()
    {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(this.label);
        out.writeString(this.name);
        out.writeString(this.value);
        out.writeInt(this.type.ordinal());
        out.writeInt(this.isEntryGroup?1:0);
        out.writeInt(this.isEnabled?1:0);
        out.writeInt(this.isVisible?1:0);

        // A null array is written as length 0, so the reader rebuilds it as an empty array, not as
        // null.
        if (this.comboValues == null) {
            out.writeInt(0);
        }
        else {
            out.writeInt(this.comboValues.length);
            for (String comboVal : this.comboValues) {
                out.writeString(comboVal);
            }
        }

        if (this.comboKeys == null) {
            out.writeInt(0);
        }
        else {
            out.writeInt(this.comboKeys.length);
            for (String comboKey : this.comboKeys) {
                out.writeString(comboKey);
            }
        }
    }
}
