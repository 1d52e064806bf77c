/*
 * Carries the outcome of a call across a Binder parcel: the sender builds it with a code and a
 * message, Android flattens it with writeToParcel, and the receiver rebuilds it through CREATOR
 * and reads it back with the getters.
 */
package com.garravel.android.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The answer to a call between this app and the mail app's MDM agent: a response code (0 when the call
 * succeeded) and a message.
 */
public class ServiceResponse implements Parcelable
{
    private int mResponseCode;
    private String mResponseMessage;

    public ServiceResponse(int responseCode, String responseMessage)
    {
        mResponseCode = responseCode;
        mResponseMessage = responseMessage;
    }

    /**
     * Reads the fields in the order writeToParcel writes them, the int and then the string;
     * reordering either side misreads every field after the change.
     */
    private ServiceResponse(Parcel in)
    {
        mResponseCode = in.readInt();
        mResponseMessage = in.readString();
    }

    public int getResponseCode()
    {
        return mResponseCode;
    }

    public String getResponseMessage()
    {
        return mResponseMessage;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(mResponseCode);
        dest.writeString(mResponseMessage);
    }

    /**
     * Android looks up this static field by name to rebuild the class from a parcel; without it
     * the object cannot be received.
     */
    public static final Parcelable.Creator<ServiceResponse> CREATOR = new Parcelable.Creator<ServiceResponse>()
    {
        @Override
        public ServiceResponse createFromParcel(Parcel in)
        {
            return new ServiceResponse(in);
        }

        @Override
        public ServiceResponse[] newArray(int size)
        {
            return new ServiceResponse[size];
        }
    };
}
