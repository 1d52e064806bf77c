/*
 * Stand-in for the JSSE provider of the absent native TLS SDK ("fullsslsdk"). The real provider serves
 * SSLContext and socket factories from the native library, which is not to be had. This one registers no
 * services of its own, so when the app installs it first, every TLS lookup falls through to the platform's
 * javax.net.ssl provider.
 */
package com.pelvaro.sdk.ssl.androidnative;

import java.security.Provider;

public class CitrixJSSEProvider extends Provider
{
    private static final long serialVersionUID = 1L;

    public CitrixJSSEProvider()
    {
        super("CitrixJSSE", 1.0, "Stand-in JSSE provider: hands TLS on to the platform provider");
    }
}
