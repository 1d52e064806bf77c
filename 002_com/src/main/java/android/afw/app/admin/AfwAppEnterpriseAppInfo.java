package android.afw.app.admin;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * This class holds information of an enterprise app.
 */
public class AfwAppEnterpriseAppInfo implements Parcelable {
    /**
     * After either constructor, the name is non-empty and the signature is non-null, or the
     * constructor has thrown.
     */
    private String mEnterpriseAppPackageName = null;
    private byte[] mEnterpriseAppSignature = null;

    /**
     * Creates instances from a parcel.
     * @see          android.os.Parcelable
     */
    public static final Parcelable.Creator<AfwAppEnterpriseAppInfo> CREATOR
            = new Parcelable.Creator<AfwAppEnterpriseAppInfo>() {
        public AfwAppEnterpriseAppInfo createFromParcel(Parcel in) {
            return new AfwAppEnterpriseAppInfo(in);
        }

        public AfwAppEnterpriseAppInfo[] newArray(int size) {
            return new AfwAppEnterpriseAppInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mEnterpriseAppPackageName);
        // Wire layout is package name, int length, then the byte array. writeByteArray adds its
        // own length prefix as well. A null signature is written as length 0 with no array.
        if (mEnterpriseAppSignature != null) {
            dest.writeInt(mEnterpriseAppSignature.length);
            dest.writeByteArray(mEnterpriseAppSignature);
        } else {
            dest.writeInt(0);
        }
    }

    /**
     * Must read fields in the same order writeToParcel writes them. A length of 0 leaves the
     * signature null, so an empty signature array does not survive a round trip: the parcel
     * constructor then throws.
     */
    public void readFromParce(Parcel source) {
        mEnterpriseAppPackageName = source.readString();
        int length = source.readInt();
        if (length > 0) {
            mEnterpriseAppSignature = new byte[length];
            source.readByteArray(mEnterpriseAppSignature);
        }
    }

    /**
     *
     * @param source Used to retrieve information from the parcel.
     */
    public AfwAppEnterpriseAppInfo(Parcel source) {
        // Validation runs after reading, so CREATOR.createFromParcel throws
        // IllegalArgumentException on an empty name or absent signature.
        readFromParce(source);
        validate();
    }

    /**
     * Creates an instance of {@link AfwAppEnterpriseAppInfo}
     *
     * @param enterpriseAppPackageName package name of the enterprise app
     * @param enterpriseAppSignature signature of the enterprise app
     */
    public AfwAppEnterpriseAppInfo(String enterpriseAppPackageName, byte[] enterpriseAppSignature) {
        mEnterpriseAppPackageName = enterpriseAppPackageName;
        mEnterpriseAppSignature = enterpriseAppSignature;
        validate();
    }

    /**
     * Returns the enterprise app package name
     *
     * @return {@link String} enterprise app package name
     */
    public String getEnterpriseAppPackageName() {
        return mEnterpriseAppPackageName;
    }

    /**
     * Returns the enterprise app signature
     *
     * @return enterprise app package signature as a byte array
     */
    public byte[] getEnterpriseAppSignature() {
        // Returns the stored array itself, so changes the caller makes are visible in this object.
        return mEnterpriseAppSignature;
    }

    /**
     * Validates the enterprise app info
     *
     * @throws IllegalArgumentException
     */
    private void validate() throws IllegalArgumentException {
        // Only a null signature is rejected here. An empty array passes the direct constructor.
        if (TextUtils.isEmpty(mEnterpriseAppPackageName) || mEnterpriseAppSignature == null) {
            throw new IllegalArgumentException();
        }
    }
}
