/*
 * Shared discovery constants: a limit on certificate failures, the name of its preference key, and
 * the address categories.
 */
package com.pelvaro.work.common.discover;

public class Constants
{
    public static final int MAX_CERT_FAILURE = 3;
    public static String CERT_FAILURE_ATTEMPTS = "CERT_FAILED_ATTEMPTS_WITH_CERT_MISMATCH";

    public static enum AddressType
    {
        EMAIL_ADDRESS,
        SERVER_ADDRESS,
        INVALID_ADDRESS;
    }
}
