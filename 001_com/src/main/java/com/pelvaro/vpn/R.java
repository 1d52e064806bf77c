package com.pelvaro.vpn;

public final class R {
}
