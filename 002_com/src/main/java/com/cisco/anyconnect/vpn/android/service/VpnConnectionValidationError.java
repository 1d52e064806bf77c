/*
 * Bit flags for connection validation results, combined with OR into one int; None is zero, so it
 * is checked by equality rather than masking.
 */
package com.cisco.anyconnect.vpn.android.service;

/**
 * Error codes for validation as returned by {@link VpnConnectionListImpl#Validate(VpnConnection)}
 *
 */
public enum VpnConnectionValidationError {
    None(0x0),
    InvalidName(1<<1),
    DuplicateName(1<<2),
    InvalidHost(1<<3),
    InvalidState(1<<4),
    InvalidCertificate(1<<5),
    Unpopulated(1<<6),
    Unknown(1<<7),
    NoPermissions(1<<8)
    ;

    private int mBitmask;

    VpnConnectionValidationError(int bitMask) {
        mBitmask = bitMask;
    }

    public int GetBitmask() {
        return mBitmask;
    }
}
