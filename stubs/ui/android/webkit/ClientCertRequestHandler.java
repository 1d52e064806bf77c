/*
 * Stand-in for android.webkit.ClientCertRequestHandler, a hidden class of the old framework
 * WebView (absent from the current platform). It carries the answer to a client-certificate
 * request: here it passes the answer on to the public ClientCertRequest it wraps.
 */
package android.webkit;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public class ClientCertRequestHandler {
    private final ClientCertRequest mRequest;

    public ClientCertRequestHandler(ClientCertRequest request) {
        mRequest = request;
    }

    /** Answers the request with this key and its certificate chain. */
    public void proceed(PrivateKey privateKey, X509Certificate[] chain) {
        mRequest.proceed(privateKey, chain);
    }

    /** Refuses the request: the server sees no client certificate. */
    public void cancel() {
        mRequest.cancel();
    }
}
