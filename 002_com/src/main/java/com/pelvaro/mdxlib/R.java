package com.pelvaro.mdxlib;

public final class R {
    private R() {
    }

}
