/*
 * Checks a login against the MDM server with either a token and token type or a CEM auth token,
 * and reports the outcome as a string map. Both public entry points funnel into one private
 * method, the CEM path passing a null token and type 0, the token path a null CEM token. Stored
 * certificates are removed first; for SSO tokens a server certificate is then installed, blocking
 * until done. Success yields "state" MDMsuccess with connection details; failures yield "state"
 * MDMfail, some also an "errorCode" holding an AsyncTaskStatus ordinal, the format MDMEnrollTask
 * reads back.
 */
package com.pelvaro.work.authmanager;

import com.pelvaro.work.UICallbackActivity;
import com.pelvaro.work.common.AGUserCertificateClient;
import com.pelvaro.work.enrollment.EnrollmentFactory;
import com.pelvaro.work.enrollment.ZdmParameters;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.security.GenericSecretVault;
import com.tellelin.autodiscovery.DiscoveryManager;
import com.tellelin.certificate.Cert;
import com.tellelin.communication.ServletDef;
import com.tellelin.enroll.EnrollUtil;
import com.tellelin.enroll.checklogin.CheckLoginParams;
import com.tellelin.enroll.checklogin.UserStatus;

import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Map;

public class TokenAuthManager {
    private final Logger logger;

    public TokenAuthManager(Logger logger) {
        this.logger = logger;
    }

    /**
     * Token type 0 matches none of MDMEnrollTask's ENROLL_TOKEN_TYPE constants, so the SSO
     * certificate step is skipped and "AZURE_TOKEN" is stored as null.
     */
    public Map<String, String> authenticateMdmServerWithCemAuthToken(ServletDef sd, UICallbackActivity activity, String cemAuthToken) {
        return authenticateMDMServerWithTokenOrSso(sd, activity, null, 0, cemAuthToken);
    }


    public Map<String, String> authenticateMDMServerWithTokenOrSso(ServletDef sd, UICallbackActivity activity, String token, int tokenType) {
        return authenticateMDMServerWithTokenOrSso(sd, activity, token, tokenType, null);
    }

    private Map<String, String> authenticateMDMServerWithTokenOrSso(ServletDef sd, UICallbackActivity activity, String token, int tokenType, String cemAuthToken) {
        Map<String, String> m = new HashMap<>();
        // Previous certificates and any stored certificate id are cleared before the check, so a
        // failed login leaves none behind.
        Cert.deleteCerts(activity);
        if (AGUserCertificateClient.getCertificateId(activity) != null) {
            AGUserCertificateClient.deleteCertificateId(activity);
        }

        // A negative port falls back to 443, e.g. -1 becomes 443 while 8443 is kept.
        int port = sd.port > -1 ? sd.port : 443;
        String host = sd.hostname;
        String path = sd.instance;
        boolean useSSL = sd.useSSL;

        CheckLoginParams params = new CheckLoginParams.Builder()
                .withHost(host)
                .withPort(port)
                .withSsl(useSSL)
                .withCheckCert(DiscoveryManager.getCheckServerCert(activity))
                .withTenant(path)
                .withToken(token)
                .withTokenType(tokenType)
                .withCemAuthToken(cemAuthToken)
                .build();

        try {
            UserStatus err = EnrollUtil.checkLogin(activity, params).getUserStatus();
            if (err == UserStatus.AUTHORIZED) {
                // Only SSO logins need the certificate installed here; the blocking call returns
                // null on timeout, which is treated like a failure.
                if (MDMEnrollTask.ENROLL_TOKEN_TYPE_SSO == tokenType) {
                    AuthResultMessage result = null;
                    try {
                        //Blocks until we get the certificate
                        ZdmParameters zdmParameters = new ZdmParameters.Builder()
                                .withBlocking(true)
                                .build();
                        result = EnrollmentFactory.getServerEnrollment(activity).installZdmCert(activity, zdmParameters);
                    } catch (InterruptedException e) {
                        logger.e("Interrupted Exception: " + e);
                        // The certificate-step failures set only "state", with no "errorCode",
                        // unlike the check-login failure below.
                        m.put("state", "MDMfail");
                        return m;
                    }
                    if (result == null) {
                        logger.e("Timed out while downloading certificate during MDM authentication");
                        m.put("state", "MDMfail");
                        return m;
                    } else {
                        if (!result.isSucceed()) {
                            logger.e("Error while downloading certificate during MDM authentication. Status code:" +
                                    result.getStatuscode());
                            m.put("state", "MDMfail");
                            return m;
                        }
                    }
                }
            } else {
                logger.e("Check login failed with error: " + err.name());
                m.put("state", "MDMfail");
                m.put("errorCode", Integer.toString(AsyncTaskStatus.StatusMDMAuthGenericError.ordinal()));
                return m;
            }
        } catch (CertificateException ce) {
            logger.d("CertificateException: " + ce);
            m.put("state", "MDMfail");
            m.put("errorCode", Integer.toString(AsyncTaskStatus.StatusSSLCertificateMismatchError.ordinal()));
            return m;
        }

        String username = GenericSecretVault.getStringValue(activity, "username");
        m.put("state", "MDMsuccess");
        // The token is stored only for non-SSO types.
        if (MDMEnrollTask.ENROLL_TOKEN_TYPE_SSO != tokenType) {
            m.put("AZURE_TOKEN", token);
        }
        m.put("user", username);
        m.put("ip", host);
        m.put("path", path);
        m.put("port", Integer.toString(port));
        m.put("usePortSSL", Boolean.toString(useSSL));
        // Null on the token path, since only authenticateMdmServerWithCemAuthToken passes a CEM
        // token.
        m.put("cemAuthToken", cemAuthToken);
        return m;
    }
}
