package com.pelvaro.work.authmanager.storefront;

/** Where the explicit (forms) logon protocol stands. */
public enum ExplicitState {
    UnInitialised
}
