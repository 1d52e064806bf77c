/*
 * Immutable holder for what a user enters to enroll or sign in: a server URL or email address,
 * username, password, an optional-enrollment flag, an IdP token and an invitation token. New
 * instances come from Builder, and copy() returns a Builder prefilled with all six values, so one
 * value can change without touching the original. Implementing Parcelable lets instances travel
 * between Android components. writeToParcel and the Parcel constructor must keep the same field
 * order.
 */
package com.pelvaro.work.profile;

import android.os.Parcel;
import android.os.Parcelable;

public class UserInputData implements Parcelable
{
    private final String serverUrlOrEmailAddress;
    private final boolean enrollOptional;
    private final String password;
    private final String username;
    private final String idpToken;
    private final String invitationToken;

    /**
     * Private, so outside code creates instances through Builder, or Android rebuilds them from a
     * Parcel. The parameter order differs from the field order, and build() passes its values in
     * this parameter order.
     */
    private UserInputData(final String serverUrlOrEmailAddress, final String username, final String password, final boolean enrollOptional, final String idpToken, final String invitationToken)
    {
        this.serverUrlOrEmailAddress = serverUrlOrEmailAddress;
        this.invitationToken = invitationToken;
        this.enrollOptional = enrollOptional;
        this.username = username;
        this.password = password;
        this.idpToken = idpToken;
    }

    public String getServerUrlOrEmailAddress()
    {
        return serverUrlOrEmailAddress;
    }

    public boolean isEnrollOptional()
    {
        return enrollOptional;
    }

    public String getUsername()
    {
        return username;
    }

    public String getPassword()
    {
        return password;
    }

    public String getInvitationToken()
    {
        return invitationToken;
    }

    /**
     * Returns 0 because no file descriptors are written to the parcel.
     */
    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Writes the fields in this order: server URL, flag, password, username, idpToken,
     * invitationToken. UserInputData(Parcel) reads them back in the same order, so adding or
     * moving a field means changing both methods.
     */
    @Override
    public void writeToParcel(final Parcel dest, final int flags)
    {
        dest.writeString(this.serverUrlOrEmailAddress);
        // The boolean is stored as one byte, 1 or 0, and the reader treats any non-zero byte as
        // true.
        dest.writeByte(this.enrollOptional ? (byte) 1 : (byte) 0);
        dest.writeString(this.password);
        dest.writeString(this.username);
        dest.writeString(this.idpToken);
        dest.writeString(this.invitationToken);
    }

    protected UserInputData(final Parcel in)
    {
        this.serverUrlOrEmailAddress = in.readString();
        this.enrollOptional = in.readByte() != 0;
        this.password = in.readString();
        this.username = in.readString();
        this.idpToken = in.readString();
        this.invitationToken = in.readString();
    }

    /**
     * CREATOR is the static field Android uses to rebuild instances. createFromParcel delegates to
     * the Parcel constructor.
     */
    public static final Parcelable.Creator<UserInputData> CREATOR = new Parcelable.Creator<UserInputData>()
    {
        @Override
        public UserInputData createFromParcel(final Parcel source)
        {
            return new UserInputData(source);
        }

        @Override
        public UserInputData[] newArray(final int size)
        {
            return new UserInputData[size];
        }
    };

    public String getIdpToken()
    {
        return idpToken;
    }

    /**
     * Carries all six values into a new Builder. For example, copy().withPassword(p).build()
     * returns a new object that differs only in its password.
     */
    public Builder copy()
    {
        return new Builder()
                .withServerUrlOrEmailAddress(serverUrlOrEmailAddress)
                .withEnrollOptional(enrollOptional)
                .withIdpToken(idpToken)
                .withInvitationToken(invitationToken)
                .withPassword(password)
                .withUserName(username);
    }

    /**
     * Any field left unset is null in the built object, and enrollOptional is false.
     */
    public static class Builder
    {
        private String serverUrlOrEmailAddress;
        private String username;
        private String password;
        private boolean enrollOptional;
        private String invitationToken;
        private String idpToken;

        public Builder withServerUrlOrEmailAddress(final String serverUrlOrEmailAddress)
        {
            this.serverUrlOrEmailAddress = serverUrlOrEmailAddress;
            return this;
        }

        public Builder withUserName(final String username)
        {
            this.username = username;
            return this;
        }

        public Builder withPassword(final String password)
        {
            this.password = password;
            return this;
        }

        public Builder withEnrollOptional(final boolean enrollOptional)
        {
            this.enrollOptional = enrollOptional;
            return this;
        }

        public Builder withInvitationToken(final String invitationToken)
        {
            this.invitationToken = invitationToken;
            return this;
        }

        public Builder withIdpToken(final String idpToken)
        {
            this.idpToken = idpToken;
            return this;
        }

        public UserInputData build()
        {
            return new UserInputData(this.serverUrlOrEmailAddress, this.username, this.password, this.enrollOptional, this.idpToken, this.invitationToken);
        }
    }
}
