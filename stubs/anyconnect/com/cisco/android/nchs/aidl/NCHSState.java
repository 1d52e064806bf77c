/*
 * Stand-in for a type of the outside VPN app's network component host service (NCHS), written from its
 * callers in com.cisco.anyconnect.
 */
package com.cisco.android.nchs.aidl;

/** The state of a network component as the component host service shows it. */
public enum NCHSState {
    IDLE,
    TRANSITION,
    ACTIVE,
    ATTENTION
}
