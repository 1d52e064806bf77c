package com.pelvaro.MAM.Android.AuthSSO.proxy;

public class ProxySetup
{
    public static final String ProxyChangeListener = "com.android.org.chromium.net.ProxyChangeListener$ProxyReceiver";
}
