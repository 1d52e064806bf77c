/*
 * Holds the type, package name and signature of one extension and carries them across a Parcel.
 * Both constructors end in validate, so an instance is only built when its type is in
 * EXTENSION_MAP, its package name is non-empty and its signature is non-null; otherwise
 * IllegalArgumentException is thrown. writeToParcel and readFromParcel must keep the same field
 * order: type, name, signature length, then signature bytes.
 */
package android.afw.app.admin;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.HashSet;

/**
 * Contains information about an AfwApp extension which should be installed by the policy
 * controller. The supported extensions are file encryption and VPN.
 */
public class AfwAppExtensionInfo implements Parcelable {

    public static final int EXTENSION_TYPE_FILE_ENCRYPTION = 1;

    public static final int EXTENSION_TYPE_VPN = 2;
    private static final int EXTENSION_TYPE_ERROR = -1;
    /**
     * Type codes that validate accepts. EXTENSION_TYPE_ERROR is left out, so an instance whose
     * type is never set fails validation.
     */
    private static final HashSet<Integer> EXTENSION_MAP = new HashSet<>();
    static {
        EXTENSION_MAP.add(EXTENSION_TYPE_FILE_ENCRYPTION);
        EXTENSION_MAP.add(EXTENSION_TYPE_VPN);
    }

    /**
     * Starts at the error type so that a parcel that fails to set a valid type is rejected by
     * validate.
     */
    private int mExtensionType = EXTENSION_TYPE_ERROR;
    private String mExtensionPackageName = null;
    private byte[] mExtensionPackageSignature = null;

    public static final Parcelable.Creator<AfwAppExtensionInfo> CREATOR
            = new Parcelable.Creator<AfwAppExtensionInfo>() {
        public AfwAppExtensionInfo[] newArray(int size) {
            return new AfwAppExtensionInfo[size];
        }

        public AfwAppExtensionInfo createFromParcel(Parcel in) {
            return new AfwAppExtensionInfo(in);
        }
    };

    public AfwAppExtensionInfo(int extensionType, String extensionPackageName,
            byte[] extensionPackageSignature) throws IllegalArgumentException {
        mExtensionType = extensionType;
        mExtensionPackageName = extensionPackageName;
        mExtensionPackageSignature = extensionPackageSignature;

        validate();
    }

    /** Constructor for converting from parcel. */
    public AfwAppExtensionInfo(Parcel in) throws IllegalArgumentException {
        readFromParcel(in);
        validate();
    }

    public int describeContents() {
        return 0;
    }

    /** Reads this object from a parcel. */
    public void readFromParcel(Parcel in) {
        mExtensionType = in.readInt();
        mExtensionPackageName = in.readString();
        // A length of 0, which writeToParcel writes for a null signature, leaves the field null,
        // so validate then rejects the parcel. For example, a 3-byte signature is written as 3
        // followed by the array and read back into a new 3-byte buffer.
        int length = in.readInt();
        if (length > 0) {
            mExtensionPackageSignature = new byte[length];
            in.readByteArray(mExtensionPackageSignature);
        }
    }

    /** Convert this object to a parcel. */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mExtensionType);
        dest.writeString(mExtensionPackageName);
        if (mExtensionPackageSignature != null) {
            dest.writeInt(mExtensionPackageSignature.length);
            dest.writeByteArray(mExtensionPackageSignature);
        } else {
            dest.writeInt(0);
        }
    }

    /**
     * Validates the extension info
     *
     * @throws IllegalArgumentException
     */
    private void validate() throws IllegalArgumentException {
        // The int type is boxed for the set lookup, so the values 1 and 2 pass and any other value
        // throws.
        if (!EXTENSION_MAP.contains(mExtensionType)
                || TextUtils.isEmpty(mExtensionPackageName)
                || mExtensionPackageSignature == null) {
            throw new IllegalArgumentException();
        }
    }

    public int getExtensionType() {
        return mExtensionType;
    }

    public String getExtensionPackageName() {
        return mExtensionPackageName;
    }

    public byte[] getExtensionSignature() {
        return mExtensionPackageSignature;
    }
}
