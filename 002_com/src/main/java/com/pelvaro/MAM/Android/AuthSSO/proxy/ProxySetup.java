package com.pelvaro.MAM.Android.AuthSSO.proxy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Proxy;
import android.net.ProxyInfo;
import android.os.Build;

public class ProxySetup
{
    public static final String ProxyChangeListener = "com.android.org.chromium.net.ProxyChangeListener$ProxyReceiver";

    private static final String EXTRA_PROXY_INFO = "android.intent.extra.PROXY_INFO";

    /**
     * Points the process's HTTP and HTTPS traffic (and so the web view) at the proxy host:port:
     * the proxy system properties are set, then the web view's proxy-change receiver is told
     * directly. False when the receiver fails on the news.
     */
    public static boolean setKitKatPlusProxy(BroadcastReceiver receiver, Context context, String host, int port)
    {
        String portText = Integer.toString(port);
        System.setProperty("http.proxyHost", host);
        System.setProperty("http.proxyPort", portText);
        System.setProperty("https.proxyHost", host);
        System.setProperty("https.proxyPort", portText);
        try
        {
            Intent intent = new Intent(Proxy.PROXY_CHANGE_ACTION);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                intent.putExtra(EXTRA_PROXY_INFO, ProxyInfo.buildDirectProxy(host, port));
            receiver.onReceive(context, intent);
            return true;
        }
        catch (RuntimeException e)
        {
            return false;
        }
    }
}
