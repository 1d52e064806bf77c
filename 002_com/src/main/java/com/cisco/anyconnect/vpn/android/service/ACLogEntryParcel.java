/*
 * Carries a log entry across a Parcel between processes. One constructor copies an existing entry,
 * CREATOR uses the other to rebuild an entry from a parcel, and writeToParcel is the inverse. The
 * read order in readFromParcel must match the write order exactly.
 */
package com.cisco.anyconnect.vpn.android.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.cisco.anyconnect.vpn.jni.ACLogEntry;

/**
 * Defines a class that is used to marshal an {@link ACLogEntry} instance between VPN service and UI.
 */

public class ACLogEntryParcel extends ACLogEntry implements Parcelable {

	public static final Parcelable.Creator<ACLogEntryParcel> CREATOR
		= new Parcelable.Creator<ACLogEntryParcel>() {
			public ACLogEntryParcel createFromParcel(Parcel in) {
				return new ACLogEntryParcel(in);
			}

			public ACLogEntryParcel[] newArray(int size) {
				return new ACLogEntryParcel[size];
			}
		};

	private ACLogEntryParcel(Parcel in) {
		readFromParcel(in);
	}

	private void readFromParcel(Parcel in) {
		tag = in.readString();
		// Severity travels as its ordinal, so both sides need the same enum order; an ordinal
		// outside the range throws.
		severity = Severity.values()[in.readInt()];
		time = in.readLong();
		timeMs = in.readLong();
		message = in.readString();
	}

	public ACLogEntryParcel(ACLogEntry logEntry) {
		if (logEntry != null) {
			tag = logEntry.tag;
			severity = logEntry.severity;
			time = logEntry.time;
			timeMs = logEntry.timeMs;
			message = logEntry.message;
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(tag);
		dest.writeInt(severity.ordinal());
		dest.writeLong(time);
		dest.writeLong(timeMs);
		dest.writeString(message);
	}
}
