/*
 * Sets up a native TLS library and puts its JCA and JSSE providers at the front of the Java
 * security provider list. It works in one of two exclusive modes: the library's default root CAs,
 * or root CAs read from a bundled PEM asset. Two volatile flags record which mode is active. Each
 * init method first calls terminateSSLSDK if the other mode is active, and does nothing if its own
 * mode is already set up. initCryptoProviders picks the mode from a per-context setting.
 */
package com.pelvaro.work.securityutils;

import android.content.Context;

import com.pelvaro.jce.platform.android.CitrixProviderAndroid;
import com.pelvaro.sdk.ssl.androidnative.CitrixJSSEProvider;
import com.pelvaro.sdk.ssl.androidnative.CitrixSSLSocketFactory;
import com.pelvaro.work.analytics.AnalyticsHelper;
import com.pelvaro.work.log.Logger;
import com.tellelin.android.util.Base64;
import com.tellelin.autodiscovery.DiscoveryManager;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;

public class SecurityUtil {

    private static final Logger logger = Logger.getLogger("SecurityUtil");

    /**
     * initSuccessful marks setup with default CAs and initSuccessfulWithCAs marks setup with
     * custom CAs; because each init clears the other mode first, at most one is true after any
     * init call.
     */
    private static volatile boolean initSuccessful = false;
    private static volatile boolean initSuccessfulWithCAs = false;
    private static String libToLoad = "fullsslsdk";
    /**
     * Starts as a fixed name but is overwritten with the real provider's getName() when the
     * provider is added, so later removal uses the inserted name.
     */
    private static String citrixJSSEProviderName = "CitrixJSSE";

    private static String endCert;
    private static String startCert;


    static {
        // Runs once, when the class is first initialized, so the library is loaded before any
        // method here can run.
        System.loadLibrary(libToLoad);
        endCert = "-----END CERTIFICATE-----";
        startCert = "-----BEGIN CERTIFICATE-----";
    }


    public synchronized static void initCryptoProviders(Context context) throws Exception {
        if (!DiscoveryManager.getUseCustomCA(context)) {
            initCryptoProvidersWithDefaultCA();
        } else {
            initCryptoProvidersWithProvidedCA(context);
        }
    }

    /**
     * Initializes the SSL SDK and also adds the SSL SDK provider.
     */

    public synchronized static void initCryptoProvidersWithDefaultCA() {
        logger.d("initCryptoProviders : " + Thread.currentThread().getName());

        if (isInitSuccessfulWithCAs()) {
            logger.d("The SSLSDK Library has been previously loaded with custom Root CAs");
            terminateSSLSDK(); // terminate and set up again using the default CAs instead of the custom CAs
        }

        // A flag is set only after every setup step succeeds, so a failed attempt leaves it false
        // and the next call retries.
        if (!isInitSuccessful()) {
            try {
                logger.d("About to init SSL SDK with default CAs");
                CitrixSSLSocketFactory.setupSSLSDK(0, null);
                // Position 1 makes this provider the most preferred; toggleJSSECryptoProviders
                // then inserts the JSSE provider at 1, pushing this one to second.
                Security.insertProviderAt(new CitrixProviderAndroid(), 1);
                toggleJSSECryptoProviders(true);
                SecurityUtil.initSuccessful = true;
                logger.d(" === Updated Providers list ===");
                for (Provider p : Security.getProviders()) {
                    logger.d("   " + p.getName() + " " + p.getVersion());
                }
                logger.d(" === Providers end ===");
            } catch (UnsatisfiedLinkError error) {
                logger.e("Error in loading " + libToLoad + " library", error);
                SecurityUtil.initSuccessful = false;
            }
        } else {
            logger.d("Crypto providers are already initialized.");
        }
    }

    public synchronized static void initCryptoProvidersWithProvidedCA(Context context) throws Exception {
        logger.d("initCryptoProvidersWithProvidedCA : " + Thread.currentThread().getName());
        AnalyticsHelper.sendCustomEvent("Enrollment", "CertPinning", "InitCustomCA");
        if (isInitSuccessful()) {
            logger.d("The SSLSDK Library has been previously loaded");
            terminateSSLSDK();
        }

        if (!isInitSuccessfulWithCAs()) {
            try {
                logger.d("About to init SSL SDK with custom CAs");
                // The CA list passed here is built from the asset by getOurTrustedCAs.
                CitrixSSLSocketFactory.setupSSLSDK(0, getOurTrustedCAs(context));
                Security.insertProviderAt(new CitrixProviderAndroid(), 1);
                toggleJSSECryptoProviders(true);
                SecurityUtil.initSuccessfulWithCAs = true;
                logger.d(" === Updated Providers list ===");
                for (Provider p : Security.getProviders()) {
                    logger.d("   " + p.getName() + " " + p.getVersion());
                }
                logger.d(" === Providers end ===");
            } catch (UnsatisfiedLinkError error) {
                logger.e("Error in loading " + libToLoad + " library", error);
                SecurityUtil.initSuccessfulWithCAs = false;
            }
        } else {
            logger.d("Crypto providers are already initialized.");
        }
    }

