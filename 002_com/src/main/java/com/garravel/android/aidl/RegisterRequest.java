package com.garravel.android.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A registration between this app (the MDM client) and the mail app's MDM agent: each side names its
 * package and the service class that the other binds to. isResponse is 0 in a first request and 1 in
 * the answer to one.
 */
public class RegisterRequest implements Parcelable
{
    public String agentPackageName;
    public String agentServiceClassName;
    public String clientPackageName;
    public String clientServiceClassName;
    public String clientName;
    public int isResponse;

    public RegisterRequest()
    {
    }

    private RegisterRequest(Parcel in)
    {
        agentPackageName = in.readString();
        agentServiceClassName = in.readString();
        clientPackageName = in.readString();
        clientServiceClassName = in.readString();
        clientName = in.readString();
        isResponse = in.readInt();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(agentPackageName);
        dest.writeString(agentServiceClassName);
        dest.writeString(clientPackageName);
        dest.writeString(clientServiceClassName);
        dest.writeString(clientName);
        dest.writeInt(isResponse);
    }

    public static final Parcelable.Creator<RegisterRequest> CREATOR = new Parcelable.Creator<RegisterRequest>()
    {
        @Override
        public RegisterRequest createFromParcel(Parcel in)
        {
            return new RegisterRequest(in);
        }

        @Override
        public RegisterRequest[] newArray(int size)
        {
            return new RegisterRequest[size];
        }
    };
}
