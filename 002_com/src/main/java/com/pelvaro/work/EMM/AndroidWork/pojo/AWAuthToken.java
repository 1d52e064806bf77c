/*
 * Holds a token string, its kind and an integer error code, and lets Android carry the three
 * values between components as a Parcelable. writeToParcel writes kind, token and error in that
 * order, and CREATOR rebuilds an instance through the private Parcel constructor, which reads them
 * back in the same order. equals and hashCode both use all three fields, so two tokens with equal
 * values compare equal and hash alike.
 */
package com.pelvaro.work.EMM.AndroidWork.pojo;

import android.os.Parcel;
import android.os.Parcelable;

public class AWAuthToken implements Parcelable {

    private String token;
    private String kind;
    /**
     * Stays 0 when the two-argument constructor or the no-argument constructor is used, so 0 is
     * what callers see when no error was given.
     */
    private int error;

    public AWAuthToken(String token, String kind) {
        this.token = token;
        this.kind = kind;
    }

    public AWAuthToken(String token, String kind, int error) {
        this.token = token;
        this.kind = kind;
        this.error = error;
    }

    public String getToken() {
        return token;
    }

    public String getKind() {
        return kind;
    }

    public int getError() {
        return this.error;
    }

    public static final Parcelable.Creator<AWAuthToken> CREATOR = new Parcelable.Creator<AWAuthToken>() {

        @Override
        public AWAuthToken createFromParcel(Parcel parcel) {
            return new AWAuthToken(parcel);
        }

        @Override
        public AWAuthToken[] newArray(int i) {
            return new AWAuthToken[i];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Swapping or adding a write here without changing the private Parcel constructor would
        // make it read the token into kind or misread the int.
        parcel.writeString(kind);
        parcel.writeString(token);
        parcel.writeInt(error);
    }

    @Override
    public String toString() {
        // Prints only whether token is null, never its value, so the token does not reach logs
        // through this method.
        return "AWAuthToken{" +
                "token " + ((token == null) ? " is empty " : "is not empty") +
                ", kind='" + kind +'\'' +
                ", error='" + error +'\'' +
                '}';
    }

    // Reads the fields in the same order as writeToParcel writes them
    private AWAuthToken(Parcel parcel) {
        kind = parcel.readString();
        token = parcel.readString();
        error = parcel.readInt();
    }

    /**
     * Leaves token and kind null and error 0; equals and hashCode accept those nulls.
     */
    public AWAuthToken() {
        super();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AWAuthToken token1 = (AWAuthToken) o;

        if (error != token1.error) return false;
        // Null-safe: two null tokens count as equal, while a null and a non-null token do not.
        if (token != null ? !token.equals(token1.token) : token1.token != null) return false;
        return (kind == null) ? (token1.kind == null) : kind.equals(token1.kind);
    }

    @Override
    public int hashCode() {
        // Mixes the same three fields that equals compares, each step multiplying by 31, so equal
        // objects always get equal hashes.
        int result = token != null ? token.hashCode() : 0;
        result = 31 * result + (kind != null ? kind.hashCode() : 0);
        result = 31 * result + error;
        return result;
    }
}
