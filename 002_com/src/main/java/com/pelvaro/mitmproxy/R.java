package com.pelvaro.mitmproxy;

public final class R {
    private R() {
    }

}
