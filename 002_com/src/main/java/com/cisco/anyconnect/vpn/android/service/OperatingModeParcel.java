/*
 * Wraps a single OperatingMode so it can be passed over Binder, sending it as its enum ordinal.
 */
package com.cisco.anyconnect.vpn.android.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.cisco.anyconnect.vpn.jni.OperatingMode;

public class OperatingModeParcel implements Parcelable {

	private OperatingMode mMode;
	
    public static final Parcelable.Creator<OperatingModeParcel> CREATOR = new Parcelable.Creator<OperatingModeParcel>()
    {
        @Override
        public OperatingModeParcel createFromParcel(Parcel in)
        {
            // Rebuilds the mode by indexing values() with the ordinal from writeToParcel, so both
            // sides need the same OperatingMode constant order.
            return new OperatingModeParcel(OperatingMode.values()[in.readInt()]);
        }
        
        @Override
        public OperatingModeParcel[] newArray(int size)
        {
            return new OperatingModeParcel[size];
        }
    };
    
    public OperatingModeParcel(OperatingMode mode)
    {
    	this.mMode = mode;
    }
    
    public OperatingMode getOperatingMode()
    {
    	return this.mMode;
    }

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
        out.writeInt(this.mMode.ordinal());
	}

}
