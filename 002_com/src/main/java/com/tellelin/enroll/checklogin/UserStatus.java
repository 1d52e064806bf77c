/*
 * Outcomes a login check can report, from success to rejection and network failures.
 */
package com.tellelin.enroll.checklogin;

public enum UserStatus {
    AUTHORIZED, DENIED, NOTSUPPORTED, UNTRUSTED, NETWORK_ERROR, SERVER_TIMEOUT, AE_REQ_NOT_MET,
    DEVICE_LIMIT_EXCEEDED, TWO_FACTOR_PIN_DOES_NOT_MATCH
}
