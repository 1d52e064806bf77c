/*
 * Answers PKOp authentication challenges with a native library loaded when the class is first
 * used. getPKOpChallenge pulls the challenge token from a www-authenticate header. processResponse
 * imports the app certificate into the native layer once per HttpContext, tracked by the
 * PKCS_CERT_IMPORTED attribute, then has native code process the challenge and returns the result
 * as Base64 text. destroyContext clears the native PKOp state.
 */
package com.pelvaro.MAM.Android.AuthSSO.pkop;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.pelvaro.MAM.Android.AuthSSO.csreq.ClientCertKeyManager;
import com.pelvaro.sdk.pkop.NativePKOp;

import java.util.Arrays;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.protocol.HttpContext;

public class PKOperations {

    private static final String TAG = "MDX-MITM-PKOperations";
    static private MITMLogger logger = MITMLogger.getLogger();

    /**
     * Set only when the native library loaded; if it is false, processResponse returns null
     * without touching the native code.
     */
    private static boolean sInit;
    static {
        try {
            System.loadLibrary("fullsslsdk");
            sInit = true;
        } catch (UnsatisfiedLinkError e) {
            logger.d(TAG, e.toString());
        }
    }

    public static String processResponse(String challenge, HttpContext httpContext, Context ctx) {
        if (!sInit)
            return null;
        // A null, empty or "false" attribute triggers an import attempt; "true" means an earlier
        // call on this context already imported the certificate.
        String certImportState = (String) httpContext.getAttribute("PKCS_CERT_IMPORTED");
        boolean failedImport = false;
        if (TextUtils.isEmpty(certImportState) || "false".equals(certImportState))
            failedImport = getCertAndImport(httpContext, ctx);
        // True when the certificate was imported in this call or the context already recorded an
        // import; only then is the challenge processed, and otherwise the result is null.
        failedImport = failedImport || "true".equals(certImportState);
        String rsp = null;
        if (failedImport) {
            byte[] data = getChallengeResponse(challenge);
            if (data == null)
                logger.d(TAG, "processPkinitOpRequest failed errorcode: " + NativePKOp.status);
            else
                rsp = new String(data);
        }
        return rsp;
    }

    private static byte[] getChallengeResponse(String challenge) {
        byte[] rsp = null;
        byte[] pkopChallenge = Base64.decode(challenge, Base64.NO_WRAP);
        logger.d(TAG, "challenge " + challenge);
        logger.d(TAG, "Base64 decoded " + Arrays.toString(pkopChallenge));
        // The result is kept only when it is non-null and NativePKOp.status is 0, and is then
        // Base64-encoded without line wraps; any other outcome gives null.
        rsp = NativePKOp.processPkinitOpRequest(Base64.decode(challenge, Base64.NO_WRAP));

        if (rsp != null && NativePKOp.status == 0)
            rsp = Base64.encode(rsp, Base64.NO_WRAP);
        else
            rsp = null;
        return rsp;
    }

    private static boolean getCertAndImport(HttpContext httpContext, Context ctx) {
        boolean success = false;
        // Returns false before fetching anything when no certificate is present.
        if (!ClientCertKeyManager.isCertificatePresent(ctx, false))
            return false;
        // get MDX cert, import
        MDXCertificate cert = ClientCert.getInstance(ctx).getAppCertificate();
        if (cert != null) {
            byte[] certBlob = null;
            String password = "";
            try {
                certBlob = cert.getCertBytes();
                password = cert.getStringPass();
                // An import is attempted only with certificate bytes and a non-empty password;
                // otherwise the method returns false without logging.
                if (certBlob != null && !TextUtils.isEmpty(password)) {
                    if (importPKCSDataBlob(certBlob, password)) {
                        // Records the import on the context so that later challenges on the same
                        // HttpContext skip the import.
                        httpContext.setAttribute("PKCS_CERT_IMPORTED", "true");
                        success = true;
                    } else {
                        logger.d(TAG, "PKCS import failed errorcode: " + NativePKOp.status);
                    }
                }
            } catch (Exception e) {
                logger.e(TAG, "Failed to import cert ", e);
            }
        }
        return success;
    }

    private static boolean importPKCSDataBlob(byte[] certBlob, String password) {
        boolean result = false;
        // A native status of 0 means success, and any other value means failure.
        int status = NativePKOp.importPKCS12DataBlob(certBlob, password);
        if (status == 0)
            result = true;
        return result;
    }

    /**
     * The header value is trimmed and split on whitespace, and the token is taken only when
     * exactly two parts remain; for example "<scheme> abc==" gives "abc==", while a bare scheme or
     * three parts gives null.
     */
    public static String getPKOpChallenge(HttpResponse rsp) {
        String challenge = null;
        Header auth = rsp.getFirstHeader("www-authenticate");
        if (auth != null) {
            String scheme = auth.getValue().trim();
            if (!TextUtils.isEmpty(scheme) && scheme.startsWith("CitrixPKOp")) {
                String[] authSchemes = scheme.split("\\s+");
                if (authSchemes != null && authSchemes.length == 2)
                    challenge = authSchemes[1];
            }
        }

        return challenge;
    }

    public static void destroyContext(HttpContext httpContext) {
        NativePKOp.clearPkinitOp();
    }

}
