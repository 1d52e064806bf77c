/*
 * Stand-in for a type of the outside VPN app's network component host service (NCHS), written from its
 * callers in com.cisco.anyconnect.
 */
package com.cisco.android.nchs.aidl;

/** The outcome of a call to the component host service. */
public enum NCHSReturnCode {
    RESULT_OPERATION_COMPLETED,
    RESULT_OPERATION_FAILED,
    RESULT_OPERATION_ERROR,
    RESULT_OPERATION_TIMED_OUT,
    RESULT_PRECONDITIONS_NOT_MET,
    RESULT_OPERATION_ACCESS_APP_DATA
}