    public synchronized static void toggleJSSECryptoProviders(boolean enable) {
        // On a debug emulator build, the provider is removed and the method returns whatever
        // enable is, so enabling adds nothing there.
        if (EmulatorUtils.isDebug() && EmulatorUtils.isEmulator()) {
            Security.removeProvider(citrixJSSEProviderName);
            logger.d(" Removed provider: " + citrixJSSEProviderName);
            // On a debug build running on an emulator the JSSE provider is never added
            return;
        }
        if (enable) {
            Provider jsseProvider = new CitrixJSSEProvider();
            citrixJSSEProviderName = jsseProvider.getName();
            Security.insertProviderAt(jsseProvider, 1);
            logger.d(" Added provider: " + citrixJSSEProviderName);
            // FIPS mode is set only after the JSSE provider is inserted, never on the removal
            // path.
            CitrixSSLSocketFactory.setFIPSMode(0);

        } else {
            Security.removeProvider(citrixJSSEProviderName);
            logger.d(" Removed provider: " + citrixJSSEProviderName);
        }
    }

    /**
     * Reads the whole asset in 4096-byte chunks into one string using the platform default
     * charset. A read error returns null instead of throwing, and finally still closes the stream.
     */
    private static Object[] getOurTrustedCAs(Context context) throws IOException {
        BufferedInputStream buffStream = new BufferedInputStream(context.getAssets().open("WH_CA.txt"));
        StringBuilder stb = new StringBuilder();
        try {
            String line = "";
            int size;
            byte[] buff = new byte[4096];
            while (true) {
                size = buffStream.read(buff);
                logger.d("Reading file : " + size);
                if (size == -1)
                    break;
                line = new String(buff, 0, size);
                stb.append(line);
            }
        } catch (Exception e) {
            return null;
        } finally {
            buffStream.close();
        }
        // A file with two PEM blocks yields a two-element array, each element a byte[] of decoded
        // certificate data.
        Object[] trustCAs = getCAs(stb);
        logger.d("Total RootCAS == " + trustCAs.length);
        return trustCAs;
    }

    /**
     * Splits the PEM encoded CA list into certificates and decodes each one.
     */
    private static Object[] getCAs(StringBuilder stb) throws IOException {
        List<byte[]> trustedCAs = new ArrayList<byte[]>();
        byte[] encodedCA;
        String cert = stb.toString();
        // Splitting on the END marker turns "BEGIN A END\nBEGIN B END\n" into ["BEGIN A ",
        // "\nBEGIN B ", "\n"]. Each piece then has its BEGIN marker and whitespace removed, and
        // the last piece becomes empty.
        String certData[] = cert.split(endCert);
        for (int i = 0; i < certData.length; i++) {
            String certValue = certData[i];
            certValue = certValue.replace(startCert, "");
            // \s already matches CR and LF, so all line breaks are gone after this step.
            certValue = certValue.replaceAll("\\s", "");
            certValue = certValue.replaceAll("\r\n", "");
            certValue = certValue.replaceAll("\n", "");
            // Skips pieces that hold no base64 text, such as trailing text after the last END
            // marker.
            if (certValue.isEmpty()) {
                continue;
            }
            encodedCA = Base64.decode(certValue);
            trustedCAs.add(encodedCA);
        }
        // The returned array's elements are byte[], one per certificate, in file order.
        return trustedCAs.toArray();
    }

    public static boolean isInitSuccessful() {
        return initSuccessful;
    }

    public static boolean isInitSuccessfulWithCAs() {
        return initSuccessfulWithCAs;
    }

    /**
     * Not synchronized; it clears both flags so the next init call runs setup again, but it leaves
     * registered providers in the Security list.
     */
    public static void terminateSSLSDK() {
        CitrixSSLSocketFactory.terminateSSLSDK();
        SecurityUtil.initSuccessful = false;
        SecurityUtil.initSuccessfulWithCAs = false;
    }
}
