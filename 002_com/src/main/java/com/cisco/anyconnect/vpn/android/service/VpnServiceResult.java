package com.cisco.anyconnect.vpn.android.service;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public enum VpnServiceResult implements Parcelable {


    // service success
    SUCCESS,

    // generic operation failure
    OPERATION_FAILED,

    INITIALIZATION_FAILED,
    
    CERT_IMPORT_INVALID_STATE,
    
    // a cert import operation is currently in progress
    CERT_IMPORT_IN_PROGRESS,
    
    // an operation is currently in progress
    OPERATION_IN_PROGRESS,
    
    // fips mode setting does not match device state
    CONNECT_FIPS_MISMATCH,
    
    // connect attempt internally failed 
    CONNECT_FAILED,
    
    //attempted operation is restricted on MDM controlled connections 
    MDM_CONTROLLED_CONNECTION;
   
    /**
     * The constant's name and its extras are read back, and valueOf throws IllegalArgumentException for an
     * unknown name.
     */
    public static final Parcelable.Creator<VpnServiceResult> CREATOR = new Creator<VpnServiceResult>() {

        @Override
        public VpnServiceResult createFromParcel(Parcel source) {
            VpnServiceResult result = VpnServiceResult.valueOf(source.readString());
            result.mExtras = source.readBundle(VpnServiceResult.class.getClassLoader());
            return result;
        }

        @Override
        public VpnServiceResult[] newArray(int size) {
            return new VpnServiceResult[size];
        }
    };
    
    /**
     * Enum constants are single instances, so every holder of the same result shares this bundle.
     */
    private Bundle mExtras = new Bundle();
    public static final String EXTRA_CERTIFICATE_HASH = "certHash";
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The name is written before the bundle, and readers must keep that order.
        dest.writeString(this.name());
        dest.writeBundle(mExtras);
    }

    public Bundle getExtras(){
        return mExtras;
    }
}
