package com.pelvaro.android.fullsslsdk;

public final class R {
    /** Constructor is private so it can never be instantiated */
    private R() {
    }
}
