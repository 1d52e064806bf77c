/*
 * Drops the WebView's cached SslClientCertLookupTable by setting its static sTable field to null
 * through reflection, then calls getInstance so that a new table replaces it; any exception is
 * logged.
 */
package com.pelvaro.MAM.Android.AuthSSO.pkop;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class SslClientCertLookupTableRefl {

    public static void clear() {
        try {
            Class<?> clz = Class.forName("android.webkit.SslClientCertLookupTable");
            Field f = clz.getDeclaredField("sTable");
            f.setAccessible(true);
            f.set(null, null);
            f.setAccessible(false);
            Method m = clz.getDeclaredMethod("getInstance", (Class<?>[])null);
            m.invoke(null, (Object[])null);
        } catch (Exception e) {
            MITMLogger.getLogger().e("MDX-MITM-SSLCert", "Exception caught!", e);
        }

    }
}
