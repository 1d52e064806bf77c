/*
 * Carries the outcome of a service record validation: which server passed, and why the check
 * passed or failed. Both fields are public and set directly by the validation task. For
 * parcelling, each enum is written as its ordinal, the server first and then the result, and the
 * private constructor reads them back in that same order.
 */
package com.pelvaro.work.deliveryservices.discoveryservice.asynctasks.results;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Represents the result of a service record validation.
 */
public class ServiceRecordValidationResult implements Parcelable {

    /**
     * Parcels store these constants by ordinal, so reordering or inserting values changes what an
     * already written parcel reads back as.
     */
    public enum ValidationResult {
        ValidationSucceeded,
        ValidationFailedUntrustedCert,
        ValidationFailedNotHttps,
        ValidationFailedIoException,
        ValidationFailedOther,
        ValidationFailedNoDiscoveryDocument
    }
    
    public enum ValidatedServer {
        ValidatedDefaultGateway,
        ValidatedStore,
        ValidatedNeither
    }
    
    /**
     * Starts as a failure with no validated server. The validation task relies on
     * ValidationFailedOther here: a store with no gateway leaves it unchanged and so goes straight
     * on to the store URL check.
     */
    public ServiceRecordValidationResult() {
        validationResult = ValidationResult.ValidationFailedOther;
        validatedServer = ValidatedServer.ValidatedNeither;
    }
    
    /**
     * An ordinal outside an enum's range throws ArrayIndexOutOfBoundsException here.
     */
    private ServiceRecordValidationResult(Parcel in) {
        validatedServer = ValidatedServer.values()[in.readInt()];
        validationResult = ValidationResult.values()[in.readInt()];
    }
    
    public ValidationResult validationResult;
    
    public ValidatedServer validatedServer;

    /*
     *************************************************************************
     * SYSTEM OVERRIDES / Implements Parcelable
     *************************************************************************
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(validatedServer.ordinal());
        dest.writeInt(validationResult.ordinal());
    }

    public static final Parcelable.Creator<ServiceRecordValidationResult> CREATOR = new
            Parcelable.Creator<ServiceRecordValidationResult>() {
        public ServiceRecordValidationResult createFromParcel(Parcel in) {
            return new ServiceRecordValidationResult(in);
        }

        public ServiceRecordValidationResult[] newArray(int size) {
            return new ServiceRecordValidationResult[size];
        }
    };
}
