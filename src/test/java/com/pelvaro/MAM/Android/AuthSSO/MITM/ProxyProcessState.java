package com.pelvaro.MAM.Android.AuthSSO.MITM;

import com.pelvaro.MAM.Android.AuthSSO.proxy.Helper;

import java.security.Provider;
import java.security.Security;
import java.util.Arrays;

/**
 * What starting the loopback proxy changes in the process, taken before a test and put back after
 * it: the SDK's security provider (the proxy takes it out), the http.agent property (the proxy adds
 * its id), the proxy's statics and the trust handed to it. The proxy itself is left listening.
 */
final class ProxyProcessState {
    private final Provider sdkProvider = Security.getProvider("CitrixJSSE");
    private final int sdkPosition = Arrays.asList(Security.getProviders()).indexOf(sdkProvider) + 1;
    private final String savedAgent = System.getProperty("http.agent");

    void restore() {
        if (sdkProvider != null && Security.getProvider("CitrixJSSE") == null) {
            Security.insertProviderAt(sdkProvider, sdkPosition);
        }
        Helper.httpsProxy = null;
        Helper.mSecureBrowseArgs = null;
        ClientCertSSLSocketFactory.setTrustManager(null);
        if (savedAgent == null) {
            System.clearProperty("http.agent");
        } else {
            System.setProperty("http.agent", savedAgent);
        }
    }
}
