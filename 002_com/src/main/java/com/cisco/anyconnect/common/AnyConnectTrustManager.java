/*
 * Decides whether to trust a TLS server: checkServerTrusted turns the peer chain into DER bytes
 * and asks the support service set by setSupportServiceInterface for a result code. Code 0
 * accepts, -1 rejects, and any other code goes to onServerUntrusted, which throws in the strict
 * modes. In PROMPT mode, onServerUntrusted blocks on mPromptLock until another thread calls
 * notifyCertPromptResult. verify applies a strict hostname check to the peer certificates and
 * sends a mismatch through the same onServerUntrusted path. The support service must be set before
 * any server check, or every check fails.
 */
package com.cisco.anyconnect.common;

import android.content.Context;
import android.os.RemoteException;

import com.cisco.android.nchs.aidl.CertificateChain;
import com.cisco.android.nchs.aidl.INetworkComponentSupportService;
import com.cisco.anyconnect.vpn.android.util.AppLog;
import com.cisco.anyconnect.vpn.android.util.AppLog.Severity;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.StrictHostnameVerifier;

/*-------------------------------------------------------------------------
 * Program: com.cisco.anyconnect.common.AnyConnectTrustManager
 *
 * Description:
 *      X509TrustManager implementation for AnyConnect.
 */
public class AnyConnectTrustManager implements X509TrustManager, HostnameVerifier
{
    /**
     * STRICT and SERVER_ONLY_STRICT are handled the same way here: both throw in
     * onServerUntrusted, while PROMPT waits for the user's answer.
     */
    public enum TrustMode {
        PROMPT, SERVER_ONLY_STRICT, STRICT
    };

    private static final String ENTITY_NAME = "AnyConnectTrustManager";
    /**
     * 300000 ms is five minutes, the single wait a trust prompt gets before it is treated as
     * cancelled.
     */
    private static final long MAX_USER_CERT_PROMPT_TIMEOUT_MILLIS = 300000;

    private Context             mContext;
    private TrustMode           mTrustMode;
    private INetworkComponentSupportService mNCSS;
    /**
     * Guards mIsPausedForPrompt and mIsTrustedByUser, which the checking thread and the thread
     * calling notifyCertPromptResult share.
     */
    private Object              mPromptLock = new Object();
    private boolean             mIsPausedForPrompt = false;
    private boolean             mIsTrustedByUser = false;

    private StrictHostnameVerifier mHostnameVerifier = new StrictHostnameVerifier();
    /**
     * Holds only leaf certificates the user accepted while remembering was on; lookups rely on
     * X509Certificate equality.
     */
    private Set<X509Certificate> mTemporarilyTrustedCerts = new HashSet<X509Certificate>();
    private boolean             mRememberUserTrustedCerts = false;

    public AnyConnectTrustManager(Context ctx, TrustMode trustMode) {

        mContext        = ctx;
        mTrustMode      = trustMode;
        mRememberUserTrustedCerts = false;
    }

    /**
     * Turning remembering off also forgets every certificate accepted so far, so each of them is
     * prompted for again.
     */
    public void setRememberUserTrust(boolean rememberUserTrust) {
        mRememberUserTrustedCerts = rememberUserTrust;
        if (!rememberUserTrust) {
            mTemporarilyTrustedCerts.clear();
        }
    }

