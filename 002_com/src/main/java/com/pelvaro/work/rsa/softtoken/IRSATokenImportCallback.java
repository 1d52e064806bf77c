package com.pelvaro.work.rsa.softtoken;

/**
 * How RSATokenImportTask reports its end.
 */
public interface IRSATokenImportCallback
{
    void onTokenImportSuccess();

    /** errorCode is RSATokenImportTask's status, 1 to 11. */
    void onTokenImportFailure(Integer errorCode);
}
