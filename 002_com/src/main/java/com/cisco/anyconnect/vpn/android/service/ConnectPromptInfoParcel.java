/*
 * Carries connection prompt data across a Parcel between the VPN service and UI. The copy
 * constructor takes fields from an existing prompt, writeToParcel flattens them, and CREATOR
 * rebuilds an instance through readFromParcel. Prompt entries are written as PromptEntryParcel
 * objects preceded by their count, and the read order must mirror the write order field by field.
 */
package com.cisco.anyconnect.vpn.android.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.cisco.anyconnect.vpn.jni.ConnectPromptInfo;
import com.cisco.anyconnect.vpn.jni.PromptEntry;

/**
 * Defines a class that is used to marshal an {@link ConnectPromptInfo} instance between VPN service and UI.
 */

public class ConnectPromptInfoParcel extends ConnectPromptInfo implements Parcelable {

	public static final Parcelable.Creator<ConnectPromptInfoParcel> CREATOR
		= new Parcelable.Creator<ConnectPromptInfoParcel>() {
			public ConnectPromptInfoParcel createFromParcel(Parcel in) {
				return new ConnectPromptInfoParcel(in);
			}

			public ConnectPromptInfoParcel[] newArray(int size) {
				return new ConnectPromptInfoParcel[size];
			}
		};

	private ConnectPromptInfoParcel(Parcel in) {
		readFromParcel(in);
	}

	private void readFromParcel(Parcel in) {
		// The prompt type travels as its enum ordinal, so both sides need the same
		// ConnectPromptType order.
		type = ConnectPromptType.values()[in.readInt()];
		message = in.readString();
		submitButtonName = in.readString();
		cancelButtonLabel = in.readString();
		neutralButtonName = in.readString();
		neutralButtonLabel = in.readString();
		// Booleans are written as 1 or 0; any other value reads back as false.
		hasEnrollmentCA = (1 == in.readInt());
		useEnrollmentCA = (1 == in.readInt());
		isCancelled = (1 == in.readInt());

		int numEntries = in.readInt();
		
		entries = new PromptEntry[numEntries]; // in case there are no entries or null was explicitly provided
		
		// A count of zero, also written when entries is null, means no array follows, so entries
		// stays an empty array rather than null.
		if (numEntries > 0) {
			// Uses the PromptEntryParcel class loader so the parcelled entries can be
			// instantiated; each element is a PromptEntryParcel and is stored as a PromptEntry.
			Object[] inputArray = in.readArray(PromptEntryParcel.class.getClassLoader());
			entries = new PromptEntry[numEntries];
			for (int i = 0; i < numEntries; i++) {
				entries[i] = (PromptEntry) inputArray[i];
			}
		}
	}

	public ConnectPromptInfoParcel(ConnectPromptInfo promptInfo) {
		if (promptInfo != null) {
			type = promptInfo.type;
			message = promptInfo.message;
			hasEnrollmentCA = promptInfo.hasEnrollmentCA;
			useEnrollmentCA = promptInfo.useEnrollmentCA;
			entries = promptInfo.entries;
			submitButtonName = promptInfo.submitButtonName;
			neutralButtonName = promptInfo.neutralButtonName;
			cancelButtonLabel = promptInfo.cancelButtonLabel;
			neutralButtonLabel = promptInfo.neutralButtonLabel;
			isCancelled = promptInfo.isCancelled;
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(type.ordinal());
		dest.writeString(message);
		dest.writeString(submitButtonName);
		dest.writeString(cancelButtonLabel);
		dest.writeString(neutralButtonName);
		dest.writeString(neutralButtonLabel);
		dest.writeInt(hasEnrollmentCA ? 1 : 0);
		dest.writeInt(useEnrollmentCA ? 1 : 0);
		dest.writeInt(isCancelled ? 1 : 0);
		if (entries != null) {
			int size = entries.length;
			dest.writeInt(size);
			PromptEntryParcel[] output = new PromptEntryParcel[size];
			for (int i = 0; i < size; i++) {
				output[i] = new PromptEntryParcel(entries[i]);
			}
			dest.writeArray(output);
		} else {
			dest.writeInt(0);
		}
	}
}