    @Override
    public synchronized void checkClientTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        // Not supported.
        AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "unexpected CustomTrustManager.checkClientTrusted call.");
        // Any client-chain check is rejected outright.
        throw new CertificateException("Client certificate verification not supported");
    }

    @Override
    public synchronized void checkServerTrusted(X509Certificate[] x509cert, String authType)
            throws CertificateException {
        // Reads x509cert[0] first, so an empty chain fails with an index error before any
        // verification.
        AppLog.logDebugBuildDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "CheckServer trusted called: " + x509cert[0].getSubjectDN().getName());

        // Without a support service nothing can be verified, so the chain is rejected with code
        // -1.
        if (null == mNCSS) {
            throw new CertVerifyException("Could not verify certificate: support service not initialized.",
                    x509cert,
                    -1);
        }

        // convert X509Certificate array to a DER encoded cert chain before passing to the NCSS
        final CertificateChain chain = new CertificateChain();
        byte[] derCert;
        // Keeps the chain in the order the caller supplied it, leaf first, as the service receives
        // it.
        for (X509Certificate cert : x509cert) {
            derCert = cert.getEncoded();
            chain.getDerEncodedCerts().add(derCert);
        }

        int verifyServerResponse;
        try {
            verifyServerResponse = mNCSS.VerifyServerCertificateChain(chain);
        } catch (RemoteException e) {
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Remote Exception verifying certificate", e);
            // A failed remote call becomes a plain CertificateException carrying no verification
            // code.
            throw new CertificateException("An error occured while verifying certificates",e);
        }

        if (0 == verifyServerResponse) {
            return;
        }

        // -1 is a hard failure that no trust mode or user choice can override.
        if (-1 == verifyServerResponse) {
            throw new CertVerifyException("Certificate verification failed",
                    x509cert, verifyServerResponse);
        }

        // User intervention or strict mode is required for untrusted or invalid certificates
        onServerUntrusted(x509cert, verifyServerResponse);
    }

    // Either throw exception (strict mode) or prompt user for permission.
    // Return only if server is trusted.
    private void onServerUntrusted(X509Certificate[] x509cert, int verifyServerResponse)
            throws CertVerifyException, CertificateEncodingException {
        switch(mTrustMode) {
        case STRICT:
        case SERVER_ONLY_STRICT:
            throw new CertVerifyException("Certificate could not be verified without warnings in strict mode", x509cert, verifyServerResponse);

        case PROMPT:
        default:
            synchronized (mPromptLock) {
                mIsPausedForPrompt = true;
                mIsTrustedByUser = false;
            }

            // A previously accepted leaf skips the prompt, but only while remembering is enabled.
            if (mRememberUserTrustedCerts && mTemporarilyTrustedCerts.contains(x509cert[0])) {
                AppLog.logDebugMessage(Severity.DBG_WARN, ENTITY_NAME, "User already trusted this server");
                return;
            }

            // ask the user whether to trust the certificate
            promptUserForTrust(x509cert, CertVerifyException.getWarningsFromCode(verifyServerResponse));

            synchronized (mPromptLock) {
                // Wait for promptResult which could require user intervention
                long startTimeMillis = System.currentTimeMillis();
                // After wait returns, a prompt that is still pending is treated as cancelled,
                // whether the wait timed out or woke without a result.
                while (mIsPausedForPrompt) {
                    try {
                        mPromptLock.wait(MAX_USER_CERT_PROMPT_TIMEOUT_MILLIS);
                        if (mIsPausedForPrompt) {
                            throw new CertVerifyException("Timeout waiting for user to respond to trust prompt", x509cert, CertVerifyException.RESULT_CONFIRM_CANCELLED);
                        }
                    } catch (InterruptedException e) {
                        // An interrupt cancels the wait; the interrupt status is kept for the caller.
                        Thread.currentThread().interrupt();
                        throw new CertVerifyException("Interrupted waiting for user to respond to trust prompt", x509cert, CertVerifyException.RESULT_CONFIRM_CANCELLED);
                    }
                }

                // The result was set by notifyCertPromptResult. For example,
                // notifyCertPromptResult(false) clears the pause and this line throws the
                // rejection.
                if (!mIsTrustedByUser)
                    throw new CertVerifyException("User rejected certificate", x509cert, CertVerifyException.RESULT_CONFIRM_CANCELLED);

                // Don't prompt again if user opted to make exception.
                if (mRememberUserTrustedCerts)
                    mTemporarilyTrustedCerts.add(x509cert[0]);

                // User chose to trust invalid cert.
                return;
            }
        }
    }

    /**
     * A result arriving when no prompt is pending is ignored, so a late or duplicate answer cannot
     * affect the next check.
     */
    public void notifyCertPromptResult(boolean trusted) {
        synchronized (mPromptLock) {
            if (mIsPausedForPrompt) {
                mIsPausedForPrompt = false;
                mIsTrustedByUser = trusted;
                mPromptLock.notifyAll();
            }
        }
    }

    private void promptUserForTrust(X509Certificate[] x509cert, ArrayList<String> warnings) throws CertificateEncodingException {
        throw new RuntimeException("No implementation to prompt for trust");
    }

    @Override
    public synchronized X509Certificate[] getAcceptedIssuers() {
        return null;
    }

    /**
     * Synchronized like checkServerTrusted, so the service cannot be replaced while a check is
     * using it.
     */
    public synchronized void setSupportServiceInterface(INetworkComponentSupportService ncss) {
        mNCSS = ncss;
    }


    // Certificate is verified at this point, need to check hostname matches before proceeding.
    @Override
    public boolean verify(String hostname, SSLSession session) {
        AppLog.logDebugBuildDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "Verify called: " + hostname);
        try {
            // The peer chain is rebuilt as X509Certificate objects through an X.509
            // CertificateFactory, because onServerUntrusted needs that type.
            final java.security.cert.Certificate []certChain = session.getPeerCertificates();
            final X509Certificate[] x509cert = new X509Certificate[certChain.length];
            byte[] derEnc;
            for (int i=0; i<certChain.length;i++) {
                // Fetches the peer chain again on each pass and re-parses its encoded bytes into a
                // new certificate.
                derEnc = (session.getPeerCertificates())[i].getEncoded();
                x509cert[i] = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(derEnc));
            }

            AppLog.logDebugBuildDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "Verifying hostname: " + hostname + " " + x509cert[0].getSubjectDN().getName());
            // A hostname that passes the strict verifier is accepted without involving the trust
            // mode.
            if (mHostnameVerifier.verify(hostname, session))
                return true;

            // A mismatch is treated as an untrusted server with code 2. Returning here means
            // onServerUntrusted accepted the server, so the hostname is accepted too.
            onServerUntrusted(x509cert, 2);
            return true;
        } catch (CertificateException e) {
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "CertificateException", e);
        } catch (SSLPeerUnverifiedException e) {
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "SSLPeerUnverifiedException", e);
        }
        // Reached only after a certificate error or an unverified peer was logged; in both cases
        // the hostname is refused.
        return false;
    }
}
