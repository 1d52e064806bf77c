package android.afw.app.admin;

/**
 * This exception holds the AfwAppPolicyManager Error Code
 *
 */

public class AfwAppPolicyManagerException extends Exception {
    /**
     * Unlike AfwAppPolicyManagerErrorCode's no-arg constructor, which gives NOT_SET, this defaults
     * to NO_ERROR (0).
     */
    private int mErrorCode = AfwAppPolicyManagerErrorCode.NO_ERROR;

    /**
     * Creates an exception with the default error code
     */
    public AfwAppPolicyManagerException() {
        super();
        mErrorCode = AfwAppPolicyManagerErrorCode.NO_ERROR;
    }

    /**
     * Creates an exception with the given error code
     */
    public AfwAppPolicyManagerException(int errorCode) {
        super();
        // No message or cause is attached. The int is stored unchecked.
        mErrorCode = errorCode;
    }

    /**
     * Returns the error code for the exception
     *
     * @return {@link AfwAppPolicyManagerErrorCode}
     */
    public int getErrorCode() {
        return mErrorCode;
    }
}
