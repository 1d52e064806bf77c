package android.afw.app.admin;

import android.os.Parcel;
import android.os.Parcelable;

/**
* This class holds all possible error code for AfwAppPolicyManager methods.
* If a method of AfwAppPolicyManager throws AfwAppPolicyManagerException,
* the exception object will contain the error code that indicates why the
* API call failed and can be obtained by AfwAppPolicyManagerException.getErrorCode().
*/
public class AfwAppPolicyManagerErrorCode implements Parcelable {
    /**
     * The error code that indicates AfwApp throws an {@link AfwAppPolicyManagerException}
     * or fails to return a valid result for some unknown reason
     */
    public static final int UNKNOWN = 0x1;

    /**
     * Invalid arguments were given.
     */
    public static final int INVALID_ARGUMENT = 0x2;

    /**
     * AfwApp is called before its provisioning is done.
     */
    public static final int NOT_PROVISIONED = 0x3;

    /**
     * Provisioning is in progress.
     */
    public static final int PROVISION_IN_PROGRESS = 0x4;

    /**
     * AfwApp is already provisioned.
     */
    public static final int ALREADY_PROVISIONED = 0x5;

    /**
     * AfwApp provisioning timed out.
     */
    public static final int PROVISIONING_TIMEOUT = 0x6;

    /**
     * AfwApp is in the locked state.
     */
    public static final int NOT_UNLOCKED = 0x7;

    /**
     * The caller's identity is invalid.
     */
    public static final int CALLER_IDENTITY_INVALID = 0x8;

    /**
     * The MDM library version is incompatible.
     */
    public static final int MDM_LIB_VERSION_INCOMPATIBLE = 0x9;

    /**
     * The device is managed by a different policy controller.
     */
    public static final int MANAGED_BY_DIFFERENT_DPC = 0xA;

    /**
     * The extension package does not exist in the whitelist.
     */
    public static final int EXTENSION_DOES_NOT_EXIST_IN_WHITELIST = 0xB;

    /**
     * The extension configuration is still being verified.
     */
    public static final int PENDING_VERIFYING_EXTENSION_CONFIGURATION = 0xC;

    public static final int FAILED_TO_SET_ENTERPRISE_APP_WHITELIST = 0xD;

    /**
     * If the whitelisted extension package is not installed, AfwApp will have
     * an ErrorCode set to EXTENSION_NOT_INSTALLED.
     */
    public static final int EXTENSION_NOT_INSTALLED = 0xE;

    /**
     * Adding the managed account failed.
     */
    public static final int FAILED_TO_ADD_MANAGED_ACCOUNT = 0x10;

    /**
     * Codes run 0x1 through 0x17, with 0xF declared below 0x11. Check the whole list before adding
     * a value, so none is reused.
     */
    public static final int FAILED_TO_ADD_MANAGED_ACCOUNT_NETWORK_ERROR = 0x11;

    /**
     * The operating system is not supported.
     */
    public static final int UNSUPPORTED_OPERATING_SYSTEM = 0xF;

    /**
     * The API is deprecated.
     */
    public static final int DEPRECATED_API = 0x12;

    /**
     * No provisioning is in progress.
     */
    public static final int NOT_PROVISIONING = 0x13;

    /**
     * Provisioning timed out before the account was ready.
     */
    public static final int PROVISION_TIMEOUT_ACCOUNT_NOT_READY = 0x14;

    /**
     * AfwApp provisioning can fail if user fails to configure screen-lock or
     * to abort the lockscreen setup activity and return to flow.
     */
    public static final int PROVISION_FAIL_SCREENLOCK = 0x15;

    /**
     * The account authenticator failed to remove the accounts.
     */
    public static final int ACCOUNT_REMOVE_FAIL_AUTHENTICATOR = 0x16;

    /**
     * AccountManager failed to remove the accounts.
     */
    public static final int ACCOUNT_REMOVE_ERROR = 0x17;

    /**
     * The value has not been set.
     */
    public static final int NOT_SET = -0x1;
    /**
     * Every public constructor overwrites this default. NO_ERROR is legal here despite its later
     * position because it is a compile-time constant.
     */
    private int mErrorCode = NO_ERROR;

    /**
     * The non-error situation.
     */
    public static final int NO_ERROR = 0x0;

    /**
     * Creates instances from a parcel.
     * @see          android.os.Parcelable
     */
    public static final Parcelable.Creator<AfwAppPolicyManagerErrorCode> CREATOR
        = new Parcelable.Creator<AfwAppPolicyManagerErrorCode>() {
        public AfwAppPolicyManagerErrorCode createFromParcel(Parcel in) {
            return new AfwAppPolicyManagerErrorCode(in);
        }

        public AfwAppPolicyManagerErrorCode[] newArray(int size) {
            return new AfwAppPolicyManagerErrorCode[size];
        }
    };

    /**
     * Creates an instance of {@link AfwAppPolicyManagerErrorCode}
     */
    public AfwAppPolicyManagerErrorCode() {
       // NOT_SET (-1) marks a code never assigned, distinct from NO_ERROR (0).
       setErrorCode(NOT_SET);
    }

    /**
     * Creates an instance of {@link AfwAppPolicyManagerErrorCode}
     */
    public AfwAppPolicyManagerErrorCode(int errorCode) {
       // No range check: any int is stored, including values not declared here.
       setErrorCode(errorCode);
    }

    /**
     * Constructor to create Error Code from a parcel
     *
     * @param in Parcel to read error from
     * @see android.os.Parcel
     */
    private AfwAppPolicyManagerErrorCode(Parcel in) {
        // Only CREATOR uses this constructor.
        readFromParcel(in);
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Reads the error code from a Parcel
     *
     * @param in Parcel to read error code from
     * @see android.os.Parcel
     */
    public void readFromParcel(Parcel in) {
        // The int is taken as is, with no check against the declared codes.
        mErrorCode = in.readInt();
    }

    /**
     * Used to make this class Parcelable.
     *
     * @param dest
     * @param flags
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The wire format is one int, and readFromParcel must read exactly one.
        dest.writeInt(mErrorCode);
    }

    /**
     * Gets the error code for AfwAppPolicyManager APIs
     *
     * @return int Error code
     */
    public int getErrorCode() {
        return mErrorCode;
    }

    /**
     * Sets the error code for AfwAppPolicyManager APIs
     *
     * @param errorCode
     */
    public void setErrorCode(int errorCode) {
        this.mErrorCode = errorCode;
    }
}
