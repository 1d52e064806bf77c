/*
 * Stand-in for android.webkit.WebViewClientClassicExt, a hidden class of the old framework
 * WebView (absent from the current platform): a WebViewClient with the old form of the
 * client-certificate request, which takes a ClientCertRequestHandler and "host:port".
 */
package android.webkit;

public class WebViewClientClassicExt extends WebViewClient {

    /** The old form of the request; a client that does not override it refuses. */
    public void onReceivedClientCertRequest(WebView view, ClientCertRequestHandler handler, String host_and_port) {
        handler.cancel();
    }
}
